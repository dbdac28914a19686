package com.mirorix.miboleto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.mirorix.miboleto.account.NotificationsActivity;
import com.mirorix.miboleto.account.PromosActivity;
import com.mirorix.miboleto.account.UserDataActivity;
import com.mirorix.miboleto.model.*;
import com.mirorix.miboleto.preview.LoteriaTicketPreviewActivity;
import com.mirorix.miboleto.preview.LotteryValidatedActivity;
import com.mirorix.miboleto.preview.TicketPreviewActivity;
import com.mirorix.miboleto.preview.TicketValidatedActivity;
import com.mirorix.miboleto.selection.SelectLoteriaActivity;
import com.mirorix.miboleto.selection.SelectManualRandomActivity;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import static com.mirorix.miboleto.AppDriver.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: TabsActivity and its five tabs, from the app's start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppDriver {

    /**
     * Game ids in these tests: 2 is Primitiva, 4 Bonoloto and 5 Gordo, as the buttons,
     * subscription names and movement labels pair them.
     */
    @Test
    public void drawsShowTheNextDrawOfEachGameAndATileOpensItsDates() {
        View draws = tab(signedIn(), 0);
        assertTrue(shows(draws, "12.500.000  €"));
        click(draws, R.id.primitivaButton);
        Intent intent = opened(SelectManualRandomActivity.class);
        assertEquals(2, intent.getIntExtra("gameID", 0));
        List<CustomDate> dates = (List<CustomDate>) intent.getSerializableExtra("gameDatesList");
        assertTrue(dates.get(0).isSelected());
        // The preselected first date must be the date the Primitiva tile shows.
        assertEquals(((TextView) draws.findViewById(R.id.primitivaDateTV)).getText().toString(), Utils.dateToString(dates.get(0).getmDate()));
        for (CustomDate date : dates) {
            // Pattern u is the ISO day number, 1 for Monday to 7 for Sunday, so every offered date
            // has to fall on a Thursday (4) or a Saturday (6).
            assertTrue(new SimpleDateFormat("u").format(date.getmDate()).matches("[46]"));
        }
        click(draws, R.id.lotteryButton);
        intent = opened(SelectLoteriaActivity.class);
        dates = (List<CustomDate>) intent.getSerializableExtra("gameDatesList");
        List<Integer> ids = intent.getIntegerArrayListExtra("raffleIDList");
        assertEquals(dates.size(), ids.size());
        // Raffle ids are 100000000 plus the draw date as yyyyMMdd, so a first date of 2024-06-01
        // must give 100000000 + 20240601 = 120240601; decimo builds its ids the same way.
        assertEquals(100000000 + Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(dates.get(0).getmDate())), (int) ids.get(0));
    }

    @Test
    public void aDrawWhoseSalesClosedWhileOnScreenIsRefused() throws Exception {
        StandInBackend.start();
        // The seed is kept so the finally block can write it back, and later tests then see the
        // unmodified draws.
        String seed = new String(Files.readAllBytes(StandInBackend.dataFile().toPath()), UTF_8);
        // Puts a game 5 draw with cerrado 1 on all seven weekdays at the head of sorteos; the
        // replace only takes effect if the seed holds that exact text, one space after the colon
        // included.
        data(seed.replace("\"sorteos\": [", "\"sorteos\": [{\"IDJuego\": 5, \"dias\": [1, 2, 3, 4, 5, 6, 7], "
                + "\"hora\": \"23:59\", \"cierre\": \"00:00\", \"cerrado\": 1, \"Premio_bote\": \"6300000\"},"));
        try {
            TabsActivity tabs = signedIn();
            View gordo = tab(tabs, 0).findViewById(R.id.gordoButton);
            // The tile shows today's date, so the inserted draw is the one on screen when the tile
            // is clicked.
            assertTrue(shows(gordo, Utils.dateToString(new Date())));
            gordo.performClick();
            assertTrue(dialogShows(tabs.getString(R.string.closedRaffle)));
            // After the refusal dialog no screen may start.
            assertNull(nextIntent(300));
        } finally {
            data(seed);
        }
    }

    @Test
    public void myTicketsOpenOnTheirTabAfterAPaymentFilterRefreshAndOpenEachTicket() throws Exception {
        // The fresh account gets an unpaid 2030 Bonoloto, a decimo for 2024-06-01 and a paid Gordo
        // for 2024-06-02.
        newAccount();
        tickets(4, false, "2030-01-03", 1);
        decimo("2024-06-01");
        tickets(5, true, "2024-06-02", 1);
        // The selectedTab extra opens the activity straight on tab 2 without a tab click, so
        // fragment is used here instead of tab.
        TabsActivity tabs = (TabsActivity) start(new Intent(app(), TabsActivity.class).putExtra("selectedTab", 2));
        View mine = fragment(tabs, 2);
        assertTrue(shows(mine, "02/06/2024"));
        ListView list = mine.findViewById(R.id.ticketsListView);
        // The 02/06/2024 row is the Gordo ticket; a past draw opens the validated screen with its
        // checked combination.
        assertTrue(clickRow(list, "02/06/2024"));
        Intent intent = opened(TicketValidatedActivity.class);
        assertEquals(5, ((Ticket) intent.getSerializableExtra("ticket")).getmGameID());
        assertNotNull(intent.getSerializableExtra("checkedCombination"));
        assertTrue(clickRow(list, "01/06/2024"));
        assertEquals("10013", ((Lottery) opened(LotteryValidatedActivity.class).getSerializableExtra("lottery")).getNumber());
        // Row 2 is the unpaid 2030 Bonoloto ticket; its view_button opens the preview with the
        // single date the ticket was sent for.
        list.getAdapter().getView(2, null, list).findViewById(R.id.view_button).performClick();
        intent = opened(TicketPreviewActivity.class);
        assertEquals(4, ((Ticket) intent.getSerializableExtra("ticket")).getmGameID());
        assertEquals(1, ((List<?>) intent.getSerializableExtra("selectedDates")).size());
        // This account has no Primitiva tickets, so that filter shows the empty message, while
        // Bonoloto keeps its one row.
        filter(mine, R.id.tickets_filter_tabs, "Primitiva");
        assertTrue(shows(mine, "No tienes ningún boleto de primitiva almacenado."));
        filter(mine, R.id.tickets_filter_tabs, "Bonoloto");
        assertTrue(rows(list, 1));
        // A ticket added on the server only appears after the swipe refresh, and the toolbar
        // balance is checked after the same refresh.
        tickets(4, true, "2030-01-10", 1);
        assertTrue(swipeToRefresh((SwipeRefreshLayout) mine.findViewById(R.id.swiperefresh)));
        assertTrue(shows(mine, "10/01/2030"));
        assertTrue(shows(tabs.findViewById(R.id.toolbar), "13,00 €"));
    }

    @Test
    public void aPaidTicketAwaitingItsDrawOpensItsPreviewPendingValidation() throws Exception {
        TabsActivity tabs = signedIn();
        tickets(4, true, "2030-01-03", 1);
        View mine = tab(tabs, 2);
        // A paid ticket whose draw is still ahead is listed as Pendiente.
        assertTrue(shows(mine, "Pendiente"));
        assertTrue(clickRow((ListView) mine.findViewById(R.id.ticketsListView), "03/01/2030"));
        // The preview is started from the captured intent so that its own text can be read.
        Activity preview = start(opened(TicketPreviewActivity.class));
        assertTrue(texts(preview).toString(), texts(preview).contains("Pendiente de validación"));
    }

    @Test
    public void myTicketsLoadTwentyAPageAndAnEmptyLastPageKeepsTheList() throws Exception {
        TabsActivity tabs = signedIn();
        // Twenty tickets, 01/01/2030 to 20/01/2030, fill exactly one page.
        tickets(4, false, "2030-01-01", 20);
        View mine = tab(tabs, 2);
        assertTrue(shows(mine, "20/01/2030"));
        ListView list = mine.findViewById(R.id.ticketsListView);
        // The scroll asks for a second page, which comes back empty; the twenty rows must stay,
        // the footer must go and the list must remain shown.
        scrollToEnd(list, 20);
        assertTrue(list.isShown());
        tickets(4, false, "2030-02-01", 1);
        assertTrue(swipeToRefresh((SwipeRefreshLayout) mine.findViewById(R.id.swiperefresh)));
        assertTrue(shows(mine, "01/02/2030"));
        // With a 21st ticket the second page holds one row, and the oldest ticket, 01/01/2030,
        // must sit last at index 20, after the page break.
        scrollToEnd(list, 21);
        assertTrue(texts(list.getAdapter().getView(20, null, list)).contains("01/01/2030"));
    }

    @Test
    public void subscriptionsFilterSwitchOffAndOpen() {
        TabsActivity tabs = signedIn();
        subscription(4, "Mi Bonoloto");
        subscription(2, "Mi Primitiva");
        View subscriptions = tab(tabs, 3);
        ListView list = subscriptions.findViewById(R.id.subscriptionsListView);
        assertTrue(shows(list, "Mi Primitiva"));
        // Filtering to Bonoloto leaves one row, so child 0 is the Bonoloto subscription whose
        // switch is tapped.
        filter(subscriptions, R.id.subscriptions_filter_tabs, "Bonoloto");
        assertTrue(rows(list, 1));
        tap(list.getChildAt(0).findViewById(R.id.subscriptionState));
        assertTrue(dialogShows("Desactivar"));
        click(dialog().getWindow().getDecorView(), R.id.alert_dialog_okTV);
        assertTrue(toastShows(tabs.getString(R.string.deactivatedSubscriptionToast)));
        View off = list.getChildAt(0).findViewById(R.id.subscriptionState);
        long now = SystemClock.uptimeMillis();
        // A press that ends in ACTION_CANCEL rather than ACTION_UP is no click, so the
        // switched-off subscription must not ask to be reactivated; the idle of 500 below gives
        // such a dialog time to show before the test asserts there is none.
        off.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        off.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // Activos must list only the still active Primitiva subscription, with its switch checked.
        filter(subscriptions, R.id.subscriptions_filter_tabs, "Activos");
        assertTrue(shows(list, "Mi Primitiva"));
        idleFor(500);
        assertNull(dialog());
        assertTrue(((Checkable) list.getChildAt(0).findViewById(R.id.subscriptionState)).isChecked());
        assertTrue(rows(list, 1));
        filter(subscriptions, R.id.subscriptions_filter_tabs, "Todos");
        assertTrue(rows(list, 2));
        assertTrue(clickRow(list, "Mi Bonoloto"));
        // The deactivated subscription reaches SubscriptionActivity with isSubscribed false.
        Intent intent = opened(SubscriptionActivity.class);
        Subscription opened = (Subscription) intent.getSerializableExtra("subscription");
        assertEquals("Mi Bonoloto", opened.getName());
        assertFalse(opened.isSubscribed());
    }

    @Test
    public void walletRechargesThroughTheBillingStandInAndDeletesTheStoredCard() throws Exception {
        // This account has a stored card, which the last part of the test deletes.
        TabsActivity tabs = signedIn("tarjeta@ticketapp.example", "tarjeta1");
        View wallet = wallet(tabs);
        click(wallet, R.id.rechargeFilterButton);
        click(wallet, R.id.addAmountChargeButton);
        click(wallet, R.id.rechargeButton);
        Activity recharge = next(1000);
        WebView page = recharge.findViewById(R.id.rechargeWV);
        String token = app().getSharedPreferences("session", 0).getString("token", "");
        assertEquals("https://backend.ticketapp.example/pay?Importe=1000", shadowOf(page).getLastLoadedUrl());
        assertEquals(token, shadowOf(page).getLastAdditionalHttpHeaders().get("token"));
        assertEquals(Utils.computeSHAHash("1000" + Constants.key + token), shadowOf(page).getLastAdditionalHttpHeaders().get("signature"));
        // A paid bet is placed while the recharge page is open, and it has to show in the balance
        // read on return.
        tickets(4, true, "2030-01-03", 1);
        // Following the page's close link must finish the recharge activity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://backend.ticketapp.example/pay/close");
        assertTrue(recharge.isFinishing());
        // Robolectric does not hand results back by itself, so the recharge activity's result code
        // and intent are delivered to the tabs activity for the request it started.
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivityForResult().intent,
                shadowOf(recharge).getResultCode(), shadowOf(recharge).getResultIntent());
        assertTrue(shows(wallet, "19,50 €"));
        assertTrue(shows(tabs.findViewById(R.id.toolbar), "19,50 €"));
        assertTrue(wallet.findViewById(R.id.movementsLL).isShown());

        click(wallet, R.id.rechargeFilterButton);
        // Deleting the stored card needs a confirmation, and the card's view is then hidden.
        click(wallet, R.id.storedCard);
        assertTrue(dialogShows(tabs.getString(R.string.confirm_deleteCard)));
        click(dialog().getWindow().getDecorView(), R.id.alert_dialog_okTV);
        assertTrue(toastShows("Tarjeta eliminada"));
        assertFalse(wallet.findViewById(R.id.storedCard).isShown());
    }

    @Test
    public void walletWithdrawsToAnAccountOfTwentyDigitsWithinTheBalance() {
        TabsActivity tabs = signedIn();
        View wallet = wallet(tabs);
        click(wallet, R.id.transferFilterButton);
        // The parts have 4, 4, 2 and 9 digits, 19 in all, which the app refuses with
        // error_account; the next attempt adds a tenth digit to reach 20.
        type(wallet, "2100", "0418", "45", "020005133");
        click(wallet, R.id.transferButton);
        assertTrue(dialogShows(tabs.getString(R.string.error_account)));
        click(dialog().getWindow().getDecorView(), R.id.alert_dialog_okTV);
        type(wallet, "2100", "0418", "45", "0200051332");
        // Two additions show 15,00. The decimo bought next leaves too little balance for that
        // amount, and one subtraction brings the amount back within it.
        click(wallet, R.id.addAmountTransferButton);
        click(wallet, R.id.addAmountTransferButton);
        assertTrue(shows(wallet, "15,00"));
        decimo("2030-01-05");
        click(wallet, R.id.transferButton);
        assertTrue(toastShows("No tienes saldo suficiente para esta retirada"));
        click(wallet, R.id.subtractAmountTransferButton);
        click(wallet, R.id.transferButton);
        assertTrue(dialogShows(tabs.getString(R.string.message_transferOK)));
        dialog().cancel();
        assertTrue(shows(tabs.findViewById(R.id.toolbar), "4,00 €"));
        assertTrue(shows(wallet, "4,00 €"));
        // A successful withdrawal empties the account fields.
        assertEquals("", ((EditText) wallet.findViewById(R.id.bank1)).getText().toString());
        click(wallet, R.id.movementsFilterButton);
        assertTrue(shows(wallet, "Solicitud de retirada"));
    }

    @Test
    public void walletMovementsLoadTwentyAPageAndFilterByType() throws Exception {
        TabsActivity tabs = signedIn();
        // A paid Bonoloto on 2024-06-03, the one draw these numbers win, plus 17 tickets for 2030
        // give 18 bets and one prize. With the account's one recharge that makes 20 movements,
        // exactly one page, so scrolling to the end loads nothing more.
        tickets(4, true, "2024-06-03", 1);
        tickets(4, true, "2030-01-01", 17);
        View wallet = wallet(tabs);
        ListView list = wallet.findViewById(R.id.balanceMovementsListView);
        assertTrue(rows(list, 20));
        scrollToEnd(list, 20);
        assertTrue(shows(list, "Recarga"));
        // Each filter's expected row count and a text it must show; with no withdrawals the text
        // is in noMovementsTV instead of the list.
        String[] types = {"Recarga", "Premios", "Retiradas", "Jugadas"};
        String[] shown = {"Recarga", "Premio Bonoloto", "No tienes transferencias.", "Apuesta Bonoloto"};
        int[] counts = {1, 1, 0, 18};
        for (int i = 0; i < types.length; i++) {
            filter(wallet, R.id.movementsFilterHL, types[i]);
            assertTrue(types[i], rows(list, counts[i]));
            assertTrue(types[i], shows(i == 2 ? wallet.findViewById(R.id.noMovementsTV) : list, shown[i]));
        }
    }

    @Test
    public void aMovementOfABetOpensItsTicket() throws Exception {
        TabsActivity tabs = signedIn();
        tickets(5, true, "2024-06-02", 1);
        decimo("2030-01-05");
        // The bet movements here are those of the paid Gordo ticket and of the decimo bought just
        // before.
        ListView list = wallet(tabs).findViewById(R.id.balanceMovementsListView);
        assertTrue(clickRow(list, "Apuesta Gordo"));
        Intent intent = opened(TicketValidatedActivity.class);
        assertEquals(5, ((Ticket) intent.getSerializableExtra("ticket")).getmGameID());
        assertNotNull(intent.getSerializableExtra("checkedCombination"));
        // A decimo bet opens the lottery preview as paid, with number 10013 and a price of 6.0.
        assertTrue(clickRow(list, "Apuesta Lotería"));
        intent = opened(LoteriaTicketPreviewActivity.class);
        assertTrue(intent.getBooleanExtra("paid", false));
        assertTrue(intent.getIntExtra("lotteryID", 0) > 0);
        assertEquals("10013", ((List<ReducedLottery>) intent.getSerializableExtra("selectedLottery")).get(0).getmNumber());
        assertEquals(6.0, intent.getDoubleExtra("ticketPrice", 0), 0.001);
        // A recharge movement opens no screen.
        assertTrue(clickRow(list, "Recarga"));
        assertNull(nextIntent(1000));
    }

    @Test
    public void theMenuLeadsToTheAccountScreens() {
        TabsActivity tabs = signedIn();
        int[] items = {R.id.action_userData, R.id.action_notifications, R.id.action_promos};
        Class<?>[] screens = {UserDataActivity.class, NotificationsActivity.class, PromosActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each item is clicked in turn and must start the matching account screen.
            assertTrue(shadowOf(tabs).clickMenuItem(items[i]));
            opened(screens[i]);
        }
    }

    @Test
    public void leavingTheDrawsStopsTheirRefreshAndDropsAFailureThatLandsAfterwards() {
        newAccount();
        // The controller is kept so that the activity can be paused, stopped and destroyed below.
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
        assertTrue(shows(fragment(tabs.get(), 0), "12.500.000  €"));
        // From here every signed request is refused, so a refresh of the draws whose failure lands
        // after the activity is destroyed must not show a dialog.
        expireSession();
        idleFor(30000);
        tabs.pause().stop().destroy();
        assertTrue(noDialog());
        idleFor(60000);
        // Duration.ZERO means the main looper has no task left scheduled, so no refresh stays
        // posted after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aSwipeOnTheResultsWhileOfflineStops() {
        TabsActivity tabs = signedIn();
        View results = tab(tabs, 1);
        assertTrue(rows((ListView) results.findViewById(R.id.resultsListView), -1));
        // A null active network makes the app see no connection, so the swipe must end in the data
        // connection error dialog.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(swipeToRefresh((SwipeRefreshLayout) results.findViewById(R.id.swiperefresh)));
        assertTrue(dialogShows(tabs.getString(R.string.message_errorDataConnectionAD)));
    }

    @Test
    public void subscriptionsShowOnReturnAndASwitchTheServerRefusesKeepsItsState() {
        TabsActivity tabs = signedIn();
        subscription(4, "Mi Bonoloto");
        // Leaving for tab 0 and coming back must show the subscription again.
        assertTrue(shows(tab(tabs, 3), "Mi Bonoloto"));
        tab(tabs, 0);
        View subscriptions = tab(tabs, 3);
        ListView list = subscriptions.findViewById(R.id.subscriptionsListView);
        assertTrue(shows(list, "Mi Bonoloto"));
        // The subscription is deleted on the server while the list still holds it, so the next
        // switch change is refused even though the row is still shown.
        SubscriptionWS ws = new SubscriptionWS(app());
        Done done = new Done();
        ws.setOnSubscriptionDeletedListener(done);
        ws.deleteSubscription(Integer.toString(((Subscription) list.getAdapter().getItem(0)).getSubscriptionID()));
        done.await();
        tap(list.getChildAt(0).findViewById(R.id.subscriptionState));
        assertTrue(dialogShows("Desactivar"));
        click(dialog().getWindow().getDecorView(), R.id.alert_dialog_okTV);
        // The refusal is reported in a toast, and the subscription keeps its active state under
        // Activos.
        assertTrue(toastShows("Se ha producido un error al intentar modificar el abono"));
        filter(subscriptions, R.id.subscriptions_filter_tabs, "Activos");
        assertTrue(rows(list, 1));
    }

    @Test
    public void aTransferTheBankRefusesLeadsToTheMovementsAndAFailedBalanceCheckEndsItsSpinner() {
        TabsActivity tabs = signedIn();
        View wallet = wallet(tabs);
        ListView list = wallet.findViewById(R.id.balanceMovementsListView);
        click(wallet, R.id.transferFilterButton);
        type(wallet, "2100", "0418", "45", "0200051333");
        click(wallet, R.id.transferButton);
        assertTrue(dialogShows("La cuenta bancaria no es válida"));
        click(dialog().getWindow().getDecorView(), R.id.alert_dialog_okTV);
        // Closing the refusal leads to the movements list.
        assertTrue(rows(list, -1));
        assertTrue(wallet.findViewById(R.id.movementsLL).isShown());
        filter(wallet, R.id.movementsFilterHL, "Premios");
        assertTrue(shows(wallet.findViewById(R.id.noMovementsTV), tabs.getString(R.string.noPrizesLabel)));
        // Tab 3 is selected before the token expires, so that selecting tab 4 afterwards runs a
        // balance check that fails; noDialog then needs both the loading dialog and any error
        // dialog to be gone.
        tab(tabs, 3);
        expireSession();
        tab(tabs, 4);
        assertTrue(noDialog());
    }

    /**
     * Throws NullPointerException, failing the test, when root has no view with that id.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    static Intent opened(Class<?> screen) {
        // Waits up to 5000 for the next started intent; a null intent fails the test with
        // NullPointerException.
        Intent intent = nextIntent(5000);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static View tab(TabsActivity tabs, int position) {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(position).select();
        return fragment(tabs, position);
    }

    static View fragment(TabsActivity tabs, int position) {
        // Idling first lets the tab selection take effect. The tag is the one a
        // FragmentPagerAdapter gives its pages, android:switcher:<pager id>:<position>, and a page
        // the pager has not created yet gives null and fails.
        idleFor(100);
        return tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /** The wallet reached as a user swipes to it, its movements shown. */
    static View wallet(TabsActivity tabs) {
        // From tab 3 the pager has already created page 4 as its neighbour, so the wallet loads
        // its movements off screen first and then again once tab 4 is selected, as it would during
        // a swipe.
        tab(tabs, 3);
        View wallet = fragment(tabs, 4);
        ListView list = wallet.findViewById(R.id.balanceMovementsListView);
        click(wallet, R.id.movementsFilterButton);
        assertTrue(rows(list, -1));
        tab(tabs, 4);
        assertTrue(rows(list, -1));
        return wallet;
    }

    static void filter(View root, int id, String label) {
        MultiChoiceHorizontalLayout tabs = root.findViewById(id);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Every child whose label matches is clicked; a label with no match clicks nothing and
            // leaves the failure to the assertions that follow.
            if (tabs.getSelectedText(i).equals(label)) tabs.getChildAt(i).performClick();
        }
    }

    static int rows(ListView list) {
        // The loading footer is not counted as a row.
        return list.getCount() - list.getFooterViewsCount();
    }

    /** Waits for n rows (some if -1) and no loading dialog. */
    static boolean rows(final ListView list, final int n) {
        return idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A loading dialog that is still up counts as not done, so false means the 10000
                // timeout ran out.
                return (n < 0 ? rows(list) > 0 : rows(list) == n) && dialog() == null;
            }
        }, 10000);
    }

    /** Waits up to 10 s for no dialog to show. */
    static boolean noDialog() {
        return idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() == null;
            }
        }, 10000);
    }

    /** Scrolls to the end, waits for n rows and the footer gone (no more pages). */
    static void scrollToEnd(final ListView list, int n) {
        // Selecting the last item is what makes the list ask for its next page.
        list.setSelection(list.getCount() - 1);
        assertTrue(rows(list, n));
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The footer is removed once a page brings no more rows.
                return list.getFooterViewsCount() == 0;
            }
        }, 10000));
    }

    static void type(View wallet, String... parts) {
        // Needs at least four parts, one for each bank field, in order.
        int[] fields = {R.id.bank1, R.id.bank2, R.id.bank3, R.id.bank4};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) wallet.findViewById(fields[i])).setText(parts[i]);
        }
    }

    /** The stored session is one the stand-in no longer knows. */
    static void expireSession() {
        app().getSharedPreferences("session", 0).edit().putString("token", "caducado").commit();
    }

    /** The stand-in reads its data file again on its next request. */
    static void data(String json) throws Exception {
        Path next = Files.write(Files.createTempFile(StandInBackend.dataFile().getParentFile().toPath(), "data", ".json"), json.getBytes(UTF_8));
        Files.move(next, StandInBackend.dataFile().toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** One a day from the date on, through TicketWS; 2 9 19 27 33 44 wins only the Bonoloto of 2024-06-03. */
    static void tickets(int game, boolean pay, String from, int days) throws Exception {
        Ticket ticket = new Ticket();
        ticket.setmGameID(game);
        // Each ticket is a simple bet of 0.5 on one combination.
        ticket.setmAmount(0.5);
        ticket.setSimple(true);
        ticket.getCombinations().add(new ArrayList<>(Arrays.asList(2, 9, 19, 27, 33, 44)));
        ArrayList<CustomDate> dates = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(from));
        // One date per day: starting from 2030-01-01, 20 days give 01/01/2030 to 20/01/2030.
        for (int i = 0; i < days; i++, day.add(Calendar.DATE, 1)) {
            dates.add(new CustomDate(day.getTime()));
        }
        TicketWS ws = new TicketWS(app());
        Done done = new Done();
        ws.setOnTicketSentListener(done);
        // pay sends 1 for a paid ticket and 0 for an unpaid one, and done.await blocks until the
        // listener is called.
        ws.sendTicket(ticket, dates, pay ? 1 : 0);
        done.await();
    }

    static void decimo(String date) {
        LotteryWS ws = new LotteryWS(app());
        Done done = new Done();
        ws.setOnLotteryPaidListener(done);
        // The raffle id follows the draws' rule, so 2030-01-05 gives 100000000 + 20300105 =
        // 120300105; each call buys number 10013.
        ws.payLottery(100000000 + Integer.parseInt(date.replace("-", "")), new ArrayList<>(Arrays.asList(new ReducedLottery("10013", 9, ""))));
        done.await();
    }

    static void subscription(int game, String name) {
        Subscription subscription = new Subscription();
        subscription.setmGameID(game);
        subscription.setGameType();
        subscription.setName(name);
        subscription.setmAmount(1.0);
        subscription.setSelectedDaysString("14");
        subscription.getCombinations().add(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6)));
        SubscriptionWS ws = new SubscriptionWS(app());
        Done done = new Done();
        ws.setOnSubscriptionCreatedListener(done);
        ws.createSubscription(subscription, 0, 0, 0);
        done.await();
    }
}

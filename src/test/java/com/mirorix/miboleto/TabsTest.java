package com.mirorix.miboleto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.mirorix.miboleto.account.NotificationsActivity;
import com.mirorix.miboleto.account.PromosActivity;
import com.mirorix.miboleto.account.UserDataActivity;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.ReducedLottery;
import com.mirorix.miboleto.model.Subscription;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.preview.LoteriaTicketPreviewActivity;
import com.mirorix.miboleto.preview.TicketPreviewActivity;
import com.mirorix.miboleto.preview.TicketValidatedActivity;
import com.mirorix.miboleto.result.ResultActivity;
import com.mirorix.miboleto.result.ResultLotteryActivity;
import com.mirorix.miboleto.selection.SelectLoteriaActivity;
import com.mirorix.miboleto.selection.SelectManualRandomActivity;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.LotteryWS;
import com.mirorix.miboleto.webservice.SubscriptionWS;
import com.mirorix.miboleto.webservice.TicketWS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static com.mirorix.miboleto.AppDriver.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: TabsActivity and its five tabs, from the app's start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Test
    public void drawsShowTheNextDrawOfEachGameAndATileOpensItsDates() {
        View draws = tab(signedIn(), 0);
        assertTrue(shows(draws, "12.500.000  €"));
        assertTrue(shows(draws, "Sorteo del "));
        draws.findViewById(R.id.primitivaButton).performClick();
        Intent intent = nextIntent(1000);
        assertEquals(SelectManualRandomActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("gameID", 0));
        List<CustomDate> dates = (List<CustomDate>) intent.getSerializableExtra("gameDatesList");
        assertTrue(dates.get(0).isSelected());
        assertEquals(((TextView) draws.findViewById(R.id.primitivaDateTV)).getText().toString(), Utils.dateToString(dates.get(0).getmDate()));
        Calendar day = Calendar.getInstance();
        for (CustomDate date : dates) {
            day.setTime(date.getmDate());
            assertTrue(Arrays.asList(Calendar.THURSDAY, Calendar.SATURDAY).contains(day.get(Calendar.DAY_OF_WEEK)));
        }
        draws.findViewById(R.id.lotteryButton).performClick();
        intent = nextIntent(1000);
        assertEquals(SelectLoteriaActivity.class.getName(), intent.getComponent().getClassName());
        dates = (List<CustomDate>) intent.getSerializableExtra("gameDatesList");
        List<Integer> ids = intent.getIntegerArrayListExtra("raffleIDList");
        assertEquals(dates.size(), ids.size());
        assertEquals(100000000 + Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(dates.get(0).getmDate())), (int) ids.get(0));
    }

    @Test
    public void aDrawWhoseSalesClosedWhileOnScreenIsRefused() throws Exception {
        StandInBackend.start();
        String seed = new String(Files.readAllBytes(StandInBackend.dataFile().toPath()), UTF_8);
        data(seed.replace("\"sorteos\": [", "\"sorteos\": [{\"IDJuego\": 5, \"dias\": [1, 2, 3, 4, 5, 6, 7], "
                + "\"hora\": \"23:59\", \"cierre\": \"00:00\", \"cerrado\": 1, \"Premio_bote\": \"6300000\"},"));
        try {
            TabsActivity tabs = signedIn();
            View draws = tab(tabs, 0);
            assertTrue(shows(draws.findViewById(R.id.gordoButton), Utils.dateToString(new Date())));
            draws.findViewById(R.id.gordoButton).performClick();
            assertTrue(dialogShows(tabs.getString(R.string.closedRaffle)));
            assertNull(nextIntent(300));
        } finally {
            data(seed);
        }
    }

    @Test
    public void resultsFilterByGameRefreshAndOpenTheirDetails() {
        View results = tab(signedIn(), 1);
        assertTrue(shows(results, "03 de Junio"));
        ListView list = results.findViewById(R.id.resultsListView);
        filter(results, R.id.results_filter_tabs, "Lotería");
        assertTrue(rows(list, 1));
        final SwipeRefreshLayout swipe = results.findViewById(R.id.swiperefresh);
        swipeToRefresh(swipe);
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        }, 10000));
        assertTrue(rows(list, 1));
        assertTrue(clickRow(list, "28451"));
        Intent intent = nextIntent(1000);
        assertEquals(ResultLotteryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(120240601, intent.getIntExtra("raffleID", 0));
        filter(results, R.id.results_filter_tabs, "Bonoloto");
        assertTrue(shows(list, "2  9  19"));
        assertTrue(clickRow(list, "2  9  19"));
        intent = nextIntent(1000);
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(420240603, intent.getIntExtra("raffleID", 0));
        assertEquals(0, intent.getIntExtra("preselected", -1));
    }

    @Test
    public void myTicketsOpenOnTheirTabAfterAPaymentFilterRefreshAndOpenEachTicket() throws Exception {
        newAccount();
        tickets(4, false, "2030-01-03", 1);
        tickets(5, true, "2024-06-02", 1);
        TabsActivity tabs = (TabsActivity) start(new Intent(app(), TabsActivity.class).putExtra("selectedTab", 2));
        View mine = fragment(tabs, 2).getView();
        assertTrue(shows(mine, "03/01/2030"));
        assertTrue(shows(mine, "02/06/2024"));
        ListView list = mine.findViewById(R.id.ticketsListView);
        assertTrue(clickRow(list, "02/06/2024"));
        Intent intent = nextIntent(5000);
        assertEquals(TicketValidatedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, ((Ticket) intent.getSerializableExtra("ticket")).getmGameID());
        assertNotNull(intent.getSerializableExtra("checkedCombination"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.view_button).performClick();
        intent = nextIntent(5000);
        assertEquals(TicketPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, ((Ticket) intent.getSerializableExtra("ticket")).getmGameID());
        assertEquals(1, ((List<?>) intent.getSerializableExtra("selectedDates")).size());
        filter(mine, R.id.tickets_filter_tabs, "Primitiva");
        assertTrue(shows(mine, "No tienes ningún boleto de primitiva almacenado."));
        filter(mine, R.id.tickets_filter_tabs, "Bonoloto");
        assertTrue(rows(list, 1));
        tickets(4, true, "2030-01-10", 1);
        swipeToRefresh((SwipeRefreshLayout) mine.findViewById(R.id.swiperefresh));
        assertTrue(shows(mine, "10/01/2030"));
        assertTrue(shows(tabs.findViewById(R.id.toolbar), "19,00 €"));
    }

    @Test
    public void myTicketsLoadTwentyAPageAndAnEmptyLastPageKeepsTheList() throws Exception {
        TabsActivity tabs = signedIn();
        tickets(4, false, "2030-01-01", 20);
        View mine = tab(tabs, 2);
        assertTrue(shows(mine, "20/01/2030"));
        final ListView list = mine.findViewById(R.id.ticketsListView);
        scrollToEnd(list, 20);
        assertTrue(list.isShown());
        tickets(4, false, "2030-02-01", 1);
        swipeToRefresh((SwipeRefreshLayout) mine.findViewById(R.id.swiperefresh));
        assertTrue(shows(mine, "01/02/2030"));
        scrollToEnd(list, 21);
        assertTrue(texts(list.getAdapter().getView(20, null, list)).contains("01/01/2030"));
    }

    @Test
    public void subscriptionsFilterSwitchOffAndOpen() {
        TabsActivity tabs = signedIn();
        subscription(4, "Mi Bonoloto");
        subscription(2, "Mi Primitiva");
        View subscriptions = tab(tabs, 3);
        assertTrue(shows(subscriptions, "Mi Primitiva"));
        ListView list = subscriptions.findViewById(R.id.subscriptionsListView);
        filter(subscriptions, R.id.subscriptions_filter_tabs, "Bonoloto");
        assertTrue(rows(list, 1));
        tap(list.getChildAt(0).findViewById(R.id.subscriptionState));
        assertTrue(dialogShows("Desactivar"));
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getString(R.string.deactivatedSubscriptionToast).equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        filter(subscriptions, R.id.subscriptions_filter_tabs, "Activos");
        assertTrue(shows(list, "Mi Primitiva"));
        assertTrue(rows(list, 1));
        filter(subscriptions, R.id.subscriptions_filter_tabs, "Todos");
        assertTrue(rows(list, 2));
        assertTrue(clickRow(list, "Mi Bonoloto"));
        Intent intent = nextIntent(5000);
        assertEquals(SubscriptionActivity.class.getName(), intent.getComponent().getClassName());
        Subscription opened = (Subscription) intent.getSerializableExtra("subscription");
        assertEquals("Mi Bonoloto", opened.getName());
        assertFalse(opened.isSubscribed());
    }

    @Test
    public void walletRechargesThroughTheBillingStandInAndDeletesTheStoredCard() throws Exception {
        TabsActivity tabs = signedIn("tarjeta@ticketapp.example", "tarjeta1");
        View wallet = wallet(tabs);
        wallet.findViewById(R.id.rechargeFilterButton).performClick();
        wallet.findViewById(R.id.addAmountChargeButton).performClick();
        wallet.findViewById(R.id.rechargeButton).performClick();
        Activity recharge = next(1000);
        WebView page = recharge.findViewById(R.id.rechargeWV);
        String token = app().getSharedPreferences("session", 0).getString("token", "");
        assertEquals("https://backend.ticketapp.example/pay?Importe=1000", shadowOf(page).getLastLoadedUrl());
        assertEquals(token, shadowOf(page).getLastAdditionalHttpHeaders().get("token"));
        assertEquals(Utils.computeSHAHash("1000" + Constants.key + token), shadowOf(page).getLastAdditionalHttpHeaders().get("signature"));
        tickets(4, true, "2030-01-03", 1);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://backend.ticketapp.example/pay/close");
        assertTrue(recharge.isFinishing());
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivityForResult().intent,
                shadowOf(recharge).getResultCode(), shadowOf(recharge).getResultIntent());
        assertTrue(shows(wallet, "19,50 €"));
        assertTrue(shows(tabs.findViewById(R.id.toolbar), "19,50 €"));
        assertTrue(wallet.findViewById(R.id.movementsLL).isShown());

        wallet.findViewById(R.id.rechargeFilterButton).performClick();
        wallet.findViewById(R.id.storedCard).performClick();
        assertTrue(dialogShows(tabs.getString(R.string.confirm_deleteCard)));
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Tarjeta eliminada".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        assertFalse(wallet.findViewById(R.id.storedCard).isShown());
    }

    @Test
    public void walletWithdrawsToAnAccountOfTwentyDigitsWithinTheBalance() throws Exception {
        TabsActivity tabs = signedIn();
        View wallet = wallet(tabs);
        wallet.findViewById(R.id.transferFilterButton).performClick();
        type(wallet, "2100", "0418", "45", "020005133");
        wallet.findViewById(R.id.transferButton).performClick();
        assertTrue(dialogShows(tabs.getString(R.string.error_account)));
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        type(wallet, "2100", "0418", "45", "0200051332");
        wallet.findViewById(R.id.addAmountTransferButton).performClick();
        wallet.findViewById(R.id.addAmountTransferButton).performClick();
        assertTrue(shows(wallet, "15,00"));
        decimo("2030-01-05");
        wallet.findViewById(R.id.transferButton).performClick();
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "No tienes saldo suficiente para esta retirada".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        wallet.findViewById(R.id.subtractAmountTransferButton).performClick();
        wallet.findViewById(R.id.transferButton).performClick();
        assertTrue(dialogShows(tabs.getString(R.string.message_transferOK)));
        dialog().cancel();
        assertTrue(shows(tabs.findViewById(R.id.toolbar), "4,00 €"));
        assertTrue(shows(wallet, "4,00 €"));
        assertEquals("", ((EditText) wallet.findViewById(R.id.bank1)).getText().toString());
        wallet.findViewById(R.id.movementsFilterButton).performClick();
        assertTrue(shows(wallet, "Solicitud de retirada"));
    }

    @Test
    public void walletMovementsLoadTwentyAPageAndFilterByType() throws Exception {
        TabsActivity tabs = signedIn();
        tickets(4, true, "2024-06-03", 1);
        tickets(4, true, "2030-01-01", 17);
        View wallet = wallet(tabs);
        ListView list = wallet.findViewById(R.id.balanceMovementsListView);
        assertTrue(rows(list, 20));
        scrollToEnd(list, 20);
        assertTrue(shows(list, "Recarga"));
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
        ListView list = wallet(tabs).findViewById(R.id.balanceMovementsListView);
        assertTrue(clickRow(list, "Apuesta Gordo"));
        Intent intent = nextIntent(5000);
        assertEquals(TicketValidatedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, ((Ticket) intent.getSerializableExtra("ticket")).getmGameID());
        assertNotNull(intent.getSerializableExtra("checkedCombination"));
        assertTrue(clickRow(list, "Apuesta Lotería"));
        intent = nextIntent(5000);
        assertEquals(LoteriaTicketPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("paid", false));
        assertEquals("42424", ((List<ReducedLottery>) intent.getSerializableExtra("selectedLottery")).get(0).getmNumber());
        assertEquals(6.0, intent.getDoubleExtra("ticketPrice", 0), 0.001);
        assertTrue(clickRow(list, "Recarga"));
        assertNull(nextIntent(1000));
    }

    @Test
    public void theMenuLeadsToTheAccountScreens() {
        TabsActivity tabs = signedIn();
        int[] items = {R.id.action_userData, R.id.action_notifications, R.id.action_promos};
        Class<?>[] screens = {UserDataActivity.class, NotificationsActivity.class, PromosActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(tabs).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), nextIntent(1000).getComponent().getClassName());
        }
    }

    /** Taps a tab as a user does and gives its fragment's view. */
    static View tab(TabsActivity tabs, int position) {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(position).select();
        idleFor(100);
        return fragment(tabs, position).getView();
    }

    static Fragment fragment(TabsActivity tabs, int position) {
        idleFor(100);
        Class<?>[] kinds = {com.mirorix.miboleto.tabs.GameFragment.class, com.mirorix.miboleto.tabs.ResultsFragment.class,
                com.mirorix.miboleto.tabs.TicketsFragment.class, com.mirorix.miboleto.tabs.SubscriptionFragment.class,
                com.mirorix.miboleto.tabs.BalanceFragment.class};
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (kinds[position].isInstance(fragment)) return fragment;
        }
        throw new IllegalStateException("No fragment on tab " + position);
    }

    /** The wallet reached as a user swipes to it, its movements loaded and shown. */
    static View wallet(TabsActivity tabs) {
        tab(tabs, 3);
        final ListView list = fragment(tabs, 4).getView().findViewById(R.id.balanceMovementsListView);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list) > 0;
            }
        }, 10000);
        View wallet = tab(tabs, 4);
        wallet.findViewById(R.id.movementsFilterButton).performClick();
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() == null && rows(list) > 0;
            }
        }, 10000));
        return wallet;
    }

    static void filter(View root, int id, String label) {
        MultiChoiceHorizontalLayout tabs = root.findViewById(id);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getSelectedText(i).equals(label)) tabs.getChildAt(i).performClick();
        }
    }

    static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() : adapter.getCount();
    }

    /** Waits for the list to hold n rows, with nothing loading. */
    static boolean rows(final ListView list, final int n) {
        return idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list) == n && dialog() == null;
            }
        }, 10000);
    }

    /** Scrolls to the last row and waits for n rows and no more pages (the footer gone). */
    static void scrollToEnd(final ListView list, int n) {
        list.setSelection(list.getAdapter().getCount() - 1);
        assertTrue(rows(list, n));
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getFooterViewsCount() == 0;
            }
        }, 10000));
    }

    static void type(View wallet, String... parts) {
        int[] fields = {R.id.bank1, R.id.bank2, R.id.bank3, R.id.bank4};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) wallet.findViewById(fields[i])).setText(parts[i]);
        }
    }

    /** Replaces the stand-in's data, which it reads again on its next request. */
    static void data(String json) throws Exception {
        Path next = Files.write(Files.createTempFile(StandInBackend.dataFile().getParentFile().toPath(), "data", ".json"), json.getBytes(UTF_8));
        Files.move(next, StandInBackend.dataFile().toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * One ticket a day from the date on, made through TicketWS as the play screens make them. Its
     * bet, 2 9 19 27 33 44, wins the Bonoloto of 2024-06-03 and nothing in the other results.
     */
    static void tickets(int game, boolean pay, String from, int days) throws Exception {
        final boolean[] done = {false};
        TicketWS ws = new TicketWS(app());
        ws.setOnTicketSentListener(new TicketWS.OnTicketSentListener() {
            @Override
            public void onSuccess(boolean isPaid) {
                done[0] = true;
            }

            @Override
            public void onError(CustomVolleyError error) {
                throw new IllegalStateException(error.getMessage());
            }
        });
        Ticket ticket = new Ticket();
        ticket.setmGameID(game);
        ticket.setmAmount(0.5);
        ticket.setSimple(true);
        ticket.getCombinations().add(new ArrayList<>(Arrays.asList(2, 9, 19, 27, 33, 44)));
        ArrayList<CustomDate> dates = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(from));
        for (int i = 0; i < days; i++, day.add(Calendar.DATE, 1)) {
            dates.add(new CustomDate(day.getTime()));
        }
        ws.sendTicket(ticket, dates, pay ? 1 : 0);
        await(done);
    }

    /** A décimo of 42424 for the lottery draw of the date, paid through LotteryWS. */
    static void decimo(String date) {
        final boolean[] done = {false};
        LotteryWS ws = new LotteryWS(app());
        ws.setOnLotteryPaidListener(new LotteryWS.OnLotteryPaidListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(CustomVolleyError error) {
                throw new IllegalStateException(error.getMessage());
            }
        });
        ws.payLottery(100000000 + Integer.parseInt(date.replace("-", "")),
                new ArrayList<>(Arrays.asList(new ReducedLottery("42424", 9, ""))));
        await(done);
    }

    static void subscription(int game, String name) {
        final boolean[] done = {false};
        SubscriptionWS ws = new SubscriptionWS(app());
        ws.setOnSubscriptionCreatedListener(new SubscriptionWS.OnSubscriptionCreatedListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(CustomVolleyError error) {
                throw new IllegalStateException(error.getMessage());
            }
        });
        Subscription subscription = new Subscription();
        subscription.setmGameID(game);
        subscription.setGameType();
        subscription.setName(name);
        subscription.setmAmount(1.0);
        subscription.setSelectedDaysString("14");
        subscription.getCombinations().add(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6)));
        ws.createSubscription(subscription, 0, 0, 0);
        await(done);
    }

    static void await(final boolean[] done) {
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        }, 10000));
    }
}

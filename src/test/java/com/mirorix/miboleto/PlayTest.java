/*
 * Tests buying La Primitiva, Bonoloto, El Gordo and Quiniela tickets through the app's screens,
 * from the game tile to the preview, the payment and My tickets. tile opens a game from the draws
 * tab, choose, tap and signs fill the selection and ticket screens, and play, pay and confirm
 * press the button and accept the dialog that leads to the next activity. backToTickets closes the
 * confirmation screen and waits for the ticket list. Each step waits through AppDriver's next or
 * idleUntil, because screens and data load asynchronously.
 */
package com.mirorix.miboleto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mirorix.miboleto.adapter.SectionsPagerAdapter;
import com.mirorix.miboleto.confirmation.LightActivity;
import com.mirorix.miboleto.games.TicketActivity;
import com.mirorix.miboleto.preview.QuinielaTicketPreviewActivity;
import com.mirorix.miboleto.preview.TicketPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static com.mirorix.miboleto.AppDriver.*;
import static org.junit.Assert.*;

/**
 * The balance assertions assume each signed-in test starts with 20 €, so a 1,50 € ticket leaves
 * 18,50 €.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends AppDriver {

    /** Opens a game's tile on the draws tab once the draws have loaded. */
    private static Activity tile(final Activity tabs, int button) {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(0).select();
        // The Quiniela date on the draws tab is filled only once the draws have loaded, so the
        // helper waits for it (up to 10 s) before it clicks.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) tabs.findViewById(R.id.quinielaDateTV)).length() > 0;
            }
        }, 10000);
        tabs.findViewById(button).performClick();
        return next(5000);
    }

    /**
     * Clicks child position of the given layout, which is how the simple/multiple, manual/random
     * and similar choices are made.
     */
    private static void choose(Activity a, int layout, int position) {
        ((ViewGroup) a.findViewById(layout)).getChildAt(position).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Gets page i of the ticket pager from its adapter's fragment.
     */
    private static View page(Activity ticket, int i) {
        return ((SectionsPagerAdapter) ((ViewPager) ticket.findViewById(R.id.pager)).getAdapter()).getItem(i).getView();
    }

    /**
     * For each value it clicks every grid position whose item equals it, passing the child at p
     * minus the first visible position, so only items on screen get a real view.
     */
    private static void tap(View page, int grid, String... values) {
        AdapterView<?> g = page.findViewById(grid);
        for (String v : values) {
            for (int p = 0; p < g.getCount(); p++) {
                if (v.equals(g.getItemAtPosition(p))) g.performItemClick(g.getChildAt(p - g.getFirstVisiblePosition()), p, p);
            }
        }
    }

    /**
     * Counts the marked numbers on a page's primitivaGrid.
     */
    private static int checked(View page) {
        return ((GridView) page.findViewById(R.id.primitivaGrid)).getCheckedItemCount();
    }

    /** Picks option `position` in rows from..to-1 of a Quiniela column. */
    private static void signs(View page, int from, int to, int position) {
        // Option position means one choice inside a row: options 0 and 1 are shown later as "1"
        // and "X", and option 3 in the pleno rows as "M".
        ViewGroup rows = page.findViewById(R.id.quinielaLL);
        for (int r = from; r < to; r++) {
            ((ViewGroup) rows.getChildAt(r).findViewById(R.id.quiniela_selection_layout)).getChildAt(position).performClick();
        }
    }

    /** A Quiniela by hand, simple (0) or multiple (1), once its columns are shown. */
    private static Activity byHand(Activity select, int multiple) {
        choose(select, R.id.simple_multiple_layout, multiple);
        choose(select, R.id.manual_random_layout, 0);
        select.findViewById(R.id.fillin_button).performClick();
        final Activity ticket = next(5000);
        // Columns exist only once the pager has laid out its pages, so it waits for pager children
        // before returning.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewPager) ticket.findViewById(R.id.pager)).getChildCount() > 0;
            }
        }, 10000);
        return ticket;
    }

    /** Confirms the dialog on screen and gives the activity it starts. */
    private static Activity confirm(long ms) {
        // Accepts the dialog on screen; ms is how long next waits for the activity that follows.
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        return next(ms);
    }

    private static Activity play(Activity ticket) {
        ticket.findViewById(R.id.play_button).performClick();
        return confirm(5000);
    }

    /**
     * Paying gets 10 s, as the payment takes longer than opening a preview.
     */
    private static Activity pay(Activity preview) {
        preview.findViewById(R.id.pay_action).performClick();
        return confirm(10000);
    }

    /** From the confirmation back to the tabs, with the tickets listed. */
    private static Activity backToTickets(Activity light) {
        assertTrue(String.valueOf(light), light instanceof LightActivity);
        light.findViewById(R.id.ok_button).performClick();
        final Activity tabs = next(5000);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The ticket list fills after the tabs open, so it waits for at least one row.
                return ((ListView) tabs.findViewById(R.id.ticketsListView)).getChildCount() > 0;
            }
        }, 10000);
        return tabs;
    }

    @Test
    public void randomPrimitivaWithJokerForTwoDrawsIsPreviewed() {
        Activity select = tile(signedIn(), R.id.primitivaButton);
        choose(select, R.id.simple_multiple_layout, 0);
        choose(select, R.id.manual_random_layout, 1);
        // The extra bet makes two random bets.
        select.findViewById(R.id.addBet_button).performClick();
        select.findViewById(R.id.joker_switch).performClick();
        ((ViewGroup) select.findViewById(R.id.dateHorizontalGridView)).getChildAt(1).performClick();
        select.findViewById(R.id.fillin_button).performClick();

        Activity preview = next(5000);
        assertTrue(preview instanceof TicketPreviewActivity);
        List<String> shown = texts(preview);
        assertTrue(shown.contains("Apuesta 1") && shown.contains("Apuesta 2"));
        // Two bets cost 3 € per draw, and two draws make 3 × 2 = 6 € in total.
        assertEquals(" 2", text(preview, R.id.numBetsTV));
        assertEquals("3  €", text(preview, R.id.amountTV));
        assertEquals("2", text(preview, R.id.rafflesTV));
        assertEquals("6  €", text(preview, R.id.totalAmountTV));
        assertTrue(preview.findViewById(R.id.jokerLabel).isShown());
        // The labels between "Apuesta 1" and "Apuesta 2" are the first bet's numbers, which must
        // be six.
        int numbers = shown.indexOf("Apuesta 2") - shown.indexOf("Apuesta 1") - 1;
        assertEquals(6, numbers);
        // Opened with no ticket extras, the preview finishes at once.
        assertTrue(start(new Intent(app(), TicketPreviewActivity.class)).isFinishing());
    }

    @Test
    public void bonolotoByHandNeedsTwoCompleteColumnsWithCleanAndCleanAll() {
        Activity select = tile(signedIn(), R.id.bonolotoButton);
        choose(select, R.id.simple_multiple_layout, 0);
        choose(select, R.id.manual_random_layout, 0);
        select.findViewById(R.id.addBet_button).performClick();
        select.findViewById(R.id.fillin_button).performClick();
        Activity ticket = next(5000);
        assertTrue(ticket instanceof TicketActivity);

        // Seven numbers are tapped but the grid keeps only six marks.
        tap(page(ticket, 0), R.id.primitivaGrid, "01", "02", "03", "04", "05", "49", "48");
        assertEquals(6, checked(page(ticket, 0)));
        // One full column is not enough here: no dialog opens and a toast asks for the minimum
        // number of bets.
        ticket.findViewById(R.id.play_button).performClick();
        assertNull(dialog());
        assertEquals("No has rellenado el número mínimo de apuestas", ShadowToast.getTextOfLatestToast());
        ticket.findViewById(R.id.clean_all_button).performClick();
        assertEquals(0, checked(page(ticket, 0)));

        tap(page(ticket, 0), R.id.primitivaGrid, "07", "17", "27", "37", "47", "48");
        // The right arrow moves the pager from column 0 to column 1.
        page(ticket, 0).findViewById(R.id.right_arrow).performClick();
        idleFor(1000);
        assertEquals(1, ((ViewPager) ticket.findViewById(R.id.pager)).getCurrentItem());
        tap(page(ticket, 1), R.id.primitivaGrid, "10", "20", "30", "40", "41", "42");
        // bet_amount reads 1 once the page has six marks and goes back to 0 after clean.
        assertEquals("1", text(ticket, R.id.bet_amount));
        ticket.findViewById(R.id.clean_button).performClick();
        assertEquals("0", text(ticket, R.id.bet_amount));
        // Five numbers leave the column incomplete, so play opens no dialog until a sixth, 46, is
        // added.
        tap(page(ticket, 1), R.id.primitivaGrid, "11", "22", "33", "44", "45");
        ticket.findViewById(R.id.play_button).performClick();
        assertNull(dialog());
        tap(page(ticket, 1), R.id.primitivaGrid, "46");
        assertEquals("1", text(ticket, R.id.bet_amount));

        Activity preview = play(ticket);
        List<String> shown = texts(preview);
        assertEquals(" 2", text(preview, R.id.numBetsTV));
        assertEquals("1  €", text(preview, R.id.amountTV));
        // Each bet lists its numbers in ascending order, so the sixth label after "Apuesta N" is
        // that column's largest number: 48 and 46.
        assertEquals("48", shown.get(shown.indexOf("Apuesta 1") + 6));
        assertEquals("46", shown.get(shown.indexOf("Apuesta 2") + 6));
    }

    @Test
    public void quinielaAtRandomWithDoublesAndTriplesAndByHandWithTheMatches() {
        Activity tabs = signedIn();
        Activity select = tile(tabs, R.id.quinielaButton);
        choose(select, R.id.simple_multiple_layout, 1);
        choose(select, R.id.manual_random_layout, 1);
        // Two doubles, a triple and a pleno pick in multiple random mode.
        select.findViewById(R.id.addDouble_button).performClick();
        select.findViewById(R.id.addDouble_button).performClick();
        select.findViewById(R.id.addTriple_button).performClick();
        select.findViewById(R.id.addPleno1_button).performClick();
        select.findViewById(R.id.fillin_button).performClick();
        Activity preview = next(5000);
        assertTrue(preview instanceof QuinielaTicketPreviewActivity);
        // 24 bets at 0,75 € each make 18 €.
        assertEquals(" 24", text(preview, R.id.numBetsTV));
        assertEquals("18  €", text(preview, R.id.amountTV));
        List<String> shown = texts(preview);
        assertEquals(1, Collections.frequency(shown, "1X2"));
        // Exactly one triple (1X2) and two doubles appear, in whichever sign pairs were drawn.
        assertEquals(2, Collections.frequency(shown, "1X") + Collections.frequency(shown, "12") + Collections.frequency(shown, "X2"));
        // Finishing the preview returns to the same selection screen for the by-hand half.
        preview.finish();

        Activity ticket = byHand(select, 0);
        String first = texts(page(ticket, 0)).get(0);
        assertTrue(first, first.startsWith("Real Madrid -") && first.endsWith("Barcelona"));
        // Column 1 gets option 0 on all 14 matches and option 3 on both pleno rows, and column 2
        // gets option 1 on the 14 matches; that shows up as 14 "1", 2 "M" and 14 "X".
        signs(page(ticket, 0), 0, 14, 0);
        signs(page(ticket, 0), 14, 16, 3);
        signs(page(ticket, 1), 0, 14, 1);
        preview = play(ticket);
        shown = texts(preview);
        // Two simple columns cost 1,50 €.
        assertEquals("1,5  €", text(preview, R.id.amountTV));
        assertEquals(14, Collections.frequency(shown, "X"));
        assertEquals(14, Collections.frequency(shown, "1"));
        assertEquals(2, Collections.frequency(shown, "M"));
    }

    @Test
    public void aQuinielaByHandIsCompleteOnceTwoPlenoPicksGoBackToOne() {
        Activity select = tile(signedIn(), R.id.quinielaButton);
        // Runs the same picks in simple (0) and then multiple (1) mode.
        for (int multiple = 0; multiple < 2; multiple++) {
            Activity ticket = byHand(select, multiple);
            signs(page(ticket, 0), 0, 14, 0);
            // A second sign in row 0 turns the first match into a double.
            signs(page(ticket, 0), 0, 1, 1);
            // The first pleno row gets options 0 and then 1, which is two picks; picking option 1
            // again drops back to one, after which the column counts as complete.
            signs(page(ticket, 0), 14, 15, 0);
            signs(page(ticket, 0), 14, 15, 1);
            signs(page(ticket, 0), 15, 16, 3);
            signs(page(ticket, 0), 14, 15, 1);
            // Simple mode needs a second column too, filled here with option 2 on all 14 matches.
            if (multiple == 0) signs(page(ticket, 1), 0, 14, 2);
            assertEquals("multiple " + multiple, "1,5", text(ticket, R.id.bet_amount));
            ticket.findViewById(R.id.play_button).performClick();
            assertTrue(dialogShows("Todas las apuestas han sido completadas"));
            // The dialog is dismissed with cancel and the ticket closed, so the next pass starts
            // afresh from the selection screen.
            dialog().findViewById(R.id.alert_dialog_cancelTV).performClick();
            ticket.finish();
        }
    }

    @Test
    public void payingTakesTheBalanceAndWithoutEnoughItLeadsToTheRecharge() {
        Activity select = tile(signedIn(), R.id.gordoButton);
        choose(select, R.id.simple_multiple_layout, 0);
        choose(select, R.id.manual_random_layout, 0);
        select.findViewById(R.id.fillin_button).performClick();
        Activity ticket = next(5000);
        // Five numbers and one key complete the El Gordo column.
        tap(page(ticket, 0), R.id.numbersGrid, "05", "15", "25", "35", "54");
        tap(page(ticket, 0), R.id.starsGrid, "3");
        Activity preview = play(ticket);
        assertTrue(texts(preview).contains("Clave: "));
        assertEquals("1,5  €", text(preview, R.id.amountTV));
        Activity tabs = backToTickets(pay(preview));
        // 20 € minus the 1,50 € ticket leaves 18,50 € in the toolbar.
        assertTrue(shows(tabs.findViewById(R.id.toolbar), "18,50 €"));
        assertTrue(texts(tabs).contains("1,50 €"));
        assertTrue(texts(tabs).contains("Pendiente"));

        select = tile(tabs, R.id.primitivaButton);
        choose(select, R.id.simple_multiple_layout, 1);
        choose(select, R.id.manual_random_layout, 1);
        // Multiple option 0 at random gives 44 bets, more than the remaining balance can pay.
        choose(select, R.id.multiple_horizontal_layout, 0);
        select.findViewById(R.id.fillin_button).performClick();
        preview = next(5000);
        assertEquals(" 44", text(preview, R.id.numBetsTV));
        preview.findViewById(R.id.pay_action).performClick();
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && texts(dialog().getWindow().getDecorView()).contains(
                        "No tienes saldo suficiente. Recarga tu saldo para pagar el boleto.");
            }
        }, 10000));
        Activity recharge = confirm(5000);
        assertTrue(recharge instanceof RechargeActivity);
        // The recharge is asked for 3000 cents.
        assertEquals(3000, recharge.getIntent().getIntExtra("Amount", 0));
    }

    @Test
    public void aSavedQuinielaIsPaidLaterFromMyTickets() {
        Activity select = tile(signedIn(), R.id.quinielaButton);
        choose(select, R.id.simple_multiple_layout, 0);
        choose(select, R.id.manual_random_layout, 1);
        select.findViewById(R.id.fillin_button).performClick();
        Activity preview = next(5000);
        // Saving stores the ticket without paying, so the balance stays at "20,00 €" and the
        // ticket shows "Guardado".
        preview.findViewById(R.id.save_action).performClick();
        Activity tabs = backToTickets(next(10000));
        assertTrue(texts(tabs).contains("20,00 €"));
        assertTrue(texts(tabs).contains("Guardado"));

        ListView list = tabs.findViewById(R.id.ticketsListView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity saved = next(5000);
        assertEquals("Pendiente de pago", text(saved, R.id.infoLabel));
        // Paying the saved ticket later leaves a single ticket in the list, now "Pendiente", and
        // takes 1,50 € from the balance.
        tabs = backToTickets(pay(saved));
        assertEquals(1, ((ListView) tabs.findViewById(R.id.ticketsListView)).getCount());
        assertTrue(shows(tabs.findViewById(R.id.toolbar), "18,50 €"));
        assertTrue(texts(tabs).contains("Pendiente"));
    }
}

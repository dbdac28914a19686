/*
 * Drives the Lotería Nacional flow end to end through the app's screens and checks the balance and
 * ticket states that result. The helpers chain from the lottery tile (openLottery) to a random or
 * by-hand selection (random, manual) and then to the preview, where each step waits for the next
 * activity through AppDriver. search and itemsBelow poll the by-hand list until it has settled
 * after a filter or a page load. The stock test edits StandInBackend's data file and always
 * restores the original bytes in its finally block, so later tests see the unchanged data.
 */
package com.mirorix.miboleto;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirorix.miboleto.confirmation.LightActivity;
import com.mirorix.miboleto.games.LotteryManualActivity;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.preview.LoteriaTicketPreviewActivity;
import com.mirorix.miboleto.selection.SelectLoteriaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static com.mirorix.miboleto.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lotería Nacional from the lottery tile: décimos at random or by hand, paid from the balance.
 */
@RunWith(RobolectricTestRunner.class)
public class LotteryTest extends AppDriver {

    /**
     * Buys two random décimos and follows the paid ticket into My tickets, where it opens as a
     * read-only preview.
     */
    @Test
    public void randomDecimosArePaidAndShownReadOnlyInMyTickets() {
        TabsActivity tabs = signedIn();
        Activity select = openLottery(tabs);
        Activity preview = random(select, 2);
        List<String> shown = texts(preview);
        // Two random décimos are listed as two separate entries of one décimo each.
        assertEquals(shown.toString(), 2, Collections.frequency(shown, "1 décimo:"));
        // The cost is read from the preview so the dialog text and the remaining balance can be
        // derived from it, not fixed.
        int cost = euros(preview);

        preview.findViewById(R.id.pay_action).performClick();
        // With a cost of 6, for example, the dialog must read "¿Quieres comprar 2 décimos por 6,00
        // €?".
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(
                String.format("¿Quieres comprar 2 décimos por %d,00 €?", cost)));
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        Activity light = next(10000);
        assertTrue(String.valueOf(light), light instanceof LightActivity);
        light.findViewById(R.id.ok_button).performClick();

        Activity myTickets = next(5000);
        // The balance starts at 20 €, so a cost of 6 leaves "14,00 €".
        assertTrue(texts(myTickets).contains(String.format("%d,00 €", 20 - cost)));
        final ListView list = myTickets.findViewById(R.id.ticketsListView);
        // The list fills after the screen opens, so the test waits for at least two entries before
        // it reads row 0.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() >= 2 && list.getAdapter().getItem(1) != null;
            }
        });
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Pendiente"));
        list.performItemClick(null, 0, 0);
        Activity paid = next(10000);
        assertTrue(String.valueOf(paid), paid instanceof LoteriaTicketPreviewActivity);
        shown = texts(paid);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("1 décimo:", "Pendiente de validación", "Nº de boleto: ")));
        // The ticket number must be a positive integer with no leading zero.
        assertTrue(((TextView) paid.findViewById(R.id.idTV)).getText().toString().matches("[1-9]\\d*"));
        // No "Pagar" text means a paid ticket offers no second payment.
        assertFalse(shown.contains("Pagar"));
    }

    @Test
    public void decimosByHandAreSearchedPagedAndChosenWithTheirQuantity() {
        Activity select = openLottery(signedIn());
        final Activity manual = manual(select);
        RecyclerView rows = manual.findViewById(R.id.lotteryRecicler);
        // The by-hand list starts with one page of 20 numbers.
        assertEquals(20, rows.getAdapter().getItemCount());
        rows.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        // Filter 1 with "9" narrows the list to two numbers, the first being 90013.
        search(manual, 1, "9");
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("90013", number(rows, 0));

        search(manual, 1, "");
        rows.scrollToPosition(19);
        // After the filter is cleared, scrolling to the last row loads the next page, so the count
        // must be between 21 and 40.
        waitFor(itemsBelow(rows, 41, 20));
        search(manual, 2, "555");
        assertEquals(0, rows.getAdapter().getItemCount());
        // An empty result shows the no-results label instead of rows.
        assertTrue(manual.findViewById(R.id.noResultsTV).isShown());
        manual.findViewById(R.id.clean_filter).performClick();
        // Cleaning the filter drops the extra page, so the count must be exactly 20.
        waitFor(itemsBelow(rows, 21, 19));
        search(manual, 0, "0");
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("20000", number(rows, 1));
        // The switch picks the number and the add button on the same row raises its quantity to 2,
        // which the preview shows as " 2".
        rows.getChildAt(1).findViewById(R.id.lotterySwitch).performClick();
        idleFor(100);
        rows.getChildAt(1).findViewById(R.id.addLottery_button).performClick();
        manual.findViewById(R.id.play_button).performClick();
        Activity preview = next(5000);
        assertTrue(String.valueOf(preview), preview instanceof LoteriaTicketPreviewActivity);
        assertTrue(texts(preview).containsAll(Arrays.asList("2 décimos:", "20000", " 2")));
    }

    @Test
    public void withNoDrawDateNothingIsBought() {
        // Opens the selection screen directly with no draw dates and no raffle ids.
        Activity select = start(new Intent(app(), SelectLoteriaActivity.class)
                .putExtra("gameDatesList", new ArrayList<CustomDate>()).putIntegerArrayListExtra("raffleIDList", new ArrayList<Integer>()));
        // Tries both children of the manual/random choice, 0 and 1, before checking that neither
        // started a screen.
        for (int choice = 0; choice < 2; choice++) {
            ((ViewGroup) select.findViewById(R.id.manualRandomHL)).getChildAt(choice).performClick();
            select.findViewById(R.id.buy_action).performClick();
        }
        assertNull(nextIntent(500));
    }

    @Test
    public void withoutEnoughBalanceThePaymentOffersARecharge() {
        Activity preview = random(openLottery(signedIn()), 10);
        int cost = euros(preview);
        preview.findViewById(R.id.pay_action).performClick();
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && texts(dialog().getWindow().getDecorView()).contains(
                        app().getString(R.string.noBalanceLotteryError));
            }
        });
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        Activity recharge = next(5000);
        assertTrue(String.valueOf(recharge), recharge instanceof RechargeActivity);
        // The shortfall in cents is rounded up to a multiple of 500: a cost of 61 € gives 6100 −
        // 2000 = 4100, then (4100 + 499) / 500 * 500 = 4500.
        assertEquals((cost * 100 - 2000 + 499) / 500 * 500, recharge.getIntent().getIntExtra("Amount", 0));
    }

    @Test
    public void whenTheStockRunsOutTheDecimoCanNoLongerBeBought() throws Exception {
        StandInBackend.start();
        Path data = StandInBackend.dataFile().toPath();
        // The original bytes are kept so the finally block can put the file back even when an
        // assertion fails.
        byte[] original = Files.readAllBytes(data);
        // The two new décimos become the whole "decimos" list and the entries that were there
        // before move under a new "otros" key, so only 98765 (1 left) and 12121 (3 left) are
        // offered.
        Files.write(data, new String(original, StandardCharsets.UTF_8).replace("\"decimos\": [",
                "\"decimos\": [{\"numero\": \"98765\", \"cantidad\": 1, \"Comentarios\": \"\"}, "
                        + "{\"numero\": \"12121\", \"cantidad\": 3, \"Comentarios\": \"\"}], \"otros\": [")
                .getBytes(StandardCharsets.UTF_8));
        try {
            Activity select = openLottery(signedIn());
            Activity manual = manual(select);
            RecyclerView rows = manual.findViewById(R.id.lotteryRecicler);
            assertEquals(Arrays.asList("98765", "Quedan 1", "12121", "Quedan 3"), texts(rows));
            // The same selection is played twice, giving two previews for the one 98765 décimo in
            // stock.
            rows.getChildAt(0).findViewById(R.id.lotterySwitch).performClick();
            manual.findViewById(R.id.play_button).performClick();
            Activity late = next(5000);
            manual.findViewById(R.id.play_button).performClick();
            Activity first = next(5000);
            first.findViewById(R.id.pay_action).performClick();
            dialog().findViewById(R.id.alert_dialog_okTV).performClick();
            // Paying the second preview uses up the only 98765.
            assertTrue(next(10000) instanceof LightActivity);

            // The first preview is paid only now, after its décimo is gone, so the payment must
            // fail with the stock message.
            late.findViewById(R.id.pay_action).performClick();
            dialog().findViewById(R.id.alert_dialog_okTV).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return dialog() != null && texts(dialog().getWindow().getDecorView()).contains(
                            "No quedan suficientes décimos del número 98765");
                }
            });
            // Re-running the search with an empty filter reloads the list, which no longer offers
            // the sold-out 98765.
            search(manual, 0, "");
            assertEquals(Arrays.asList("12121", "Quedan 3"), texts(rows));

            // Three different random décimos cannot be supplied from one remaining number, so no
            // preview opens and a dialog appears instead.
            Activity fewer = random(select, 3);
            assertNull(fewer);
            assertTrue(texts(dialog().getWindow().getDecorView()).toString().contains("No hay suficientes décimos diferentes"));
            dialog().findViewById(R.id.alert_dialog_okTV).performClick();
            // Confirming that dialog goes on with what is left: one décimo of 12121.
            fewer = next(5000);
            assertTrue(texts(fewer).containsAll(Arrays.asList("1 décimo:", "12121", " 1")));

            // The same-number box plus one more décimo asks for more of 12121 than the stock can
            // cover, so only the dialog appears.
            select.findViewById(R.id.sameNumber_checkbox).performClick();
            select.findViewById(R.id.addLottery_button).performClick();
            select.findViewById(R.id.buy_action).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return dialog() != null && texts(dialog().getWindow().getDecorView()).toString().contains(
                            "No hay suficientes décimos disponibles");
                }
            });
            assertNull(next(500));
        } finally {
            // Restores the data file whether or not the test passed.
            Files.write(data, original);
        }
    }

    /** The lottery tile, once the draws have loaded. */
    private static Activity openLottery(TabsActivity tabs) {
        Activity select = null;
        // The draws may still be loading, so the tile is clicked up to 50 times, waiting 200 ms
        // each (about 10 s in all); the result stays null if no screen starts.
        for (int i = 0; i < 50 && select == null; i++) {
            tabs.findViewById(R.id.lotteryButton).performClick();
            select = next(200);
        }
        return select;
    }

    /** Random décimos: the quantity is raised to n; gives the preview, or null if the app stays. */
    private static Activity random(Activity select, int n) {
        ((ViewGroup) select.findViewById(R.id.manualRandomHL)).getChildAt(1).performClick();
        // Clicks add until the quantity label reaches n, so n must be reachable or the loop does
        // not end.
        while (Integer.parseInt(((TextView) select.findViewById(R.id.lotteryQtTV)).getText().toString()) < n) {
            select.findViewById(R.id.addLottery_button).performClick();
        }
        select.findViewById(R.id.buy_action).performClick();
        // next returns null when nothing starts within 5 s, which the stock test relies on.
        return next(5000);
    }

    /**
     * Opens the by-hand screen (child 0 of the manual/random choice) and waits until its list
     * holds between 1 and 99 numbers.
     */
    private static Activity manual(Activity select) {
        ((ViewGroup) select.findViewById(R.id.manualRandomHL)).getChildAt(0).performClick();
        select.findViewById(R.id.buy_action).performClick();
        Activity manual = next(5000);
        assertTrue(String.valueOf(manual), manual instanceof LotteryManualActivity);
        waitFor(itemsBelow((RecyclerView) manual.findViewById(R.id.lotteryRecicler), 100, 0));
        idleFor(100);
        return manual;
    }

    /**
     * Selects filter index filter, types number and searches, then waits until no dialog is shown
     * before the rows are read.
     */
    private static void search(Activity manual, int filter, String number) {
        ((Spinner) manual.findViewById(R.id.filterSpinner)).setSelection(filter);
        ((EditText) manual.findViewById(R.id.filterNumberET)).setText(number);
        manual.findViewById(R.id.search_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() == null;
            }
        });
        idleFor(100);
    }

    /**
     * getChildAt takes a laid-out child index, not an adapter position, so position matches the
     * list only while it is scrolled to the top.
     */
    private static String number(RecyclerView rows, int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.numLottery)).getText().toString();
    }

    /**
     * True when min < count < max; with max 41 and min 20, for example, any count from 21 to 40
     * passes.
     */
    private static Callable<Boolean> itemsBelow(final RecyclerView rows, final int max, final int min) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int n = rows.getAdapter() == null ? 0 : rows.getAdapter().getItemCount();
                return n > min && n < max;
            }
        };
    }

    /** The amount the preview shows, in whole euros. */
    private static int euros(Activity preview) {
        // Strips the euro sign and parses the rest as an int, so a whole amount such as "6 €"
        // gives 6, and a decimal amount would throw NumberFormatException.
        return Integer.parseInt(((TextView) preview.findViewById(R.id.amountTV)).getText().toString().replace("€", "").trim());
    }

    /**
     * Fails the test when the condition is still false after 10 s of idling.
     */
    private static void waitFor(Callable<Boolean> condition) {
        assertTrue(idleUntil(condition, 10000));
    }
}

/*
 * Checks how My tickets shows bets and décimos once their draws have results. Each test makes a
 * fresh account and pays for plays through the app's own TicketWS or LotteryWS, with a Done
 * listener blocking until the server answers. open() then picks a row on the tickets tab and
 * starts the activity that row asks for. Assertions read that screen's shown texts and, through
 * hits(), the number views painted in the accent colour that marks a hit.
 */
package com.mirorix.miboleto;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.ReducedLottery;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.preview.LotteryValidatedActivity;
import com.mirorix.miboleto.preview.TicketValidatedActivity;
import com.mirorix.miboleto.webservice.LotteryWS;
import com.mirorix.miboleto.webservice.TicketWS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.mirorix.miboleto.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Tickets and décimos paid for draws that have a result in the stand-in's data (2024-05-31 to
 * 2024-06-03) come back checked and open the validated screens from My tickets.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckedTest extends AppDriver {

    @Test
    public void aCheckedTicketShowsItsBetWithTheHitsAndItsPrize() throws Exception {
        TabsActivity tabs = signedIn();
        // Result of 2024-05-31: 5 17 28 36 49, stars 3 11; 2 numbers and 1 star pay 5,00 €.
        send(3, "2024-05-31", Arrays.asList(40, 17, 5, 30, 20), Arrays.asList(12, 3), 0);
        // Position 0 is the newest row, here the only one.
        Activity screen = open(tabs, 0);
        assertTrue(String.valueOf(screen), screen instanceof TicketValidatedActivity);
        List<String> shown = texts(screen);
        // The bet was sent unsorted, and every number and star must appear next to the game name,
        // the draw day and the prize line.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Euromillon", "Viernes, 31 de Mayo",
                "5", "17", "20", "30", "40", "12", "Premiado", "Premio: 5,00 €")));
        // hits() walks views in layout order, so 5 comes before 17 even though the bet sent 17
        // first; the hit star 3 follows the numbers, and star 12 is not a hit.
        assertEquals(Arrays.asList("5", "17", "3"), hits(screen.findViewById(R.id.combinationsLayout)));
    }

    @Test
    public void theClaveCountsAsAHitAndABetWithoutHitsHasNoPrize() throws Exception {
        TabsActivity tabs = signedIn();
        // Result of 2024-06-02: 8 14 29 41 53, clave 6; 2 numbers and the clave pay 9,00 €.
        send(5, "2024-06-02", Arrays.asList(8, 14, 30, 31, 32), new ArrayList<Integer>(), 6);
        // Sent second, this bet with no hits becomes the newest row at position 0, which moves the
        // prized one to position 1.
        send(5, "2024-06-02", Arrays.asList(1, 2, 3, 4, 5), new ArrayList<Integer>(), 7);
        Activity none = open(tabs, 0);
        assertTrue(texts(none).contains("Sin premio"));
        // A ticket without a prize shows "Sin premio" and no prize line at all.
        assertFalse(texts(none).toString(), texts(none).toString().contains("Premio:"));
        assertEquals(new ArrayList<String>(), hits(none.findViewById(R.id.combinationsLayout)));
        Activity prized = open(tabs, 1);
        assertTrue(texts(prized).toString(), texts(prized).containsAll(Arrays.asList("Gordo", "Premio: 9,00 €")));
        // Clave 6 counts as a hit and is listed after the hit numbers 8 and 14.
        assertEquals(Arrays.asList("8", "14", "6"), hits(prized.findViewById(R.id.combinationsLayout)));
    }

    @Test
    public void aCheckedDecimoShowsItsNumberSerieFraccionAndPrize() {
        TabsActivity tabs = signedIn();
        // Draw of 2024-06-01: 54321 gets the reintegro of 6,00 €; 00042 gets nothing.
        ArrayList<ReducedLottery> decimos = new ArrayList<>();
        decimos.add(new ReducedLottery("54321", 1, ""));
        decimos.add(new ReducedLottery("00042", 1, ""));
        LotteryWS ws = new LotteryWS(app());
        Done done = new Done();
        ws.setOnLotteryPaidListener(done);
        ws.payLottery(120240601, decimos);
        done.await();

        // The two décimos come back as separate rows: the prized 54321 is expected at position 1
        // and 00042 at position 0.
        Activity prized = open(tabs, 1);
        assertTrue(String.valueOf(prized), prized instanceof LotteryValidatedActivity);
        assertTrue(texts(prized).toString(), texts(prized).containsAll(Arrays.asList("Sorteo del Sábado",
                "Sábado, 01 de Junio", "54321", "Premiado", "Premio: 6,00 €")));
        // Serie and fracción are only checked to be digits.
        assertTrue(((TextView) prized.findViewById(R.id.serieTV)).getText().toString().matches("\\d+"));
        assertTrue(((TextView) prized.findViewById(R.id.fractionTV)).getText().toString().matches("\\d+"));
        Activity none = open(tabs, 0);
        assertTrue(texts(none).containsAll(Arrays.asList("00042", "Sin premio")));
        assertFalse(texts(none).toString().contains("Premio:"));
    }

    /**
     * Builds a simple ticket with one combination and an amount of 2.5, sends it for a single draw
     * date and blocks until the server accepts it; if the server answers with an error, Done
     * throws.
     */
    private static void send(int game, String date, List<Integer> numbers, List<Integer> stars, int clave) throws Exception {
        Ticket ticket = new Ticket();
        ticket.setmGameID(game);
        ticket.setSimple(true);
        ticket.setmAmount(2.5);
        // Both games get a clave and a star list: game 3 with clave 0, game 5 with an empty star
        // list.
        ticket.setClave(clave);
        ticket.getCombinations().add(new ArrayList<>(numbers));
        ticket.getCombinationsStars().add(new ArrayList<>(stars));
        ArrayList<CustomDate> dates = new ArrayList<>();
        dates.add(new CustomDate(new SimpleDateFormat("yyyy-MM-dd").parse(date)));
        TicketWS ws = new TicketWS(app());
        Done done = new Done();
        ws.setOnTicketSentListener(done);
        ws.sendTicket(ticket, dates, 1);
        done.await();
    }

    /** Opens My tickets and the row at position, newest first. */
    private static Activity open(TabsActivity tabs, final int position) {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(2).select();
        final ListView list = tabs.findViewById(R.id.ticketsListView);
        // Rows arrive from the server after the tab is selected, so this waits until a non-null
        // row exists at position; after 10 s the test fails.
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > position
                        && list.getAdapter().getItem(position) != null;
            }
        }, 10000));
        // The click is given a null view and id 0, so the list's listener must work from the
        // position alone.
        list.performItemClick(null, position, 0);
        return next(10000);
    }

    /** The texts of the views marked as hit. */
    private static List<String> hits(View view) {
        List<String> hits = new ArrayList<>();
        // Groups are walked child by child, so hits keep their layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                hits.addAll(hits(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor()
                == ContextCompat.getColor(view.getContext(), R.color.colorAccent)) {
            // A leaf counts as a hit only when its background is a plain colour equal to
            // colorAccent; the cast assumes every such leaf is a TextView.
            hits.add(((TextView) view).getText().toString());
        }
        return hits;
    }
}

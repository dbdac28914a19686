/*
 * Checks the results tab against the results held by the backend data: the row each game shows,
 * the result screen it opens and that screen's pages. Each test filters the list with TabsTest's
 * filter, clicks a row, and reads the opened screen after loaded has seen its "Escrutinio" text.
 * page switches the screen's tabs and returns the page on display, and signs turns the Quiniela
 * rows into a 16-character string.
 */
package com.mirorix.miboleto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mirorix.miboleto.AppDriver.*;
import static com.mirorix.miboleto.TabsTest.filter;
import static com.mirorix.miboleto.TabsTest.rows;
import static com.mirorix.miboleto.TabsTest.tab;
import static org.junit.Assert.*;

/** Issue 7: a draw's result from the results tab, with the stand-in's results (stubs/backend/data.json). */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest extends AppDriver {

    @Test
    public void aGameResultShowsItsCombinationWhatItsGameAddsItsScrutinyAndPrizes() {
        View results = tab(signedIn(), 1);
        ListView list = results.findViewById(R.id.resultsListView);
        // Each entry holds the filter name, the text of its row in the list, the date on its
        // result screen and text that must appear on the combination page.
        String[][] games = { // filter, row, date, combination page
                {"Primitiva", "4  15  23", "Sábado, 01 de Junio", "4, 15, 23, 31, 38, 46,  12,  7, 4821736"},
                {"Bonoloto", "2  9  19", "Lunes, 03 de Junio", "2, 9, 19, 27, 33, 44,  40,  3"},
                {"Gordo", "8  14  29", "Domingo, 02 de Junio", "8, 14, 29, 41, 53,  6"},
                {"Euromillon", "5  17  28", "Viernes, 31 de Mayo", "5, 17, 28, 36, 49, 3, 11, KTB40521, BDF12093, BDF12094, CMX40877, GRT77310"},
                {"Quiniela", "02 de Junio", "Domingo, 02 de Junio", "Real Madrid - Barcelona, 1, X, 2, Atlético - Sevilla"}};
        for (String[] game : games) {
            filter(results, R.id.results_filter_tabs, game[0]);
            assertTrue(game[0], shows(list, game[1]));
            if (game[0].equals("Bonoloto")) {
                // Bonoloto is opened from the scrutiny button of a row view freshly built by the
                // adapter, not by clicking the row itself.
                list.getAdapter().getView(0, null, list).findViewById(R.id.scrutiny_button).performClick();
            } else {
                assertTrue(clickRow(list, game[1]));
            }
            Activity screen = loaded();
            if (game[0].equals("Bonoloto")) {
                // Tab -1 clicks nothing, so this reads the page that opens first.
                assertEquals("[Categoría, Acertantes, Premio, 1ª (6), 1, 450.000 €]", texts(page(screen, -1)).subList(0, 6).toString());
            }
            assertTrue(game[0], shows(screen.findViewById(R.id.dateTV), game[2]));
            // Line breaks are turned into spaces so a combination that wraps across lines still
            // matches as one string.
            assertTrue(game[0], texts(page(screen, 0)).toString().replace("\n", " ").contains(game[3]));
            if (game[0].equals("Quiniela")) {
                assertEquals("1X2112X121X1212M", signs(screen));
            }
            if (game[0].equals("Euromillon")) {
                assertEquals("[Apuestas: 31.200.400, Recaudación: 78.001.000 €, Bote: 97.000.000 €, Premios: 39.000.500 €]",
                        texts(page(screen, 1)).toString());
            }
            if (game[0].equals("Primitiva")) {
                assertEquals("[Apuestas: 7.014.200, Recaudación: 7.014.200 €, Bote: 12.500.000 €, Premios: 3.850.000 €]",
                        texts(page(screen, 1)).toString());
                assertTrue(texts(page(screen, 2)).contains("2.500.000 €"));
                // The prize list must hold 6 + 1 + 7 = 14 rows.
                assertEquals(6 + 1 + 7, ((RecyclerView) screen.findViewById(R.id.prizeLV)).getAdapter().getItemCount());
            }
        }
    }

    @Test
    public void aLotteryResultRefreshedOnSwipeShowsItsPrizesReintegrosAndTheFullList() {
        View results = tab(signedIn(), 1);
        ListView list = results.findViewById(R.id.resultsListView);
        filter(results, R.id.results_filter_tabs, "Lotería");
        assertTrue(shows(list, "28451"));
        // After the swipe refresh the list must still hold its one row.
        assertTrue(swipeToRefresh((SwipeRefreshLayout) results.findViewById(R.id.swiperefresh)));
        assertTrue(rows(list, 1));
        assertTrue(clickRow(list, "28451"));
        Activity screen = next(1000);
        assertTrue(shows(screen.getWindow().getDecorView(), "Lista oficial de premios"));
        assertEquals("[miBoleto, Sábado, 01 de Junio, Premio Especial, 28451, 600.000 € a la serie, Serie: , 7,   Fracción: , 4, "
                + "Premio especial al décimo: 1.500.000 €, Segundo premio, 03917, 120.000 € a la serie, Tercer premio, 51204, "
                + "50.000 € a la serie, Reintegros, 1  4  9  , Lista oficial de premios]", texts(screen).toString());
        // The image button opens the prize list as a view intent.
        screen.findViewById(R.id.urlIV).performClick();
        Intent intent = nextIntent(1000);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://backend.lottery-service.example/lista-premios", intent.getDataString());
    }

    @Test
    public void aQuinielaWithMatchesToPlayShowsThemPendingAndNoPrizesYet() {
        View results = tab(signedIn(), 1);
        ListView list = results.findViewById(R.id.resultsListView);
        assertTrue(shows(list, "09 de Junio"));
        assertTrue(clickRow(list, "09 de Junio"));
        Activity screen = loaded();
        // Ten matches have signs and the last six rows are still to play, so they read "-".
        assertEquals("12X11X21X1------", signs(screen));
        // With no scrutiny yet, the figures show "-" and the prize page shows its no-data label
        // instead of the prize header.
        assertEquals("[Apuestas: -, Recaudación: - €, Bote: - €, Premios: - €]", texts(page(screen, 1)).toString());
        page(screen, 2);
        assertTrue(screen.findViewById(R.id.noPrizeData).isShown());
        assertFalse(screen.findViewById(R.id.prizeTitleLL).isShown());
    }

    /** The result screen the app opened, once its result has loaded. */
    static Activity loaded() {
        // Waits up to 1 s for the result screen and checks that it shows "Escrutinio", which
        // appears only once the result has loaded.
        Activity screen = next(1000);
        assertTrue(shows(screen.getWindow().getDecorView(), "Escrutinio"));
        return screen;
    }

    /** Taps the result's tab (none if -1) and gives the page shown. */
    static View page(Activity screen, int tab) {
        // Clicks the given tab, idles 100 ms for the switch, then returns the first child of
        // optionsLayout that is shown, or null if none is.
        if (tab >= 0) ((MultiChoiceHorizontalLayout) screen.findViewById(R.id.resultHL)).getChildAt(tab).performClick();
        idleFor(100);
        ViewGroup pages = screen.findViewById(R.id.optionsLayout);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).isShown()) return pages.getChildAt(i);
        }
        return null;
    }

    /** The sign shown for each of the 14 matches and the two of the pleno, "-" for one to play. */
    static String signs(Activity screen) {
        ViewGroup rows = screen.findViewById(R.id.resultsLayout);
        StringBuilder signs = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            MultiChoiceHorizontalLayout sign = rows.getChildAt(i).findViewById(R.id.quiniela_selection_layout);
            // Rows without a selection layout add "-"; the others add the text of their last
            // selected option.
            signs.append(sign == null ? "-" : sign.getSelectedText(sign.getLastSelectedPosition()));
        }
        return signs.toString();
    }
}

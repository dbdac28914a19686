/*
 * Checks the game models and the Utils helpers that turn a play into bets, a price and a request
 * body, without any screen. The first test sets each game's options and checks bet counts and
 * prices. The second checks the Quiniela sign table and pleno indices. The third builds Tickets
 * for Gordo, Quiniela and Euromillon, converts them with Utils.parseTicketToJson, and compares
 * both the JSON body and the string of values it is signed with.
 */
package com.mirorix.miboleto;

import com.mirorix.miboleto.model.BonoLoto;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.model.EuroMillon;
import com.mirorix.miboleto.model.Gordo;
import com.mirorix.miboleto.model.Primitiva;
import com.mirorix.miboleto.model.Quiniela;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /**
     * Returns a mutable ArrayList, the type that Ticket's combination lists and setPleno15 take.
     */
    private static ArrayList<Integer> list(Integer... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Parses each yyyy-MM-dd day in the default time zone; passing no days gives an empty list.
     */
    private static ArrayList<Date> dates(String... days) throws Exception {
        ArrayList<Date> dates = new ArrayList<>();
        for (String day : days) dates.add(new SimpleDateFormat("yyyy-MM-dd").parse(day));
        return dates;
    }

    @Test
    public void betCountsAndPricesOfEachGame() {
        Primitiva primitiva = new Primitiva();
        primitiva.setNumBets(3);
        primitiva.setJokerState(true);
        // Three bets plus Joker cost 4.0, and the multiple below (44 bets plus Joker) costs 45.0;
        // both fit one unit per bet plus one for the Joker.
        assertEquals(4.0, primitiva.getPrice(), 0);
        primitiva.setSimple(false);
        // Multiple index 0 means five numbers, which the model counts as 44 bets.
        primitiva.setIndexMultiple(0);
        assertEquals(5, primitiva.getNumbersQt());
        assertEquals(44, primitiva.getNumBets());
        assertEquals(45.0, primitiva.getPrice(), 0);

        BonoLoto bonoloto = new BonoLoto();
        bonoloto.setSimple(false);
        bonoloto.setIndexMultiple(2);
        // Index 2 gives eight numbers; 14.0 matches the 28 ways of choosing 6 of 8 at 0.50 each.
        assertEquals(8, bonoloto.getNumbersQt());
        assertEquals(14.0, bonoloto.getPrice(), 0);

        EuroMillon euromillon = new EuroMillon();
        euromillon.setSimple(false);
        // Star index 1 gives four stars with five numbers, C(5,5)·C(4,2) = 6 bets; number index 1
        // then gives seven numbers, C(7,5)·C(4,2) = 21·6 = 126 bets, and 315.0 is 2.50 each.
        euromillon.setIndexMultipleStars(1);
        assertEquals(5, euromillon.getNumbersQt());
        assertEquals(4, euromillon.getStarsQt());
        assertEquals(6, euromillon.getNumBets());
        euromillon.setIndexMultiple(1);
        assertEquals(126, euromillon.getNumBets());
        assertEquals(315.0, euromillon.getPrice(), 0);
        assertEquals(126, Utils.getEuroMillonBetNum(7, 4));
        // Same rule: C(8,5)·C(2,2) = 56 and C(5,5)·C(5,2) = 10.
        assertEquals(56, Utils.getEuroMillonBetNum(8, 2));
        assertEquals(10, Utils.getEuroMillonBetNum(5, 5));

        Gordo gordo = new Gordo();
        gordo.setSimple(false);
        // Index 5 gives eleven numbers, C(11,5) = 462 bets, and 693.0 is 1.50 each.
        gordo.setIndexMultiple(5);
        assertEquals(11, gordo.getNumbersQt());
        assertEquals(693.0, gordo.getPrice(), 0);

        Quiniela quiniela = new Quiniela();
        quiniela.setNumBets(2);
        // Two bets with pleno option 3 count as six bets, and 4.5 is 0.75 each; the multiple's 36
        // bets at 27.0 keep that same rate.
        quiniela.setPleno2Selected(3);
        assertEquals(6, quiniela.getNumBets());
        assertEquals(4.5, quiniela.getPrice(), 0);
        quiniela.setSimple(false);
        // Option indices are found by value in the game's own arrays, so the test does not depend
        // on how those arrays are ordered.
        quiniela.setIndexMultiple(Utils.getArrayIndex(quiniela.getNumbers(), 2));
        quiniela.setIndexTripleBets(Utils.getArrayIndex(quiniela.getTriple(), 1));
        assertEquals(36, quiniela.getNumBets());
        assertEquals(36, Utils.getQuinielaMultipleBetNum(2, 1, 1, 3));
        assertEquals(27.0, quiniela.getPrice(), 0);
    }

    @Test
    public void quinielaSignsAndPlenoOptions() {
        // Sign ids 0 to 6 give the same text in column 1 and column 2.
        String[] signs = {"X", "1", "2", "1X", "12", "X2", "1X2"};
        for (int id = 0; id < signs.length; id++) {
            assertEquals(signs[id], Utils.getQuinielaDigit(id, 1));
            assertEquals(signs[id], Utils.getQuinielaDigit(id, 2));
        }
        // The asserted indices fit this scheme: single results 0 to 3 give 0 to 3; pairs give 4 to
        // 9 in order ((0,1) is 4, (1,3) is 8); triples give 10 to 13 ((0,2,3) is 12); all four
        // give 14.
        assertEquals(3, Utils.getPlenoIndex(list(3)));
        assertEquals(4, Utils.getPlenoIndex(list(0, 1)));
        assertEquals(8, Utils.getPlenoIndex(list(1, 3)));
        assertEquals(12, Utils.getPlenoIndex(list(0, 2, 3)));
        assertEquals(14, Utils.getPlenoIndex(list(0, 1, 2, 3)));
    }

    @Test
    public void theTicketBodyAndTheValuesItIsSignedWith() throws Exception {
        Ticket gordo = new Ticket();
        gordo.setmGameID(5);
        gordo.setSimple(true);
        // An amount of 3.0 is written as Importe "300", in hundredths.
        gordo.setmAmount(3.0);
        gordo.getCombinations().add(list(5, 15, 25, 35, 54));
        gordo.getCombinations().add(list(1, 2, 3, 4, 50));
        // The clave goes into the first bet only, under key "5"; numbers sit under key "1" with
        // 1-based positions.
        gordo.setClave(7);
        CustomParser body = Utils.parseTicketToJson(gordo, dates("2026-12-20", "2026-12-27"), 1);
        assertEquals("{\"Fecha\":[\"2026-12-20\",\"2026-12-27\"],\"IDJuego\":\"5\",\"Importe\":\"300\",\"Jocker\":\"0\","
                + "\"Pagado\":\"1\",\"Apuesta\":[{\"1\":{\"1\":5,\"2\":15,\"3\":25,\"4\":35,\"5\":54},\"5\":{\"1\":7}},"
                + "{\"1\":{\"1\":1,\"2\":2,\"3\":3,\"4\":4,\"5\":50}}]}", body.getBodyObject().toString());
        // The signed string joins the bet values in order, then the dates, IDJuego, Importe,
        // Jocker and Pagado: 5 15 25 35 54 7 1 2 3 4 50, then the two dates, 5, 300, 0, 1.
        assertEquals("51525355471234502026-12-202026-12-27530001", Utils.getStringOfValues(body.getBodyParams()));
        // An empty list adds nothing to the signed values, as the stand-in signs it.
        body = Utils.parseTicketToJson(gordo, dates(), 0);
        assertEquals("5152535547123450" + "5" + "300" + "0" + "0", Utils.getStringOfValues(body.getBodyParams()));

        Ticket quiniela = new Ticket();
        quiniela.setmGameID(6);
        quiniela.setSimple(false);
        quiniela.setmAmount(9.0);
        // A Quiniela bet is one list of results, written under key "9"; the pleno pair goes under
        // "10", and the counts from setNumNums and setNumStars go under "11" and "12".
        quiniela.getCombinations().add(list(1, 0, 2, 3, 6, 1, 1, 1, 1, 1, 1, 1, 1, 1));
        quiniela.setPleno15(list(3, 14));
        quiniela.setNumNums(1);
        quiniela.setNumStars(1);
        body = Utils.parseTicketToJson(quiniela, dates("2026-12-20"), 0);
        String bet = body.getBodyObject().getJSONArray("Apuesta").getJSONObject(0).toString();
        assertTrue(bet, bet.contains("\"10\":{\"1\":3,\"2\":14}") && bet.contains("\"11\":{\"1\":1}")
                && bet.contains("\"12\":{\"1\":1}") && bet.contains("\"9\":{\"1\":1,\"2\":0,\"3\":2,\"4\":3,\"5\":6"));
        // Signed in the same order: the results, pleno 3 and 14, the two counts, the date, game 6,
        // 900, Jocker 0 and Pagado 0.
        assertEquals("10236111111111" + "314" + "1" + "1" + "2026-12-20" + "6" + "900" + "0" + "0",
                Utils.getStringOfValues(body.getBodyParams()));

        Ticket euromillon = new Ticket();
        euromillon.setmGameID(3);
        euromillon.setSimple(false);
        euromillon.setmAmount(52.5);
        euromillon.getCombinations().add(list(1, 2, 3, 4, 5, 6, 7));
        euromillon.getCombinationsStars().add(list(3, 9));
        // For a multiple Euromillon the number count 7 is written under key "6" and the stars
        // under "4", while no key "7" appears.
        euromillon.setNumNums(7);
        euromillon.setNumStars(2);
        bet = Utils.parseTicketToJson(euromillon, dates("2026-12-18"), 1).getBodyObject().getJSONArray("Apuesta").getJSONObject(0).toString();
        assertTrue(bet, bet.contains("\"4\":{\"1\":3,\"2\":9}") && bet.contains("\"6\":{\"1\":7}") && !bet.contains("\"7\":{"));
    }
}

package com.mirorix.miboleto.utils;

import com.mirorix.miboleto.R;

/**
 * Values shared by the whole app. The bet prices are defaults that ConfigWS.loadPriceList replaces
 * with the backend's, and match_length is shortened by SplashActivity on narrow screens.
 */
public class Constants {

    /* Clave con la que se firman las peticiones (Utils.signature) */
    public static final String key = "M1b0l3t0#Firma!2020";

    /* Longitud máxima de la etiqueta de un partido antes de partirla en dos líneas */
    public static int match_length = 30;

    /* Precio de una apuesta en euros */
    public static double PrimitivaBetPrice = 1.0;
    public static double BonolotoBetPrice = 0.5;
    public static double EuromillonBetPrice = 2.5;
    public static double GordoBetPrice = 1.5;
    public static double QuinielaBetPrice = 0.75;

    /* Orden de los números en los boletos: la casilla 0 es el número de apuesta y las columnas
       se leen de arriba abajo; "" es una casilla vacía */
    public static final String[] numbers49 = {
            "10", "20", "30", "40",
            "01", "11", "21", "31", "41",
            "02", "12", "22", "32", "42",
            "03", "13", "23", "33", "43",
            "04", "14", "24", "34", "44",
            "05", "15", "25", "35", "45",
            "06", "16", "26", "36", "46",
            "07", "17", "27", "37", "47",
            "08", "18", "28", "38", "48",
            "09", "19", "29", "39", "49"};

    public static final String[] numbers54 = {
            "10", "20", "30", "40", "50",
            "01", "11", "21", "31", "41", "51",
            "02", "12", "22", "32", "42", "52",
            "03", "13", "23", "33", "43", "53",
            "04", "14", "24", "34", "44", "54",
            "05", "15", "25", "35", "45", "",
            "06", "16", "26", "36", "46", "",
            "07", "17", "27", "37", "47", "",
            "08", "18", "28", "38", "48", "",
            "09", "19", "29", "39", "49", ""};

    public static final String[] numbers50Eur = {
            "09", "18", "27", "36", "45",
            "01", "10", "19", "28", "37", "46",
            "02", "11", "20", "29", "38", "47",
            "03", "12", "21", "30", "39", "48",
            "04", "13", "22", "31", "40", "49",
            "05", "14", "23", "32", "41", "50",
            "06", "15", "24", "33", "42", "",
            "07", "16", "25", "34", "43", "",
            "08", "17", "26", "35", "44", ""};

    public static final String[] stars12 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
    public static final String[] stars10 = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /* Signos de la quiniela: las posiciones 0 a 2 son los signos sencillos, 3 a 6 los dobles y el triple */
    public static final String[] quiniela_simple_options = {"1", "X", "2", "1X", "12", "X2", "1X2"};
    public static final String[] quiniela_multiple_options = {"1", "X", "2", "1X", "12", "X2", "1X2"};
    /* Pleno al 15: goles 0, 1, 2 y M, luego las parejas, los tríos y los cuatro (Utils.getPlenoIndex) */
    public static final String[] pleno15_options = {"0", "1", "2", "M", "0-1", "0-2", "0-M", "1-2", "1-M", "2-M",
            "0-1-2", "0-1-M", "0-2-M", "1-2-M", "0-1-2-M"};

    public static final String[] manual_random = {"Manual", "Aleatoria"};
    public static final String[] simple_multiple = {"Sencilla", "Múltiple"};

    /* Filtros: las etiquetas son las que comparan TicketWS, Result, Subscription y los adaptadores */
    public static final String[] text_game_filter = {"Todos", "Primitiva", "Bonoloto", "Gordo", "Euromillon", "Quiniela", "Lotería"};
    public static final int[] ic_game_filter = {R.drawable.ic_filter_all, R.drawable.ic_primitiva, R.drawable.ic_bonoloto,
            R.drawable.ic_gordo, R.drawable.ic_euromillon, R.drawable.ic_quiniela, R.drawable.ic_loteria};

    public static final String[] text_game_prize_filter = {"Todos", "Premiados", "Primitiva", "Bonoloto", "Gordo", "Euromillon", "Quiniela", "Lotería"};
    public static final int[] ic_game_prize_filter = {R.drawable.ic_filter_all, R.drawable.ic_filter_prize, R.drawable.ic_primitiva,
            R.drawable.ic_bonoloto, R.drawable.ic_gordo, R.drawable.ic_euromillon, R.drawable.ic_quiniela, R.drawable.ic_loteria};

    public static final String[] text_game_active_filter = {"Todos", "Activos", "Primitiva", "Bonoloto", "Gordo", "Euromillon"};
    public static final int[] ic_game_active_filter = {R.drawable.ic_filter_all, R.drawable.ic_filter_active, R.drawable.ic_primitiva,
            R.drawable.ic_bonoloto, R.drawable.ic_gordo, R.drawable.ic_euromillon};

    /* Posiciones 1 a 4 según los tipos de WalletWS.loadNextPageMovementsList */
    public static final String[] text_balance_filter = {"Todo", "Recarga", "Premios", "Retiradas", "Jugadas"};
}

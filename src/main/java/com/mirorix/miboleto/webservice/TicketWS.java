/*
 * Wraps a ticket REST endpoint with Volley, so the app can list tickets by filter and page, fetch
 * one ticket, send a new ticket and pay for one. Each request method first clears the shared
 * bodyParams map, builds a CustomParser body, and passes it to Utils.VolleyRequest together with a
 * pair of Volley listener fields. Those listener fields parse the JSON reply into Ticket and
 * CheckedCombination objects and forward the result, or a CustomVolleyError with code "500", to
 * the caller's listener interface. The matching caller listener must be set before a reply
 * arrives, because the callbacks use it without a null check. The single-ticket path keeps the
 * decoded ticket in the ticket field, and getPlenoOptions reads it from there.
 */
package com.mirorix.miboleto.webservice;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mirorix.miboleto.model.CheckedCombination;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps its state between requests: the params map, the last ticket list and the last
 * single ticket are all reused across calls.
 */
public class TicketWS {

    /* Interface to handle callbacks from web service. */
    public interface OnTicketListReadyListener {
        /**
         * pages is count/20 with integer division, so a count of 45 gives 2 and a count of 19
         * gives 0.
         */
        void onSuccess(ArrayList<Ticket> ticketsList, int pages);
        void onError(CustomVolleyError error);
    }

    public interface OnTicketByIDListener {
        /**
         * checkedCombination holds the prize-checked version of every bet, gathered from the
         * "Premio" array in the same order as the bets.
         */
        void onSuccess(Ticket ticket, CheckedCombination checkedCombination);
        void onError(CustomVolleyError error);
    }

    public interface OnTicketSentListener {
        /**
         * isPaid is true only when the reply carries Pagado == 1, and in that case the stored
         * balance has already been updated.
         */
        void onSuccess(boolean isPaid);
        void onError(CustomVolleyError error);
    }

    public interface OnTicketPaidListener {
        /**
         * Called after the new balance from the reply has been stored.
         */
        void onSuccess();
        void onError(CustomVolleyError error);
    }

    //Class variables
    private String url = "https://backend.example/api/0.1/boleto";
    /**
     * Sorted by key because it is a TreeMap, and cleared at the start of every request method so
     * no key carries over from one call to the next.
     */
    private TreeMap<String, String> bodyParams;
    private Context mContext;

    /**
     * These three listener fields are public, so they can be assigned directly as well as through
     * the setters; the paid listener is private and can only be set with its setter.
     */
    public OnTicketListReadyListener onTicketListReadyListener;
    public OnTicketByIDListener onTicketByIdListener;
    public OnTicketSentListener onTicketSentListener;
    private OnTicketPaidListener onTicketPaidListener;

    /**
     * The same list instance is passed to every onSuccess call and is emptied when the next list
     * reply arrives, so a caller that keeps the reference will see its contents change.
     */
    private ArrayList<Ticket> ticketList = new ArrayList<>();
    /**
     * Replaced on each by-ID reply; getPlenoOptions reads from this field.
     */
    private Ticket ticket = new Ticket();

    /**
     * Constructor of ticket web service class
     *
     * @param context   Parent activity context
     */
    public TicketWS(Context context) {
        bodyParams = new TreeMap<>();
        mContext = context;
    }

    /**
     * Retrieves the tickets list for the given filter and page number
     *
     * @param ticketType  Current ticket filter type: All, Prized or game type
     * @param currentPage Current page number
     */
    public void loadTicketsList(String ticketType, String currentPage) {

        // Without this, a Premiado key left from an earlier prize query would be sent again with a
        // game-filter query.
        clear();
        String urlGET;

        // Filter labels must match exactly and are case-sensitive; a null ticketType throws here.
        if (ticketType.equals("Todos")) {
            //If all tickets are loaded, no need to add more parameters
            urlGET = url + "?p=" + currentPage;
        } else if (ticketType.equals("Premiados")) {
            //If prized tickets are loaded, add Premiado=1 to parameters
            urlGET = url + "?Premiado=1&p=" + currentPage;
            // bodyParams repeats every value that goes into the query string.
            bodyParams.put("Premiado", "1");
        } else {
            //If tickets of a certain game are loaded, add IDJuego=x to parameters
            int IDJuego;

            // The game ID is mapped in two stages: first label to a local index, then index to the
            // IDJuego sent to the server. For example "Bonoloto" becomes 1 and then 4, "Lotería"
            // becomes 5 and then 1, and an unknown label becomes -1 and then 0.
            switch (ticketType) {
                case "Primitiva":
                    IDJuego = 0;
                    break;
                case "Bonoloto":
                    IDJuego = 1;
                    break;
                case "Gordo":
                    IDJuego = 2;
                    break;
                case "Euromillon":
                    IDJuego = 3;
                    break;
                case "Quiniela":
                    IDJuego = 4;
                    break;
                case "Lotería":
                    IDJuego = 5;
                    break;
                default:
                    IDJuego = -1;
            }

            // Translates the local index into the ID the server expects; only indices 0 to 5 have
            // their own case.
            switch(IDJuego) {
                case 0:
                    IDJuego = 2;
                    break;
                case 1:
                    IDJuego = 4;
                    break;
                case 2:
                    IDJuego = 5;
                    break;
                case 3:
                    IDJuego = 3;
                    break;
                case 4:
                    IDJuego = 6;
                    break;
                case 5:
                    IDJuego = 1;
                    break;
                default:
                    IDJuego = 0;
                    break;
            }

            // For "Gordo" and page "3" this builds "?IDJuego=5&p=3".
            urlGET = url + "?IDJuego=" + IDJuego + "&p=" + currentPage;
            bodyParams.put("IDJuego", Integer.toString(IDJuego));
        }
        // The page is added for every filter, so bodyParams always holds at least "p".
        bodyParams.put("p", currentPage);

        //Perform GET request
        CustomParser body = new CustomParser(bodyParams, new JSONObject(bodyParams));
        Utils.VolleyRequest(mContext, Request.Method.GET, urlGET, body, onSuccessListener, onErrorListener, true);
    }

    /**
     * Retrieves the ticket by ID
     *
     * @param ticketID  ID of ticket to be loaded
     */
    public void getTicketByID(String ticketID) {

        clear();
        // The ID is appended as given, with no encoding.
        String urlGET = url + "?IDBoleto=" + ticketID;

        bodyParams.put("IDBoleto", ticketID);

        //Perform GET request
        CustomParser body = new CustomParser(bodyParams, new JSONObject(bodyParams));
        Utils.VolleyRequest(mContext, Request.Method.GET, urlGET, body, onSuccessIDListener, onErrorIDListener, true);
    }

    /**
     * Send the given ticket to server
     *
     * @param ticket        Object containing the ticket information
     * @param boletosFecha  Selected draw dates for the ticket
     * @param FLAG          Flag passed to the ticket parser
     */
    public void sendTicket(Ticket ticket, ArrayList<CustomDate> boletosFecha, int FLAG) {

        // bodyParams plays no part here, because the body comes from Utils.parseTicketToJson.
        clear();

        ArrayList<Date> dates = new ArrayList<>();

        //Get the dates of each ticket
        for (CustomDate CD : boletosFecha) {
            // Builds one Date per CustomDate, kept in the same order as the selection.
            dates.add(CD.getmDate());
        }

        CustomParser body = Utils.parseTicketToJson(ticket, dates, FLAG);
        // Logs the full outgoing JSON body.
        Log.i("BOLETO JSON", body.getBodyObject().toString());
        // Posts to the base URL with an extra trailing 0 argument, which the GET calls do not
        // pass.
        Utils.VolleyRequest(mContext, Request.Method.POST, url, body, onSuccessSendListener, onErrorSendListener, true, 0);
    }

    /**
     * Send the pay ticket request to server
     *
     * @param ticketID      ID of ticket to be payed
     * @param ticketAmount  Amount of ticket to be payed
     */
    public void payTicket(int ticketID, double ticketAmount) {

        clear();

        TreeMap<String, String> map = new TreeMap<>();
        // Converts the amount to integer hundredths; Math.round absorbs floating-point error, so
        // 2.3 becomes 229.99999999999997 before rounding and ends up as "230".
        map.put("Importe", String.format("%d", (int) Math.round(ticketAmount*100)));
        map.put("IDBoleto", String.format("%d", ticketID));

        // Unlike the GET paths, this uses its own local map rather than bodyParams.
        JSONObject obj = new JSONObject(map);

        CustomParser body = new CustomParser(map, obj);

        // Sent as a PUT to the base URL.
        Utils.VolleyRequest(mContext, Request.Method.PUT, url, body, onSuccessPayListener, onErrorPayListener, true, 0);
    }

    /**
     * Parses the match list from JSON format to ArrayList
     *
     * @param partidos_array    Match list in JSON format
     * @return                  An ArrayList containing all matches
     */
    private ArrayList<String> parsePartidos(JSONArray partidos_array) {

        // Each match becomes "Equipo1-Equipo2", so {"Equipo1":"A","Equipo2":"B"} gives "A-B".
        ArrayList<String> partidos = new ArrayList<>();

        try {

            // If any entry fails to parse, the loop stops and the matches read so far are
            // returned.
            for(int i = 0; i < partidos_array.length(); i++) {
                JSONObject p = partidos_array.getJSONObject(i);
                partidos.add(p.getString("Equipo1") + "-" + p.getString("Equipo2"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return partidos;
    }

    /**
     * Decodes a bet of the current ticket and inserts it in the corresponding lists
     *
     * @param apuesta   JSONObject corresponding to the bet
     * @param ticket    Object containing the ticket's information, decoded fields will be added here
     * @param premio    JSONObject corresponding to the checked version of the bet
     * @param checked   Object containing the information for the checked bet, decoded fields will be added here
     */
    public void decodeApuesta(JSONObject apuesta, Ticket ticket, JSONObject premio, CheckedCombination checked) throws JSONException {

        // Both objects must contain an "Apuesta" object; otherwise a JSONException goes back to
        // the caller, which reports a data-format error. Fields are stored under numeric string
        // keys.
        JSONObject json_apuesta = apuesta.getJSONObject("Apuesta");
        JSONObject json_premio = premio.getJSONObject("Apuesta");

        // When the checked version exists, both lists are sorted together so that each check mark
        // stays next to its number.
        if (json_apuesta.has("1") && json_premio.has("1")) {
            ArrayList<Integer> combination = Utils.jsonToArrayList(json_apuesta.getJSONArray("1"));
            ArrayList<Integer> checkedCombination = Utils.jsonToArrayList(json_premio.getJSONArray("1"));

            //Sort combination and its checked version at the same time
            for (int i = 1; i < combination.size() && i < checkedCombination.size(); i++) {
                // Insertion sort by adjacent swaps, with every swap repeated on the checked list;
                // only the first min(size) positions take part. For combination [7,3,5] with
                // checked [0,1,0], i=1 gives [3,7,5] and [1,0,0], and i=2 gives [3,5,7] and
                // [1,0,0].
                for (int j = i; j > 0; j--) {
                    if (combination.get(j) < combination.get(j - 1)) {
                        Collections.swap(combination, j, j - 1);
                        Collections.swap(checkedCombination, j, j - 1);
                    }
                }
            }
            // Appending both lists keeps the numbers and check marks of each bet at the same list
            // index.
            ticket.getCombinations().add(combination);
            checked.getCheckedCombinationNumbers().add(checkedCombination);
        } else if (json_apuesta.has("1")) {
            // With no checked "1", only the combination is stored, sorted in ascending order.
            ArrayList<Integer> combination = Utils.jsonToArrayList(json_apuesta.getJSONArray("1"));

            Collections.sort(combination);
            ticket.getCombinations().add(combination);
        }

        if (json_apuesta.has("2")) {
            JSONArray array = json_apuesta.getJSONArray("2");

            // A single numeric entry, digits with an optional decimal part, is read as an int.
            // Zero entries, several entries, or a non-numeric entry all store 10.
            if(array.length() != 1) {
                //If the reintegro is made of more than 1 number set to 10
                ticket.setReintegro(10);
            } else if(array.getString(0).matches("\\d+(?:\\.\\d+)?")) {
                ticket.setReintegro(json_apuesta.getJSONArray("2").getInt(0));
            } else {
                ticket.setReintegro(10);
            }
        }

        if (json_apuesta.has("3")) {
            JSONArray array = json_apuesta.getJSONArray("3");

            // The joker is kept as a string only when there is exactly one entry and it has no
            // comma; otherwise it is set to an empty string.
            if (array.length() != 1) {
                ticket.setJokerNumber("");
            } else {
                String joker = array.getString(0);

                if(joker.contains(",")) {
                    ticket.setJokerNumber("");
                } else {
                    ticket.setJokerNumber(joker);
                }
            }
        }

        if (json_apuesta.has("4") && json_premio.has("4")) {
            ArrayList<Integer> stars = Utils.jsonToArrayList(json_apuesta.getJSONArray("4"));
            ArrayList<Integer> checkedCombination = Utils.jsonToArrayList(json_premio.getJSONArray("4"));

            //Sort stars and its checked version at the same time
            for (int i = 1; i < stars.size() && i < checkedCombination.size(); i++) {
                // Uses the same paired insertion sort as the numbers, so each star keeps its check
                // mark.
                for (int j = i; j > 0; j--) {
                    if (stars.get(j) < stars.get(j - 1)) {
                        Collections.swap(stars, j, j - 1);
                        Collections.swap(checkedCombination, j, j - 1);
                    }
                }
            }
            ticket.getCombinationsStars().add(stars);
            checked.getCheckedCombinationStars().add(checkedCombination);
        } else if(json_apuesta.has("4")) {
            // Without a checked version, stars are stored in server order and are not sorted.
            ArrayList<Integer> stars = Utils.jsonToArrayList(json_apuesta.getJSONArray("4"));
            ticket.getCombinationsStars().add(stars);
        }

        if(json_apuesta.has("5")) {
            // Only the first element of "5" is used as the clave.
            ticket.setClave(json_apuesta.getJSONArray("5").getInt(0));
        }

        if(json_apuesta.has("6")) {
            // Key "6" means the number of chosen numbers for game 3, the ID the list filter sends
            // for Euromillon, and the number of bets for any other game. For non-game-3 tickets it
            // overwrites the bet count the by-ID handler set from the array length.
            if(ticket.getmGameID() == 3) {
                ticket.setNumNums(json_apuesta.getJSONArray("6").getInt(0));
            } else {
                ticket.setNumBets(json_apuesta.getJSONArray("6").getInt(0));
            }
        }

        if(json_apuesta.has("7")) {
            ticket.setNumStars(json_apuesta.getJSONArray("7").getInt(0));
        }

        if (json_apuesta.has("9")) {
            // Key "9" adds another row to the same combinations list that "1" uses.
            ArrayList<Integer> combination = Utils.jsonToArrayList(json_apuesta.getJSONArray("9"));
            ticket.getCombinations().add(combination);
        }

        if(json_apuesta.has("10")) {
            ArrayList<Integer> pleno15 = Utils.jsonToArrayList(json_apuesta.getJSONArray("10"));
            // pleno15 is replaced rather than appended, so the last bet that carries key "10"
            // decides the value.
            ticket.setPleno15(pleno15);
        }

        if(json_apuesta.has("11")) {
            // Key "11" is read after "6", so for game 3 it overwrites a numNums value taken from
            // "6".
            ticket.setNumNums(json_apuesta.getJSONArray("11").getInt(0));
        }

        if(json_apuesta.has("12")) {
            ticket.setNumStars(json_apuesta.getJSONArray("12").getInt(0));
        }

        if(json_apuesta.has("13")) {
            JSONArray array = json_apuesta.getJSONArray("13");

            for(int i = 0; i < array.length(); i++) {
                // Million entries are appended as strings and build up across all bets of the
                // ticket.
                ticket.getMillionList().add(array.getString(i));
            }
        }

        if(json_apuesta.has("14")) {
            JSONArray array = json_apuesta.getJSONArray("14");

            for(int i = 0; i < array.length(); i++) {
                ticket.getMillionRainList().add(array.getString(i));
            }
        }

        // DECODE CHECKED BET
        if (json_premio.has("2")) {
            // The checked reintegro comes from "2", but a "5" read later overwrites it. On the
            // ticket side, key "5" sets the clave instead.
            checked.setReintegro(json_premio.getJSONArray("2").getInt(0));
        }

        if (json_premio.has("3")) {
            checked.setJoker(json_premio.getJSONArray("3").getInt(0));
        }

        if(json_premio.has("5")) {
            checked.setReintegro(json_premio.getJSONArray("5").getInt(0));
        }

        if (json_premio.has("9")) {
            ArrayList<Integer> combination = Utils.jsonToArrayList(json_premio.getJSONArray("9"));
            // Checked rows from "9" go into the same list as the checked "1" rows.
            checked.getCheckedCombinationNumbers().add(combination);
        }

        if(json_premio.has("10")) {
            ArrayList<Integer> pleno15 = Utils.jsonToArrayList(json_premio.getJSONArray("10"));
            checked.setPleno15(pleno15);
        }
    }

    /**
     * Decodes a checked bet and inserts it in the corresponding list
     *
     * @param premio    A checked combination stored in a JSONObject
     * @param checked   Fields not in premio will be added here
     */
    public void decodeCheckedCombination(JSONObject premio, CheckedCombination checked) throws JSONException {

        // Decodes only the prize side. Unlike decodeApuesta, the "1" and "4" lists are appended
        // unsorted.
        JSONObject json_premio = premio.getJSONObject("Apuesta");

        if (json_premio.has("1")) {
            ArrayList<Integer> combination = Utils.jsonToArrayList(json_premio.getJSONArray("1"));
            checked.getCheckedCombinationNumbers().add(combination);
        }

        if (json_premio.has("2")) {
            checked.setReintegro(json_premio.getJSONArray("2").getInt(0));
        }

        if (json_premio.has("3")) {
            checked.setJoker(json_premio.getJSONArray("3").getInt(0));
        }

        if (json_premio.has("4")) {
            ArrayList<Integer> stars = Utils.jsonToArrayList(json_premio.getJSONArray("4"));
            checked.getCheckedCombinationStars().add(stars);
        }

        if(json_premio.has("5")) {
            checked.setReintegro(json_premio.getJSONArray("5").getInt(0));
        }

        if (json_premio.has("9")) {
            ArrayList<Integer> combination = Utils.jsonToArrayList(json_premio.getJSONArray("9"));
            checked.getCheckedCombinationNumbers().add(combination);
        }

        if(json_premio.has("10")) {
            ArrayList<Integer> pleno15 = Utils.jsonToArrayList(json_premio.getJSONArray("10"));
            checked.setPleno15(pleno15);
        }
    }

    /**
     * Get the number of options available for each "Pleno al 15" option
     *
     * @param index     Pleno option index (0 or 1)
     * @return          Option number (1 to 4)
     */
    public int getPlenoOptions(int index) {

        // Maps a pleno15 value to an option count: 14 gives 4, 10 to 13 gives 3, 4 to 9 gives 2,
        // and anything lower gives 1. A value of 11 gives 3. The current ticket's pleno15 must
        // hold at least index+1 entries.
        if(ticket.getPleno15().get(index) == 14) {
            return 4;
        } else if(ticket.getPleno15().get(index) >= 10) {
            return 3;
        } else if(ticket.getPleno15().get(index) >= 4) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Tries to clear out bodyParams map
     *
     */
    public void clear() {
        // Emptying the map here lets each request method start from no parameters.
        if (!bodyParams.isEmpty()) {
            bodyParams.clear();
        }
    }

    /**
     * OnResponse REST interface
     * Handles load ticket list response and converts data into Ticket objects
     *
     */
    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            Log.i("CHECK: ", "OK");

            // Clears the previous page before filling the list again.
            if(!ticketList.isEmpty()) {
                ticketList.clear();
            }

            try {
                JSONArray response_array = response.getJSONArray("response");
                JSONObject f;
                int pages = response.getInt("count")/20;

                for(int i = 0; i < response_array.length(); i++) {
                    // Each element of "response" is read as a JSON object.
                    f = (JSONObject) response_array.get(i);

                    Log.i("TICKET", f.toString());

                    Ticket T = new Ticket();
                    T.setmRaffleID(f.getInt("IDSorteo"));
                    T.setmGameID(f.getInt("IDJuego"));
                    // A ticket counts as a subscription only when IDAbono is nonzero and Eliminado
                    // is 0.
                    T.setSuscription((f.getInt("IDAbono") != 0) && ((f.getInt("Eliminado") == 0)));
                    T.setIdSubscription(f.getInt("IDAbono"));
                    T.setmTicketID(f.getInt("ID"));
                    T.setCanceled(f.getInt("Estado"));
                    T.setPaid(f.getInt("Pagado"));
                    T.setChecked(f.getInt("Comprobado"));
                    T.setmDate(f.getString("Celebracion"), 2);
                    // Importe arrives as an integer in hundredths, so 250 becomes 2.5.
                    double aux = f.getInt("Importe");
                    aux = aux/100.0;
                    T.setmAmount(aux);

                    // isValidated is true when Validado is empty or "0", so the ticket is marked
                    // validated only for any other value.
                    boolean isValidated =  (f.getString("Validado").isEmpty() || f.getString("Validado").equals("0"));
                    T.setValidated(!isValidated);

                    // The empty check runs first so that getInt is never called on an empty
                    // string. A Premiado of 1500 becomes a prize of 15.0.
                    if(!f.getString("Premiado").isEmpty() && f.getInt("Premiado") != 0) {
                        T.setHasPrize(true);
                        aux = f.getDouble("Premiado");
                        aux = aux / 100.0;
                        T.setmPrize(aux);
                    }

                    // Called after setmGameID, so the game ID is already set when the game type is
                    // derived.
                    T.setGameType();

                    ticketList.add(T);
                }
                // The caller gets one callback holding the whole page.
                onTicketListReadyListener.onSuccess(ticketList, pages);
            } catch (JSONException e) {
                e.printStackTrace();
                // Any missing or malformed field drops the whole page and reports a "500" format
                // error instead.
                onTicketListReadyListener.onError(new CustomVolleyError("500",
                        "Error en el formato de datos"));
            }
        }
    };

    /**
     * OnError REST interface
     * Handles load ticket list error response
     *
     */
    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Network and HTTP failures are converted by Utils.parseError.
            onTicketListReadyListener.onError(Utils.parseError(volleyError));
        }
    };

    /**
     * OnResponse REST interface
     * Handles load ticket by ID response and converts data into Ticket and CheckedCombination objects
     *
     */
    Response.Listener<JSONObject> onSuccessIDListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            // A single CheckedCombination collects the checked data of every bet of the ticket.
            CheckedCombination CC = new CheckedCombination();

            try {
                JSONObject response_ticket = response.getJSONObject("response");
                Log.i("TICKET ID", response_ticket.toString());

                // A fresh Ticket replaces the field, so getPlenoOptions later reads this ticket.
                ticket = new Ticket();

                ticket.setmRaffleID(response_ticket.getInt("IDSorteo"));
                ticket.setmGameID(response_ticket.getInt("IDJuego"));
                ticket.setGameType();

                // "Partido" is optional; when it is missing, an empty list is stored so the ticket
                // never lacks a match list.
                if(response_ticket.has("Partido")) {
                    ArrayList<String> partidos = parsePartidos(response_ticket.getJSONArray("Partido"));
                    ticket.setPartidos(partidos);
                } else {
                    ticket.setPartidos(new ArrayList<>());
                }

                // Here the ticket ID comes from "IDBoleto", whereas the list reply uses "ID".
                ticket.setmTicketID(response_ticket.getInt("IDBoleto"));
                ticket.setIdSubscription(response_ticket.getInt("IDAbono"));
                ticket.setCanceled(response_ticket.getInt("Estado"));
                ticket.setPaid(response_ticket.getInt("Pagado"));
                ticket.setChecked(response_ticket.getInt("Comprobado"));

                // As in the list response, an empty or "0" Validado means not validated.
                boolean isValidated = (response_ticket.getString("Validado").isEmpty() || response_ticket.getString("Validado").equals("0"));
                ticket.setValidated(!isValidated);

                // Follows the same prize rule as the list reply: a non-empty, nonzero Premiado is
                // divided by 100.
                if (!(response_ticket.getString("Premiado").isEmpty()) && response_ticket.getInt("Premiado") != 0) {
                    ticket.setHasPrize(true);
                    double aux = response_ticket.getDouble("Premiado");
                    aux = aux / 100.;
                    ticket.setmPrize(aux);
                }
                ticket.setmDate(response_ticket.getString("Celebracion"), 2);

                // The million draw date is set only when the reply includes it.
                if(response_ticket.has("FechaMillon")) {
                    ticket.setMillionDate(Utils.stringToDate(response_ticket.getString("FechaMillon"), 2));
                }

                double aux = response_ticket.getInt("Importe");
                aux = aux / 100.;
                ticket.setmAmount(aux);
                ticket.setSuscription((response_ticket.getInt("IDAbono") != 0) && ((response_ticket.getInt("Eliminado") == 0)));

                // Bets and their checked versions are paired by index, so "Premio" needs at least
                // as many entries as "Apuesta". A shorter array makes get(i) throw and the reply
                // is reported as a format error.
                JSONArray apuesta = response_ticket.getJSONArray("Apuesta");
                JSONArray premio = response_ticket.getJSONArray("Premio");

                // This is the starting bet count; key "6" in decodeApuesta and the game-specific
                // branches below may overwrite it.
                ticket.setNumBets(apuesta.length());
                ticket.setJoker(response_ticket.getInt("Jocker") == 1);
                ticket.setMillionRain(response_ticket.getInt("Lluvia") == 1);
                // A "Multiple" value of 0 marks the ticket as simple.
                ticket.setSimple(response_ticket.getInt("Multiple") == 0);

                for (int i = 0; i < apuesta.length(); i++) {
                    JSONObject combination = (JSONObject) apuesta.get(i);
                    JSONObject checkedCombination = (JSONObject) premio.get(i);
                    decodeApuesta(combination, ticket, checkedCombination, CC);
                }

                // For a multiple game-3 ticket, the bet count is derived from the numbers of
                // chosen numbers and stars.
                if(ticket.getmGameID() == 3 && !ticket.isSimple()) {
                    ticket.setNumBets(Utils.getEuroMillonBetNum(ticket.getNumNums(), ticket.getNumStars()));
                } else if(ticket.getmGameID() == 6) {

                    // Both pleno options must already be decoded into pleno15, which is why this
                    // runs after the decode loop. For example, pleno15 [14, 5] gives op1 = 4 and
                    // op2 = 2.
                    int op1 = getPlenoOptions(0);
                    int op2 = getPlenoOptions(1);

                    // With several bets, the pleno multiplier (computed with zero numbers and
                    // stars) is multiplied by the current bet count. With a single bet, the count
                    // is computed from numNums and numStars.
                    if(apuesta.length() != 1) {
                        ticket.setNumBets(Utils.getQuinielaMultipleBetNum(0, 0, op1, op2) * ticket.getNumBets());
                    } else {
                        ticket.setNumBets(Utils.getQuinielaMultipleBetNum(ticket.getNumNums(), ticket.getNumStars(), op1, op2));
                    }
                }

                onTicketByIdListener.onSuccess(ticket, CC);

            } catch (JSONException e) {
                e.printStackTrace();
                onTicketByIdListener.onError(new CustomVolleyError("500",
                        "Error en el formato de datos"));
            }
        }
    };

    /**
     * OnError REST interface
     * Handles load ticket by ID error response
     *
     */
    Response.ErrorListener onErrorIDListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            onTicketByIdListener.onError(Utils.parseError(volleyError));
        }
    };

    /**
     * OnResponse REST interface
     * Handles send ticket response
     *
     */
    Response.Listener<JSONObject> onSuccessSendListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            // Stays false when the reply has no "Pagado" key.
            boolean isPaid = false;

            try {
                JSONObject ticket = response.getJSONObject("response");

                if(ticket.has("Pagado")) {
                    isPaid = ticket.getInt("Pagado") == 1;
                }

                if(isPaid) {
                    // Total is in hundredths and is stored as the new balance only when the ticket
                    // was paid.
                    double aux = ticket.getInt("Total");
                    aux = aux / 100.;
                    Utils.setBalance(mContext, "", aux);
                }

                onTicketSentListener.onSuccess(isPaid);
            } catch (JSONException e) {
                e.printStackTrace();
                onTicketSentListener.onError(new CustomVolleyError("500",
                        "Error en el formato de datos"));
            }
        }
    };

    /**
     * OnError REST interface
     * Handles send ticket error response
     *
     */
    Response.ErrorListener onErrorSendListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            onTicketSentListener.onError(Utils.parseError(volleyError));
        }
    };

    /**
     * OnResponse REST interface
     * Handles pay ticket response
     *
     */
    Response.Listener<JSONObject> onSuccessPayListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {
                // "Total" is required here, unlike in the send reply; if it is missing, the caller
                // gets the format error instead of onSuccess.
                JSONObject ticket = response.getJSONObject("response");

                double aux = ticket.getInt("Total");
                aux = aux / 100.;
                Utils.setBalance(mContext, "", aux);

                onTicketPaidListener.onSuccess();
            } catch (JSONException e) {
                e.printStackTrace();
                onTicketPaidListener.onError(new CustomVolleyError("500",
                        "Error en el formato de datos"));
            }
        }
    };

    /**
     * OnError REST interface
     * Handles pay ticket error response
     *
     */
    Response.ErrorListener onErrorPayListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            onTicketPaidListener.onError(Utils.parseError(volleyError));
        }
    };

    /**
     * Each setter replaces any previously set listener of its kind.
     */
    public void setOnTicketListReadyListener(OnTicketListReadyListener onTicketListReadyListener) {
        this.onTicketListReadyListener = onTicketListReadyListener;
    }

    public void setOnTicketByIdListener(OnTicketByIDListener onTicketByIdListener) {
        this.onTicketByIdListener = onTicketByIdListener;
    }

    public void setOnTicketSentListener(OnTicketSentListener onTicketSentListener) {
        this.onTicketSentListener = onTicketSentListener;
    }

    public void setOnTicketPaidListener(OnTicketPaidListener onTicketPaidListener) {
        this.onTicketPaidListener = onTicketPaidListener;
    }
}

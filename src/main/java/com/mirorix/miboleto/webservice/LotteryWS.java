/*
 * Handles the ticket endpoint: it requests ticket lists, including random picks, fetches one
 * ticket by ID and submits a purchase, each through Utils.VolleyRequest with a matching pair of
 * Volley success and error listeners held as fields. Responses are parsed into ReducedLottery or
 * Lottery objects and passed to a caller-supplied interface, so the matching setter must run
 * before the request completes, because each callback calls its listener directly. All requests
 * share one bodyParams map and both list requests share one lotteryList, so a later call
 * overwrites the parameters and contents of an earlier one. Both list requests report through the
 * same OnLotteryListReadyListener.
 */
package com.mirorix.miboleto.webservice;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mirorix.miboleto.model.CheckedCombination;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.Lottery;
import com.mirorix.miboleto.model.ReducedLottery;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryWS {
    private Context mContext;
    private String url = "https://backend.lottery-service.example/api/0.1/decimo";
    /**
     * Query parameters mirrored as a JSON body for CustomParser; every request method empties it
     * first, so only the latest request's parameters are held.
     */
    private TreeMap<String, String> bodyParams = new TreeMap<>();
    /**
     * Reused for every list response: the caller receives this same instance, which the next list
     * response clears and refills.
     */
    private ArrayList<ReducedLottery> lotteryList = new ArrayList<>();
    public OnLotteryListReadyListener onLotteryListReadyListener;
    public OnLotteryByIDListener onLotteryByIDListener;
    public OnLotteryPaidListener onLotteryPaidListener;

    public LotteryWS(Context mContext) {
        this.mContext = mContext;
    }

    //OBTENER LISTA DE NUMEROS DE DECIMOS
    public void loadLotteryList(String raffleID, int filterPosition, String filterNumber, String page) {
        bodyParams.clear();
        // Parameters go into both the URL and bodyParams, with the page passed as a string; for
        // example, raffle 12 and page 3 give ?IDSorteo=12&p=3.
        String lotteryUrl = url + "?IDSorteo=" + raffleID + "&p=" + page;
        bodyParams.put("IDSorteo", raffleID);
        bodyParams.put("p", page);
        // The filter is added when a position is chosen and a number is typed; positions 0, 1 and 2
        // map to Termina, Comienza and Contiene.
        if (filterPosition != -1 && !filterNumber.isEmpty()) {
            String filterLabel = "";
            switch (filterPosition) {
                case 0:
                    filterLabel = "Termina";
                    break;
                case 1:
                    filterLabel = "Comienza";
                    break;
                case 2:
                    filterLabel = "Contiene";
                    break;
            }
            bodyParams.put(filterLabel, filterNumber);
            lotteryUrl += "&" + filterLabel + "=" + filterNumber;
        }
        Log.i("LOTTERY URL", lotteryUrl);
        // Sent as a GET; onSuccessListener parses the result and reports through
        // onLotteryListReadyListener.
        Utils.VolleyRequest(mContext, Request.Method.GET, lotteryUrl, new CustomParser(bodyParams, new JSONObject(bodyParams)), onSuccessListener, onErrorListener, true);
    }

    //OBTENER LISTA DE NUMEROS DE DECIMOS ALEATORIOS
    public void loadRandomLotteryList(String raffleID, String amount, boolean sameNumber) {
        bodyParams.clear();
        // iguales=1 is added only when sameNumber is true, in both the URL and bodyParams; for
        // example, raffle 12, amount 5 and sameNumber give ?IDSorteo=12&aleatorio=5&iguales=1.
        String lotteryUrl = url + "?IDSorteo=" + raffleID + "&aleatorio=" + amount + (sameNumber ? "&iguales=1" : "");
        bodyParams.put("IDSorteo", raffleID);
        bodyParams.put("aleatorio", amount);
        if (sameNumber)
            bodyParams.put("iguales", "1");
        Log.i("LOTTERY URL", lotteryUrl);
        // Uses its own listener pair, but both of them report through onLotteryListReadyListener,
        // as loadLotteryList does.
        Utils.VolleyRequest(mContext, Request.Method.GET, lotteryUrl, new CustomParser(bodyParams, new JSONObject(bodyParams)), onRandomSuccessListener, onRandomErrorListener, true);
    }

    //OBTENER SELECCIONADO POR IDENTIFICADOR
    public void getLotteryByID(String idBoleto) {
        clear();
        String urlGET = url + "?IDDecimo=" + idBoleto;
        bodyParams.put("IDDecimo", idBoleto);
        // Results go to onSuccessIDListener, which builds a full Lottery rather than a
        // ReducedLottery.
        Utils.VolleyRequest(mContext, Request.Method.GET, urlGET, new CustomParser(bodyParams, new JSONObject(bodyParams)), onSuccessIDListener, onErrorIDListener, true);
    }

    public void payLottery(int raffleID, ArrayList<ReducedLottery> selectedLottery) {
        clear();
        // The POST body comes from Utils.parseLotteryToJson rather than bodyParams, so clear()
        // here only drops parameters left by an earlier call.
        CustomParser customParser = Utils.parseLotteryToJson(raffleID, selectedLottery);
        Log.i("LOTTERY", customParser.getBodyObject().toString());
        Utils.VolleyRequest(mContext, Request.Method.POST, url, customParser, onSuccessPaidListener, onErrorPaidListener, true, 0);
    }

    /**
     * Parses a page of tickets: unit price, page count and the ticket entries. Any missing field
     * or non-numeric value raises JSONException, which is reported as a format error instead of a
     * partial list.
     */
    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i("CHECK LOTTERY: ", response.toString());
            int pages = 0;
            if (!lotteryList.isEmpty())
                lotteryList.clear();
            try {
                JSONObject decimos = response.getJSONObject("response");
                //Precio unitario
                double priceEach = decimos.getDouble("precio") / 100F;
                // count is read as a string first because getInt on an empty string throws; with
                // no count or an empty one, pages stays 0.
                if (response.has("count") && !response.getString("count").isEmpty()) {
                    // Pages are count divided by 20, rounded up: count 45 gives 2 with remainder
                    // 5, so 3 pages; count 40 gives exactly 2.
                    int count = response.getInt("count");
                    int resto = count % 20;
                    pages = count / 20;
                    if (resto > 0)
                        pages++;
                }
                JSONArray lotteries = decimos.getJSONArray("decimos");
                for (int i = 0; i < lotteries.length(); i++) {
                    JSONObject jsonObject = (JSONObject) lotteries.get(i);
                    Log.i("LOTTERY", jsonObject.toString());
                    String number = jsonObject.getString("numero");
                    // Left-pads the number with zeros to five digits, so 123 becomes 00123;
                    // numbers of five or more digits are left unchanged.
                    while (number.length() < 5) {
                        number = "0" + number;
                    }
                    ReducedLottery lottery = new ReducedLottery(
                            number,
                            jsonObject.getInt("cantidad"),
                            jsonObject.getString("Comentarios")
                    );
                    lotteryList.add(lottery);
                }
                // Passes the shared lotteryList itself, not a copy.
                onLotteryListReadyListener.onSuccess(lotteryList, priceEach, pages);
            } catch (JSONException e) {
                e.printStackTrace();
                // Format errors are reported as a CustomVolleyError with code 500, through the
                // same onError used for network failures.
                onLotteryListReadyListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network and HTTP failures are converted by Utils.parseError before reaching the
            // listener.
            onLotteryListReadyListener.onError(Utils.parseError(error));
        }
    };

    /**
     * Parses random picks with the same fields and zero padding as onSuccessListener and reports
     * to the same list listener.
     */
    Response.Listener<JSONObject> onRandomSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i("CHECK LOTTERY: ", response.toString());
            int pages = 0;
            if (!lotteryList.isEmpty())
                lotteryList.clear();
            try {
                JSONObject decimos = response.getJSONObject("response");
                //Precio unitario
                double priceEach = decimos.getDouble("precio") / 100F;
                if (response.has("count") && !response.getString("count").isEmpty()) {
                    int count = response.getInt("count");
                    pages = count / 20;
                }
                JSONArray lotteries = decimos.getJSONArray("decimos");
                for (int i = 0; i < lotteries.length(); i++) {
                    JSONObject jsonObject = (JSONObject) lotteries.get(i);
                    Log.i("LOTTERY", jsonObject.toString());
                    String number = jsonObject.getString("numero");
                    while (number.length() < 5) {
                        number = "0" + number;
                    }
                    ReducedLottery lottery = new ReducedLottery(
                            number,
                            jsonObject.getInt("cantidad"),
                            jsonObject.getString("Comentarios")
                    );
                    lotteryList.add(lottery);
                }
                onLotteryListReadyListener.onSuccess(lotteryList, priceEach, pages);
            } catch (JSONException e) {
                e.printStackTrace();
                onLotteryListReadyListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onRandomErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onLotteryListReadyListener.onError(Utils.parseError(error));
        }
    };


    /**
     * Builds a Lottery from one ticket record; checkedCombination is passed on as a newly created
     * object with no fields set here.
     */
    Response.Listener<JSONObject> onSuccessIDListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            CheckedCombination checkedCombination = new CheckedCombination();
            Lottery lottery = new Lottery();
            try {
                JSONObject jsonObject = response.getJSONObject("response");
                Log.i("TICKET ID", jsonObject.toString());
                lottery.setRaffleID(jsonObject.getInt("IDSorteo"));
                lottery.setRaffleLabel(jsonObject.getString("Sorteo"));
                lottery.setLotteryID(jsonObject.getInt("IDDecimo"));
                String number = jsonObject.getString("Numero");
                // Same five-digit zero padding as the list parsers, so 7 becomes 00007.
                while (number.length() < 5) {
                    number = "0" + number;
                }
                lottery.setNumber(number);
                lottery.setSerie(jsonObject.getInt("Serie"));
                lottery.setFraction(jsonObject.getInt("Fraccion"));
                lottery.setDate(Utils.stringToDate(jsonObject.getString("Celebracion"), 2));
                // Precio is divided by 100 like the list price, so 250 gives 2.5.
                lottery.setSpecialPrice(jsonObject.getDouble("Precio") / 100F);
                // Estado 0 marks the ticket canceled and any other value sets canceled to false;
                // Comprobado must be exactly 1 to count as checked.
                lottery.setCanceled(jsonObject.getInt("Estado") == 0);
                lottery.setChecked(jsonObject.getInt("Comprobado") == 1);
                // Validado and Premiado may arrive empty; they are read as strings first because
                // getInt on an empty string throws JSONException, and when empty the Lottery keeps
                // whatever its constructor set.
                if (!jsonObject.getString("Validado").isEmpty())
                    lottery.setValidated(jsonObject.getInt("Validado") == 1);
                if (!jsonObject.getString("Premiado").isEmpty()) {
                    // A nonzero Premiado sets hasPrize and a prize equal to Premiado divided by
                    // 100, so 5000 gives 50.0; zero leaves both untouched.
                    if (jsonObject.getInt("Premiado") != 0) {
                        lottery.setHasPrize(true);
                        lottery.setPrize(jsonObject.getDouble("Premiado") / 100F);
                    }
                }
                onLotteryByIDListener.onSuccess(lottery, checkedCombination);
            } catch (JSONException e) {
                e.printStackTrace();
                onLotteryByIDListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorIDListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onLotteryByIDListener.onError(Utils.parseError(error));
        }
    };

    /**
     * On a successful purchase, stores the returned Total as the new balance before notifying the
     * listener.
     */
    Response.Listener<JSONObject> onSuccessPaidListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject deposit = response.getJSONObject("response");
                // Total is read as an int and divided by 100.0, so 1550 gives 15.5.
                double balance = deposit.getInt("Total") / 100.0;
                Utils.setBalance(mContext, "", balance);
                onLotteryPaidListener.onSuccess();
            } catch (JSONException e) {
                e.printStackTrace();
                onLotteryPaidListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorPaidListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onLotteryPaidListener.onError(Utils.parseError(error));
        }
    };

    /**
     * Empties the shared bodyParams; getLotteryByID and payLottery call it first, while the list
     * methods clear the map directly.
     */
    public void clear() {
        if (!bodyParams.isEmpty())
            bodyParams.clear();
    }

    /****
     * LISTENERS
     */
    public void setOnLotteryListReadyListener(LotteryWS.OnLotteryListReadyListener onLotteryListReadyListener) {
        this.onLotteryListReadyListener = onLotteryListReadyListener;
    }

    public interface OnLotteryListReadyListener {
        /**
         * specialPrice is the unit price, and cantPaginas is the page count, which is 0 when the
         * response has no count.
         */
        void onSuccess(ArrayList<ReducedLottery> lotteryList, double specialPrice, int cantPaginas);

        void onError(CustomVolleyError error);
    }

    public void setOnLotteryByIDListener(LotteryWS.OnLotteryByIDListener onLotteryByIDListener) {
        this.onLotteryByIDListener = onLotteryByIDListener;
    }

    public interface OnLotteryByIDListener {
        void onSuccess(Lottery lottery, CheckedCombination checkedCombination);

        void onError(CustomVolleyError error);
    }

    public void setOnLotteryPaidListener(OnLotteryPaidListener onLotteryPaidListener) {
        this.onLotteryPaidListener = onLotteryPaidListener;
    }

    public interface OnLotteryPaidListener {
        void onSuccess();

        void onError(CustomVolleyError error);
    }
}

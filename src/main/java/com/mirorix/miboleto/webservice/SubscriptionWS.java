/*
 * Wraps the subscription endpoint of the ticket backend in five calls: list (first or given page),
 * fetch one by id, create, edit and delete. Each call starts a Volley request and returns at once.
 * The result comes back later through one of the listener interfaces declared at the bottom, so
 * the matching setter must be called before the request's response arrives. Both list calls share
 * one pair of response handlers and one result list. The GET calls also share the bodyParams map,
 * which clear() empties before each new request.
 */
package com.mirorix.miboleto.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mirorix.miboleto.VolleySingleton;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.Subscription;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionWS {

    private String url = "https://backend.ticketapp.example/api/0.1/abono";
    /**
     * Shared query-parameter map for the GET calls. It is sorted by key because it is a TreeMap,
     * and it is emptied by clear() at the start of each request method except editSubscription.
     */
    private TreeMap<String, String> bodyParams = new TreeMap<>();
    private Context mContext;
    /**
     * Reused by every list response: the same instance is cleared and refilled each time, so a
     * listener that keeps the reference will see it change on the next page load.
     */
    private ArrayList<Subscription> subscriptionList = new ArrayList<>();
    /**
     * Holds the last subscription parsed by the by-id handler; it is replaced there rather than
     * reset.
     */
    private Subscription subscription = new Subscription();
    public OnSubscriptionListReadyListener onSubscriptionListReadyListener;
    public OnSubscriptionByIDListener onSubscriptionByIdListener;
    public OnSubscriptionCreatedListener onSubscriptionCreatedListener;
    private OnSubscriptionChangedListener onSubscriptionChangedListener;
    private OnSubscriptionDeletedListener onSubscriptionDeletedListener;

    public SubscriptionWS(Context context) {
        this.mContext = context;
    }

    /**
     * Handles both loadSubscriptionsList and loadNextPageSubscriptionsList, so the listener cannot
     * tell which call produced the page.
     */
    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i("CHECK: ", "OK");

            if (!subscriptionList.isEmpty()) {
                subscriptionList.clear();
            }

            try {
                JSONArray jsonSubscriptionArray = response.getJSONArray("response");
                // Integer division on a page size of 20, e.g. count 45 gives 2 and count 19 gives
                // 0; the remainder is dropped.
                int numPages = response.getInt("count") / 20;
                for (int i = 0; i < jsonSubscriptionArray.length(); i++) {
                    JSONObject jsonSubscription = (JSONObject) jsonSubscriptionArray.get(i);
                    Log.i("Subscription", jsonSubscription.toString());

                    Subscription newSubscription = new Subscription();
                    newSubscription.setName(jsonSubscription.getString("Nombre"));
                    newSubscription.setSubscriptionID(jsonSubscription.getInt("IDAbono"));
                    newSubscription.setmGameID(jsonSubscription.getInt("IDJuego"));
                    newSubscription.setGameType();
                    // Amounts arrive in cents, e.g. 250 becomes 2.5.
                    newSubscription.setmAmount(jsonSubscription.getDouble("Importe") / 100);
                    // Only an Estado of exactly 1 counts as subscribed; any other value gives
                    // false.
                    newSubscription.setSubscribed(jsonSubscription.getInt("Estado") == 1);
                    newSubscription.setSelectedDaysString(jsonSubscription.getString("DiaAlerta"));

                    subscriptionList.add(newSubscription);
                }

                onSubscriptionListReadyListener.onSuccess(subscriptionList, numPages);
            } catch (JSONException e) {
                e.printStackTrace();
                onSubscriptionListReadyListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onSubscriptionListReadyListener.onError(Utils.parseError(error));
        }
    };

    public void loadSubscriptionsList() {

        clear();

        Utils.VolleyRequest(mContext, Request.Method.GET, url, new CustomParser(null, null), onSuccessListener, onErrorListener, true);
    }

    public void loadNextPageSubscriptionsList(String nextPage) {

        // Empties bodyParams so a parameter left by a previous call is not sent with this page
        // request.
        clear();

        // The page number goes both into the URL and into the parser's params and JSON body built
        // from bodyParams.
        String urlGET = url + "?p=" + nextPage;
        bodyParams.put("p", nextPage);

        Utils.VolleyRequest(mContext, Request.Method.GET, urlGET, new CustomParser(bodyParams, new JSONObject(bodyParams)), onSuccessListener, onErrorListener, true);
    }

    Response.Listener<JSONObject> onSuccessIDListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {
                JSONObject mJSONResponse = response.getJSONObject("response");
                Log.i("SUBSCRIPTION ID", mJSONResponse.toString());

                // A fresh instance is needed because decodeApuesta appends to the subscription's
                // combination lists; reusing the old object would stack combinations from earlier
                // loads.
                subscription = new Subscription();

                subscription.setName(mJSONResponse.getString("Nombre"));
                subscription.setSubscriptionID(mJSONResponse.getInt("IDAbono"));
                subscription.setmGameID(mJSONResponse.getInt("IDJuego"));
                subscription.setSelectedDaysString(mJSONResponse.getString("DiaAlerta"));
                subscription.setGameType();
                subscription.setmAmount(mJSONResponse.getDouble("Importe") / 100);
                subscription.setSubscribed(mJSONResponse.getInt("Estado") == 1);
                // Any non-zero Jocker value sets the flag.
                subscription.setJoker(mJSONResponse.getInt("Jocker") != 0);

                // Each array element is one bet object; decodeApuesta reads its parts into this
                // subscription.
                JSONArray jsonCombinacion = mJSONResponse.getJSONArray("Combinacion");
                for (int i = 0; i < jsonCombinacion.length(); i++) {
                    JSONObject jsonApuesta = jsonCombinacion.getJSONObject(i);
                    decodeApuesta(jsonApuesta, subscription);
                }

                onSubscriptionByIdListener.onSuccess(subscription);
            } catch (JSONException e) {
                e.printStackTrace();
                onSubscriptionByIdListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }

        }
    };

    Response.ErrorListener onErrorIDListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onSubscriptionByIdListener.onError(Utils.parseError(error));
        }
    };

    public void getSubscriptionByID(String subscriptionID) {
        clear();

        // The id is passed both as an IDAbono query parameter and inside bodyParams for the
        // parser.
        String urlGET = url + "?IDAbono=" + subscriptionID;
        bodyParams.put("IDAbono", subscriptionID);

        Utils.VolleyRequest(mContext, Request.Method.GET, urlGET, new CustomParser(bodyParams, new JSONObject(bodyParams)), onSuccessIDListener, onErrorIDListener, true);
    }

    Response.Listener<JSONObject> onSuccessCreatedListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {

                // A missing "response" or "Total" key throws and reports a format error. An empty
                // Total skips the balance update but still reports success.
                if (!response.getJSONObject("response").getString("Total").isEmpty()) {
                    // Read as an int and stored in euros, e.g. 1050 becomes 10.5.
                    double mBalance = response.getJSONObject("response").getInt("Total");
                    Utils.setBalance(mContext, "", mBalance / 100);
                }

                onSubscriptionCreatedListener.onSuccess();
            } catch (JSONException e) {
                e.printStackTrace();
                onSubscriptionCreatedListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorCreatedListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onSubscriptionCreatedListener.onError(Utils.parseError(error));
        }
    };

    public void createSubscription(Subscription newSubscription, int selectedNumberOfCombinations, int numNums,
                                   int numStars) {

        clear();

        // Utils builds both the params and the JSON body for the POST from the subscription and
        // the three counts.
        CustomParser mParser = Utils.parseSubscriptionToJson(newSubscription, selectedNumberOfCombinations, numNums, numStars);
        Log.i("SUBSCRIPCION JSON", mParser.getBodyObject().toString());
        Utils.VolleyRequest(mContext, Request.Method.POST, url, mParser, onSuccessCreatedListener, onErrorCreatedListener, true, 0);
    }

    Response.Listener<JSONObject> onSuccessEditSubscriptionListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The listener gets the state the server reports back, not the state that was
                // sent.
                boolean subscribed = response.getJSONObject("response").getInt("Estado") == 1;
                onSubscriptionChangedListener.onSuccess(subscribed);

            } catch (JSONException e) {
                e.printStackTrace();
                onSubscriptionChangedListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorEditSubscriptionListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onSubscriptionChangedListener.onError(Utils.parseError(error));
        }
    };

    public void editSubscription(Subscription subscription) {

        // A local map that hides the shared bodyParams field, so clear() is not needed here. Its
        // values are mixed Integer and String, hence the raw type.
        TreeMap bodyParams = new TreeMap<>();

        bodyParams.put("IDAbono", subscription.getSubscriptionID());
        bodyParams.put("Nombre", subscription.getName());
        bodyParams.put("DiaAlerta", subscription.getSelectedDaysString());
        // Sent as 1 or 0 to match how the response handlers read Estado.
        int active = (subscription.isSubscribed()) ? 1 : 0;
        bodyParams.put("Estado", active);

        Utils.VolleyRequest(mContext, Request.Method.PUT, url, new CustomParser(bodyParams, new JSONObject(bodyParams)),
                onSuccessEditSubscriptionListener, onErrorEditSubscriptionListener, true, 0);
    }

    Response.Listener<String> onDeleteSuccess = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // A successful delete also calls Utils.setStoredBankToken with false, the same as
            // WalletWS.deleteBankToken.
            Utils.setStoredBankToken(mContext, false);
            onSubscriptionDeletedListener.onSuccess();
        }
    };

    Response.ErrorListener onDeleteError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onSubscriptionDeletedListener.onError(Utils.parseError(error));
        }
    };

    /**
     * Built by hand as a StringRequest instead of through Utils.VolleyRequest, because the
     * response is handled as a plain string and the headers are set here.
     */
    public void deleteSubscription(final String idAbono) {
        clear();

        String urlWithID = url + "?IDAbono=" + idAbono;

        SharedPreferences preferences = mContext.getSharedPreferences("session", Context.MODE_PRIVATE);
        // Read once when the request is created and captured for getHeaders; an absent token is
        // sent as an empty string.
        final String token = preferences.getString("token", "");

        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, urlWithID, onDeleteSuccess, onDeleteError) {

            @Override
            public String getBodyContentType() {
                return "multipart/form-data; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();

                params.put("Token", token);

                // The Signature header is computed from the subscription id and the session token.
                String firma = Utils.signature(idAbono, token);

                params.put("Signature", firma);

                return params;
            }
        };

        int retries = 0;
        // A 30 second timeout with zero retries, so a failed or slow delete is never resent
        // automatically.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(30000,
                        retries,
                        2f));

        VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }

    /**
     * Reads optional keys "1", "4" and "5" of one bet; an absent key is simply skipped.
     */
    public void decodeApuesta(JSONObject jsonApuesta, Subscription subscription) throws JSONException {
        // TIPO BOLETO
        if (jsonApuesta.has("1")) {
            JSONObject jsonCombinacion = jsonApuesta.getJSONObject("1");

            ArrayList<Integer> combinacion = new ArrayList<>();
            // Inner values are keyed "1", "2", … up to the object's size, so a gap in the keys
            // throws a JSONException. The list is sorted ascending, e.g. {"1":23,"2":5,"3":11}
            // gives [5, 11, 23].
            for (int i = 1; i <= jsonCombinacion.length(); i++) {
                combinacion.add(jsonCombinacion.getInt(String.format("%d", i)));
            }
            Collections.sort(combinacion);
            subscription.getCombinations().add(combinacion);
        }

        // TIPO ESTRELLAS
        if (jsonApuesta.has("4")) {

            ArrayList<Integer> combinacionStars = new ArrayList<>();
            JSONObject jsonCombinStars = jsonApuesta.getJSONObject("4");
            for (int i = 1; i <= jsonCombinStars.length(); i++) {
                combinacionStars.add(jsonCombinStars.getInt(String.format("%d", i)));
            }

            Collections.sort(combinacionStars);
            subscription.getCombinationsStars().add(combinacionStars);
        }

        // CLAVE
        if (jsonApuesta.has("5")) {
            JSONObject jsonClave = jsonApuesta.getJSONObject("5");
            // Only the value under key "1" is read, and a later bet with key "5" overwrites an
            // earlier one.
            subscription.setClave(jsonClave.getInt("1"));
        }
    }

    /**
     * Clears only the shared bodyParams; the result list and cached subscription are left as they
     * are.
     */
    public void clear() {
        if (!bodyParams.isEmpty()) {
            bodyParams.clear();
        }
    }

    public void setOnSubscriptionListReadyListener(OnSubscriptionListReadyListener onSubscriptionListReadyListener) {
        this.onSubscriptionListReadyListener = onSubscriptionListReadyListener;
    }

    public void setOnSubscriptionByIdListener(OnSubscriptionByIDListener onSubscriptionByIdListener) {
        this.onSubscriptionByIdListener = onSubscriptionByIdListener;
    }

    public void setOnSubscriptionCreatedListener(OnSubscriptionCreatedListener onSubscriptionCreatedListener) {
        this.onSubscriptionCreatedListener = onSubscriptionCreatedListener;
    }

    public void setOnSubscriptionChangedListener(OnSubscriptionChangedListener onSubscriptionChangedListener) {
        this.onSubscriptionChangedListener = onSubscriptionChangedListener;
    }

    public void setOnSubscriptionDeletedListener(OnSubscriptionDeletedListener onSubscriptionDeletedListener) {
        this.onSubscriptionDeletedListener = onSubscriptionDeletedListener;
    }

    public interface OnSubscriptionListReadyListener {

        void onSuccess(ArrayList<Subscription> subscriptionsList, int numPages);

        void onError(CustomVolleyError error);
    }

    public interface OnSubscriptionByIDListener {

        void onSuccess(Subscription subscription);

        void onError(CustomVolleyError error);
    }

    public interface OnSubscriptionCreatedListener {

        void onSuccess();

        void onError(CustomVolleyError error);
    }

    public interface OnSubscriptionChangedListener {

        void onSuccess(boolean active);

        void onError(CustomVolleyError error);
    }

    public interface OnSubscriptionDeletedListener {

        void onSuccess();

        void onError(CustomVolleyError error);
    }
}

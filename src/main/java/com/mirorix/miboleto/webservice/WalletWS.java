/*
 * Wraps the wallet endpoint in three operations: load the movement history page by page,
 * optionally filtered by movement type; transfer balance to an account; and delete the stored bank
 * token. Each starts a Volley request and reports back later through the listener set with the
 * matching setter, which must be set before the response arrives. Both history calls share one
 * pair of handlers and one reused result list. A transfer also updates the locally stored balance
 * before notifying its listener.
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
import com.mirorix.miboleto.model.BalanceMovementListItem;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletWS {

    private String url = "https://backend.ticketapp.example/api/0.1/monedero";
    /**
     * The same list instance is cleared and refilled on every history response, so references
     * handed to the listener change on the next load.
     */
    private ArrayList<BalanceMovementListItem> movementsList = new ArrayList<>();
    private Context mContext;
    private OnMovementsListReadyListener onMovementsListReadyListener;
    private OnTransferListener onTransferListener;
    private OnDeleteListener onDeleteListener;

    public WalletWS(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Shared by loadMovementsList and loadNextPageMovementsList.
     */
    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            if (!movementsList.isEmpty()) {
                movementsList.clear();
            }

            try {
                JSONArray jsonMovementArray = response.getJSONArray("response");
                // Integer division by a page size of 20, e.g. count 59 gives 2.
                int numPages = response.getInt("count") / 20;
                for (int i = 0; i < jsonMovementArray.length(); i++) {
                    BalanceMovementListItem bmli = new BalanceMovementListItem();
                    JSONObject jsonMovement = jsonMovementArray.getJSONObject(i);
                    Log.i("MOVEMENT", jsonMovement.toString());
                    bmli.setmMovementId(jsonMovement.getInt("IDMonedero"));
                    bmli.setGameId(jsonMovement.getString("IDJuego"));
                    bmli.setMovement(jsonMovement.getInt("Tipo"));
                    // Dividing by 100.0 keeps the cents, e.g. 1999 becomes 19.99; an integer
                    // divisor would drop them.
                    bmli.setmAmount(jsonMovement.getInt("Importe") / 100.0);
                    bmli.setmDate(jsonMovement.getString("Fecha"));

                    // The ticket id is read from IDDecimo when the game id is 1 and from IDBoleto
                    // otherwise, so each item needs the key matching its game.
                    if (bmli.getGameId() == 1) {
                        bmli.setTicketId(jsonMovement.getString("IDDecimo"));
                    } else {
                        bmli.setTicketId(jsonMovement.getString("IDBoleto"));
                    }

                    movementsList.add(bmli);
                }

                onMovementsListReadyListener.onSuccess(movementsList, numPages);

            } catch (JSONException e) {
                e.printStackTrace();
                onMovementsListReadyListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }

        }
    };

    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            onMovementsListReadyListener.onError(Utils.parseError(error));
        }
    };

    public void loadMovementsList() {

        Utils.VolleyRequest(mContext, Request.Method.GET, url, new CustomParser(null, null), onSuccessListener, onErrorListener, true);
    }

    // Parameters: nextPage -> number of the next page
    // selectedMovement -> movement type filter, 0 for no filter
    public void loadNextPageMovementsList(int selectedMovement, String nextPage) {

        // A local map, so nothing is left over from a previous page request.
        TreeMap<String, String> bodyParams = new TreeMap<>();

        String urlCompras = url + "?p=" + nextPage;

        String tipoMonedero = "";

        // Zero skips the Tipo filter entirely. Values 1 to 4 map to fixed code lists, and any
        // other value sends the full list.
        if (selectedMovement != 0) {
            switch (selectedMovement) {
                case 1:
                    tipoMonedero = "1,7";
                    break;
                case 2:
                    tipoMonedero = "6";
                    break;
                case 3:
                    tipoMonedero = "3,4";
                    break;
                case 4:
                    tipoMonedero = "2,5";
                    break;
                default:
                    tipoMonedero = "1,2,3,4,5,6,7";
                    break;
            }

            bodyParams.put("Tipo", tipoMonedero);

            // E.g. selectedMovement 3 and nextPage "2" give "?Tipo=3,4&p=2", with both values also
            // in bodyParams.
            urlCompras = url + "?Tipo=" + tipoMonedero + "&p=" + nextPage;
        }

        bodyParams.put("p", nextPage);

        Log.i("URL", urlCompras);

        Utils.VolleyRequest(mContext, Request.Method.GET, urlCompras, new CustomParser(bodyParams, new JSONObject(bodyParams)), onSuccessListener, onErrorListener, true);
    }

    Response.Listener<JSONObject> onSuccessTransfer = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The new balance arrives in cents under a lowercase "importe" key and is stored
                // in euros.
                Double newBalance = response.getJSONObject("response").getDouble("importe") / 100;
                Utils.setBalance(mContext, "", newBalance);
                // The listener receives the balance as re-read from Utils, as a String, not the
                // double just parsed.
                onTransferListener.onSuccess(Utils.getBalance(mContext));
            } catch (JSONException e) {
                e.printStackTrace();
                onTransferListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorTransfer = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onTransferListener.onError(Utils.parseError(error));
        }
    };

    public void transferBalance(double amount, String cuenta) {

        TreeMap bodyParams = new TreeMap<>();
        // Amount in cents
        bodyParams.put("Importe", (int) Math.round(amount * 100));
        bodyParams.put("Cuenta", cuenta);

        Utils.VolleyRequest(mContext, Request.Method.POST, url, new CustomParser(bodyParams, new JSONObject(bodyParams)),
                onSuccessTransfer, onErrorTransfer, true, 0);
    }

    Response.Listener<String> onDeleteSuccess = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Utils.setStoredBankToken(mContext, false);
            onDeleteListener.onSuccess();
        }
    };

    Response.ErrorListener onDeleteError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onDeleteListener.onError(Utils.parseError(error));
        }
    };

    public void deleteBankToken() {
        SharedPreferences preferences = mContext.getSharedPreferences("session", Context.MODE_PRIVATE);
        final String token = preferences.getString("token", "");

        // Unlike SubscriptionWS.deleteSubscription, this targets the base URL with no id query
        // parameter.
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url, onDeleteSuccess, onDeleteError) {

            @Override
            public String getBodyContentType() {
                return "multipart/form-data; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();

                params.put("Token", token);

                // No id goes into the signature here; only the session token is passed with it.
                String firma = Utils.signature("", token);

                params.put("Signature", firma);

                return params;
            }
        };

        int retries = 0;
        // A 30 second timeout and no automatic retries.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(30000,
                        retries,
                        2f));

        VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }

    public void setOnMovementsListReadyListener(OnMovementsListReadyListener onMovementsListReadyListener) {
        this.onMovementsListReadyListener = onMovementsListReadyListener;
    }

    public void setOnTransferListener(OnTransferListener onTransferListener) {
        this.onTransferListener = onTransferListener;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    public interface OnMovementsListReadyListener {

        void onSuccess(ArrayList<BalanceMovementListItem> movementsList, int numPages);

        void onError(CustomVolleyError error);
    }

    public interface OnTransferListener {

        void onSuccess(String balance);

        void onError(CustomVolleyError error);
    }

    public interface OnDeleteListener {
        void onSuccess();

        void onError(CustomVolleyError error);
    }
}

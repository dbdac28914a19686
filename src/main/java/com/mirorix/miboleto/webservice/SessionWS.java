/*
 * Handles the user session against the session endpoint: login posts credentials, checkSession
 * re-reads the account state, resetPassword asks for a reset by email and deleteSession logs out.
 * Login, check and reset all report to the single OnLoginListener, with their failures routed
 * through the shared onErrorListener, while logout reports to OnDeleteListener. Login and check
 * store the balance and the bank-token flag through Utils before notifying, so the listener sees
 * the updated stored values. Each listener must be set before the matching response arrives.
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
import com.mirorix.miboleto.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionWS {
    private String url = "https://api.lottery-backend.example/api/0.1/session";
    private Context mContext;
    public OnLoginListener onLoginListener;
    private OnDeleteListener onDeleteListener;
    private String code;
    private String errorStr;
    /**
     * Raw map reused by each login; clear empties it first so no keys remain from an earlier call.
     */
    private TreeMap bodyParams;

    public SessionWS(Context context){
        bodyParams = new TreeMap();
        mContext = context;
    }

    public void setOnLoginListener(OnLoginListener onLoginListener){
        this.onLoginListener = onLoginListener;
    }

    /**
     * Sends version 26 with the credentials and the token from Utils.getPWToken, and the map is
     * also turned into a JSONObject for the body.
     */
    public void login(String userID, String password){
        clear();
        bodyParams.put("pwd", password);
        bodyParams.put("login", userID);
        bodyParams.put("TokenPW", Utils.getPWToken(mContext));
        bodyParams.put("version", 26);
        Utils.VolleyRequest(mContext, Request.Method.POST, url,
                new CustomParser(bodyParams, new JSONObject(bodyParams)), onSuccessListener,
                onErrorListener, false);
    }

    public void checkSession(){
        // Same version number as the login body, sent in the query string because this is a GET.
        String urlGET = url + "?version=26";
        Utils.VolleyRequest(mContext, Request.Method.GET, urlGET, new CustomParser(null,null), onSuccessCheckListener, onErrorListener, true);
    }

    public void resetPassword(String email){
        // Uses its own local map, so the login map is left untouched.
        TreeMap bodyParams = new TreeMap();
        bodyParams.put("login", email);

        JSONObject reset = new JSONObject(bodyParams);

        // Success reports onSuccess(true, false) to the login listener, since there is no separate
        // reset callback.
        Utils.VolleyRequest(mContext, Request.Method.PUT, url, new CustomParser(bodyParams, reset), onSuccessResetListener,onErrorListener,false,0);
    }

    public void deleteSession(){

        // Obtain the shared Preferences object in private mode
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("session", Context.MODE_PRIVATE);
        // Read before the clear below; the final local keeps the token for the header callback,
        // which runs later when Volley builds the request.
        final String token = sharedPreferences.getString("token", "");

        // Local session data is cleared before the server answers, so the user is logged out
        // locally even if the DELETE fails.
        mContext.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().commit();
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url, onDeleteSuccess, onDeleteError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headerParams = new HashMap();
                headerParams.put("Token", token);
                // Signs an empty body together with the token.
                String signature = Utils.signature("", token);
                headerParams.put("Signature", signature);
                return headerParams;
            }

            @Override
            public String getBodyContentType() {
                return "multipart/form-data; charset=utf-8";
            }
        };
        // 30-second timeout, no retries, backoff multiplier 2.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0,2));
        VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }

    Response.Listener<String> onDeleteSuccess = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // onDeleteListener is set only through setOnDeleteListener, so it must be set before
            // logout completes.
            onDeleteListener.onSuccess();
        }
    };

    Response.ErrorListener onDeleteError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onDeleteListener.onError(Utils.parseError(error));
        }
    };

    Response.Listener<JSONObject> onSuccessResetListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            onLoginListener.onSuccess(true, false);
        }
    };

    Response.Listener<JSONObject> onSuccessCheckListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i("CHECK: ", "OK");
            Log.i("Response", response.toString());
            try {
                JSONObject jObject = response.getJSONObject("response");
                // Total is divided by 100.0, so 2550 becomes 25.5.
                double balance = jObject.getDouble("Total") / 100.0;
                boolean obligatory = jObject.getInt("Obligatorios") == 1;
                boolean newVersion = false;
                // An empty token is passed here, whereas login stores the Token returned by the
                // server.
                Utils.setBalance(mContext, "", balance);
                Utils.setStoredBankToken(mContext, jObject.getInt("TokenBancario")==1);
                // Actualizar == 1, a newer version, is the only value that sets newVersion.
                if(jObject.getInt("Actualizar") == 1)
                    newVersion = true;
                onLoginListener.onSuccess(obligatory, newVersion);
            } catch (JSONException e) {
                e.printStackTrace();
                onLoginListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                Log.i("CODE", Integer.toString(response.getInt("code")));
                JSONObject jObject = response.getJSONObject("response");
                String Token = jObject.getString("Token");
                double balance = jObject.getDouble("Total") / 100.0;
                boolean obligatory = jObject.getInt("Obligatorios") == 1;
                // The Token from the login reply is stored together with the balance.
                Utils.setBalance(mContext, Token, balance);
                Utils.setStoredBankToken(mContext, jObject.getInt("TokenBancario")==1);
                boolean newVersion = false;
                if(jObject.getInt("Actualizar") == 1)
                    newVersion = true;
                onLoginListener.onSuccess(obligatory, newVersion);
            } catch (JSONException e) {
                e.printStackTrace();
                onLoginListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Shared by login, check and reset, so a failure in any of them reaches
            // onLoginListener.onError.
            onLoginListener.onError(Utils.parseError(error));
        }
    };

    public void clear(){
        if(!bodyParams.isEmpty())
            bodyParams.clear();
    }

    public void setOnDeleteListener(OnDeleteListener deleteListener){
        this.onDeleteListener = deleteListener;
    }

    public interface OnLoginListener{
        void onSuccess(boolean obligatory, boolean newVersion);
        void onError(CustomVolleyError error);
    }

    public interface OnDeleteListener{
        void onSuccess();
        void onError(CustomVolleyError error);
    }
}

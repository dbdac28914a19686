/*
 * Exchanges a third-party login token, plus the stored push token, for a session with the backend
 * through a POST. On success it stores the returned session token and balance through
 * Utils.setBalance and tells the listener whether mandatory profile data still has to be filled
 * in. The request body lives in a field that loginFB clears before each use.
 */
package com.mirorix.miboleto.webservice;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Utils;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookWS {
    private String url = "https://backend.ticketsapp.example/api/0.1/fb";
    /**
     * Reused across logins; clear() runs first in loginFB so keys from an earlier call never leak
     * into the next body.
     */
    private TreeMap<String, String> bodyParams = new TreeMap<>();
    public OnFBLoginListener onFBLoginListener;

    private Context mContext;

    public FacebookWS(Context context) {
        mContext = context;
    }

    public void loginFB(String token) {
        clear();

        bodyParams.put("token", token);
        bodyParams.put("TokenPW", Utils.getPWToken(mContext));

        Utils.VolleyRequest(mContext, Request.Method.POST, url, new CustomParser(bodyParams, new JSONObject(bodyParams)),
                onSuccessListener, onErrorListener, false);
    }

    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i("Response", response.toString());
            try {
                JSONObject data = response.getJSONObject("response");
                String token = data.getString("Token");
                // Total is read as an integer in hundredths and then scaled, so 1999 becomes
                // 19.99.
                double total = data.getInt("Total");
                Double newTotal = total / 100;

                // Nested so that a missing Obligatorios field also prevents the balance and token
                // from being stored: setBalance runs only after every field has been read.
                try {
                    int mandatoryData = data.getInt("Obligatorios");
                    // Only the value 1 asks the user to fill in data; any other integer counts as
                    // complete.
                    boolean fillData = mandatoryData == 1 ? true : false;

                    Utils.setBalance(mContext, token, newTotal);
                    onFBLoginListener.onSuccess(fillData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFBLoginListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFBLoginListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onFBLoginListener.onError(Utils.parseError(error));
        }
    };

    /**
     * Clearing an empty map is harmless, so the isEmpty check only avoids a redundant call.
     */
    public void clear() {
        if (!bodyParams.isEmpty()) {
            bodyParams.clear();
        }
    }

    public void setOnFBLoginListener(OnFBLoginListener onFBLoginListener) {
        this.onFBLoginListener = onFBLoginListener;
    }

    public interface OnFBLoginListener {
        void onSuccess(boolean fillData);
        void onError(CustomVolleyError error);
    }
}

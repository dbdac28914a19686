/*
 * Calls the promotion endpoint to redeem a promo code by POST and to fetch the user's own code by
 * GET, each with a Volley success and error listener pair held as fields. Successful responses are
 * unpacked from the response object and passed as plain values to OnNewPromoCodeListener or
 * OnGetCodeListener, while parsing and network failures both arrive at that same listener's
 * onError. The matching setter must be called before a request completes, since the callbacks call
 * the listener directly.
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

public class PromoWS {
    private Context mContext;
    private String url = "https://backend.lottery-service.example/api/0.1/promocion";
    private OnNewPromoCodeListener onNewPromoCodeListener;
    private OnGetCodeListener onGetCodeListener;

    public PromoWS(Context mContext) {
        this.mContext = mContext;
    }

    public void newCode(String promoCode) {
        // A new map on each call, so parameters never carry over between calls.
        TreeMap<String, String> bodyParams = new TreeMap<>();
        bodyParams.put("Codigo", promoCode);
        Utils.VolleyRequest(mContext, Request.Method.POST, url, new CustomParser(bodyParams, new JSONObject(bodyParams)), onSuccessNewCode, onErrorNewCode, true, 0);
    }

    //OBTENER CODIGO PROMOCIONAL
    public void getPromoCode() {
        // No query or body: CustomParser gets null for both.
        Utils.VolleyRequest(mContext, Request.Method.GET, url, new CustomParser(null, null), onGetCodeSuccessListener, onErrorListener, true);
    }

    private Response.Listener<JSONObject> onSuccessNewCode = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject promocion = response.getJSONObject("response");
                // Total, Amigo and Importe map to pendingAmount, friendEmail and amount in that
                // order.
                onNewPromoCodeListener.onSuccess(promocion.getInt("Total"), promocion.getString("Amigo"), promocion.getInt("Importe"));
            } catch (Exception e) {
                e.printStackTrace();
                onNewPromoCodeListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    private Response.ErrorListener onErrorNewCode = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onNewPromoCodeListener.onError(Utils.parseError(error));
        }
    };

    private Response.Listener<JSONObject> onGetCodeSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i("PROMO CODE", response.toString());
            try {
                JSONObject promoCode = response.getJSONObject("response");
                // All six fields must be present; a missing field or a non-numeric count sends a
                // format error instead.
                onGetCodeListener.onSuccess(promoCode.getString("Codigo"), promoCode.getString("Fin"),
                        promoCode.getInt("Cantidad"), promoCode.getInt("Usados"), promoCode.getInt("Importe"), promoCode.getInt("YaUso"));
            } catch (JSONException e) {
                e.printStackTrace();
                onGetCodeListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    /**
     * Reports GET failures only; POST failures go through onErrorNewCode.
     */
    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onGetCodeListener.onError(Utils.parseError(error));
        }
    };

    /**
     * LISTENERS
     */
    public void setOnNewPromoCodeListener(OnNewPromoCodeListener onNewPromoCodeListener) {
        this.onNewPromoCodeListener = onNewPromoCodeListener;
    }

    public interface OnNewPromoCodeListener {
        void onSuccess(int pendingAmount, String friendEmail, int amount);

        void onError(CustomVolleyError error);
    }

    public void setOnGetCodeListener(OnGetCodeListener onGetCodeListener) {
        this.onGetCodeListener = onGetCodeListener;
    }

    public interface OnGetCodeListener {
        void onSuccess(String code, String expiration, int cardsTotal, int cardsUsed, int amount, int alreadyUsed);

        void onError(CustomVolleyError error);
    }
}

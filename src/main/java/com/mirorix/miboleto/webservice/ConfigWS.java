/*
 * Fetches the configuration endpoint with one GET and copies each game's bet price into static
 * fields on Constants. Other code then reads the prices from those fields. The single public
 * listener is told when the prices are ready or when the request or parsing fails, and it must be
 * set before loadPriceList's response arrives.
 */
package com.mirorix.miboleto.webservice;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigWS {
    private String url = "https://backend.ticketsapp.example/api/0.1/config";
    public OnPriceListReadyListener mOnPriceListReadyListener;

    private Context mContext;

    public ConfigWS(Context mContext) {
        this.mContext = mContext;
    }

    public void loadPriceList() {
        Utils.VolleyRequest(mContext, Request.Method.GET, url, new CustomParser(null, null), onSuccessListener,
                onErrorListener, true);
    }

    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject objectResponse = response.getJSONObject("response");
                // Each entry of the Juego array has an IDJuego and a Precio in hundredths; for
                // example, a Precio of 250 becomes 2.5.
                JSONArray priceList = objectResponse.getJSONArray("Juego");
                // Entries with other IDs are skipped. When an ID appears more than once, the last
                // one wins. If parsing fails partway, the prices already assigned in this loop
                // stay changed.
                for (int i = 0; i<priceList.length(); i++) {
                    JSONObject gameData = priceList.getJSONObject(i);
                    if (gameData.getInt("IDJuego") == 2) //Primitiva
                        Constants.PrimitivaBetPrice = gameData.getDouble("Precio") / 100;
                    else if (gameData.getInt("IDJuego") == 4) //Bonoloto
                        Constants.BonolotoBetPrice = gameData.getDouble("Precio") / 100;
                    else if (gameData.getInt("IDJuego") == 3) // Euromillon
                        Constants.EuromillonBetPrice = gameData.getDouble("Precio") / 100;
                    else if (gameData.getInt("IDJuego") == 6) // Quiniela
                        Constants.QuinielaBetPrice = gameData.getDouble("Precio") / 100;
                }
                Log.i("PRECIOS", priceList.toString());
                // Called after the loop even when no known ID was present, in which case the
                // Constants keep their previous values.
                mOnPriceListReadyListener.onSuccess();
            } catch (JSONException e) {
                e.printStackTrace();
                mOnPriceListReadyListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // HTTP and network failures go through Utils.parseError so that callers always get a
            // CustomVolleyError.
            mOnPriceListReadyListener.onError(Utils.parseError(error));
        }
    };

    public void setOnPriceListReadyListener(OnPriceListReadyListener onPriceListReadyListener) {
        mOnPriceListReadyListener = onPriceListReadyListener;
    }

    public interface OnPriceListReadyListener {
        void onSuccess();
        void onError(CustomVolleyError error);
    }
}

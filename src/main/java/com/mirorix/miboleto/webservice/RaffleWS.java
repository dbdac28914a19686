/*
 * Loads the list of raffles with a single GET and maps each record to a RaffleListItem, then hands
 * the list to OnRaffleListReadyListener. The same raffleList instance is cleared and refilled on
 * every response, so callers holding it see the next load's contents. Any missing field or
 * unparsable number aborts the whole list and is reported as a format error. Network failures go
 * through Utils.parseError to the same listener, which must be set before the request completes.
 */
package com.mirorix.miboleto.webservice;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.RaffleListItem;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaffleWS {
    private Context mContext;
    private String url = "https://backend.lottery-service.example/api/0.1/sorteo";
    private ArrayList<RaffleListItem> raffleList = new ArrayList<>();
    public OnRaffleListReadyListener onRaffleListReadyListener;

    public RaffleWS(Context mContext) {
        this.mContext = mContext;
    }

    //OBTENER LISTA DE SORTEOS
    public void loadRaffleList() {
        Utils.VolleyRequest(mContext, Request.Method.GET, url, new CustomParser(null, null), onSuccessListener, onErrorListener, true);
    }

    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (!raffleList.isEmpty())
                raffleList.clear();
            try {
                JSONArray sorteos = response.getJSONArray("response");
                for (int i = 0; i < sorteos.length(); i++) {
                    RaffleListItem item = new RaffleListItem();
                    JSONObject jsonObject = sorteos.getJSONObject(i);
                    Log.i("SORTEO", jsonObject.toString());
                    item.setmRaffleName(jsonObject.getString("Nombre"));
                    // A raffle is marked special only when Destacar_sorteo is 1 and IDJuego is 1;
                    // any other combination leaves it false.
                    item.setSpecial(jsonObject.getInt("Destacar_sorteo") == 1 && jsonObject.getInt("IDJuego") == 1);
                    item.setmRaffleID(jsonObject.getInt("IDSorteo"));
                    item.setmGameID(jsonObject.getInt("IDJuego"));
                    item.setGameType();
                    item.setmBote(jsonObject.getString("Premio_bote"));
                    item.setmDate(jsonObject.getString("Celebracion"));
                    // Cierre and Destacar_bote are checked as strings first, so an empty value
                    // skips the setter; getInt on an empty string would raise JSONException and
                    // drop the whole list.
                    if (!jsonObject.getString("Cierre").isEmpty())
                        item.setmClosingDate(jsonObject.getString("Cierre"));
                    if (!jsonObject.getString("Destacar_bote").isEmpty())
                        item.setmOutlineBote(
                                jsonObject.getInt("Destacar_bote") == 0? false : true
                        );
                    raffleList.add(item);
                }
                // Passes the shared raffleList itself, not a copy.
                onRaffleListReadyListener.onSuccess(raffleList);
            } catch (JSONException e) {
                e.printStackTrace();
                onRaffleListReadyListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onRaffleListReadyListener.onError(Utils.parseError(error));
        }
    };

    /**
     * LISTENERS
     */
    public void setOnRaffleListReadyListener(RaffleWS.OnRaffleListReadyListener onRaffleListReadyListener) {
        this.onRaffleListReadyListener = onRaffleListReadyListener;
    }

    public interface OnRaffleListReadyListener {
        void onSuccess(ArrayList<RaffleListItem> raffleList);

        void onError(CustomVolleyError error);
    }
}

/*
 * Fetches the pools matches for a date and turns them into display labels. loadMatchesList puts
 * the formatted date into the query and body, and onSuccessListener builds a list of 16 strings
 * from the first 15 records, 14 match labels followed by the two teams of the fifteenth, then
 * passes it to OnMatchesListReadyListener. The list and bodyParams are reused across calls, so the
 * listener receives the same list instance each time and must be set before a response arrives.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuinielaWS {
    private Context mContext;
    private String url = "https://backend.lottery-service.example/api/0.1/quiniela";
    /**
     * Raw TreeMap of query parameters, cleared at the start of each load.
     */
    private TreeMap bodyParams = new TreeMap<>();
    private ArrayList<String> matchesList = new ArrayList<>();

    public OnMatchesListReadyListener onMatchesListReadyListener;

    public QuinielaWS(Context mContext) {
        this.mContext = mContext;
    }

    //OBTENER LISTA DE PARTIDOS PARA LA FECHA INDICADA
    public void loadMatchesList(Date selectedDate) {
        clear();
        String date = Utils.dateToString(selectedDate, 2);
        String urlGET = url + "?Fecha=" + date;
        // The date is sent both in the URL and in the JSON body built from bodyParams.
        bodyParams.put("Fecha", date);
        Utils.VolleyRequest(mContext, Request.Method.GET, urlGET, new CustomParser(bodyParams, new JSONObject(bodyParams)), onSuccessListener, onErrorListener, true);
    }

    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i("CHECK: ", "OK");
            if (!matchesList.isEmpty())
                matchesList.clear();
            try {
                //0 - 14 = partidos (los primeros 14)
                //14 - 15 = pleno 15 (últimos 2)
                JSONArray partidos = response.getJSONArray("response");
                // Reads exactly 15 records: if the array has fewer, get(i) throws JSONException
                // and the listener gets a format error instead of a partial list, and any records
                // past 15 are ignored.
                for (int i = 0; i < 15; i++) {
                    JSONObject jsonObject = (JSONObject) partidos.get(i);
                    String team1 = jsonObject.getString("Equipo1");
                    String team2 = jsonObject.getString("Equipo2");
                    //primeros 14 partidos
                    if (i < 14) {
                        String item = String.format("%s - %s", team1, team2);
                        // Labels longer than Constants.match_length are split at the hyphen after
                        // the first team. For example, "Real Madrid - Barcelona" becomes "Real Madrid
                        // -\nBarcelona", and index + 2 skips the space after the hyphen.
                        if (item.length() > Constants.match_length) {
                            //split text line into 2
                            int index = team1.length() + 1;
                            item = String.format("%s\n%s", item.substring(0, index + 1), item.substring(index + 2));
                        }
                        matchesList.add(item);
                    } else { //pleno 15
                        // The fifteenth record contributes its two team names as separate items,
                        // giving 16 entries in all.
                        matchesList.add(team1);
                        matchesList.add(team2);
                    }
                }
                onMatchesListReadyListener.onSuccess(matchesList);
            } catch (JSONException e) {
                e.printStackTrace();
                onMatchesListReadyListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network and HTTP failures are converted by Utils.parseError before reaching the
            // listener.
            onMatchesListReadyListener.onError(Utils.parseError(error));
        }
    };

    public void clear() {
        if (!bodyParams.isEmpty())
            bodyParams.clear();
    }

    /**
     * LISTENERS
     */
    public void setOnMatchesListReadyListener(QuinielaWS.OnMatchesListReadyListener onMatchesListReadyListener) {
        this.onMatchesListReadyListener = onMatchesListReadyListener;
    }

    public interface OnMatchesListReadyListener {
        void onSuccess(ArrayList<String> matchesList);

        void onError(CustomVolleyError error);
    }
}

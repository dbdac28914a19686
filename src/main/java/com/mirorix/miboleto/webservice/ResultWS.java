/*
 * Fetches draw results from a REST endpoint through Utils.VolleyRequest and turns the JSON replies
 * into model objects. loadResultsList requests every result, and its success handler parses each
 * entry into a Result and hands the whole list to onResultsListReadyListener. getResultByID
 * requests one draw and, depending on IDJuego, builds either a LotteryResult or a Scrutiny for
 * onResultReadyListener. decodeLottery and decodeApuesta fill a Result from a "Combinacion" array
 * and are shared by both paths. The matching listener must be set before a request's response
 * arrives, since each callback calls it directly.
 */
package com.mirorix.miboleto.webservice;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.LotteryResult;
import com.mirorix.miboleto.model.Prize;
import com.mirorix.miboleto.model.Result;
import com.mirorix.miboleto.model.Scrutiny;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultWS {

    private String url = "https://api.lottery-backend.example/api/0.1/resultado";
    private Context mContext;
    public OnResultReadyListener onResultReadyListener;
    public OnResultsListReadyListener onResultsListReadyListener;
    /**
     * One list is reused across loads: the success handler clears and refills it and passes this
     * same instance to the listener, so a later load changes a list the caller may still hold.
     */
    private ArrayList<Result> resultList = new ArrayList<>();

    public ResultWS(Context context){
        mContext = context;
    }

    public void loadResultsList(){
        Utils.VolleyRequest(mContext, Request.Method.GET, url, new CustomParser(null,null), onSuccessListener, onErrorListener, true);
    }

    /**
     * IDSorteo is sent both in the query string and in the parser's parameters; for example, id 7
     * gives ".../resultado?IDSorteo=7".
     */
    public void getResultByID(int id){
        String urlGET = url + '?' + "IDSorteo=" + id;

        TreeMap<String, Integer> bodyParams = new TreeMap();
        bodyParams.put("IDSorteo", id);

        Utils.VolleyRequest(mContext, Request.Method.GET, urlGET, new CustomParser(bodyParams, new JSONObject(bodyParams)), onSuccessIDListener, onErrorIDListener, true);
    }

    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Clearing first keeps entries from a previous load out of the new list.
            if(!resultList.isEmpty())
                resultList.clear();
            try {
                JSONArray ra = response.getJSONArray("response");

                for (int i = 0; i < ra.length(); i++) {
                    Result item = new Result();
                    JSONObject obj = ra.getJSONObject(i);

                    Log.i("RESULTADO", obj.toString());

                    item.setmRaffleID(obj.getInt("IDSorteo"));
                    item.setmGameID(obj.getInt("IDJuego"));
                    item.setGameType();
                    item.setmDate(obj.getString("Celebracion"));
                    JSONArray jsonArray = obj.getJSONArray("Combinacion");

                    // Game ID 1 carries a single drawn number with serie and fraction, which
                    // decodeLottery reads from the first element only; every other ID is decoded
                    // as a list of typed numbers.
                    if(item.getmGameID() == 1)
                        decodeLottery(jsonArray, item);
                    else
                        decodeApuesta(jsonArray, item);

                    resultList.add(item);
                }
                // Reached only when every entry parsed; any missing key or wrong type jumps to the
                // catch, and the listener gets a single 500 error instead of a partial list.
                onResultsListReadyListener.onSuccess(resultList);
            } catch (JSONException e) {
                e.printStackTrace();
                onResultsListReadyListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network and HTTP failures are converted by Utils.parseError, so both failure paths
            // deliver a CustomVolleyError.
            onResultsListReadyListener.onError(Utils.parseError(error));
        }
    };

    Response.Listener<JSONObject> onSuccessIDListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                Log.i("RESULT BY ID:", response.toString());
                JSONObject obj = response.getJSONObject("response");

                // IDJuego 1 fills a LotteryResult from the prize array and reports through
                // onLotterySuccess; any other game builds a Scrutiny reported through onSuccess.
                if(obj.getInt("IDJuego") == 1){
                    LotteryResult result = new LotteryResult();

                    result.setName(obj.getString("Nombre"));
                    result.setDate(obj.getString("Celebracion"));
                    result.setRaffleID(obj.getString("IDSorteo"));
                    JSONArray ra = obj.getJSONArray("Premio");

                    for(int i = 0; i < ra.length(); i++){
                        JSONObject aux = ra.getJSONObject(i);
                        // Only TipoPremio 1 to 4 and 10 are handled, and other types are skipped.
                        // Type 1's amount is divided by 100 and types 2 to 4 by 10, so a Premio of
                        // 300000 gives 3000.0 for type 1 and 30000.0 for type 2.
                        if(aux.getInt("TipoPremio") == 1){
                            result.setSpecialPrizeQt(aux.getDouble("Premio") / 100);
                            result.setFraction(aux.getString("Fraccion"));
                            result.setSerie(aux.getString("Serie"));
                        } else if (aux.getInt("TipoPremio") == 2) {
                            result.setFirstPrize(aux.getDouble("Premio")/10);
                            String number = aux.getString("Numero");
                            while(number.length() < 5) number = 0 + number;
                            result.setFirstPrizeNumber(number);
                        }else if (aux.getInt("TipoPremio") == 3) {
                            result.setSecondPrize(aux.getDouble("Premio")/10);
                            String number = aux.getString("Numero");
                            while(number.length() < 5) number = 0 + number;
                            result.setSecondPrizeNumber(number);
                        }else if (aux.getInt("TipoPremio") == 4) {
                            result.setThirdPrize(aux.getDouble("Premio")/10);
                            String number = aux.getString("Numero");
                            while(number.length() < 5) number = 0 + number;
                            result.setThirdPrizeNumber(number);
                        }else if (aux.getInt("TipoPremio") == 10) {
                            result.getReintegros().add(aux.getString("Numero"));
                        }
                    }
                    // The title depends on whether type 1 entries filled both serie and fraction;
                    // if either is empty, the first prize is shown as an ordinary one.
                    if(result.getSerie().isEmpty() || result.getFraction().isEmpty()) {
                        result.setSpecialPrize(false);
                        result.setFirstPrizeTitle("Primer premio");
                    }else {
                        result.setSpecialPrize(true);
                        result.setFirstPrizeTitle("Premio Especial");
                    }
                    result.setUrl(obj.getString("url"));
                    onResultReadyListener.onLotterySuccess(result);
                }else{
                    Result result = new Result();

                    result.setmRaffleID(obj.getInt("IDSorteo"));
                    result.setmGameID(obj.getInt("IDJuego"));
                    result.setGameTypeLogo();
                    result.setmDate(obj.getString("Celebracion"));

                    Scrutiny scrutiny = new Scrutiny();
                    // An empty EscrutadoApuestas string is taken as 0 instead of being parsed.
                    scrutiny.setBetsQt(obj.getString("EscrutadoApuestas").isEmpty() ? 0 : obj.getDouble("EscrutadoApuestas"));
                    // Money fields are divided by 100.0, which keeps the division in floating
                    // point; for example, 123456 becomes 1234.56.
                    scrutiny.setEarnings(obj.getLong("EscrutadoRecaudacion") / 100.0);

                    Log.i("BOTE", Double.toString(obj.getDouble("EscrutadoBote")));
                    scrutiny.setBote(obj.getDouble("EscrutadoBote")/100.0);

                    scrutiny.setPrize(obj.getLong("EscrutadoPremio")/100.0);

                    JSONArray jsonArray = obj.getJSONArray("Combinacion");
                    decodeApuesta(jsonArray, result);
                    Log.i("RESULTADO", result.getCombination().toString());
                    // Reads exactly 15 entries, and fewer makes get(i) throw, so the whole reply
                    // ends in the 500 error. The first 14 become "team1 - team2" lines and the
                    // last adds both names separately, so matches ends with 16 strings.
                    if(obj.has("Partido")){
                        ArrayList<String> matches = new ArrayList<>();
                        jsonArray = obj.getJSONArray("Partido");
                        for(int i = 0; i < 15; i++){
                            JSONObject match = (JSONObject) jsonArray.get(i);
                            String team1 = match.getString("Equipo1");
                            String team2 = match.getString("Equipo2");
                            if(i < 14){
                                String str = String.format("%s - %s", team1, team2);
                                if(str.length() > Constants.match_length){
                                    // Breaks the line after the dash. For "Real - Betis", team1's
                                    // length of 4 gives pos 5, so the parts are "Real -" and
                                    // "Betis", joined by a newline.
                                    int pos = team1.length() + 1;
                                    str = String.format("%s\n%s", str.substring(0,pos +1), str.substring(pos + 2));
                                }
                                matches.add(str);
                            }
                            else {
                                matches.add(team1);
                                matches.add(team2);
                            }

                        }
                        result.setMatches(matches);
                    }
                    scrutiny.setResult(result);

                    jsonArray = obj.getJSONArray("Premio");

                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonPrize = (JSONObject) jsonArray.get(i);
                        Prize prize = new Prize(jsonPrize.getString("Nombre"), jsonPrize.getInt("Acertantes"), jsonPrize.getDouble("Premio")/100.0);
                        scrutiny.getPrizeList().add(prize);
                    }
                    // Joker prizes are optional; Acertantes is read as a string here, where the
                    // main prize list reads it as an int.
                    if(obj.has("PremioJocker")){
                        jsonArray = obj.getJSONArray("PremioJocker");
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsonPrize = (JSONObject) jsonArray.get(i);
                            Prize prize = new Prize(jsonPrize.getString("Nombre"), jsonPrize.getString("Acertantes"), jsonPrize.getDouble("Premio")/100.0);
                            scrutiny.getJockerPrizeList().add(prize);
                        }
                    }

                    onResultReadyListener.onSuccess(scrutiny);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onResultReadyListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorIDListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onResultReadyListener.onError(Utils.parseError(error));
        }
    };

    /**
     * A four-digit Numero gets one leading zero, so "1234" becomes "01234"; any other length is
     * kept as given.
     */
    public void decodeLottery(JSONArray jsonArray, Result model) throws JSONException {
        JSONObject obj = jsonArray.getJSONObject(0);
        if(obj.getString("Numero").length() == 4)
            model.setNumber("0" + obj.getString("Numero"));
        else
            model.setNumber(obj.getString("Numero"));
        model.setSerie(obj.getString("Serie"));
        model.setFraction(obj.getString("Fraccion"));
    }

    public void decodeApuesta(JSONArray jsonArray, Result model) throws JSONException {
        // For game 6 the combination is pre-filled with 14 placeholders of -1 and pleno15 with
        // two, so types 9 and 10 can set slots by Orden. A slot that receives no value stays -1.
        if(model.getmGameID() == 6) {
            for (int i = 0; i < 14; i++) {
                model.getCombination().add(-1);
            }
            model.getPleno15().add(-1);
            model.getPleno15().add(-1);
        }
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject obj = jsonArray.getJSONObject(i);
            switch (obj.getInt("IDTipoNumero")){
                case 1:
                    // Inserts at position Orden, so each Orden must not exceed the list's current
                    // size when it arrives; for example, Orden 0, 1 and 2 in turn append in place.
                    model.getCombination().add(obj.getInt("Orden"), obj.getInt("Valor"));
                    break;
                case 3:
                    model.setJokerNumber(obj.getString("Valor"));
                    break;
                case 4:
                    model.getCombinationStars().add(obj.getInt("Orden"), obj.getInt("Valor"));
                    break;
                case 5:
                    model.setClave(obj.getInt("Valor"));
                    break;
                case 2:
                    model.setReintegro(obj.getInt("Valor"));
                    break;
                case 8:
                    model.setComplementario(obj.getInt("Valor"));
                    break;
                case 9:
                    // An empty value leaves the -1 placeholder, and an Orden of 14 or more is
                    // ignored here.
                    if(!obj.getString("Valor").isEmpty())
                        if(obj.getInt("Orden")<14)
                            model.getCombination().set(obj.getInt("Orden"), obj.getInt("Valor"));
                    break;
                case 10:
                    if(!obj.getString("Valor").isEmpty())
                        model.getPleno15().set(obj.getInt("Orden"), obj.getInt("Valor"));
                    break;
                case 13:
                    if(!obj.getString("Valor").isEmpty())
                        model.setMillionCode(obj.getString("Valor"));
                    break;
                case 14:
                    if(!obj.getString("Valor").isEmpty())
                        model.addMillionRainCode(obj.getString("Valor"));
                    break;
            }
        }
    }

    public void setOnResultsListReadyListener(OnResultsListReadyListener onResultsListReadyListener){
        this.onResultsListReadyListener = onResultsListReadyListener;
    }

    public void setOnResultReadyListener(OnResultReadyListener onResultReadyListener){
        this.onResultReadyListener = onResultReadyListener;
    }

    /**
     * Callbacks for the list load; onSuccess receives the shared resultList itself.
     */
    public interface OnResultsListReadyListener{
        void onSuccess(ArrayList<Result> resultList);
        void onError(CustomVolleyError err);
    }

    /**
     * Callbacks for getResultByID: onLotterySuccess for game 1, onSuccess for other games and
     * onError for both.
     */
    public interface OnResultReadyListener{
        void onSuccess(Scrutiny scrutiny);
        void onError(CustomVolleyError err);
        void onLotterySuccess(LotteryResult result);
    }
}

/*
 * Client wrapper for the customer-account endpoint. It handles registration, reading and updating
 * the profile, the push token, notification settings and account deletion. Each public method
 * builds its parameters in a TreeMap and sends them through Utils.VolleyRequest, except
 * deleteAccount, which builds its own Volley StringRequest. The response goes to a matching
 * listener field that parses the JSON and forwards the result to one of five callback interfaces
 * set through the setters. The handlers call those callbacks without a null check, so the matching
 * one must be registered before a request is sent. setUserData and setPWToken share the modify
 * callbacks, and both notification calls share one error handler.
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
import com.mirorix.miboleto.model.Notification;
import com.mirorix.miboleto.model.UserData;
import com.mirorix.miboleto.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientWS {
    /**
     * Every operation targets this same URL and differs only by HTTP method and body.
     */
    private String url = "https://backend.ticketsapp.example/api/0.1/cliente";
    private OnNewUserListener onNewUserListener;
    private OnUserDataListener onUserDataListener;
    private OnModifyDataListener onModifyDataListener;
    private OnNotificationListener onNotificationListener;
    private OnDeleteListener onDeleteListener;

    private Context mContext;

    public ClientWS(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * promotionalCode must not be null, because isEmpty is called on it. An empty code leaves the
     * Codigo key out of the body.
     */
    public void newClient(String email, String password, String promotionalCode) {
        TreeMap<String, String> bodyParams = new TreeMap<>();

        bodyParams.put("Email", email);
        bodyParams.put("Contrasena", password);
        if (!promotionalCode.isEmpty())
            bodyParams.put("Codigo", promotionalCode);

        // Unlike the other calls, this one passes false and an extra trailing 0 to
        // Utils.VolleyRequest.
        Utils.VolleyRequest(mContext, Request.Method.POST, url, new CustomParser(bodyParams, new JSONObject(bodyParams)),
                onSuccessNewClient, onErrorNewClient, false, 0);
    }

    /**
     * Sends the whole profile in one PUT. The success handler reports whether the server still
     * considers mandatory data missing.
     */
    public void setUserData(UserData user) {
        TreeMap<String, String> bodyParams = new TreeMap<>();

        bodyParams.put("IDCliente", Integer.toString(user.getUserId()));
        bodyParams.put("Email", user.getEmail());
        bodyParams.put("Telefono", user.getTelephone());
        bodyParams.put("Nombre", user.getName());
        bodyParams.put("Apellidos", user.getSurname());
        bodyParams.put("DNI", user.getDni());
        bodyParams.put("Nacimiento", user.getBirthday());
        bodyParams.put("Direccion", user.getAddress());
        bodyParams.put("Poblacion", user.getCity());
        bodyParams.put("Provincia", user.getProvince());
        bodyParams.put("CodigoPostal", user.getPostalCode());
        bodyParams.put("Pais", user.getCountry());

        // An empty password means the password is left unchanged, so the Contrasena key is sent
        // only when the user typed a new one. A null password throws here.
        if (!user.getPassword().equals(""))
            bodyParams.put("Contrasena", user.getPassword());

        Utils.VolleyRequest(mContext, Request.Method.PUT, url, new CustomParser(bodyParams, new JSONObject(bodyParams)),
                onSuccessModifyListener, onErrorModifyListener, true);
    }

    /**
     * Uses the same PUT endpoint as the profile update, with only TokenPW in the body. The result
     * therefore reaches onModifyDataListener and must carry the Obligatorios field.
     */
    public void setPWToken(String pwToken) {
        TreeMap<String, String> bodyParams = new TreeMap<>();

        bodyParams.put("TokenPW", pwToken);

        Utils.VolleyRequest(mContext, Request.Method.PUT, url, new CustomParser(bodyParams, new JSONObject(bodyParams)),
                onSuccessModifyListener, onErrorModifyListener, true);
    }

    /**
     * Issues a GET with no body. The account response is parsed by onSuccessListener.
     */
    public void getUserData() {
        Utils.VolleyRequest(mContext, Request.Method.GET, url, new CustomParser(null, null), onSuccessListener,
                onErrorListener, true);
    }

    /**
     * Uses the same GET as getUserData but routes the response to the notification parser, which
     * reads only the Notif fields.
     */
    public void getUserNotifications() {
        Utils.VolleyRequest(mContext, Request.Method.GET, url, new CustomParser(null, null), onSuccessNotificationListener,
                onErrorNotificationListener, true);
    }

    public void setUserNotifications(Notification notifications) {
        // A raw TreeMap is used here because the Notification getters' values go in as they are,
        // not as strings.
        TreeMap bodyParams = new TreeMap<>();
        Log.i("Notifications:", notifications.toString());
        bodyParams.put("NotifCompra", notifications.getShopNotification());
        bodyParams.put("NotifDevolucion", notifications.getTransferNotification());
        bodyParams.put("NotifPremio", notifications.getPrizeNotification());
        bodyParams.put("NotifValidacion", notifications.getValidationNotification());
        bodyParams.put("NotifBote", notifications.getBoteNotification());

        Utils.VolleyRequest(mContext, Request.Method.PUT, url, new CustomParser(bodyParams, new JSONObject(bodyParams)),
                onSuccessUpdateNotificationListener, onErrorNotificationListener, true);
    }

    /**
     * The token comes from the session preferences and defaults to an empty string when it has not
     * been stored.
     */
    public void deleteAccount() {
        SharedPreferences preferences = mContext.getSharedPreferences("session", Context.MODE_PRIVATE);
        final String token = preferences.getString("token", "");

        StringRequest deleteRequest = new StringRequest(com.android.volley.Request.Method.DELETE, url,
                onDeleteSuccess, onDeleteError) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Authentication travels in headers instead of the body. The signature is computed
                // over an empty value string together with the token.
                HashMap<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("Token", token);
                String values = "";
                String signature = Utils.signature(values, token);
                headerParams.put("Signature", signature);
                return headerParams;
            }

            @Override
            public String getBodyContentType() {
                // Declares a multipart content type, although this request sends no body
                // parameters.
                return "multipart/form-data; charset=utf-8";
            }
        };

        // 30 seconds timeout and zero retries, so the backoff multiplier of 2 never takes effect
        // and a timeout goes straight to onDeleteError.
        deleteRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 2));
        VolleySingleton.getInstance(mContext).addToRequestQueue(deleteRequest);
    }

    Response.Listener<JSONObject> onSuccessNewClient = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            onNewUserListener.onSuccess();
        }
    };

    Response.ErrorListener onErrorNewClient = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onNewUserListener.onError(Utils.parseError(error));
        }
    };

    /**
     * Reads response.Obligatorios and reports true only when it equals 1; any other integer gives
     * false. A missing field becomes a CustomVolleyError with code 500.
     */
    Response.Listener<JSONObject> onSuccessModifyListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject nResponse = response.getJSONObject("response");
                int mandatoryData = nResponse.getInt("Obligatorios");
                boolean hasMandatoryData = mandatoryData == 1 ? true : false;

                onModifyDataListener.onSuccess(hasMandatoryData);
            } catch (JSONException e) {
                e.printStackTrace();
                onModifyDataListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorModifyListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onModifyDataListener.onError(Utils.parseError(error));
        }
    };

    /**
     * Fields are read in sequence, so a missing key in the middle still leaves the balance and
     * bank-token flag already written by the first two calls, even though the callback then
     * receives an error instead of the user.
     */
    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i("USER DATA", response.toString());
            UserData user = new UserData();
            try {
                JSONObject objectResponse = response.getJSONObject("response");

                // The server total is divided by 100, so for example 1250 is stored as 12.5.
                Utils.setBalance(mContext, "", objectResponse.getDouble("Total") / 100);
                // The bank-token flag is stored as true only when the server sends 1.
                Utils.setStoredBankToken(mContext, objectResponse.getInt("TokenBancario")==1);
                user.setUserId(objectResponse.getInt("IDCliente"));
                user.setEmail(objectResponse.getString("Email"));
                user.setTelephone(objectResponse.getString("Telefono"));
                user.setName(objectResponse.getString("Nombre"));
                user.setSurname(objectResponse.getString("Apellidos"));
                user.setDni(objectResponse.getString("DNI"));
                String birthday = objectResponse.getString("Nacimiento");
                if (!birthday.isEmpty()) {
                    // The birthday is compared with the current date minus 18 years; if it falls
                    // after that cutoff, the field is sent to the UI as an empty string.
                    Date birthdayDate = Utils.stringToDate(birthday, 1);
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.YEAR, -18);
                    Date comparation18Day = cal.getTime();
                    // birthdays of users under 18 are discarded
                    if (birthdayDate.compareTo(comparation18Day) > 0)
                        birthday = "";
                }
                user.setBirthday(birthday);
                user.setAddress(objectResponse.getString("Direccion"));
                user.setPostalCode(objectResponse.getString("CodigoPostal"));
                user.setCity(objectResponse.getString("Poblacion"));
                user.setProvince(objectResponse.getString("Provincia"));
                user.setCountry(objectResponse.getString("Pais"));


                onUserDataListener.onSuccess(user);
            } catch (JSONException e) {
                e.printStackTrace();
                // Any missing or mistyped field is reported as a CustomVolleyError with code 500
                // instead of a partial user.
                onUserDataListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    Response.ErrorListener onErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onUserDataListener.onError(Utils.parseError(error));
        }
    };

    /**
     * The five notification flags are read as integers; if any one is absent, the whole result
     * becomes an error with code 500.
     */
    Response.Listener<JSONObject> onSuccessNotificationListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i("NOTIFICATION", response.toString());
            Notification notification = new Notification();
            try {
                JSONObject objectResponse = response.getJSONObject("response");
                notification.setShopNotification(objectResponse.getInt("NotifCompra"));
                notification.setTransferNotification(objectResponse.getInt("NotifDevolucion"));
                notification.setPrizeNotification(objectResponse.getInt("NotifPremio"));
                notification.setValidationNotification(objectResponse.getInt("NotifValidacion"));
                notification.setBoteNotification(objectResponse.getInt("NotifBote"));

                onNotificationListener.onSuccess(notification);
            } catch (JSONException e) {
                e.printStackTrace();
                onNotificationListener.onError(new CustomVolleyError("500", "Error en el formato de datos"));
            }
        }
    };

    /**
     * The update response body is ignored, so any successful HTTP reply counts as saved.
     */
    Response.Listener<JSONObject> onSuccessUpdateNotificationListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            onNotificationListener.onUpdateSuccess();
        }
    };

    Response.ErrorListener onErrorNotificationListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onNotificationListener.onError(Utils.parseError(error));
        }
    };

    /**
     * Deletion clears the stored bank-token flag before notifying the caller. The response string
     * is not inspected.
     */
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

    /**
     * Each setter replaces the single stored callback of its kind, so only the last registered
     * object hears about responses.
     */
    public void setOnNewUserListener(OnNewUserListener onNewUserListener) {
        this.onNewUserListener = onNewUserListener;
    }

    public void setOnUserDataListener(OnUserDataListener onUserDataListener) {
        this.onUserDataListener = onUserDataListener;
    }

    public void setOnModifyDataListener(OnModifyDataListener onModifyDataListener) {
        this.onModifyDataListener = onModifyDataListener;
    }

    public void setOnNotificationListener(OnNotificationListener onNotificationListener) {
        this.onNotificationListener = onNotificationListener;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    public interface OnNewUserListener {
        void onSuccess();

        void onError(CustomVolleyError error);
    }

    public interface OnUserDataListener {
        void onSuccess(UserData user);
        void onError(CustomVolleyError error);
    }

    /**
     * hasMandatoryData mirrors the server's Obligatorios flag after a profile or push-token
     * update.
     */
    public interface OnModifyDataListener {
        void onSuccess(boolean hasMandatoryData);
        void onError(CustomVolleyError error);
    }

    /**
     * onSuccess carries data read by getUserNotifications, onUpdateSuccess confirms
     * setUserNotifications, and onError serves both.
     */
    public interface OnNotificationListener {
        void onSuccess(Notification notifications);
        void onUpdateSuccess();
        void onError(CustomVolleyError error);
    }

    public interface OnDeleteListener {
        void onSuccess();
        void onError(CustomVolleyError error);
    }
}

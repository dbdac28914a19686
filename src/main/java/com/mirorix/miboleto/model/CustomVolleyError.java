package com.mirorix.miboleto.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error of a web-service call: the backend's code and message, and its response as text.
 */
public class CustomVolleyError {

    private String code;
    private String message;
    private String data;

    public CustomVolleyError(String code, String message) {
        this(code, message, "");
    }

    public CustomVolleyError(String code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The response as a JSONObject, or null when it is not one.
     */
    public JSONObject getDataObject() {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }
}

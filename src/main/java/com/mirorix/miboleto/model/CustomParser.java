/*
 * Pairs a map of body parameters with a JSON body object. The map is a TreeMap, so iterating it
 * returns the keys in sorted order. The no-argument constructor leaves both fields null.
 */
package com.mirorix.miboleto.model;

import java.util.TreeMap;

import org.json.JSONObject;

public class CustomParser {
    private TreeMap bodyParams;
    private JSONObject bodyObject;

    public CustomParser() {

    }

    public CustomParser(TreeMap bodyParams, JSONObject bodyObject) {
        this.bodyParams = bodyParams;
        this.bodyObject = bodyObject;
    }

    public TreeMap getBodyParams() {
        return bodyParams;
    }

    public void setBodyParams(TreeMap bodyParams) {
        this.bodyParams = bodyParams;
    }

    public JSONObject getBodyObject() {
        return bodyObject;
    }

    public void setBodyObject(JSONObject bodyObject) {
        this.bodyObject = bodyObject;
    }
}

/*
 * Converts between JSON text and objects through one static Gson instance that every helper
 * instance shares.
 */
package com.brivetor.mac.util;

import com.google.gson.Gson;

public class JsonHelper {

    private static Gson gson = new Gson();

    /**
     * To object
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * To json
     */
    public String toJson(Object object) {
        return gson.toJson(object);
    }

}

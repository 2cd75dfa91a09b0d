package com.brivetor.mac.util;

public class JsonHelper {

    /**
     * One static instance is shared by every JsonHelper.
     */
    private static com.a.a.e gson = new com.a.a.e();

    /**
     * To object
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        return gson.a(json, clazz);
    }

    /**
     * To json
     */
    public String toJson(Object object) {
        return gson.a(object);
    }

}

/*
 * Converts between objects and JSON through one shared Gson instance, which Gson allows to be used
 * across threads.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtils {

    private static final Gson sGson = new Gson();

    public static String beanToJson(Object bean) {
        return sGson.toJson(bean);
    }

    public static <T> T jsonToBean(String json, Type type) {
        return sGson.fromJson(json, type);
    }
}

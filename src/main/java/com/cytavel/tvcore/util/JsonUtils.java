/*
 * Converts between JSON text and Java objects through two libraries. The static methods call
 * fastjson directly. The instance methods go through one Gson object held by the single shared
 * instance from getInstance. Replacing that Gson with setmGson changes how every later instance
 * call parses and writes.
 */
package com.cytavel.tvcore.util;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

/**
 * json工具类
 */
@Deprecated
public class JsonUtils {

    private Gson mGson = new Gson();

    /**
     * Recreates a default Gson only if setmGson has stored null in the field. Only parseFixList
     * goes through this method; the other instance methods read the field directly.
     */
    public Gson getGson() {
        if (mGson == null) {
            mGson = new Gson();
        }
        return mGson;
    }

    public void setmGson(Gson mGson) {
        this.mGson = mGson;
    }

    private JsonUtils() {
    }

    /**
     * The nested holder class is loaded on the first call, so the single instance is created
     * lazily and only once, guarded by class initialisation.
     */
    public static final JsonUtils getInstance() {
        return SingleHolder.INSTANCE;
    }

    public static <T> T parseObject(String body, Class<T> cls) {
        Object obj = null;

            obj = com.alibaba.fastjson.JSON.parseObject(body, cls);

        return (T) obj;
    }

    public static <T> T parseObject(byte[] body, Class<T> cls) {
        return JSON.parseObject(body, cls);
    }

    public static <T> List<T> parseList(String body, Class<T> cls) {

        List<T> list = null;
            list = JSON.parseArray(body, cls);

        return list;
    }

    public static <T> List<T> parseList(byte[] datas, Class<T> cls) {
        // Decodes the bytes with the platform default charset before parsing.
        String json = new String(datas);
        return JSON.parseArray(json, cls);
    }

    public static String toJsonString(Object object) {
        String json = null;
            json = JSON.toJSONString(object);

        return json;
    }

    public String getValuesJson(List args) {
        String json = "";
        if (args == null) {
            return json;
        }
        json = mGson.toJson(args);
        return json;
    }

    public <T> T fromJson(String json, Type type) {
        return mGson.fromJson(json, type);
    }

    public <T> T parse(String data, Class<T> clz) {
        T t = null;
        t = mGson.fromJson(data, clz);
        return t;
    }

    public <T> List<T> parseFixList(String json, Class clz) {
        ListParameterizedTypeImpl listOfType = new ListParameterizedTypeImpl(clz);
        List<T> userList = getGson().fromJson(json, listOfType);
        return userList;
    }

    private static class SingleHolder {
        private static final JsonUtils INSTANCE = new JsonUtils();
    }

}

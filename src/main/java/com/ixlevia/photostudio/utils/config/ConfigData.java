/*
 * Wraps a parsed JSON object with its Gson instance and an initially empty value map, which
 * subclasses can fill from init().
 */
package com.ixlevia.photostudio.utils.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class ConfigData {
    protected Map<String, Object> values;
    protected Gson gson;
    protected JsonObject json;

    public ConfigData(Gson gson, JsonObject json) {
        this.gson = gson;
        this.json = json;
        values = new HashMap<>();
        // init() runs after all three fields are assigned but before any subclass constructor body
        // or subclass field initializers.
        init();
    }

    protected void init() {

    }
}

package com.microsoft.appcenter.analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import w3.f_2;

public class b_2 {
    /**
     * Thread-safe map of string keys to values.
     */
    private final Map<String, f_2> a = new ConcurrentHashMap<>();

    /**
     * Gets the map.
     *
     * @return the map of values by key.
     */
    Map<String, f_2> a() {
        // Returns the live map itself, so changes by callers show up here.
        return a;
    }
}

/*
 * Holds event properties as typed values in a concurrent map keyed by property name, reached only
 * through a package-private getter; ConcurrentHashMap rejects null keys and values.
 */
package com.microsoft.appcenter.analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.microsoft.appcenter.ingestion.models.properties.TypedProperty;

public class EventProperties {
    /**
     * Thread-safe map of string keys to values.
     */
    private final Map<String, TypedProperty> properties = new ConcurrentHashMap<>();

    /**
     * Gets the map.
     *
     * @return the map of values by key.
     */
    Map<String, TypedProperty> getProperties() {
        // Returns the live map itself, so changes by callers show up here.
        return properties;
    }
}

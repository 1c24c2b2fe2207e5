/*
 * Holds typed event properties by name. getProperties returns the field itself rather than a copy,
 * so a caller's writes change this object's contents.
 */
package com.microsoft.appcenter.analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.microsoft.appcenter.ingestion.models.properties.TypedProperty;

public class ScopeEventProperties {

    private final Map<String, TypedProperty> properties;

    public ScopeEventProperties() {
        // Concurrent map, so entries can be read and written from several threads.
        properties = new ConcurrentHashMap<>();
    }

    Map<String, TypedProperty> getProperties() {
        return properties;
    }
}

package com.microsoft.appcenter.analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import r3.f_2;

public class b_2 {

    private final Map<String, f_2> a;

    public b_2() {
        // Concurrent map, so entries can be read and written from several threads.
        a = new ConcurrentHashMap<>();
    }

    Map<String, f_2> a() {
        return a;
    }
}

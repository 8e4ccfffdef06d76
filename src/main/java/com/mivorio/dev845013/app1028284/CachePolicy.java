/*
 * Holds two global switches as volatile statics, so any thread reads current values. They are read
 * through the static getters.
 */
package com.mivorio.dev845013.app1028284;

/**
 * Whether tracks may be cached, and whether queued downloads start by themselves. No screen offers
 * these settings yet, so they keep their defaults.
 */
public final class CachePolicy {

    /**
     * Package-private, so only code in this package can change the switches.
     */
    static volatile boolean cachingEnabled = true;
    static volatile boolean autoDownloadEnabled = true;

    private CachePolicy() {
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}

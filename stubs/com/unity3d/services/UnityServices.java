/*
 * Stand-in for Unity Services, an ad service: its version and error kinds.
 */
package com.unity3d.services;

public final class UnityServices {
    public enum UnityServicesError {
        INVALID_ARGUMENT
    }

    public static String getVersion() {
        return "3.0.0-standin";
    }
}

/*
 * Stand-in for Unity Ads, an ad service: only the finish states of an ad.
 */
package com.unity3d.ads;

public final class UnityAds {
    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }
}

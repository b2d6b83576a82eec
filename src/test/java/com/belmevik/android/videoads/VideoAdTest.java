/*
 * Tests PGUnityAdsVideoAd_AndroidImpl through the calls it sends to the game, which Host.game()
 * returns in order. An empty game id gives an error and no ready placement, the id 1234 makes
 * video ready, and showing it starts the ad.
 */
package com.belmevik.android.videoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belmevik.android.app.Host;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.UnityServices;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    @Test
    public void adsReachTheGame() {
        Activity activity = Host.launch().get();
        PGUnityAdsVideoAd_AndroidImpl ad = new PGUnityAdsVideoAd_AndroidImpl();
        assertEquals(UnityServices.getVersion(), PGUnityAdsVideoAd_AndroidImpl.version());
        ad.initializeWithGameID(activity, "", true);
        assertFalse(ad.isReady("video"));
        ad.initializeWithGameID(activity, "1234", true);
        assertTrue(ad.isReady("video"));
        ad.show(activity, "video");
        ad.onAdFinished("video", UnityAds.FinishState.ERROR);
        ad.onAdFinished("video", UnityAds.FinishState.SKIPPED);

        String impl = "PGUnityAdsVideoAd_AndroidImpl.";
        // There are three onAdFinished entries for two direct calls, because show itself reports a
        // finish after onAdStarted. Only one initialize() appears for the two initializeWithGameID
        // calls.
        assertEquals(List.of(impl + "initialize()", impl + "onUnityServicesError(gameId is empty)",
                impl + "onPlacementContentReady(video)", impl + "onAdStarted(video)", impl + "onAdFinished(video, 1)",
                impl + "onAdFinished(video, 0)", impl + "onAdFinished(video, 2)"), Host.game());
    }
}

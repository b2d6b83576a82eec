/*
 * Stand-in for Unity Monetization, an ad service. initialize with a game id makes every placement
 * ready; each placement's content is made, and reported to the listener, when it is first asked
 * for. An empty game id reports an error instead. No ad is fetched: the content plays a stand-in ad.
 */
package com.unity3d.services.monetization;

import android.app.Activity;

import com.unity3d.services.UnityServices;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.util.HashMap;
import java.util.Map;

public final class UnityMonetization {

    public enum PlacementContentState {
        READY, NOT_AVAILABLE
    }

    private static IUnityMonetizationListener sListener;
    private static final Map<String, PlacementContent> sContents = new HashMap<>();

    public static synchronized void initialize(Activity activity, String gameId,
            IUnityMonetizationListener listener, boolean testMode) {
        if (gameId == null || gameId.isEmpty()) {
            listener.onUnityServicesError(UnityServices.UnityServicesError.INVALID_ARGUMENT, "gameId is empty");
            return;
        }
        sListener = listener;
        sContents.clear();
    }

    public static boolean isReady(String placementId) {
        return getPlacementContent(placementId) != null;
    }

    public static synchronized PlacementContent getPlacementContent(String placementId) {
        if (sListener == null) {
            return null;
        }
        PlacementContent content = sContents.get(placementId);
        if (content == null) {
            content = new ShowAdPlacementContent(placementId);
            sContents.put(placementId, content);
            sListener.onPlacementContentReady(placementId, content);
        }
        return content;
    }
}

/*
 * Connects the Unity monetization SDK to native code. Java methods start the SDK, check whether a
 * placement is ready and show its ad, while SDK callbacks are passed on to native methods. One
 * instance is registered as the monetization listener at initialization and as the show-ad
 * listener when showing, so it receives every SDK event. Construction and finalization run in
 * native code.
 */
package com.belmevik.android.videoads;

import android.app.Activity;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.UnityServices;
import com.unity3d.services.monetization.IUnityMonetizationListener;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

class PGUnityAdsVideoAd_AndroidImpl implements IShowAdListener,
    IUnityMonetizationListener {
  private static final String TAG = "PGUnityAdsVideoAd_AndroidImpl";

  private long peer;

  public PGUnityAdsVideoAd_AndroidImpl() {
    initialize();
  }

  protected native void initialize();

  @Override
  protected native void finalize() throws Throwable;

  // PGUnityAdsVideoAd_AndroidImpl

  public static String version() {
    return UnityServices.getVersion();
  }

  public void initializeWithGameID(
      Activity activity,
      String gameId,
      boolean isDebug) {
    // Passing this as the listener sends placement-ready and service-error events to the overrides
    // below.
    UnityMonetization.initialize(activity, gameId, this, isDebug);
  }

  public boolean isReady(String placementId) {
    return UnityMonetization.isReady(placementId);
  }

  public void show(Activity activity, String placementId) {
    PlacementContent placementContent =
        UnityMonetization.getPlacementContent(placementId);
    // Only content whose type is SHOW_AD, compared case-insensitively, is cast and shown; any
    // other type is skipped without a callback.
    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
      ((ShowAdPlacementContent)placementContent).show(activity, this);
    }
  }

  // IUnityMonetizationListener

  @Override
  public void onPlacementContentReady(
      String placementId,
      PlacementContent placementContent) {
    // Only the id goes on to native code, and show() looks the content up again by that id.
    onPlacementContentReady(placementId);
  }

  @Override
  public void onPlacementContentStateChange(
      String placementId,
      PlacementContent placementContent,
      UnityMonetization.PlacementContentState oldState,
      UnityMonetization.PlacementContentState newState) {
  }

  /**
   * Native code receives the finish state as an int: ERROR is 0, COMPLETED is 1 and SKIPPED is 2,
   * so a skipped ad reaches onAdFinished(id, 2).
   */
  private int finishStateInCxx(UnityAds.FinishState finishState) {
    switch (finishState) {
      case ERROR:
        return 0;

      case COMPLETED:
        return 1;

      case SKIPPED:
        return 2;
    }

    throw new AssertionError("Unhandled UnityAds.FinishState");
  }

  @Override
  public void onAdFinished(
      String placementId,
      UnityAds.FinishState finishState) {
    onAdFinished(placementId, finishStateInCxx(finishState));
  }

  @Override
  public void onUnityServicesError(
      UnityServices.UnityServicesError error,
      String message) {
    // The error kind is dropped and only the message is passed on.
    onUnityServicesError(message);
  }

  public native void onAdStarted(String placementId);

  public native void onAdFinished(String placementId, int finishState);

  public native void onPlacementContentReady(String placementId);

  public native void onUnityServicesError(String message);
}

package com.zennerel.lagunatalpilihan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for classes that provide support for showing interstitial ads. To use one of these
 * classes, you call the show method, which is given a runnable that is executed either immediately
 * or after the advertisement is finished showing.
 */
public abstract class InterstitialHelperBase {
    /**
     * Runs at most once, because runPendingAction clears it after running it.
     */
    private Runnable pendingAction;

    static Context appContext;

    /**
     * One-shot flag: the next Paused state captures the current item and clears it.
     */
    static boolean captureAudioItem;

    static boolean adShowing;

    private static AudioServiceReceiver audioReceiver;

    static AudioItem lastAudioItem;

    boolean adEnabled = true;

    /**
     * Calls loadAd() and if this returns true, shows the ad and returns true. Otherwise
     * runs the action and returns false.
     * @param activity - activity to use for loading ad
     * @param pendingAction - action to carry out after ad is completed or failed
     * @return true if the ad will be shown
     */
    public final boolean show(Activity activity, Runnable pendingAction) {
        // Replaces any earlier action that has not run yet.
        this.pendingAction = pendingAction;
        final int initialState = getAdState();
        // In the IDLE state the action runs before loadAd, so it does not wait for an ad that may
        // load afterwards.
        if (initialState == AdState.IDLE) {
            runPendingAction();
            AdController.refresh();
        }
        boolean adLoadStarted = loadAd(activity);
        // While the ad is still loading, the action runs now instead of waiting for it. A second
        // call here does nothing if the action has already run above.
        if (!adLoadStarted || getAdState() == AdState.LOADING) {
            runPendingAction();
            AdController.refresh();
        }
        return adLoadStarted;
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected final void onAdDismissed() {
        final int adState = getAdState();
        // Only a dismissal that follows SHOWING runs the action. In other states the action stays
        // pending.
        if (adState == AdState.SHOWING) {
            // ad has dismissed, go ahead and carry out action
            runPendingAction();
        }
        AdController.refresh();
    }

    protected final void onAttemptFinished() {
        final int adState = getAdState();
        if (adState == AdState.FAILED || adState == AdState.SHOWING) {
            // If the attempt completed without an impression then we still need to run the pending action.
            runPendingAction();
        }
        AdController.refresh();
    }

    /**
     * Monitors audio service messages and captures the current item if playback has paused and the
     * captureAudioItem flag is set.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.zennerel.lagunatalpilihan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.zennerel.lagunatalpilihan.extra.STATE");
                    // Enum.valueOf throws on a null or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Paused:
                            if (captureAudioItem) {
                                lastAudioItem = intent.getParcelableExtra("com.zennerel.lagunatalpilihan.extra.CURRENT_ITEM");
                                captureAudioItem = false;
                            }
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    static void registerAudioReceiver(Context context) {
        // Only one static receiver exists, so repeated calls register nothing more.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zennerel.lagunatalpilihan.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }
    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // field is cleared either way so it can be registered again later.
            try {
                context.unregisterReceiver(audioReceiver);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    protected abstract boolean canShowAd(Activity activity);

    /**
     * Returns the current state of the Staged Interstitial flow
     *
     * @return state of ad flow
     */
    protected abstract int getAdState();

    /**
     * Called to check if the interstitial ad is ready to load.
     * @return true if the ad is ready
     */
    protected abstract boolean isAdReady();
    protected void onActivityReady(Activity activity) {}


    /**
     * Attempts to retrieve an ad from the network, if loaded then the ad is shown. The result is
     * returned to the caller.
     *
     * @param activity - activity to use for loading
     * @return true if the ad will be shown
     */
    protected abstract boolean loadAd(Activity activity);
}

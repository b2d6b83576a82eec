/*
 * Runs the app under Robolectric with a store offering coins and gems, then prints how the
 * previous session ended and each call the game received during launch.
 */
package com.belmevik.android.app;

import com.android.vending.billing.InAppBillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program as the host does: mvn -q test -Dtest=Start -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Connected before launch, so a billing setup started during launch finds a service to
        // bind.
        Host.connectStore(new InAppBillingStore(RuntimeEnvironment.getApplication(), "coins", "gems"));
        Host.launch();
        System.out.println("Previous session: destroyed=" + MainActivity.getWasAppDestroyed()
                + " active=" + MainActivity.getWasAppActive() + " focus=" + MainActivity.getWasAppOnFocus()
                + " pause=" + MainActivity.getWasAppOnPause() + " crashed=" + MainActivity.getDidCrashOnLastSession());
        for (String call : Host.game()) {
            System.out.println("Game: " + call);
        }
    }
}

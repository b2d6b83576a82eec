/*
 * Tests InAppPurchase end to end against an InAppBillingStore bound through Host, reading results
 * from the Game and IAP logs. Before each test the InAppPurchase singleton is reset by reflection,
 * so every test goes through a fresh setup. TestStore decides per purchase whether it is paid.
 * finishPurchaseScreen sends the recorded buy intent and hands the started screen's intent back to
 * the activity, which completes the flow that IabHelper.launchPurchaseFlow began.
 */
package com.belmevik.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStore;
import com.belmevik.android.app.Host;
import com.belmevik.android.app.MainActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private static final String PRODUCT_A = "{\"productId\":\"a\",\"type\":\"inapp\"}";

    /** The test's store: its next purchase is paid when the test says so. */
    private static class TestStore extends InAppBillingStore {
        boolean nextPurchasePaid;

        TestStore() {
            super(RuntimeEnvironment.getApplication(), "a", "b");
        }

        @Override
        protected boolean isPaid(String sku) {
            // Reads and resets the flag, so only the one purchase right after setting it is paid.
            boolean paid = nextPurchasePaid;
            nextPurchasePaid = false;
            return paid;
        }
    }

    private final TestStore store = new TestStore();
    private MainActivity activity;

    @Before
    public void newProcess() throws Exception {
        // Clears the static singleton; without this, a later test would reuse the store and setup
        // of the first test that ran.
        Field singleton = InAppPurchase.class.getDeclaredField("mSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    private InAppPurchase start(boolean withStore) {
        if (withStore) {
            Host.connectStore(store);
        }
        activity = Host.launch().get();
        return InAppPurchase.getInstance();
    }

    /** The host's part of the store's purchase screen: its result goes back to the activity. */
    private void finishPurchaseScreen() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        // Sending the intent sender starts the store's screen, and the intent it started is
        // returned as the screen's result data.
        request.send();
        Intent screenResult = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, screenResult);
    }

    private String lastGameCall() {
        List<String> calls = Host.game();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void productsRequestedBeforeSetupArriveOnceItFinishes() throws Exception {
        InAppPurchase purchases = start(true);
        // Requested before setup finishes: nothing reaches the game at once. Afterwards only a and
        // b arrive, since the store offers no c, and the empty request is refused with an IAP log
        // line.
        purchases.requestProduct("a,c,b");
        purchases.requestProduct("");
        assertTrue(ShadowLog.getLogsForTag("Game").isEmpty());
        Host.await(() -> !Host.game().isEmpty());
        assertEquals(List.of("InAppPurchase.didReceiveResponse([" + PRODUCT_A + ", " + PRODUCT_A.replace("\"a\"", "\"b\"") + "])"), Host.game());
        assertEquals("productIdentifiers can't be null", ShadowLog.getLogsForTag("IAP").get(0).msg);
    }

    @Test
    public void withoutAStoreSetupFails() {
        start(false).requestProduct("a");
        assertEquals(List.of("InAppPurchase.didFailIabSetup()"), Host.game());
    }

    @Test
    public void purchaseIsUnpaidUnlessPaidThenOwnedUntilConsumed() throws Exception {
        InAppPurchase purchases = start(true);
        Host.game();

        purchases.purchaseProduct("a");
        finishPurchaseScreen();
        // A screen result for an unpaid purchase is reported as a failure with code 1.
        assertEquals("InAppPurchase.onPurchaseFailure(1)", lastGameCall());

        store.nextPurchasePaid = true;
        purchases.purchaseProduct("a");
        finishPurchaseScreen();
        String success = lastGameCall();
        assertTrue(success, success.startsWith("InAppPurchase.onPurchaseSuccess({\"orderId\""));

        purchases.loadOwnedPurchases();
        // Loading owned purchases reports the paid purchase again with exactly the same text.
        assertEquals(success, lastGameCall());
        // The first consume succeeds and the second finds the item no longer owned, so the reload
        // after it reports nothing new.
        assertTrue(purchases.consumeProduct("a"));
        assertFalse(purchases.consumeProduct("a"));
        int calls = Host.game().size();
        purchases.loadOwnedPurchases();
        assertEquals(calls, Host.game().size());

        store.nextPurchasePaid = true;
        purchases.purchaseProduct("b");
        finishPurchaseScreen();
        // Cuts the purchase JSON out of the success call, dropping the trailing signature
        // argument, to build a Purchase for the asynchronous consume.
        String json = lastGameCall().substring("InAppPurchase.onPurchaseSuccess(".length(), lastGameCall().lastIndexOf(", "));
        purchases.consumeProduct(new Purchase("inapp", json, ""));
        // The asynchronous consume finishes on its own thread, so the test waits for its success
        // log before checking that b is no longer owned.
        Host.await(() -> ShadowLog.getLogsForTag("IAP").stream().anyMatch(item -> item.msg.equals("Consumption successful. Provisioning.")));
        assertFalse(purchases.consumeProduct("b"));
    }
}

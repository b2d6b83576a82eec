/*
 * Drives AlertManager end to end under Robolectric. makeAlert registers a dialog under a pointer,
 * showAlert is called off the test thread, and the dialog Robolectric created last is checked.
 * Button clicks or destroyAlert are followed by Host.game() to read what reached the game. Each
 * test calls Host.launch() first.
 */
package com.belmevik.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belmevik.android.app.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {

    /**
     * showAlert runs on a thread of its own, and the latest dialog is read only after Host.await
     * sees that thread end.
     */
    private static AlertDialog show(long pointer) throws InterruptedException {
        Thread game = new Thread(() -> {
            try {
                AlertManager.showAlert(pointer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        game.start();
        Host.await(() -> !game.isAlive());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aButtonSendsItsActionAndTheFieldsOnce() throws Exception {
        Host.launch();
        AlertManager.makeAlert(7, "Title", "Message", new String[] { "ok", "no" }, new String[] { "OK", "No" },
                new Integer[] { 0, 9 }, new String[] { "Name", "Email" });
        AlertDialog dialog = show(7);
        assertTrue(dialog.isShowing());

        // The dialog's view is a LinearLayout whose children are the EditTexts for the field
        // names, in the order given to makeAlert.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("Ann");
        ((EditText) fields.getChildAt(1)).setText("ann@example.com");
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // What this call returns is not checked. The next call must hold exactly one entry: the
        // positive click's callback, with action no and both field texts in order.
        Host.game();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Alert.nativeCallback(no, [Ann, ann@example.com])"), Host.game());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void destroyClosesTheDialogAndAnUnknownPointerOnlyLogs() throws Exception {
        Host.launch();
        AlertManager.makeAlert(8, "Title", "Message", new String[] { "ok" }, new String[] { "OK" },
                new Integer[] { 0 }, new String[0]);
        AlertDialog dialog = show(8);
        assertTrue(dialog.isShowing());
        AlertManager.destroyAlert(8);
        Host.game();
        assertFalse(dialog.isShowing());

        AlertManager.showAlert(8);
        // Index 1 is used because another entry is logged under AlertManager's tag earlier in this
        // test. Showing a destroyed pointer only logs and sends nothing to the game.
        assertEquals("No alert with pointer 8", ShadowLog.getLogsForTag(AlertManager.class.getName()).get(1).msg);
        assertTrue(Host.game().isEmpty());
    }
}

/*
 * Robolectric tests of the privacy dialog that MainActivity shows while userPrivacyPrefs lacks
 * acceptedPrivacy. No helper setup runs here, so the preference starts unset and the dialog
 * appears on launch. Pressing OK without the checkbox only shows a toast and keeps the dialog
 * open. Pressing OK with the checkbox closes the dialog and saves acceptance, after which a new
 * launch shows no dialog. Cancel finishes the activity and writes nothing.
 */
package com.sollario.infinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest {
    @Test
    public void privacyDialogGatesTheFirstLaunch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof InfinityApplication);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.privacy_message);
        // The message must contain a fixed phrase and carry exactly one link span.
        assertTrue(message.getText().toString().contains("Reader app 1001 keeps"));
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);

        dialog.findViewById(R.id.privacy_okButton).performClick();
        // Unchecked, OK leaves the dialog showing and explains why with the mustAccept toast.
        assertEquals(activity.getString(R.string.privacy_mustAccept), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.findViewById(R.id.privacy_acceptCheckbox)).setChecked(true);
        dialog.findViewById(R.id.privacy_okButton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.getSharedPreferences("userPrivacyPrefs", 0).getBoolean("acceptedPrivacy", false));

        // reset clears the latest-dialog record, so a null afterwards means the second launch
        // showed no dialog at all.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_cancelButton).performClick();
        assertTrue(activity.isFinishing());
        // Uses contains rather than getBoolean, so cancelling must not even write false.
        assertFalse(activity.getSharedPreferences("userPrivacyPrefs", 0).contains("acceptedPrivacy"));
    }
}

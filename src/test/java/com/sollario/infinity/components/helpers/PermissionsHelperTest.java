/*
 * Exercises PermissionsHelper under Robolectric: each test builds a fresh Activity and a helper
 * bound to its application, then checks what the helper asks for and which public flags it sets.
 * The first test changes the shadow's granted set, its rationale switch and the API level between
 * calls, and reads the return values, the requested code and the dialogs shown. The second test
 * feeds hand-made result arrays to onRequestPermissionsResult and reads the flags after each call.
 */
package com.sollario.infinity.components.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sollario.infinity.InfinityApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private Activity activity;
    private PermissionsHelper helper;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start, resume and visible, so the helper can
        // request permissions and show dialogs from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new PermissionsHelper((InfinityApplication) activity.getApplication());
    }

    @Test
    public void requestsAskOnlyForWhatIsNotGranted() {
        // With nothing granted yet, requestBasicPermissions returns false and issues a request,
        // which the test expects to carry code 100.
        assertFalse(helper.requestBasicPermissions(activity));
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once phone state and storage are granted in the shadow, both this call and the write
        // request return true.
        assertTrue(helper.requestBasicPermissions(activity));
        assertTrue(helper.requestWritePermission(activity));

        // With a rationale due for GET_ACCOUNTS, the test expects the helper to leave
        // hasAccountsPermission false and show an explanation dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        helper.requestAccountsPermission(activity);
        assertFalse(helper.hasAccountsPermission);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // reset() clears the recorded dialogs, so the null check below sees only dialogs shown
        // after this point.
        ShadowAlertDialog.reset();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION);
        helper.requestLocationPermissions(activity);
        assertTrue(helper.hasLocationPermission);
        helper.requestMultiplePermissions(activity);
        // With accounts and fine location both granted, requestMultiplePermissions is expected to
        // show no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Below API 23 storage permission is granted at install.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed by reflection, and the finally block
        // puts the real value back even if the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertTrue(helper.requestWritePermission(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void resultsSetTheFlags() {
        helper.requestBasicPermissions(activity);
        // Empty result arrays for code 100 are expected to leave mHasBasicPermissions false.
        helper.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertFalse(helper.mHasBasicPermissions);
        // Code 101 with fine location granted sets hasLocationPermission but not the basic flag.
        helper.onRequestPermissionsResult(101, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { GRANTED });
        assertTrue(helper.hasLocationPermission);
        assertFalse(helper.mHasBasicPermissions);
        helper.onRequestPermissionsResult(102, new String[] { Manifest.permission.GET_ACCOUNTS }, new int[] { DENIED });
        assertFalse(helper.hasGrantedAccountsPermission);
        String[] both = { Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION };
        // Here code 101 carries both permissions, and each flag is expected to follow its own
        // result by position: accounts granted gives true, location denied gives false.
        helper.onRequestPermissionsResult(101, both, new int[] { GRANTED, DENIED });
        assertTrue(helper.hasGrantedAccountsPermission);
        assertFalse(helper.hasLocationPermission);
        assertFalse(helper.mHasBasicPermissions);
        // Code 104 with accounts denied clears the accounts flag, and with both granted it is the
        // one case in this test that sets mHasBasicPermissions.
        helper.onRequestPermissionsResult(104, both, new int[] { DENIED, GRANTED });
        assertFalse(helper.hasGrantedAccountsPermission);
        helper.onRequestPermissionsResult(104, both, new int[] { GRANTED, GRANTED });
        assertTrue(helper.mHasBasicPermissions);
    }
}

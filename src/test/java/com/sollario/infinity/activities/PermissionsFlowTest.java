/*
 * Robolectric tests of the permission requests and zone selection that MainActivity makes at
 * launch. setUp accepts privacy and resets process state but grants no permissions and starts no
 * backend, unlike prepareLaunch, so the launch itself asks for permissions. tearDown turns the
 * static isZonesEnabled flag off again, since it would otherwise leak into later tests. The tests
 * cover the consolidated request and how its location result decides whether a geofence helper
 * exists. They also cover the rationale dialog and which zone guid is kept from the selector.
 */
package com.sollario.infinity.activities;

import static com.sollario.infinity.TestSupport.acceptPrivacy;
import static com.sollario.infinity.TestSupport.resetProcessState;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.fragments.ZonesSelectorFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsFlowTest {
    /**
     * The four permissions, in the order MainActivity is expected to request them together. Every
     * grant array below follows this same order.
     */
    private static final String[] REQUESTED = { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Before
    public void setUp() {
        acceptPrivacy();
        resetProcessState();
    }

    @After
    public void tearDown() {
        InfinityApplication.isZonesEnabled = false;
    }

    @Test
    public void theGeofenceHelperFollowsTheLocationResultOfTheConsolidatedRequest() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // All four permissions are asked for in one request with code 104.
        assertEquals(104, request.requestCode);
        assertArrayEquals(REQUESTED, request.requestedPermissions);
        // The grants deny only READ_PHONE_STATE. Location is granted, so the geofence helper is
        // created.
        main.onRequestPermissionsResult(104, REQUESTED, new int[] { GRANTED, DENIED, GRANTED, GRANTED });
        assertNotNull(main.mGeofenceHelper);

        // A fresh activity is needed because the first one already holds a geofence helper.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grants deny only ACCESS_FINE_LOCATION, so no geofence helper exists. GET_ACCOUNTS is
        // granted, and the application records that.
        main.onRequestPermissionsResult(104, REQUESTED, new int[] { GRANTED, GRANTED, DENIED, GRANTED });
        assertNull(main.mGeofenceHelper);
        assertTrue(((InfinityApplication) main.getApplication()).hasGrantedAccountsPermission);
    }

    @Test
    public void theRationaleDialogsOkMakesTheRequest() {
        // With a rationale due for location, the launch shows a dialog instead of requesting at
        // once. Its message is the accounts reasons string, and OK then issues the 104 request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permissions_reasons_accounts), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so any work posted by the click runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(104, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void theZonePickedInTheSelectorIsKept() {
        InfinityApplication.isZonesEnabled = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With zones enabled, the launch opens the zone selector for result with code 103.
        ShadowActivity.IntentForResult selector = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(103, selector.requestCode);
        assertEquals(ZonesSelectorFragment.class.getName(), selector.intent.getStringExtra("loadThisFragment"));
        FragmentHolderActivity screen = Robolectric.buildActivity(FragmentHolderActivity.class, selector.intent).setup().get();
        ListView list = (ListView) screen.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // Clicks position 1, the second entry in the list. The selector finishes at once with
        // RESULT_OK.
        list.performItemClick(null, 1, 1);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Passing the result back stores the picked zone's guid on the application and leads to a
        // permission request with code 102.
        shadowOf(main).receiveResult(selector.intent, Activity.RESULT_OK, null);
        InfinityApplication application = (InfinityApplication) main.getApplication();
        assertEquals("zone-south-0002", application.getZonePublicationGuid());
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backingOutOfTheSelectorSavesTheFirstZone() {
        InfinityApplication.isZonesEnabled = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A cancelled result, with no zone picked, still stores a guid: that of the first zone.
        shadowOf(main).receiveResult(new Intent(main, FragmentHolderActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("zone-north-0001", ((InfinityApplication) main.getApplication()).getZonePublicationGuid());
    }
}

package com.sollario.infinity.components.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;

import java.util.ArrayList;

/**
 * Tracks runtime permission state in public flags and issues the platform requests. Request codes
 * used here are 100 phone state, 101 location, 102 accounts, 104 combined and 105 write;
 * onRequestPermissionsResult dispatches only 100, 101, 102 and 104.
 */
public class PermissionsHelper {
	protected InfinityApplication mApplication;
	public boolean hasLocationPermission;
	public boolean hasPhoneStatePermission;
	public boolean hasWritePermission;
	public boolean hasAccountsPermission;
	public boolean hasGrantedAccountsPermission;
	public boolean mHasBasicPermissions;
	
	/**
	 * Below API 23 every flag keeps the Java default false until one of the request methods sets
	 * it.
	 */
	public PermissionsHelper(InfinityApplication application){
		mApplication = application;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//On API 23 or higher, start with all permission flags set to true
			mHasBasicPermissions = true;
			hasGrantedAccountsPermission = true;
			hasAccountsPermission = true;
			hasWritePermission = true;
			hasPhoneStatePermission = true;
			hasLocationPermission = true;
		}
	}

	/**
	 * The system request is made only when the user taps OK. Dismissing the dialog sends no
	 * request, so no result callback arrives. message is a string resource id.
	 */
	public void askForPermission(final Activity activity, final String[] permission, final int requestId, int message){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(mApplication.getString(R.string.permissions_request));
			builder.setMessage(message);
			builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermission(activity, permission, requestId);
				}
			});
			builder.show();
		}catch(Exception ex){
			ex.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
	}
	
	/**
	 * requestPermissions is asynchronous. The outcome arrives later through the activity's
	 * permission callback, not here.
	 */
	protected void requestPermission(Activity activity, String[] permission, int requestId){
		try{
			ActivityCompat.requestPermissions(activity, permission, requestId);
		}catch(Exception ex){
			ex.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
	}

	/**
	 * Request the APP permissions
	 * @param activity - The Activity
	 */
	public boolean requestBasicPermissions(Activity activity){
		// The return value reflects only the state at call time. If a request had to be made it
		// returns false even if the user grants later; handleBasicPermissionResults updates
		// mHasBasicPermissions under code 100.
		try {
			// Reset first so an exception leaves both flags false rather than stale.
			hasPhoneStatePermission=false;
			mHasBasicPermissions=false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mApplication.useGooglePayments){
				hasPhoneStatePermission = (ContextCompat.checkSelfPermission(mApplication, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
				if (!hasPhoneStatePermission) {
					// Provide an additional rationale to the user. This would happen if the user denied the
					// request previously, but didn't check the "Don't ask again" checkbox
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
						askForPermission(activity, new String[] { Manifest.permission.READ_PHONE_STATE }, 100, R.string.permissions_reasons_basics);
					} else {
						requestPermission(activity, new String[] { Manifest.permission.READ_PHONE_STATE }, 100);
					}
				}
			} else {
				//Below API 23 or without Google payments, treat the permission as granted
				hasPhoneStatePermission=true;
			}
			
			if(hasPhoneStatePermission){
				mHasBasicPermissions=true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
		return mHasBasicPermissions;
	}
	
	/**
	 * Request the ACCOUNTS, GET_ACCOUNTS permission
	 * @param activity - The Activity
	 */
	public void requestAccountsPermission(Activity activity){
		// Returns nothing, so callers read hasAccountsPermission; the code 102 callback updates
		// hasGrantedAccountsPermission instead.
		try {
			hasAccountsPermission=false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mApplication.useGooglePayments){
				hasAccountsPermission = (ContextCompat.checkSelfPermission(mApplication, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
				if (!hasAccountsPermission) {
					// Provide an additional rationale to the user. This would happen if the user denied the
					// request previously, but didn't check the "Don't ask again" checkbox
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
						askForPermission(activity, new String[] { Manifest.permission.GET_ACCOUNTS }, 102, R.string.permissions_reasons_accounts);
					} else {
						requestPermission(activity, new String[] { Manifest.permission.GET_ACCOUNTS }, 102);
					}
				}
			} else {
				//Below API 23 or without Google payments, treat the permission as granted
				hasAccountsPermission=true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
	}

	/**
	 * Request the WRITE_EXTERNAL_STORAGE permission
	 * @param activity - The Activity
	 */
	public boolean requestWritePermission(Activity activity){
		// Below API 23 storage permission is granted at install. When a request has to be made it
		// returns false; a later call is needed to see the user's answer.
		try {
			hasWritePermission=false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				hasWritePermission = (ContextCompat.checkSelfPermission(mApplication, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
				if (!hasWritePermission) {
					// Provide an additional rationale to the user. This would happen if the user denied the
					// request previously, but didn't check the "Don't ask again" checkbox
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						askForPermission(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 105, R.string.permissions_reasons_write);
					} else {
						requestPermission(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 105);
					}
				}
			} else {
				//Below API 23, storage permission is granted at install
				hasWritePermission=true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
		return hasWritePermission;
	}
	
	/**
	 * Request the LOCATION permission
	 * @param activity - The Activity
	 */
	public void requestLocationPermissions(Activity activity){
		try {
			hasLocationPermission=false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				hasLocationPermission = (ContextCompat.checkSelfPermission(mApplication, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				if (!hasLocationPermission) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
						askForPermission(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 101, R.string.permissions_reasons_location);
					} else {
						requestPermission(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 101);
					}
				}
			}else{
				//Below API 23, location permission is granted at install
				hasLocationPermission = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Request Accounts, Phone State, Location and Write Storage permissions
	 * @param activity
	 */
	public void requestMultiplePermissions(Activity activity){
		// On API 23 and up, collects every permission not yet granted and asks for all of them in
		// one dialog under code 104.
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				ArrayList<String> permissionsNeeded = new ArrayList<String>();
				ArrayList<String> permissionsList = new ArrayList<String>();

				if (!addPermission(activity, permissionsList, Manifest.permission.GET_ACCOUNTS))
					permissionsNeeded.add("Accounts");
				// READ_PHONE_STATE is included only when the buildFlag_allow_readContacts resource
				// is true.
				if (mApplication.getResources().getBoolean(R.bool.buildFlag_allow_readContacts))
					if (!addPermission(activity, permissionsList, Manifest.permission.READ_PHONE_STATE))
						permissionsNeeded.add("Read Contacts");
				if (!addPermission(activity, permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
					permissionsNeeded.add("Location");
				if (!addPermission(activity, permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
					permissionsNeeded.add("Write Storage");

				// When everything is already granted, no dialog is shown.
				if (permissionsList.size() > 0) {
					askForPermission(activity, permissionsList.toArray(new String[permissionsList.size()]), 104, R.string.permissions_reasons_accounts);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the permission whenever it is not granted. Returns false only when it is not granted
	 * and a rationale should be shown, so true means already granted or asked without rationale.
	 */
	private boolean addPermission(Activity activity, ArrayList<String> permissionsList, String permission) {
		if (ContextCompat.checkSelfPermission(mApplication, permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
				return false;
		}
		return true;
	}
	
	/**
	 * Codes without a case here, such as 105, are ignored.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 100:
			// If request is cancelled, the result arrays are empty.
			try {
				handleBasicPermissionResults(requestCode, grantResults);
			} catch (Exception ex) {
				ex.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}
			break;
		case 101:
			// If request is cancelled, the result arrays are empty.
			try {
				handleLocationPermissionResult(permissions, grantResults);
			} catch (Exception ex) {
				ex.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}
			break;
		case 102:
			// If request is cancelled, the result arrays are empty.
			try {
				handleAccountsPermissionResult(grantResults);
			} catch (Exception ex) {
				ex.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}
			break;
		case 104:
			// If request is cancelled, the result arrays are empty.
			try {
				handleMultiplePermissionResults(permissions, grantResults);
			} catch (Exception ex) {
				ex.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
			}
			break;
		}
	}
	
	protected void handleAccountsPermissionResult(int[] grantResults){
		try{
			// A cancelled request gives empty arrays, which counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				hasGrantedAccountsPermission=true;
			} else {
				// permission denied
				hasGrantedAccountsPermission=false;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * permissions and grantResults are read at the same index, so they must have equal length.
	 * hasLocationPermission follows the result: true only when every requested permission is granted.
	 */
	protected void handleLocationPermissionResult(String[] permissions, int[] grantResults){
		if (grantResults.length > 0) {
			int permissionsGranted = 0;
			for (int i = 0; i < grantResults.length; i++) {
				// Check if request has been granted
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					++permissionsGranted;// Increment number of permissions passed
					// Check if Accounts Permission has been passed too
					if (permissions[i].equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS))
						hasGrantedAccountsPermission = true;
				} else {
					if (permissions[i].equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS))
						hasGrantedAccountsPermission = false;
				}
			}

			// Check if number of permission requests has been passed
			hasLocationPermission = (permissionsGranted == grantResults.length);
		}
	}
	
	protected void handleMultiplePermissionResults(String[] permissions, int[] grantResults){
		if (grantResults.length > 0) {
			int permissionsGranted = 0;
			for (int i = 0; i < grantResults.length; i++) {
				// Check if request has been granted
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					++permissionsGranted;// Increment number of permissions passed
					// Check if Accounts Permission has been passed too
					if (permissions[i].equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS))
						hasGrantedAccountsPermission = true;
				} else {
					if (permissions[i].equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS))
						hasGrantedAccountsPermission = false;
				}
			}

			// Check if number of permission requests has been passed
			if (permissionsGranted == grantResults.length)
				mHasBasicPermissions = true;
		}
	}
	
	protected void handleBasicPermissionResults(int requestCode, int[] grantResults){
		// With zero results the flag is left unchanged; it becomes true only when every result is
		// granted.
		if (grantResults.length > 0) {
			int permissionsGranted = 0;
			for (int result : grantResults) {
				// Check if request has been granted
				if (result == PackageManager.PERMISSION_GRANTED) {
					// Increment number of permissions passed
					++permissionsGranted;
				}
			}

			if (permissionsGranted == grantResults.length) {
				// If their permissions have been granted
				mHasBasicPermissions = true;
			}
		}
	}
}

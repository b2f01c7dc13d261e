/*
 * Drives the app's start-up screen through a chain of asynchronous steps: a one-time privacy
 * consent, optional zone selection, runtime permission requests, then downloads of purchase,
 * tracking and project configuration before the root template is shown. Each step hands control to
 * the next from a listener callback or from onActivityResult, keyed by request codes 103 (zone
 * selector), 782 (fake splash), 783 (data capture) and 784 (login or subscription popup). After
 * the splash, payments are set up only when some content is not free, subscriptions are verified,
 * and the flow converges on queryPushPreference. That method asks once about push messages,
 * downloads templates and images and records a page view. The fields shownSplash,
 * shownDataCapture, hasShownPush and paymentsInitialised make their one-time steps run at most
 * once per activity instance, while shared preferences keep consent and data-capture state across
 * launches.
 */
package com.sollario.infinity.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.helpers.GeofenceHelper;
import com.sollario.infinity.components.helpers.ProjectConfigurationDownloader;
import com.sollario.infinity.components.helpers.PurchasesDownloader;
import com.sollario.infinity.components.helpers.TrackingConfigurationDownloader;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.NativeSubscriptionsFragment;
import com.sollario.infinity.fragments.ZonesSelectorFragment;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.thirdparty.oauth.OAuth;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Most methods catch Exception, and many also Error, and only print the stack trace, so a failing
 * step ends silently and whatever it would have started next does not run.
 */
public class MainActivity extends InfinityActivity
{
    /**
     * Preference key that records privacy consent; onCreate reads it with a default of false, so a
     * fresh install or cleared data shows the consent dialog again.
     */
    protected static final String ARGS_ACCEPTED_PRIVACY = "acceptedPrivacy";

    /**
     * Name of the private preferences file shared by onCreate and privacyAccepted; both must use
     * the same name or the saved consent would never be found.
     */
    protected static final String FILE_PREFS = "userPrivacyPrefs";

    /**
     * Set before the push-preference dialog is first shown, so later calls to queryPushPreference,
     * which several paths reach, skip the dialog while still downloading templates and images.
     */
    protected boolean hasShownPush = false;

    /**
     * Guards completeSetup so the splash template is requested at most once even if the templates
     * listener fires again.
     */
    protected boolean shownSplash;

    /**
     * Set when doDataCapture launches the capture screen; doPostSplashscreen checks it so the
     * screen opens once per activity instance.
     */
    protected boolean shownDataCapture;

    /**
     * True once the fake-splash activity has been started; passed to
     * ProjectConfigurationDownloader before it downloads.
     */
    protected boolean usingFakeSplash = false;

    /**
     * Makes initializePayments run application.initializePayments at most once per instance,
     * however often it is called.
     */
    private boolean paymentsInitialised;

    /**
     * Non-null from showVerifySpinner until the dismissal in subscriptionsVerified; its presence
     * is also what lets subscriptionsVerified open the login screen.
     */
    protected ProgressDialog verifyProgressDialog;

    /**
     * Root template id delivered by the project downloader's rootViewIdListener and used to pick
     * the active template when templates load.
     */
    protected String rootViewId;

    /**
     * Created lazily by whichever location-granting path runs first; every creation site checks
     * for null, while the 786 and 9000 results use it directly.
     */
    protected GeofenceHelper mGeofenceHelper;
    /**
     * Downloaders are kept in fields so onDestroy can unregister the connectivity receivers they
     * report as registered.
     */
    protected ProjectConfigurationDownloader projectDownloader;
    protected PurchasesDownloader purchasesDownloader;
    protected TrackingConfigurationDownloader trackingDownloader;

    @Override
    protected int getLayout()
    {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            // A fresh lock object is installed on the shared application each time this activity
            // is created.
            application.fileLock = new Object();
            // The launch intent is routed through onNewIntent so a push bundle in the launch
            // extras is handled the same way as one delivered to a running instance.
            if (getIntent() != null)
            {
                onNewIntent(getIntent());
            }

            // Consent is read on every creation; without it the dialog is shown and the rest of
            // start-up waits for privacyAccepted, which on this path only the dialog's OK button
            // calls.
            SharedPreferences preferences = getSharedPreferences(FILE_PREFS, Context.MODE_PRIVATE);
            boolean acceptedPrivacy = preferences.getBoolean(ARGS_ACCEPTED_PRIVACY, false);
            if (!acceptedPrivacy)
            {
                Dialog dialog = showPrivacyDialog(this);
                // Touching outside does not dismiss the dialog, leaving OK with the checkbox
                // ticked, or Cancel, which finishes the activity, as the intended ways out.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            else
            {
                privacyAccepted();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds, but does not show, the consent dialog; the caller shows it. The message comes from
     * the privacy_accept string with its {APP_ID} placeholder replaced by config_appId, rendered
     * as HTML.
     */
    protected Dialog showPrivacyDialog(Context context)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_privacy, null);
            builder.setView(dialogView);

            String privacyStr = getString(R.string.privacy_accept);
            privacyStr = privacyStr.replace("{APP_ID}", getString(R.string.config_appId));

            TextView textView = dialogView.findViewById(R.id.privacy_message);
            // Html.fromHtml with a flags argument exists only from API 24 (N); older releases use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                textView.setText(Html.fromHtml(privacyStr, Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                // noinspection deprecation
                textView.setText(Html.fromHtml(privacyStr));
            }
            // Without LinkMovementMethod the links in the rendered HTML would be displayed but
            // would not respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            final CheckBox accepted = dialogView.findViewById(R.id.privacy_acceptCheckbox);
            Button okButton = dialogView.findViewById(R.id.privacy_okButton);
            Button cancelButton = dialogView.findViewById(R.id.privacy_cancelButton);

            final AlertDialog dialog = builder.create();

            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // OK only proceeds when the checkbox is ticked; otherwise a toast explains
                        // that consent is required and the dialog stays open.
                        boolean isChecked = accepted.isChecked();
                        if(isChecked)
                        {
                            dialog.dismiss();
                            privacyAccepted();
                        }
                        else
                        {
                            Toast.makeText(v.getContext(), R.string.privacy_mustAccept, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        dialog.dismiss();
                        // Declining consent closes the activity, so neither the network queue nor
                        // any configuration download is started from here.
                        finish();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });

            return dialog;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Continues start-up once consent exists, either from saved preferences or from a
     * just-accepted dialog.
     */
    protected void privacyAccepted()
    {
        try
        {
            // Setup global volley library
            String cacheFilePath = getCacheDir().getAbsolutePath();
            // The shared Volley queue is initialised with the app cache directory before any
            // download; doesFakeSplashExist later reads this queue's cache.
            RequestQueueSingleton.getInstance().initializeQueue(cacheFilePath);

            SharedPreferences preferences = getSharedPreferences(FILE_PREFS, Context.MODE_PRIVATE);
            preferences.edit().putBoolean(ARGS_ACCEPTED_PRIVACY, true).apply(); // apply occurs async so prefs value is most likely written very quickly but not immediately

            // Exactly one branch runs: zone choice comes first when zones are enabled and none is
            // saved, and its result (request 103) resumes with the accounts permission; on API 23+
            // with the consolidate flag all permissions are requested together; otherwise accounts
            // and storage permissions are requested separately.
            if (InfinityApplication.isZonesEnabled && TextUtils.isEmpty(application.getZonePublicationGuid()))
            {
                showZoneSelector();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    getResources().getBoolean(R.bool.buildFlag_consolidate_permissions))
            {
                requestMultiplePermissions();
            }
            else
            {
                requestAccountsPermission();
                requestWritePermission();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        try
        {
            // super.onResume is wrapped so an exception or Error thrown there is printed instead
            // of ending the activity.
            super.onResume();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            try
            {
                // Only extras carrying a nested pushNotification bundle count as a push tap; the
                // application handles the payload and a pushOpened event is tracked.
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    Bundle bundle = extras.getBundle("pushNotification");
                    if (bundle != null)
                    {
                        application.handlePush(bundle);
                        trackOpenPushNotification();
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            catch (Error e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the configuration chain: purchase config when payments are enabled, then tracking
     * config, then project config, each started from the previous step's success and failure
     * callbacks.
     */
    @Override
    protected void startSetup()
    {
        try
        {
            // With the fake-splash flag on, a splash activity is launched under request 782 when
            // no cached template exists for the fake-splash URL or when the always flag forces it;
            // its result triggers doPostSplashscreen.
            if(getResources().getBoolean(R.bool.uses_fakeSplash))
            {
                boolean alwaysUseFakeSplash = getResources().getBoolean(R.bool.uses_fakeSplashAlways);
                if(!doesFakeSplashExist() || alwaysUseFakeSplash)
                {
                    usingFakeSplash = true;
                    Intent fakeSplash = new Intent(this, InfinitySplashscreenActivity.class);
                    startActivityForResult(fakeSplash, 782);
                }
            }

            // Downloads start even while the fake splash is showing, since startActivityForResult
            // does not block.
            if(getResources().getBoolean(R.bool.uses_payments))
            {
                downloadPurchaseConfig();
            }
            else
            {
                downloadTrackingConfig();
            }

            boolean usesOAuth = getResources().getBoolean(R.bool.uses_oauth);
            // User details are fetched only when OAuth is enabled, a login exists and no current
            // user is held yet.
            if(usesOAuth && OAuth.isLoggedIn(this) && OAuth.mCurrentUser == null)
            {
                OAuth.requestUserInfo(getString(R.string.oauth_userInfoUrl), new Response.Listener<Object>()
                {
                    @Override
                    public void onResponse(Object response)
                    {
                        try
                        {
                            // Only a String response is parsed; its preferred_username, or an
                            // empty string from optString when absent, is stored and saved. Other
                            // response types and errors are ignored, leaving mCurrentUser null.
                            if(response instanceof String)
                            {
                                JSONObject jObject = new JSONObject((String)response);
                                OAuth.mCurrentUser = jObject.optString("preferred_username");
                                OAuth.saveUser(application);
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                    }
                });
            }
            // Reached only when every step above started without an exception.
            setupStarted = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * First link of the chain; success and failure both move on to downloadTrackingConfig, so a
     * failed purchase download never stops start-up.
     */
    protected void downloadPurchaseConfig()
    {
        try
        {
            purchasesDownloader = new PurchasesDownloader(application);
            purchasesDownloader.hostActivity = this;
            purchasesDownloader.successListener = new Listeners.PassFailListener()
            {
                @Override
                public void success()
                {
                    downloadTrackingConfig();
                }

                @Override
                public void failure()
                {
                    downloadTrackingConfig();
                }
            };
            // Screen dimensions are copied into the downloader's own fields before its download
            // starts.
            purchasesDownloader.screenWidth = screenWidth;
            purchasesDownloader.screenHeight = screenHeight;
            purchasesDownloader.downloadPurchaseConfig();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Second link of the chain: whatever the outcome, downloadConfig follows.
     */
    protected void downloadTrackingConfig()
    {
        try
        {
            trackingDownloader = new TrackingConfigurationDownloader();
            trackingDownloader.application = application;
            trackingDownloader.successListener = new Listeners.PassFailListener()
            {
                @Override
                public void success()
                {
                    downloadConfig();
                }

                @Override
                public void failure()
                {
                    downloadConfig();
                }
            };
            trackingDownloader.downloadTrackingConfig();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Last link of the chain. Several listeners are wired before downloadConfig is called: the
     * root view id listener stores rootViewId, the templates listener uses it to pick the active
     * template and calls completeSetup, and the success listener calls setup.
     */
    protected void downloadConfig()
    {
        try
        {
            projectDownloader = new ProjectConfigurationDownloader(application);
            projectDownloader.usingFakeSplash = usingFakeSplash;
            projectDownloader.templatesListener = new Listeners.TemplatesListener()
            {
                @Override
                public void templatesLoaded(HashMap<String, Template> result)
                {
                    try
                    {
                        // The lookup depends on rootViewIdListener having already delivered the
                        // id; if it has not, rootViewId is still null and null becomes the lookup
                        // key.
                        templateFragment.activeTemplate = result.get(rootViewId);
                        completeSetup();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Template errors and project config failure both have empty handlers, so start-up
                // ends at this point without retrying or informing the user.
                @Override
                public void errored()
                {
                }
            };
            projectDownloader.successListener = new Listeners.PassFailListener()
            {
                @Override
                public void success()
                {
                    setup();
                }

                @Override
                public void failure()
                {
                }
            };
            // Portrait and landscape sizes are both handed to the downloader before downloadConfig
            // starts.
            projectDownloader.hostActivity = this;
            projectDownloader.screenHeight = screenHeight;
            projectDownloader.screenWidth = screenWidth;
            projectDownloader.landscapeWidth = landscapeWidth;
            projectDownloader.landscapeHeight = landscapeHeight;
            projectDownloader.rootViewIdListener = new Listeners.RootViewListener()
            {
                @Override
                public void setRootViewId(String _rootViewId)
                {
                    rootViewId = _rootViewId;
                }
            };
            projectDownloader.downloadConfig();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs after the root template is chosen. It passes the splash delay and dismiss flag to the
     * splash listener, clears an unfinished edition download, prunes cached editions, then handles
     * the remote splash.
     */
    protected void completeSetup()
    {
        try
        {
            if (application.updateSplashListener != null)
            {
                application.updateSplashListener.updateInterval(application.splashDelay);
                application.updateSplashListener.updateDismissFlag(true);
            }
            checkDownloads();
            checkCacheInterval();
            // A valid splashUrl makes the template behind it download once; success hands the URL
            // to the splash listener and an error dismisses the real splash. Without a valid URL
            // the real splash is dismissed at once.
            if (URLUtil.isValidUrl(application.splashUrl))
            {
                if (!shownSplash)
                {
                    shownSplash = true;
                    Listeners.TemplatesListener listener = new Listeners.TemplatesListener()
                    {
                        @Override
                        public void templatesLoaded(HashMap<String, Template> result)
                        {
                            try
                            {
                                if (application.updateSplashListener != null)
                                {
                                    application.updateSplashListener.updateSplashUrl(application.splashUrl);
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void errored()
                        {
                            try
                            {
                                if (application.realSplashListener != null)
                                {
                                    application.realSplashListener.dismiss();
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    };
                    // The splash URL itself is the only view id in the list passed to
                    // downloadTemplates.
                    ArrayList<Object> viewIds = new ArrayList<Object>();
                    viewIds.add(application.splashUrl);
                    viewIds.trimToSize();
                    application.downloadTemplates(listener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, viewIds);
                }
            }
            else if (application.realSplashListener != null)
            {
                application.realSplashListener.dismiss();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the fake-splash template is already in the Volley cache. The
     * urls_fakeSplashScreen string has {BRANCH} set to live, {APPID} to config_appId, {PLATFORMID}
     * to the application platform and {ORIENTATION} to portrait or landscape, and the finished URL
     * is the cache key.
     */
    protected boolean doesFakeSplashExist()
    {
        boolean result = true;
        try
        {
            String fakeSplashShortTemplateUrl = getString(R.string.urls_fakeSplashScreen);
            fakeSplashShortTemplateUrl = fakeSplashShortTemplateUrl.replace("{BRANCH}", "live");
            fakeSplashShortTemplateUrl = fakeSplashShortTemplateUrl.replace("{APPID}", getString(R.string.config_appId));
            fakeSplashShortTemplateUrl = fakeSplashShortTemplateUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
            int orientation = getResources().getConfiguration().orientation;
            // Any orientation other than portrait, including an undefined one, selects the
            // landscape template.
            if(orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                fakeSplashShortTemplateUrl = fakeSplashShortTemplateUrl.replace("{ORIENTATION}", "portrait");
            }
            else
            {
                fakeSplashShortTemplateUrl = fakeSplashShortTemplateUrl.replace("{ORIENTATION}", "landscape");
            }
            Cache cache = RequestQueueSingleton.getInstance().getRequestQueue().getCache();
            Cache.Entry fakeSplashTemplateCacheEntry = cache.get(fakeSplashShortTemplateUrl);
            // Only presence in the cache counts; the entry's age is not checked. Any exception or
            // Error also yields false, which makes startSetup launch the fake splash.
            if(fakeSplashTemplateCacheEntry != null)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = false;
        }
        catch (Error e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Receivers are unregistered only when their downloader says they were registered,
            // since unregistering an unknown receiver throws IllegalArgumentException;
            // super.onDestroy runs after this cleanup.
            if (projectDownloader != null && projectDownloader.receiverRegistered && projectDownloader.conRec != null)
            {
                unregisterReceiver(projectDownloader.conRec);
            }
            if (purchasesDownloader != null && purchasesDownloader.receiverRegistered && purchasesDownloader.conRec != null)
            {
                unregisterReceiver(purchasesDownloader.conRec);
            }
            super.onDestroy();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    protected void trackOpenPushNotification()
    {
        try
        {
            // Records the push-open event; called from onNewIntent right after the push bundle has
            // been handed to the application.
            TrackingMinion.trackEvent("pushOpened");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the root template, then decides whether payments are needed. Without global access
     * they always are; with it, only when at least one purchase option is not free, e.g. options a
     * (free) and b (not free) start payments on reaching b and stop the loop there.
     */
    private void checkInitializePayments()
    {
        try
        {
            if (templateFragment != null)
            {
                templateFragment.loadTemplate();
            }

            boolean paymentsNeeded = false;

            if (!application.isGlobalAccess)
            {
                paymentsNeeded = true;
                initializePayments();
            }
            else
            {
                if (application.purchaseOptions != null)
                {
                    for (Map.Entry<String, PurchaseOptions> current : application.purchaseOptions.entrySet())
                    {
                        if (!current.getValue().isFreeAccess)
                        {
                            paymentsNeeded = true;
                            initializePayments();
                            break;
                        }
                    }
                }
            }

            // When no payment flow starts, the location-permission step or the push query runs
            // directly; otherwise the payments callbacks reach the same two calls later.
            if (!paymentsNeeded)
            {
                if (InfinityApplication.getPushSuiteConfig() != null)
                {
                    requestLocationPermissions();
                }
                else
                {
                    queryPushPreference();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs after the fake splash returns (request 782). Payments or push handling start first; the
     * data-capture screen then opens only with a network connection, once per activity, when
     * dataCaptureUrl is valid and not yet marked as shown.
     */
    protected void doPostSplashscreen()
    {
        try
        {
            checkInitializePayments();
            if (application.isNetworkAvailable())
            {
                if (!shownDataCapture)
                {
                    if (URLUtil.isValidUrl(application.dataCaptureUrl))
                    {
                        SharedPreferences prefs = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                        boolean beenShown = prefs.getBoolean("showDataCapture", false);
                        if (!beenShown)
                        {
                            // With alwaysShowDataCapture the flag is never saved, so the capture
                            // screen can show on each launch; otherwise it is saved before the
                            // checks below, so a URL failing them is still marked as shown.
                            if (!application.alwaysShowDataCapture)
                            {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("showDataCapture", true);
                                editor.apply();
                            }
                            // Only http or https URLs that contain get_sub_project.aspx open the
                            // capture screen.
                            if (application.dataCaptureUrl.startsWith("http://") || application.dataCaptureUrl.startsWith("https://"))
                            {
                                if (application.dataCaptureUrl.contains("get_sub_project.aspx"))
                                {
                                    doDataCapture();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens data capture under request 783: extra-large tablets get a light-box activity, others a
     * plain InfinityActivity. Size extras come from the URL's width and height query values,
     * swapped in landscape, e.g. width=768&height=1024 in landscape gives width 1024 and height
     * 768.
     */
    protected void doDataCapture()
    {
        try
        {
            Intent dataCapture;
            if (application.isXLargeTablet())
            {
                dataCapture = new Intent(this, LightBoxActivity.class);
                dataCapture.putExtra("lightBox", true);
            }
            else
            {
                dataCapture = new Intent(this, InfinityActivity.class);
            }
            Map<String, String> args = StaticUtils.splitQuery(application.dataCaptureUrl);
            if(args != null && args.size() > 0)
            {
                String viewId = args.get("viewid");
                Template cachedTemplate = application.cachedTemplates.get(viewId);
                String tempWidth = args.get("width");
                String tempHeight = args.get("height");
                int orientation = getResources().getConfiguration().orientation;
                if(orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    dataCapture.putExtra("width", tempWidth);
                    dataCapture.putExtra("height", tempHeight);
                }
                else
                {
                    dataCapture.putExtra("width", tempHeight);
                    dataCapture.putExtra("height", tempWidth);
                }
                // A template cached under the viewid query value is shown directly by passing the
                // whole URL as viewId; its root layout position for the current orientation then
                // replaces the query-derived width and height, because putExtra overwrites
                // same-named extras.
                if(cachedTemplate != null)
                {
                    dataCapture.putExtra("viewId", application.dataCaptureUrl);

                    ViewConfiguration config = cachedTemplate.viewConfigurations.get(cachedTemplate.rootIdentifier);
                    LayoutConfiguration orientationConfig;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        orientationConfig = config.portraitConfiguration;
                    }
                    else
                    {
                        orientationConfig = config.landscapeConfiguration;
                    }
                    dataCapture.putExtra("width", orientationConfig.position.width);
                    dataCapture.putExtra("height", orientationConfig.position.height);
                }
                else
                {
                    // No cached template, or no query arguments at all, means the target activity
                    // downloads the view from the URL instead.
                    dataCapture.putExtra("viewIdDownload", application.dataCaptureUrl);
                }
            }
            else
            {
                dataCapture.putExtra("viewIdDownload", application.dataCaptureUrl);
            }
            // The result (783) resumes downloads when online and continues with
            // queryPushPreference.
            shownDataCapture = true;
            startActivityForResult(dataCapture, 783);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Hands payment set-up to the application. When payments are ready, a verify spinner is shown
     * if online, the subscription manager is initialised, and once subscriptions are verified the
     * flow goes to location permissions (push configured) or straight to the push query. If
     * payments fail, the same next step runs without verification.
     */
    protected void initializePayments()
    {
        try
        {
            if (!paymentsInitialised)
            {
                paymentsInitialised = true;

                application.initializePayments(this, new Listeners.PaymentsListener()
                {
                    @Override
                    public void paymentsReady()
                    {
                        try
                        {
                            if (application.isNetworkAvailable())
                            {
                                showVerifySpinner();
                            }

                            PS_SubscriptionManager subManager = application.mSubscriptionManager;
                            subManager.initialize(new PS_Misc.SubscriptionsVerifiedListener()
                            {
                                @Override
                                public void onSubscriptionsVerified()
                                {
                                    try
                                    {
                                        subscriptionsVerified();
                                        if (InfinityApplication.getPushSuiteConfig() != null)
                                        {
                                            requestLocationPermissions();
                                        }
                                        else
                                        {
                                            queryPushPreference();
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void paymentsFailed()
                    {
                        try
                        {
                            if (InfinityApplication.getPushSuiteConfig() != null)
                            {
                                requestLocationPermissions();
                            }
                            else
                            {
                                queryPushPreference();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * No dialog is created while the activity is finishing, because showing a dialog for a
     * finishing window can fail.
     */
    protected void showVerifySpinner()
    {
        try
        {
            if (!isFinishing())
            {
                verifyProgressDialog = new ProgressDialog(this);
                verifyProgressDialog.setMessage(getString(R.string.dialogs_verifyingSubscriptions));
                verifyProgressDialog.show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Login is offered only when the verify spinner was created, that is only if the network was
     * available in paymentsReady. The dialog is dismissed and cleared after showLogin has started
     * its screen; if it is no longer showing, the field keeps its value.
     */
    protected void subscriptionsVerified()
    {
        try
        {
            if (verifyProgressDialog != null)
            {
                showLogin();

                if (verifyProgressDialog.isShowing())
                {
                    verifyProgressDialog.dismiss();
                    verifyProgressDialog = null;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens a login or subscription screen under request 784 unless the loggedIn flag in
     * login_prefs_file is true, the app has global access, or the subscription manager reports a
     * login. Native subscriptions use a fragment host; otherwise the popup view URL from the
     * application is shown.
     */
    protected void showLogin()
    {
        try
        {
            SharedPreferences loginPreferences = application.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
            boolean loginSkipped = loginPreferences.getBoolean("loggedIn", false);

            if (!loginSkipped && !application.isGlobalAccess && !application.mSubscriptionManager.getLoginManager().isLoggedIn())
            {
                boolean usesNativeSubs = getResources().getBoolean(R.bool.uses_usesNativeSubs);
                if (usesNativeSubs)
                {
                    Intent loginNative = new Intent(this, FragmentHolderActivity.class);
                    loginNative.putExtra("fragmentTitle", getString(R.string.subs_actionBarTitle));
                    loginNative.putExtra("loadThisFragment", NativeSubscriptionsFragment.class.getName());
                    startActivityForResult(loginNative, 784);
                }
                else
                {
                    String subscriptionUrl = application.getPopupView(null);
                    if (StaticUtils.isNotEmptyOrNull(subscriptionUrl))
                    {
                        String url = "";
                        Intent popup;
                        // Devices that are not extra-large show the popup URL unchanged in a
                        // transparent activity.
                        if (!application.isXLargeTablet())
                        {
                            popup = new Intent(this, TransparentInfinityActivity.class);
                            url = subscriptionUrl;
                        }
                        else
                        {
                            popup = new Intent(this, LightBoxActivity.class);
                            popup.putExtra("lightBox", true);

                            // On extra-large tablets the popup URL is rebuilt from its address
                            // and query arguments, with width and height taken from the override
                            // sizes.
                            url = subscriptionUrl.substring(0, subscriptionUrl.indexOf('?') + 1);
                            Map<String, String> args = StaticUtils.splitQuery(subscriptionUrl);
                            int orientation = getResources().getConfiguration().orientation;
                            if(orientation == Configuration.ORIENTATION_PORTRAIT)
                            {
                                args.put("width", getString(R.string.override_width));
                                args.put("height", getString(R.string.override_height));
                            }
                            else
                            {
                                // flip height/width for landscape
                                args.put("width", getString(R.string.override_height));
                                args.put("height", getString(R.string.override_width));
                            }
                            Set<Map.Entry<String, String>> set = args.entrySet();
                            Object[] array = set.toArray();
                            int mapLength = array.length;
                            // The first entry is appended through its string form with no
                            // separator, every later one as &key=value.
                            Map.Entry<String, String> first = (Map.Entry<String, String>) array[0];
                            url += first;
                            if (mapLength > 1)
                            {
                                for (int i = 1; i < mapLength; i++)
                                {
                                    Map.Entry<String, String> entry = (Map.Entry<String, String>) array[i];
                                    url += "&" + entry.getKey() + "=" + entry.getValue();
                                }
                            }
                        }
                        // The final URL decides the extra: a template cached under that exact URL
                        // is shown by id, otherwise the popup downloads it. The 784 result
                        // finishes this activity when access is required and the user is still not
                        // logged in.
                        if(application.cachedTemplates.containsKey(url))
                        {
                            popup.putExtra("viewId", url);
                        }
                        else
                        {
                            popup.putExtra("viewIdDownload", url);
                        }
                        startActivityForResult(popup, 784);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the yes/no push dialog; both buttons share one listener that calls
     * handlePushUserResponse. queryPushPreference shows it and adds the cancel listener.
     */
    private Dialog showPushDialog()
    {
        try
        {
            DialogInterface.OnClickListener pushPrefListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        handlePushUserResponse(dialog, which);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.str_push));
            builder.setMessage(getString(R.string.str_push_preference));
            builder.setPositiveButton(getString(R.string.str_yes), pushPrefListener).setNegativeButton(getString(R.string.str_no), pushPrefListener);
            return builder.create();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        catch (Error e)
        {
            e.printStackTrace();
            return null;
        }
    }

    protected void handlePushUserResponse(DialogInterface dialog, int which)
    {
        try
        {
            // Yes saves the preference and registers for push. Any other button cancels the
            // dialog, which fires the cancel listener set in queryPushPreference.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                // User selected yes, so save setting and register
                InfinityPushSDK.setUserPreference(application, true);
                application.registerForPush(this, null);
            }
            else
            {
                // User selected no; cancelling stores the preference via the cancel listener
                dialog.cancel();
            }

            // Downloads resume for either answer once the push choice is made.
            resumeDownloads();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Routes results of the screens started here. Result code 775 finishes this activity whatever
     * the request; otherwise the request code picks the next step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            switch (resultCode)
            {
                case 775:
                    finish();
                    break;
                default:
                    switch (requestCode)
                    {
                        case 103:
                            // When the user backed out of the selector without a choice, the
                            // first entry of reader_zone_guids is saved. The flow then resumes
                            // with the accounts permission step that privacyAccepted skipped
                            // while no zone was set.
                            if (TextUtils.isEmpty(application.getZonePublicationGuid()))
                            {
                                application.saveZoneGuid(getResources().getStringArray(R.array.reader_zone_guids)[0]);
                            }
                            requestAccountsPermission();
                            break;
                        case 782:
                            doPostSplashscreen();
                            break;
                        case 783:
                            // After data capture (783) downloads resume when online and the push
                            // query follows, continuing the post-splash flow.
                            if (application.isNetworkAvailable())
                            {
                                application.getDownloadManager().tryResumeDownloads(this);
                            }
                            queryPushPreference();
                            break;
                        case 784:
                            // After login or subscription (784), an app built with accessRequired
                            // closes when the user is still not logged in.
                            if (getResources().getBoolean(R.bool.accessRequired))
                            {
                                if (!application.mSubscriptionManager.getLoginManager().isLoggedIn())
                                {
                                    finish();
                                }
                            }
                            break;
                        case 786:
                            // Clearing isAlreadyWorking before initialise lets the geofence helper
                            // start over.
                            mGeofenceHelper.isAlreadyWorking = false;
                            mGeofenceHelper.initialise(this);
                            break;
                        case 9000:
                            // Choose what to do based on the result code
                            switch (resultCode)
                            {
                                // If Google Play services resolved the problem
                                case Activity.RESULT_OK:
                                    // If the request was to add geofences
                                    if (GeofenceUtils.REQUEST_TYPE.ADD == mGeofenceHelper.mRequestType)
                                    {
                                        // Toggle the request flag and send a new request to add geofences.
                                        mGeofenceHelper.mGeofenceRequester.setInProgressFlag(false);
                                        // Restart the process of adding the current geofences
                                        mGeofenceHelper.mGeofenceRequester.addGeofences(mGeofenceHelper.mCurrentGeofences);
                                    }
                                    else
                                    {
                                        // If the request was to remove geofences
                                        if (GeofenceUtils.REQUEST_TYPE.REMOVE == mGeofenceHelper.mRequestType)
                                        {
                                            // Toggle the removal flag and send a new removal request
                                            mGeofenceHelper.mGeofenceRemover.setInProgressFlag(false);
                                            // If the removal was by Intent
                                            if (GeofenceUtils.REMOVE_TYPE.INTENT == mGeofenceHelper.mRemoveType)
                                            {
                                                // Restart the removal of all geofences for the
                                                // PendingIntent
                                                mGeofenceHelper.mGeofenceRemover.removeGeofencesByIntent(
                                                        mGeofenceHelper.mGeofenceRequester.getRequestPendingIntent());
                                            }
                                            else
                                            {
                                                // Restart the removal of the geofence list
                                                mGeofenceHelper.mGeofenceRemover.removeGeofencesById(mGeofenceHelper.mGeofenceIdsToRemove);
                                            }
                                        }
                                    }
                                    break;
                                // If any other result was returned by Google Play services
                                default:
                                    // Report that Google Play services was unable to resolve the problem.
                                    Log.d("Geofence", getString(R.string.no_resolution));
                            }
                            break;
                        default:
                            Log.d("Geofence", getString(R.string.unknown_activity_request_code, requestCode));
                            break;
                    }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Meeting point of the post-setup paths. It asks about push at most once per instance when no
     * preference is stored, then downloads application.templateIds and, on success or failure,
     * images; with no template ids only images download. A page view is recorded last.
     */
    protected void queryPushPreference()
    {
        try
        {
            if (!InfinityPushSDK.checkUserPreference(this))
            {
                if (!hasShownPush)
                {
                    hasShownPush = true;
                    Dialog pushDialog = showPushDialog();
                    pushDialog.setCancelable(true);
                    pushDialog.setCanceledOnTouchOutside(true);
                    pushDialog.show();

                    // Cancelling, by Back, an outside touch or the No button, saves a negative
                    // preference and resumes downloads.
                    pushDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            try
                            {
                                InfinityPushSDK.setUserPreference(application, false);
                                resumeDownloads();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
            // Images are downloaded whether the templates load or fail, so a failing template
            // download does not hold them back.
            if (application.templateIds != null && application.templateIds.size() > 0)
            {
                Listeners.TemplatesListener templatesListener = new Listeners.TemplatesListener()
                {
                    @Override
                    public void templatesLoaded(HashMap<String, Template> templates)
                    {
                        try
                        {
                            application.downloadImages();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void errored()
                    {
                        try
                        {
                            application.downloadImages();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                };
                application.downloadTemplates(templatesListener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, application.templateIds);
            }
            else
            {
                application.downloadImages();
            }
            trackOmniturePageView();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    protected void resumeDownloads()
    {
        try
        {
            if (application.isNetworkAvailable())
            {
                application.getDownloadManager().tryResumeDownloads(this);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a home-page view event when tracking is enabled and the handler and its config exist.
     * A custom infinityPageName has %pagename% replaced, e.g. %pagename% - News becomes Home Page
     * - News; without one the name is the application name plus -Home Page. A string
     * infinityPageType is added as pageContentType.
     */
    protected void trackOmniturePageView()
    {
        try
        {
            if (application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null)
            {
                HashMap<String, Object> args = new HashMap<String, Object>();
                Object mainCustomPageTitleObj = null;
                HashMap<String, String> customTypes = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
                if (customTypes != null && customTypes.size() > 0)
                {
                    Object pageContentTypeObj = customTypes.get("infinityPageType");
                    if (pageContentTypeObj instanceof String)
                    {
                        args.put("pageContentType", pageContentTypeObj);
                    }
                    mainCustomPageTitleObj = customTypes.get("infinityPageName");
                }
                if (mainCustomPageTitleObj instanceof String)
                {
                    omniture_pageName = ((String) mainCustomPageTitleObj).replace("%pagename%", "Home Page");
                }
                else
                {
                    String pagePrefix = application.getName();
                    omniture_pageName = pagePrefix + "-" + "Home Page";
                }
                args.put("pageName", omniture_pageName);
                application.mOmnitureHandler.triggerEvent(application, "pageView", args);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks the accounts permission only on API 23+ when Google payments are used; otherwise it
     * counts as granted. When missing it is requested with code 102, through askForPermission with
     * a reason when a rationale is due, and nothing else happens here.
     */
    protected void requestAccountsPermission()
    {
        try
        {
            boolean readyForPayments = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && application.useGooglePayments)
            {
                readyForPayments = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
                if (!readyForPayments)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.GET_ACCOUNTS))
                    {
                        application.askForPermission(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 102, R.string.permissions_reasons_accounts);
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 102);
                    }
                }
            }

            // With the permission in place, the readContacts build flag chooses between
            // requestBasicPermissions and setting up the account id directly.
            if (readyForPayments)
            {
                if (getResources().getBoolean(R.bool.buildFlag_allow_readContacts))
                {
                    requestBasicPermissions();
                }
                else
                {
                    application.setupAccountId(this, mAccountListener);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requests storage write access on API 23+ with code 105, through askForPermission when a
     * rationale is due; when already granted, or on older releases, nothing happens. No follow-up
     * step is chained here.
     */
    protected void requestWritePermission()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                boolean hasWritePermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!hasWritePermission)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        application.askForPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 105, R.string.permissions_reasons_write);
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 105);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Used when push is configured. Below API 23 location counts as granted. When granted the
     * geofence helper is created once and the push query runs; otherwise code 101 is requested and
     * the flow waits for the result.
     */
    protected void requestLocationPermissions()
    {
        try
        {
            boolean readyForPush = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                readyForPush = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!readyForPush)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        application.askForPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101, R.string.permissions_reasons_location);
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                    }
                }
            }
            if (readyForPush)
            {
                if (mGeofenceHelper == null)
                {
                    mGeofenceHelper = new GeofenceHelper();
                    mGeofenceHelper.initialise(this);
                }
                queryPushPreference();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Collects every ungranted permission among accounts (only with the readContacts flag), phone
     * state, fine location and storage and requests them together with code 104. The labels in
     * permissionsNeeded are only counted: any entry means a rationale is due, so askForPermission
     * with the accounts reason is used. With nothing ungranted, doPostMultiplePermissions runs at
     * once.
     */
    @SuppressLint("NewApi")
    protected void requestMultiplePermissions()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                ArrayList<String> permissionsNeeded = new ArrayList<String>();
                ArrayList<String> permissionsList = new ArrayList<String>();

                if (getResources().getBoolean(R.bool.buildFlag_allow_readContacts))
                {
                    if (!addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS))
                        permissionsNeeded.add("Accounts");
                }
                // Each addPermission call runs regardless of the earlier ones, so the request list
                // holds every missing permission, not only the first.
                if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
                    permissionsNeeded.add("Read Contacts");
                if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
                    permissionsNeeded.add("Location");
                if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    permissionsNeeded.add("Write Storage");
                if (permissionsList.size() > 0)
                {
                    if (permissionsNeeded.size() > 0)
                    {
                        // Need Rationale
                        application.askForPermission(this, permissionsList.toArray(new String[permissionsList.size()]), 104, R.string.permissions_reasons_accounts);
                    }
                    else
                    {
                        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 104);
                    }
                }
                else
                {
                    doPostMultiplePermissions();
                }
            }
            else
            {
                doPostMultiplePermissions();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Follow-up when nothing is left to request: marks basic permissions as held, sets up the
     * account id, starts the geofence helper once and moves to the push query.
     */
    protected void doPostMultiplePermissions()
    {
        try
        {
            mHasBasicPermissions = true;
            application.setupAccountId(this, mAccountListener);
            if (mGeofenceHelper == null)
            {
                mGeofenceHelper = new GeofenceHelper();
                mGeofenceHelper.initialise(this);
            }
            queryPushPreference();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the permission to the list if it is not granted yet.
     * Returns false when a rationale should be shown for it.
     */
    @SuppressLint("NewApi")
    private boolean addPermission(ArrayList<String> permissionsList, String permission)
    {
        // Example: location denied before with a rationale due is added and returns false; a
        // granted permission is not added and returns true; an ungranted one with no rationale due
        // is added and returns true.
        try
        {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsList.add(permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    return false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    protected void handleLocationPermissionResult(int[] grantResults)
    {
        // Geofencing starts only when the first result is a grant, but the push query runs
        // whatever the answer, so a denial does not stall start-up.
        try
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (mGeofenceHelper == null)
                {
                    mGeofenceHelper = new GeofenceHelper();
                    mGeofenceHelper.initialise(this);
                }
            }
            queryPushPreference();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the consolidated request. The accounts result is recorded on the application in both
     * directions, and mHasBasicPermissions becomes true only when every result is a grant, e.g. 3
     * of 4 granted leaves it unchanged rather than false.
     */
    @Override
    protected void handleMultiplePermissionResults(String[] permissions, int[] grantResults)
    {
        try
        {
            int grantResultsLength = grantResults.length;
            if (grantResultsLength > 0)
            {
                int permissionsPassed = 0;
                for (int i = 0; i < grantResultsLength; i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        permissionsPassed++;
                        if (permissions[i].equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS))
                        {
                            application.hasGrantedAccountsPermission = true;
                        }
                    }
                    else if (permissions[i].equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS))
                    {
                        application.hasGrantedAccountsPermission = false;
                    }
                }
                if (permissionsPassed == grantResultsLength)
                {
                    mHasBasicPermissions = true;
                }
            }

            application.setupAccountId(this, mAccountListener);
            // The location result is found by name, since its position depends on which
            // permissions were missing; the bounds check guards against a permissions array longer
            // than the results.
            int locationIndex = Arrays.asList(permissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationIndex >= 0 && locationIndex < grantResultsLength && grantResults[locationIndex] == PackageManager.PERMISSION_GRANTED)
            {
                if (mGeofenceHelper == null)
                {
                    mGeofenceHelper = new GeofenceHelper();
                    mGeofenceHelper.initialise(this);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same all-granted counting as the consolidated handler; the account id is set up regardless.
     * For code 104 only the first result is checked before the geofence helper is created.
     */
    @Override
    protected void handleBasicPermissionResults(int requestCode, int[] grantResults)
    {
        try
        {
            int grantResultsLength = grantResults.length;
            if (grantResultsLength > 0)
            {
                int permissionsPassed = 0;
                for (int grantResult : grantResults)
                {
                    if (grantResult == PackageManager.PERMISSION_GRANTED)
                        permissionsPassed++;
                }
                if (permissionsPassed == grantResultsLength)
                {
                    mHasBasicPermissions = true;
                }
            }
            application.setupAccountId(this, mAccountListener);
            if (requestCode == 104)
            {
                if (grantResultsLength > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        if (mGeofenceHelper == null)
                        {
                            mGeofenceHelper = new GeofenceHelper();
                            mGeofenceHelper.initialise(this);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes an edition whose download was left unfinished.
     */
    protected void checkDownloads()
    {
        try
        {
            // The stored guid is deleted through the edition data source and the key is removed
            // with commit, which writes synchronously, so a later read no longer finds it.
            SharedPreferences prefs = getSharedPreferences("DownloadState", MODE_PRIVATE);
            if (prefs.contains("EditionGuid"))
            {
                application.getDownloadManager().getEditionDataSource().deleteEdition(prefs.getString("EditionGuid", ""));
                prefs.edit().remove("EditionGuid").commit();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Prunes downloaded editions older than CacheInterval days; 0, the default, disables pruning.
     * The cutoff is midnight today minus the interval, e.g. 7 gives midnight seven days back, and
     * the files live under files/pdfs/<publication guid>/<edition guid>.
     */
    protected void checkCacheInterval()
    {
        try
        {
            SharedPreferences prefs = getSharedPreferences("CacheOptions", MODE_PRIVATE);
            int cacheInterval = prefs.getInt("CacheInterval", 0);
            if (cacheInterval != 0)
            {
                String fileDir = getFilesDir().getAbsolutePath() + "/pdfs";
                File targetDir = new File(fileDir);

                // Set our baseline date
                Calendar cal = GregorianCalendar.getInstance();
                // Hour, minute and second are reset so the cutoff falls on a day boundary rather
                // than at the current time of day.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                // Set our xDaysAgo
                cal.add(Calendar.DAY_OF_YEAR, -cacheInterval);
                Date xDaysAgo = cal.getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                if (targetDir.exists() && targetDir.isDirectory())
                {
                    if (application.publications != null)
                    {
                        for (PS_Publication pub : application.publications)
                        {
                            File publicationDir = new File(fileDir + "/" + pub.guid);
                            if (publicationDir.exists() && publicationDir.isDirectory())
                            {
                                String[] editions = publicationDir.list();
                                if (editions != null && editions.length > 0)
                                {
                                    if (pub.editions != null && pub.editions.size() > 0)
                                    {
                                        // Editions are kept while getDateDiff from the cutoff to
                                        // the edition date, in days, is zero or more, with dates
                                        // parsed as dd/MM/yyyy; an unparseable date is skipped
                                        // without ending the loop.
                                        ArrayList<String> editionsToKeep = new ArrayList<String>();
                                        for (PS_Edition edition : pub.editions)
                                        {
                                            try
                                            {
                                                Date edDate = sdf.parse(edition.date);
                                                if (StaticUtils.getDateDiff(xDaysAgo, edDate, TimeUnit.DAYS) >= 0)
                                                {
                                                    editionsToKeep.add(edition.editionguid);
                                                }
                                                else
                                                {
                                                    // These are in order, so once we're too old we don't need to continue
                                                    break;
                                                }
                                            }
                                            catch (ParseException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }

                                        ArrayList<String> editionsToDelete = new ArrayList<String>();
                                        // Every directory entry whose name is not a kept edition
                                        // guid is scheduled for deletion, including folders of
                                        // editions the publication no longer lists.
                                        for (String edition : editions)
                                        {
                                            if (!editionsToKeep.contains(edition))
                                            {
                                                editionsToDelete.add(edition);
                                            }
                                        }

                                        // Deletion goes through the download handler reached from
                                        // the template fragment's view maker, so templateFragment
                                        // and that chain must be set up by this point.
                                        templateFragment.viewMaker.eventMinion.mDispatcher.mHandlerDownload.deleteEditions(pub.guid, editionsToDelete);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the zone picker in a fragment host under request 103; onActivityResult saves a default
     * zone when none was chosen and continues with the accounts permission.
     */
    protected void showZoneSelector()
    {
        try
        {
            Intent zonesSelector = new Intent(this, FragmentHolderActivity.class);
            zonesSelector.putExtra("loadThisFragment", ZonesSelectorFragment.class.getName());
            zonesSelector.putExtra("fragmentTitle", getString(R.string.zones_activity_label));
            startActivityForResult(zonesSelector, 103);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}

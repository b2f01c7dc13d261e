/*
 * Base screen that renders one template in a TemplateFragment. onCreate records the display's
 * portrait and landscape sizes. If the intent carries viewId or viewIdDownload, it runs
 * startSetup, which attaches the fragment and then shows a cached template or downloads one first.
 * Permission results are routed by request code to hooks for subclasses. The accounts result
 * triggers the account lookup, whose listener starts setup once.
 */
package com.sollario.infinity.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.fragments.TemplateFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A screen that shows one template: the one named by the "viewId" extra from the cache, or the
 * one that "viewIdDownload" names, downloaded first.
 */
public class InfinityActivity extends Activity
{
    protected InfinityApplication application;

    protected TemplateFragment templateFragment;

    protected int screenWidth;

    protected int screenHeight;

    protected int landscapeWidth;

    protected int landscapeHeight;

    protected boolean setupStarted;

    protected boolean mHasBasicPermissions;

    protected String omniture_pageName;

    /**
     * Account set-up ends here, found or not: setup starts once.
     */
    protected Listeners.PassFailListener mAccountListener = new Listeners.PassFailListener()
    {
        @Override
        public void success()
        {
            // setupStarted prevents a second run when onCreate already started setup or the
            // account lookup reports more than once.
            if (!setupStarted)
            {
                startSetup();
            }
        }

        @Override
        public void failure()
        {
            // A missing account still lets setup go ahead, the same as a found one.
            success();
        }
    };

    protected int getLayout()
    {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            application = (InfinityApplication) getApplication();
            setContentView(getLayout());
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Width is always the shorter side and height the longer, whatever the rotation: a
            // 1280x720 landscape display gives 720 and 1280. The landscape values are the same two
            // numbers swapped.
            screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
            screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
            landscapeWidth = screenHeight;
            landscapeHeight = screenWidth;
            // Without either extra, nothing loads here; setup then waits for the account listener
            // or a subclass.
            if (getIntent().hasExtra("viewId") || getIntent().hasExtra("viewIdDownload"))
            {
                startSetup();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates and attaches the template fragment, once.
     */
    protected void setup()
    {
        try
        {
            // The null check makes repeated calls reuse the already attached fragment.
            if (templateFragment == null)
            {
                templateFragment = new TemplateFragment();
                // commitAllowingStateLoss lets this run even after the state has been saved.
                // executePendingTransactions attaches the fragment immediately, so showTemplate
                // can use it straight away.
                getFragmentManager().beginTransaction().add(R.id.fragment_container, templateFragment).commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void startSetup()
    {
        try
        {
            setupStarted = true;
            setup();
            final String viewId = getIntent().getStringExtra("viewId");
            if (viewId != null)
            {
                showTemplate(application.cachedTemplates.get(viewId));
            }
            else
            {
                final String downloadId = getIntent().getStringExtra("viewIdDownload");
                ArrayList<Object> viewIds = new ArrayList<Object>();
                // The list holds one id, but the result map is the whole cache, so the template is
                // picked out by downloadId.
                viewIds.add(downloadId);
                application.downloadTemplates(new Listeners.TemplatesListener()
                {
                    @Override
                    public void templatesLoaded(HashMap<String, Template> result)
                    {
                        showTemplate(result.get(downloadId));
                    }

                    // On a download error, nothing is shown.
                    @Override
                    public void errored()
                    {
                    }
                }, screenWidth, screenHeight, landscapeWidth, landscapeHeight, viewIds);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void showTemplate(Template template)
    {
        // templateFragment must already exist, which setup guarantees.
        templateFragment.activeTemplate = template;
        templateFragment.loadTemplate();
    }

    protected void requestBasicPermissions()
    {
        try
        {
            // The account is looked up here only when requestBasicPermissions returns true.
            if (application.mPermissionsHelper.requestBasicPermissions(this))
            {
                application.setupAccountId(this, mAccountListener);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try
        {
            // The helper sees every result before the switch runs.
            application.mPermissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode)
            {
                // Codes 100, 101 and 104 go to hooks that are empty here, for subclasses to
                // override. Code 102 is the accounts request.
                case 100:
                    handleBasicPermissionResults(requestCode, grantResults);
                    break;
                case 101:
                    handleLocationPermissionResult(grantResults);
                    break;
                case 102:
                    // An empty result array, as when the request is interrupted, counts as not
                    // granted.
                    application.hasGrantedAccountsPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // The lookup runs whether or not the permission was granted. Its listener
                    // starts setup in both cases.
                    application.setupAccountId(this, mAccountListener);
                    break;
                case 104:
                    handleMultiplePermissionResults(permissions, grantResults);
                    break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void handleBasicPermissionResults(int requestCode, int[] grantResults)
    {
    }

    protected void handleLocationPermissionResult(int[] grantResults)
    {
    }

    protected void handleMultiplePermissionResults(String[] permissions, int[] grantResults)
    {
    }
}

/*
 * Splash screen built on InfinityActivity. It attaches the fragment at once and downloads the fake
 * splash template by its URL. Other code then drives it through two listeners placed on the
 * application. updateSplashUrl swaps in a cached template, updateInterval sets the delay,
 * updateDismissFlag schedules finish after that delay, and realSplashListener finishes at once.
 * onDestroy clears both listeners and any pending finish.
 */
package com.sollario.infinity.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Template;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The splash: shows the fake splash template, then the real splash template when the main screen
 * names it, and finishes once told to dismiss, after the splash delay.
 */
public class InfinitySplashscreenActivity extends InfinityActivity
{
    protected int splashInterval;

    /**
     * Bound to the main looper, so the delayed finish runs on the UI thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    protected final Runnable finishRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            application.updateSplashListener = new Listeners.UpdateSplashListener()
            {
                @Override
                public void updateInterval(int interval)
                {
                    // Used as the postDelayed delay in milliseconds and read only when a dismiss
                    // is scheduled, so it must be set before that call.
                    splashInterval = interval;
                }

                @Override
                public void updateDismissFlag(boolean dismiss)
                {
                    if (dismiss)
                    {
                        // Removing the pending callback first means a repeated dismiss restarts
                        // the delay instead of queuing a second finish.
                        handler.removeCallbacks(finishRunnable);
                        handler.postDelayed(finishRunnable, splashInterval);
                    }
                }

                @Override
                public void updateSplashUrl(String splashUrl)
                {
                    // The URL must already be in cachedTemplates; otherwise a null template is
                    // shown.
                    showTemplate(application.cachedTemplates.get(splashUrl));
                }
            };
            application.realSplashListener = new Listeners.RealSplashListener()
            {
                @Override
                public void dismiss()
                {
                    finish();
                }
            };
            setup();
            showFakeSplash();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void showFakeSplash()
    {
        // Fills in the fake splash URL for the live branch and the current orientation. In
        // portrait, {ORIENTATION} becomes portrait; in any other orientation, it becomes
        // landscape.
        String url = getString(R.string.urls_fakeSplashScreen).replace("{BRANCH}", "live")
                .replace("{APPID}", getString(R.string.config_appId))
                .replace("{PLATFORMID}", application.getApplicationPlatform())
                .replace("{ORIENTATION}", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
        final ArrayList<Object> viewIds = new ArrayList<Object>();
        viewIds.add(url);
        application.downloadTemplates(new Listeners.TemplatesListener()
        {
            @Override
            public void templatesLoaded(HashMap<String, Template> result)
            {
                // If a real splash is already showing, the fake one arriving later does not
                // replace it.
                if (templateFragment.activeTemplate == null)
                {
                    // Looked up by the URL, which is the key downloadTemplates stored the template
                    // under.
                    showTemplate(result.get(viewIds.get(0)));
                }
            }

            @Override
            public void errored()
            {
            }
        }, screenWidth, screenHeight, landscapeWidth, landscapeHeight, viewIds);
    }

    @Override
    protected void onDestroy()
    {
        // Drops the pending finish and both listeners, so nothing calls into the destroyed
        // activity.
        handler.removeCallbacks(finishRunnable);
        application.updateSplashListener = null;
        application.realSplashListener = null;
        super.onDestroy();
    }
}

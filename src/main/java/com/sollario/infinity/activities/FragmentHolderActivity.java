/*
 * Hosts one fragment chosen at run time. The intent names the fragment class and the screen title,
 * and the class is instantiated into fragment_container.
 */
package com.sollario.infinity.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.sollario.infinity.R;

/**
 * Shows the fragment class named by "loadThisFragment" under the "fragmentTitle" title.
 */
public class FragmentHolderActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_main);
            setTitle(getIntent().getStringExtra("fragmentTitle"));
            // On a restore, the framework re-adds the earlier fragment by itself, so adding it
            // again here would stack a second copy.
            if (savedInstanceState == null)
            {
                Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra("loadThisFragment"));
                getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}

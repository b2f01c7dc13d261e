/*
 * The same template screen, with its window resized to the width and height extras.
 */
package com.sollario.infinity.activities;

import android.os.Bundle;

/**
 * A template screen in a box of the "width" and "height" extras.
 */
public class LightBoxActivity extends InfinityActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.get("width") != null && extras.get("height") != null)
            {
                // String.valueOf followed by parseInt accepts either an int extra or a numeric
                // string. Anything else throws, and the window keeps its default size.
                getWindow().setLayout(Integer.parseInt(String.valueOf(extras.get("width"))), Integer.parseInt(String.valueOf(extras.get("height"))));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}

/*
 * Draws the active template into a FrameLayout. loadTemplate clears the root and adds one
 * ImageView per view configuration, sized and offset by its portrait or landscape position for the
 * current orientation. Views with an image URL load it through the shared request queue; the
 * others are grey, except the root view, which stays blank.
 */
package com.sollario.infinity.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.Map;

/**
 * Shows the active template: one plain view per view configuration, at its position for the
 * current orientation.
 */
public class TemplateFragment extends Fragment {
	public Template activeTemplate;
	/**
	 * Made at construction, so the event handlers exist before any view is created.
	 */
	public ViewMaker viewMaker = new ViewMaker(this);
	protected FrameLayout mRoot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = new FrameLayout(inflater.getContext());
		loadTemplate();
		return mRoot;
	}

	public void loadTemplate() {
		try {
			// Does nothing until onCreateView has made the root and a template is set;
			// removeAllViews lets a later call rebuild the views.
			if (mRoot == null || activeTemplate == null) return;
			mRoot.removeAllViews();
			boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			for (Map.Entry<String, ViewConfiguration> entry : activeTemplate.viewConfigurations.entrySet()) {
				ViewConfiguration config = entry.getValue();
				LayoutConfiguration.Position position = (portrait ? config.portraitConfiguration : config.landscapeConfiguration).position;
				final ImageView view = new ImageView(mRoot.getContext());
				// The tag holds the view's id from the template map.
				view.setTag(entry.getKey());
				if (config.imageUrl != null) {
					// The position's width and height are the decode limits for the bitmap; with a
					// null error listener, a failed download leaves the view empty.
					RequestQueueSingleton.getInstance().getRequestQueue().add(new ImageRequest(config.imageUrl, new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap response) {
							view.setImageBitmap(response);
						}
					}, position.width, position.height, Bitmap.Config.RGB_565, null));
				} else if (!entry.getKey().equals(activeTemplate.rootIdentifier)) {
					view.setBackgroundColor(Color.LTGRAY);
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(position.width, position.height);
				// Example: position {x:10,y:20,width:100,height:50} gives a 100 by 50 pixel view,
				// 10 pixels from the left and 20 from the top.
				params.leftMargin = position.x;
				params.topMargin = position.y;
				mRoot.addView(view, params);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

/*
 * Holds the download handler for one template fragment, created with that fragment.
 */
package com.sollario.infinity.components.viewmaker.events;

import com.sollario.infinity.components.downloads.DownloadHandler;
import com.sollario.infinity.fragments.TemplateFragment;

/**
 * Hands each event to its handler.
 */
public class EventDispatcher {
	public DownloadHandler mHandlerDownload;

	public EventDispatcher(TemplateFragment fragment) {
		mHandlerDownload = new DownloadHandler(fragment);
	}
}

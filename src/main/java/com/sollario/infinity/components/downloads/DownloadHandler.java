/*
 * Lets a template fragment delete downloaded editions, reaching the edition store through the
 * application's DownloadManager.
 */
package com.sollario.infinity.components.downloads;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.fragments.TemplateFragment;

import java.util.ArrayList;

/**
 * Handles the download events of a template's views.
 */
public class DownloadHandler {
	protected TemplateFragment mFragment;

	public DownloadHandler(TemplateFragment fragment) {
		mFragment = fragment;
	}

	public void deleteEditions(String publicationGuid, ArrayList<String> editionGuids) {
		try {
			// The fragment must be attached to an activity. Otherwise this line throws, and the
			// catch ends the call before anything is deleted.
			InfinityApplication application = (InfinityApplication) mFragment.getActivity().getApplication();
			for (String editionGuid : editionGuids) {
				application.getDownloadManager().getEditionDataSource().deleteEdition(editionGuid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

/*
 * Deletes an edition by looking in every publication folder under files/pdfs for a child named
 * after the edition guid, and removing that child recursively.
 */
package com.sollario.infinity.components.downloads;

import android.content.Context;

import java.io.File;

/**
 * The downloaded editions, stored under files/pdfs/<publication guid>/<edition guid>.
 */
public class EditionDataSource {
	protected Context mContext;

	public EditionDataSource(Context context) {
		mContext = context;
	}

	public void deleteEdition(String editionGuid) {
		try {
			File[] publicationDirs = new File(mContext.getFilesDir(), "pdfs").listFiles();
			// A missing pdfs folder gives null from listFiles. A null or empty guid is skipped, so
			// the publication folder itself is never the target.
			if (publicationDirs != null && editionGuid != null && !editionGuid.isEmpty()) {
				for (File publicationDir : publicationDirs) {
					deleteFile(new File(publicationDir, editionGuid));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void deleteFile(File file) {
		// Children are deleted first, because File.delete fails on a non-empty directory. A plain
		// file or a missing path has null children.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}

package com.sollario.httputils;

/**
 * A download that did not succeed.
 */
public class DownloaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public DownloaderException(Throwable cause) {
		super(cause);
	}
}

/*
 * Groups the callback interfaces passed between the application, the activities and the
 * downloaders. They define shapes only, with no behaviour.
 */
package com.sollario.infinity.components;

import com.sollario.infinity.components.objectified.infinity.Template;

import java.util.HashMap;

/**
 * The callbacks that the screens and the downloaders hand each other.
 */
public class Listeners {
	public interface PassFailListener {
		void success();

		void failure();
	}

	public interface TemplatesListener {
		void templatesLoaded(HashMap<String, Template> result);

		void errored();
	}

	public interface RootViewListener {
		void setRootViewId(String rootViewId);
	}

	public interface PaymentsListener {
		void paymentsReady();

		void paymentsFailed();
	}

	public interface UpdateSplashListener {
		/**
		 * InfinitySplashscreenActivity uses the interval as the delay before it finishes once
		 * updateDismissFlag(true) arrives.
		 */
		void updateInterval(int interval);

		void updateDismissFlag(boolean dismiss);

		void updateSplashUrl(String splashUrl);
	}

	public interface RealSplashListener {
		void dismiss();
	}
}

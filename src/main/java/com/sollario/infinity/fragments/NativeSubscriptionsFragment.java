/*
 * Shows a username and password form whose single button logs in or out. The application's login
 * manager is cast to Infinity_LoginManager, and each click checks isLoggedIn again to pick login
 * or logout. A successful login finishes the host activity with RESULT_OK; failures write a
 * message below the form.
 */
package com.sollario.infinity.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

/**
 * The native login screen. Logged in, its button logs out instead.
 */
public class NativeSubscriptionsFragment extends Fragment {
	protected EditText mUsername;
	protected EditText mPassword;
	protected Button mButton;
	protected TextView mMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_native_subscriptions, container, false);
		mUsername = view.findViewById(R.id.subs_username);
		mPassword = view.findViewById(R.id.subs_password);
		mButton = view.findViewById(R.id.subs_loginButton);
		mMessage = view.findViewById(R.id.subs_message);
		final Infinity_LoginManager loginManager = (Infinity_LoginManager) ((InfinityApplication) getActivity().getApplication()).mSubscriptionManager.getLoginManager();
		if (loginManager.isLoggedIn()) {
			mButton.setText(R.string.subs_logout);
		}
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The state is read at click time rather than captured when the view was made.
					if (loginManager.isLoggedIn()) {
						logout(loginManager);
					} else {
						login(loginManager);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		return view;
	}

	protected void login(Infinity_LoginManager loginManager) {
		// The URL is the DNS root string followed by the login path string.
		String url = getString(R.string.dns_root) + getString(R.string.urls_login);
		loginManager.login(url, mUsername.getText().toString(), mPassword.getText().toString(), new PS_LoginManager.LoginListener() {
			@Override
			public void success() {
				// The fragment may have been detached by the time the callback runs, leaving no
				// activity to finish.
				if (getActivity() != null) {
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}

			@Override
			public void failure(String message) {
				if (mMessage != null) {
					// A null or empty message from the manager falls back to the generic
					// login-failed text.
					mMessage.setText(message == null || message.isEmpty() ? getString(R.string.subs_loginFailed) : message);
				}
			}
		});
	}

	protected void logout(final Infinity_LoginManager loginManager) {
		loginManager.mppLogout(new Listeners.PassFailListener() {
			@Override
			public void success() {
				// The local session is cleared only after mppLogout reports success; on failure
				// the user stays logged in and sees the logout-failed text.
				loginManager.logout();
				mButton.setText(R.string.subs_login);
			}

			@Override
			public void failure() {
				mMessage.setText(R.string.subs_logoutFailed);
			}
		});
		// When the manager already reports logged out right after mppLogout returns, the label
		// switches here without waiting for the callback.
		if (!loginManager.isLoggedIn()) {
			mButton.setText(R.string.subs_login);
		}
	}
}

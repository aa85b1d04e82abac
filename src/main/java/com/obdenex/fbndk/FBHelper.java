/*
 * Logs a user in to Facebook through the Session API, logs out, and shows a friend-invite request
 * dialog. Login first checks connectivity, then keeps a new SessionStatusCallback in a static
 * field and either opens a new active session or reopens the current one for read with the
 * basic_info permission. When the session reports success, the callback issues an asynchronous /me
 * request and hands the listener a JSON object built from token values captured before that
 * request. Each Login call replaces the stored callback.
 */
package com.obdenex.fbndk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import vn.com.obdenex.bcst.pushnotification.ConnectionDetector;

public class FBHelper {
	private static final String TAG = "FBHelper";

	private static final String BUNDLE_TYPE_INVITE_FRIENDLIST = "invite_friendlist";
	private static final String BUNDLE_TYPE_INVITE_FRIEND_URL = "invite_url";
	private static final String BUNDLE_TYPE_INVITE_FRIEND_MESSAGE = "invite_message";

	/**
	 * Reassigned by every Login call; the session calls whichever instance it was given when it
	 * was opened.
	 */
	private static Session.StatusCallback statusCallback = null;
	/**
	 * Turns a session state change into one listener call: failure on an exception or a null
	 * session, otherwise success only after /me returns a user. If /me returns no user, the
	 * listener is not called.
	 */
	private static class SessionStatusCallback implements Session.StatusCallback {
		FBLoginListener listener = null;
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			Log.d(TAG, "on callback open session"); // call để chờ nhận AccessToken ngoài Facebook!.
			if (exception != null) {
				Log.d(TAG, "exception: " + exception.toString());
				if (listener != null)
					listener.callback(false, null);
			} else if (session == null) {
				Log.d(TAG, "have no new session");
				if (listener != null)
					listener.callback(false, null);
			} else {
				// These values are read now, before the asynchronous /me request, and are captured
				// by the anonymous callback below.
				final String fbAccessToken = session.getAccessToken();
				final String fbAppId = session.getApplicationId();
				final Date fbExpireTokenDate = session.getExpirationDate();
				// The refresh time is the moment this callback ran, not a value taken from the
				// session.
				final Date fbRefreshTokenDate = new Date();
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						Log.d(TAG, "on request me done");
						if (user == null) {
							Log.d(TAG, "me null");
						}
						else {
							JSONObject jsonObj = new JSONObject();
							try {
								jsonObj.put("access_token", fbAccessToken);
								jsonObj.put("appid", fbAppId);
								// Milliseconds are turned into whole seconds by integer division,
								// so an expiry of 90500 ms becomes the string "90".
								jsonObj.put("access_token_expire", String.valueOf(fbExpireTokenDate.getTime()/1000));
								jsonObj.put("refresh_token", String.valueOf(fbRefreshTokenDate.getTime()/1000));
								jsonObj.put("id", user.getId());
								jsonObj.put("splatform", "facebook");
								if (listener != null)
									listener.callback(true, jsonObj);
							} catch (JSONException e) {
								e.printStackTrace();
								if (listener != null)
									listener.callback(false, null);
							}
						}
					}
				}).executeAsync();
			}
		}
		public SessionStatusCallback(FBLoginListener listener) {
			super();
			this.listener = listener;
		}
	}

	public interface FBLoginListener {
		void callback(boolean success, JSONObject jsonObj);
	}

	/**
	 * With no network the listener hears failure at once; otherwise the result arrives later
	 * through the session callback.
	 */
	public static void Login(Activity context, FBLoginListener listener) {
		ConnectionDetector cn = new ConnectionDetector(context);
		if (!cn.isConnectingToInternet()) {
			Toast.makeText(context, "Network required", Toast.LENGTH_LONG)
					.show();
			if (listener != null)
				listener.callback(false, null);
			return;
		}

		statusCallback = new SessionStatusCallback(listener);
		
		Session session = Session.getActiveSession();
		// A missing, already opened or closed session goes through openActiveSession with login UI
		// allowed; a session in any other state, such as created but not yet opened, is reopened
		// for read.
		if (session == null || session.isOpened() || session.isClosed()) {
			Log.d(TAG, "open new session");
			Session.openActiveSession(context, true, statusCallback);
		} else {
			// Token da het han hoac chua co gi ca
			session.openForRead(new Session.OpenRequest(context)
					.setPermissions(Arrays.asList("basic_info"))
					.setCallback(statusCallback));
		}
	}

	public static void logOut(Activity activity) {
		Session sess = Session.getActiveSession();
		if (sess != null) {
			sess.closeAndClearTokenInformation();
		}
	}

	/**
	 * Send invite to select friends to play game via Dialog<br />
	 * Dialog will be open if and only if user already logged in Facebook
	 * 
	 * @param activity
	 * 
	 * @param friendList
	 * @param message
	 * @param url
	 */
	public static void sendInvinteDialog(final Activity activity,
			String friendList, String message, String url) {
		// Any exception while building or showing the dialog, including a missing active session,
		// is only logged.
		try {
			Bundle parameters = new Bundle();
			parameters.putString("message", message);
			// The friend list string is passed as given in the "to" parameter of the requests
			// dialog.
			parameters.putString("to", friendList);
			parameters.putString("redirect_uri", url);
			// Bring up the dialog box to send request for friends
			if (Session.getActiveSession().isOpened()) {
				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
						activity, Session.getActiveSession(), parameters))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								// A returned request id means the request was sent; its absence
								// means the user closed the dialog. Errors are ignored here.
								if (error == null) {
									final String requestId = values
											.getString("request");

									if (requestId != null) {
										Log.i("FacebookFunc",
												"sendInvinteDialogWithFriends Request sent"); // Request
																								// Sent
									} else {
										Log.i("FacebookFunc",
												"sendInvinteDialogWithFriends Request cancelled"); // Request
																									// Cancelled
									}
								}
							}

						}).build();
				requestsDialog.show();
			}
		} catch (Exception e1) {
			Log.i("FacebookFunc", "sendInvinteDialog onCompleted ERROR");
		}
	}
}

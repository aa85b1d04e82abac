/*
 * Bridges native calls to the Facebook SDK: each public entry point takes a JSON parameter object,
 * stores its fields, including the reply selector to_be_called, and answers through
 * AndroidNDKHelper.SendMessageWithParameters. Entry points that need a login check isLogin, which
 * requires both an opened active session and a cached /me user; if either is missing they open the
 * session, and onSessionStateChanged fetches /me, caches it, then dispatches on to_be_called to
 * the pending action. Because to_be_called and the user are static, a second call before the first
 * answers changes where the later reply goes. Other entry points build a capture file path or
 * fetch a friend list and friend details.
 */
package com.obdenex.fbndk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBNDKManager {
	/**
	 * Cached result of the last successful /me request; isLogin and the user getters depend on it,
	 * and only onSessionStateChanged sets it.
	 */
	private static GraphUser _graphuser = null;
	/**
	 * Selector name sent back with every reply; static, so all instances share it and each
	 * parseInputParams call overwrites it.
	 */
	private static String to_be_called = "";
	private int error_code = 0;
	private Activity activity;
	private String fid;
	/**
	 * Used as the context for the share result toasts; this class never assigns it.
	 */
	public Context mCurrentContext;
	/**
	 * Timestamp pattern for capture file names; hh is the 12-hour clock and the pattern has no
	 * AM/PM marker.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss",
			Locale.US);

	public FBNDKManager(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Share fields keep earlier values when a later parameter object lacks the key, since
	 * parseInputParams only overwrites keys that are present.
	 */
	private String message = "";
	private String link = "";
	private String picture = "";
	private String name = "";
	private String caption = "";
	private String description = "";
	private String img_path = "";

	/**
	 * When already logged in the reply is immediate; otherwise it comes after the session opens
	 * and /me returns, through the login_selector branch.
	 */
	public void login(JSONObject prms) {
		parseInputParams(prms);
		if (!isLogin()) {
			openActiveSession(activity);
		} else {
			login();
		}
	}

	/**
	 * Closes the session, clears its token and detaches it, then echoes the input object back with
	 * successful set to !isLogin(), which comes back true once no active session remains.
	 */
	public void logout(JSONObject prms) {
		parseInputParams(prms);
		if (Session.getActiveSession() != null) {
			Session session = Session.getActiveSession();

			if (session != null) {
				session.closeAndClearTokenInformation();
			}
			Session.setActiveSession(null);
		}
		try {
			prms.put("successful", !isLogin());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AndroidNDKHelper.SendMessageWithParameters(to_be_called, prms);
	}

	public void postFeed(JSONObject prms) {
		parseInputParams(prms);
		if (!isLogin()) {
			openActiveSession(activity);
		} else {
			postFeed();
		}
	}

	public void showPostFeedDialog(JSONObject prms) {
		parseInputParams(prms);
		if (!isLogin()) {
			openActiveSession(activity);
		} else {
			showPostFeedDialog();
		}
	}

	public void uploadPhoto(JSONObject prms) {
		parseInputParams(prms);
		if (!isLogin()) {
			Log.d("uploadPhoto", "Chua login");
			openActiveSession(activity);
		} else {
			Log.d("uploadPhoto", "Da login");
			uploadPhoto();
		}
	}

	public void shareLinkDialog(JSONObject prms) {
		parseInputParams(prms);
		if (!isLogin()) {
			openActiveSession(activity);
		} else {
			publishShareLink();
		}
	}

	/**
	 * Replies with a free .png path inside the app folder. When the folder can't be created,
	 * error_code is -3 and path is absent, because put with a null value removes the key.
	 */
	public void getImgDirToCapture(JSONObject prms) {
		parseInputParams(prms);
		try {
			String filePath = buildFilePath();
			if (filePath == null) {
				prms.put("error_code", -3);
			}
			prms.put("path", filePath);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AndroidNDKHelper.SendMessageWithParameters(to_be_called, prms);
	}

	public void getFriendList(JSONObject prms) {
		parseInputParams(prms);
		if (!isLogin()) {
			openActiveSession(activity);
		} else {
			getFriendList();
		}
	}

	public void getUserInfo(JSONObject prms) {
		parseInputParams(prms);
		if (!isLogin()) {
			openActiveSession(activity);
		} else {
			getUserInfo();
		}
	}

	/**
	 * The user getters return null until a /me user is cached and the session is open.
	 */
	public static String getUID() {
		return isLogin() ? _graphuser.getId() : null;
	}

	/**
	 * Makes a blocking HTTP request through getProfileImage on the calling thread.
	 */
	public static String getAvatar() {
		return isLogin() ? getProfileImage(_graphuser.getId()) : null;
	}

	public static String getUserName() {
		return isLogin() ? _graphuser.getUsername() : null;
	}

	public static boolean isLogin() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened() && _graphuser != null;
	}

	/**
	 * Joins first, optional middle and last name with single spaces: first "A", middle null, last
	 * "B" gives "A B".
	 */
	public static String getDisplayName() {
		String displayName = _graphuser.getFirstName();
		if (_graphuser.getMiddleName() != null)
			displayName += " " + _graphuser.getMiddleName();
		displayName += " " + _graphuser.getLastName();
		return displayName;
	}

	/**
	 * If a session is already open but no user is cached, only the ShareImageFBSelector request
	 * continues, straight to uploadPhoto; other requests get no reply from here. Otherwise the
	 * session is opened with login UI and its state changes go to onSessionStateChanged.
	 */
	private void openActiveSession(Activity activity) {
		if (Session.getActiveSession() != null
				&& Session.getActiveSession().isOpened()) {
			if (to_be_called.equals("ShareImageFBSelector")) {
				uploadPhoto();
			}
			Log.d("openActiveSession", "getActiveSession() != null");
		} else {
			Log.d("openActiveSession", "getActiveSession() == null");
			Session.openActiveSession(activity, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					onSessionStateChanged(session, state, exception);
				}
			});
		}
	}

	/**
	 * An exception sends null parameters to the pending selector and clears it. Once the session
	 * is in the OPENED state, /me is requested, and its user is cached before dispatch so the
	 * deferred action sees isLogin as true. Other states are ignored.
	 */
	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		if (exception != null) {
			Log.e("onSessionStateChanged", exception.getMessage());
			if (to_be_called != null) {
				AndroidNDKHelper.SendMessageWithParameters(to_be_called, null);
				to_be_called = null;
			}
		} else if (session.isOpened() && (session.getState() == SessionState.OPENED) && (session.getState() != SessionState.OPENING)) {
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						_graphuser = user;
						Log.d("onSessionStateChanged", "to_be_called" + to_be_called);
						// Each selector string maps to its deferred action; a selector not listed
						// here gets no reply.
						if (to_be_called.equals("login_selector")) {
							login();
						} else if (to_be_called.equals("shareLinkDialog_selector")) {
							publishShareLink();
						} else if (to_be_called.equals("postFeed_selector")) {
							postFeed();
						} else if (to_be_called.equals("uploadPhoto_selector")) {
							uploadPhoto();
						} else if (to_be_called.equals("getFriendList_selector")) {
							getFriendList();
						} else if (to_be_called.equals("getUserInfo_selector")) {
							getUserInfo();
						} else if (to_be_called.equals("showFeedDialog_selector")) {
							showPostFeedDialog();
						} else if (to_be_called.equals("ShareImageFBSelector")) {
							uploadPhoto();
						}
					} else {
						// The /me request failed: the caller is notified with null parameters.
						AndroidNDKHelper.SendMessageWithParameters(to_be_called, null);
					}
				}

			}).executeAsync();
		}
	}

	private void processShareImageFBSelector() {
		Log.d("FBNDKManager", "processShareImageFBSelector");
	}

	/**
	 * With redirect=false the picture endpoint answers JSON of the form {"data":{"url":...}}, and
	 * that url is returned. Unparsable JSON or a missing url falls back to the plain picture URL.
	 * The HTTP call runs synchronously on the calling thread.
	 */
	private static String getProfileImage(String fid) {
		String content = getContentFromUrl("http://graph.facebook.com/" + fid + "/picture?type=large&redirect=false");
		String pictureUrl = "https://graph.facebook.com/" + fid + "/picture";
		// No response from the network: use the plain picture URL
		if (content == null) {
			return pictureUrl;
		}
		JSONObject jsonobj;
		try {
			jsonobj = new JSONObject(content).getJSONObject("data");
			pictureUrl = jsonobj.getString("url");
			if (jsonobj.getString("url") != null) {
				return jsonobj.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return pictureUrl;
	}

	/**
	 * Here successful is a boolean: true only when the dialog returns a post_id; a cancelled
	 * dialog or an error sends false.
	 */
	private void showPostFeedDialog() {
		Bundle params = buildParams();
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error == null) {
							final String postId = values.getString("post_id");
							if (postId != null) {
								JSONObject prms = new JSONObject();
								try {
									prms.put("successful", true);
								} catch (JSONException e) {
								}
								AndroidNDKHelper.SendMessageWithParameters(to_be_called, prms);
							} else {
								JSONObject prms = new JSONObject();
								try {
									prms.put("successful", false);
								} catch (JSONException e) {
								}
								AndroidNDKHelper.SendMessageWithParameters(to_be_called, prms);
							}
						} else {
							JSONObject prms = new JSONObject();
							try {
								prms.put("successful", false);
							} catch (JSONException e) {
							}
							AndroidNDKHelper.SendMessageWithParameters(to_be_called, prms);
						}
					}
				}).build();
		feedDialog.show();
	}

	/**
	 * Same feed dialog as showPostFeedDialog, but successful is the string "true" or "false" and a
	 * toast shows the result. The early return keeps the failure path from also running after a
	 * success.
	 */
	private void publishShareLink() {
		Bundle params = buildParams();
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error == null) {
							final String postId = values.getString("post_id");
							if (postId != null) {
								JSONObject prms = new JSONObject();
								try {
									prms.put("successful", "true");
								} catch (JSONException e) {
								}
								Toast.makeText(mCurrentContext, "Chia sẻ thành công", Toast.LENGTH_SHORT).show();
								AndroidNDKHelper.SendMessageWithParameters(to_be_called, prms);
								return;
							}
						}
						JSONObject prms = new JSONObject();
						try {
							prms.put("successful", "false");
						} catch (JSONException e) {
						}
						Toast.makeText(mCurrentContext, "Chia sẻ thất bại!!!", Toast.LENGTH_SHORT).show();
						AndroidNDKHelper.SendMessageWithParameters(to_be_called, prms);
					}
				}).build();
		feedDialog.show();
	}

	/**
	 * Requires a cached user, since getDisplayName reads it directly; both callers reach this only
	 * after isLogin holds. The avatar lookup makes a blocking HTTP request.
	 */
	private void login() {
		JSONObject prms = new JSONObject();
		try {
			prms.put("successful", isLogin());
			prms.put("error_code", error_code);
			prms.put("userid", getUID());
			prms.put("username", getUserName());
			prms.put("displayname", getDisplayName());
			prms.put("avatar", getProfileImage(getUID()));
			prms.put("access_token", Session.getActiveSession().getAccessToken());
			Log.d("login", "accessToken received");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AndroidNDKHelper.SendMessageWithParameters(to_be_called, prms);
	}

	/**
	 * A missing to_be_called becomes the empty string through optString. Other keys overwrite
	 * fields only when opt finds them, so absent keys keep earlier values. A JSONException on one
	 * key skips all keys read after it.
	 */
	private void parseInputParams(JSONObject prms) {
		try {
			to_be_called = prms.optString("to_be_called");
			if (prms.opt("status") != null)
				message = prms.getString("status");
			if (prms.opt("url") != null)
				link = prms.getString("url");
			if (prms.opt("img_url") != null) {
				picture = prms.getString("img_url");
			}
			if (prms.opt("description") != null) {
				description = prms.getString("description");
			}
			if (prms.opt("caption") != null) {
				caption = prms.getString("caption");
			}

			if (prms.opt("img") != null) {
				img_path = prms.getString("img");
			}
			if (prms.opt("fid") != null) {
				fid = prms.getString("fid");
			}
			if (prms.opt("name") != null) {
				name = prms.getString("name");
			}

		} catch (JSONException e) {
			Log.e("setParams", e.getMessage());
		}
	}

	/**
	 * Decodes the image at img_path and uploads it with description as its message; the reply
	 * status is "failed" or "success".
	 */
	private void uploadPhoto() {
		Log.d("uploadPhoto", "img_path " + img_path);
		Bitmap image = BitmapFactory.decodeFile(img_path);
		Log.d("uploadPhoto", "to_be_called" + to_be_called);
		Request.Callback callback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					JSONObject prms = new JSONObject();
					try {
						prms.put("status", "failed");
					} catch (JSONException e) {
					}
					Log.d("FBNDK", "uploadPhoto fail");
					AndroidNDKHelper.SendMessageWithParameters(to_be_called, prms);
				} else {
					JSONObject prms = new JSONObject();
					try {
						prms.put("status", "success");
					} catch (JSONException e) {
					}
					Log.d("FBNDK", "Success");
					AndroidNDKHelper.SendMessageWithParameters(to_be_called, prms);
				}
			}
		};
		Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), image, callback);
		// The message goes into the request's own parameter bundle, which already holds the photo,
		// and the bundle is then set back on the request.
		Bundle parameters = request.getParameters();
		parameters.putString("message", description);
		request.setParameters(parameters);
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	/**
	 * Maps stored fields to feed keys: status becomes message, url becomes link, and img_url fills
	 * both picture and source; "with" is always "location".
	 */
	private Bundle buildParams() {
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", link);
		params.putString("picture", picture);
		params.putString("message", message);
		params.putString("with", "location");
		params.putString("picture", picture);
		params.putString("source", picture);
		return params;
	}

	/**
	 * Posts to /me/feed asynchronously; the response is only logged, so nothing is sent back to
	 * to_be_called.
	 */
	private void postFeed() {
		try {
			Bundle params = buildParams();
			Request feedRequest = new Request(Session.getActiveSession(),
					"/me/feed", params, HttpMethod.POST, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							Log.e("response", response.toString());

						}
					});
			feedRequest.executeAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If "name.png" exists it tries "name_1.png", "name_2.png" and so on, returning the first free
	 * path; no file is created here.
	 */
	private String buildFilePath() {
		String appName = getAppName();
		String folderPath = createFolder(appName);

		if (folderPath != null) {
			String filename = sdf.format(new Date());
			File file = new File(folderPath, filename + ".png");
			int index = 1;
			while (file.exists()) {
				String temp_filename = filename + "_" + index;
				file = new File(folderPath, temp_filename + ".png");
				index++;
			}
			return file.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Uses Pictures/<app name> when external storage is mounted, else a folder under the app's
	 * files directory; returns null only when mkdirs fails.
	 */
	private String createFolder(String folderName) {
		File folder;
		if (hasSDCard()) {
			folder = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES) + "/" + folderName);
		} else {
			folder = new File(activity.getFilesDir() + "/" + folderName);
		}

		boolean success = true;
		if (!folder.exists()) {
			// mkdirs also creates a missing parent, such as Pictures itself.
			success = folder.mkdirs();
		}
		return success ? folder.getAbsolutePath() : null;
	}

	private boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Looks up the app_name string resource by name at runtime.
	 */
	private String getAppName() {
		Resources appR = activity.getResources();
		CharSequence txt = appR.getText(appR.getIdentifier("app_name",
				"string", activity.getPackageName()));
		return txt.toString();
	}

	/**
	 * Only the id field is requested; the reply holds friend_list as a JSON array of those ids,
	 * empty when there are no friends.
	 */
	private void getFriendList() {
		Request friendRequest = Request.newMyFriendsRequest(
				Session.getActiveSession(),
				new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> users,
							Response response) {
						JSONObject prms = new JSONObject();
						try {
							JSONArray friendlist = new JSONArray();
							for (GraphUser user : users) {
								friendlist.put(user.getProperty("id"));
							}
							prms.put("friend_list", friendlist);
							AndroidNDKHelper.SendMessageWithParameters(
									to_be_called, prms);
						} catch (Exception e) {
							e.printStackTrace();
							// A failed request gives no user list: the caller gets null parameters.
							AndroidNDKHelper.SendMessageWithParameters(to_be_called, null);
						}
					}
				});
		Bundle params = new Bundle();
		params.putString("fields", "id");
		friendRequest.setParameters(params);
		friendRequest.executeAsync();
	}

	/**
	 * fid comes from the last parameter object that carried it. The reply holds userid,
	 * displayname, username and avatar, the last taken from picture.data.url.
	 */
	private void getUserInfo() {
		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture,username");
		// This queries /<own id>/friends/<fid> and uses the first entry of data. If the request
		// fails, data is empty or a field is missing, the exception is logged and null is sent.
		new Request(Session.getActiveSession(), "/" + _graphuser.getId()
				+ "/friends/" + fid, params, HttpMethod.GET,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						JSONObject prms = new JSONObject();
						try {
							GraphObject go = response.getGraphObject();
							JSONObject jsonobj = go.getInnerJSONObject()
									.getJSONArray("data").getJSONObject(0);
							String userid = jsonobj.optString("id");
							prms.put("userid", userid);
							String name = jsonobj.optString("name");
							prms.put("displayname", name);
							String username = jsonobj.optString("username");
							prms.put("username", username);
							String url = jsonobj.getJSONObject("picture")
									.getJSONObject("data").optString("url");
							prms.put("avatar", url);
							AndroidNDKHelper.SendMessageWithParameters(
									to_be_called, prms);
						} catch (Exception e) {
							e.printStackTrace();
							AndroidNDKHelper.SendMessageWithParameters(to_be_called, null);
						}
					}
				}).executeAsync();
	}

	/**
	 * Returns the whole response body, or null on any exception.
	 */
	private static String getContentFromUrl(String url) {
		String content = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			content = inputStreamToString(response.getEntity().getContent());
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			// Some exceptions, such as a request on the main thread, have no message.
			Log.e("getContentFromUrl: Network exception", e.toString());
		}
		return content;
	}

	/**
	 * Concatenates lines without their line breaks, decoding with the platform default charset;
	 * after an IOException the text read so far is returned.
	 */
	private static String inputStreamToString(InputStream is) {
		String line = "";
		String s = "";
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		try {
			while ((line = rd.readLine()) != null) {
				s += line;
			}
			rd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return s;
	}

}

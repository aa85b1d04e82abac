/*
 * Drives the bridge's Facebook calls end to end against FacebookServer. In @Before, each test
 * seeds users and friends, and most tests then cache a token so that a session opens without the
 * login screen. A test sends a call as the C++ side does, then checks the answer the bridge
 * logged, the posts the server recorded or the static login state. Dialogs are completed by
 * handing their WebView the redirect that ends them.
 */
package com.obdenex.fbndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import facebookstub.FacebookServer;
import vn.com.obdenex.bcst.GameTest;

public class FacebookTest extends GameTest {
	/**
	 * FacebookServer.start returns the same instance on every call in the JVM, so its users,
	 * tokens and records are cleared before each test.
	 */
	private FacebookServer server;

	@Before
	public void startFacebook() throws Exception {
		server = FacebookServer.start();
		server.clear();
		// The SDK's requests go to this host and the port the server bound, which is only known
		// once the server has started.
		Settings.setFacebookDomain("localhost:" + server.port);
		// Background tasks, the SDK's requests among them, run where they are started, so that a
		// test knows when they end.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Session and the cached user are static: a test starts logged out.
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		// Without this, a user cached by an earlier test would make isLogin true before any login.
		ReflectionHelpers.setStaticField(FBNDKManager.class, "_graphuser", null);
		Session.setActiveSession(null);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// User 100 has a middle name and 200 has none, which the display names asserted below
		// depend on; the friendship is recorded only from 100's side.
		server.addUser("100", "TOKEN100", "An", "Van", "Nguyen", "an.nguyen");
		server.addUser("200", "TOKEN200", "Binh", null, "Tran", "binh.tran");
		server.addFriend("100", "200");
	}

	/** The token, cached as the SDK caches it, opens the next session without the login screen. */
	private void cacheToken(String token) {
		Bundle bundle = new Bundle();
		TokenCachingStrategy.putToken(bundle, token);
		// An expiry an hour ahead keeps the token from counting as expired when the session loads
		// it.
		TokenCachingStrategy.putExpirationMilliseconds(bundle, System.currentTimeMillis() + 3600000L);
		TokenCachingStrategy.putLastRefreshMilliseconds(bundle, System.currentTimeMillis());
		TokenCachingStrategy.putSource(bundle, AccessTokenSource.WEB_VIEW);
		TokenCachingStrategy.putPermissions(bundle, Arrays.asList("public_profile"));
		// When given no strategy, the SDK's Session reads its token through this same
		// SharedPreferences strategy on the activity.
		new SharedPreferencesTokenCachingStrategy(activity).save(bundle);
	}

	/** The WebView of the dialog on top, answered with the redirect that Facebook's page sends. */
	private static WebView redirect(String url) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		// Asking the dialog's WebViewClient to load the redirect is what completes the dialog; the
		// idle that follows lets the resulting answer reach the log before the caller reads it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		idle();
		return web;
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The search is depth-first over the view tree; a view that is not a ViewGroup runs the
		// loop zero times, and null means there is no WebView anywhere below.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = findWebView(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}

	@Test
	public void loginThroughTheLoginScreenAnswersTheUser() throws Exception {
		send("login", "{\"to_be_called\":\"login_selector\"}");
		// With no cached token, the bridge starts the SDK's LoginActivity for a result; the test
		// builds that activity itself from the same intent.
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, login);
		// LoginActivity finishes at once without a calling package, which Robolectric leaves unset
		// for an activity it builds directly.
		shadowOf(screen.get()).setCallingPackage(activity.getPackageName());
		screen.setup();
		redirect("fbconnect://success#access_token=TOKEN100&expires_in=3600");
		// The login screen's result goes back through the activity's onActivityResult to the
		// Session, and idle lets the /me request that follows finish.
		shadowOf(activity).receiveResult(login, shadowOf(screen.get()).getResultCode(),
				shadowOf(screen.get()).getResultIntent());
		idle();

		JSONObject answer = answer("login_selector");
		assertTrue(answer.getBoolean("successful"));
		assertEquals(0, answer.getInt("error_code"));
		assertEquals("100", answer.getString("userid"));
		assertEquals("an.nguyen", answer.getString("username"));
		assertEquals("An Van Nguyen", answer.getString("displayname"));
		// The avatar is not on the local server's host, so the bridge builds it from the user id,
		// unlike getUserInfo's avatar below, which repeats the picture URL the server sends.
		assertEquals("https://graph.facebook.com/100/picture", answer.getString("avatar"));
		assertEquals("TOKEN100", answer.getString("access_token"));
		assertTrue(FBNDKManager.isLogin());
		assertEquals("100", FBNDKManager.getUID());
		assertEquals("An Van Nguyen", FBNDKManager.getDisplayName());
	}

	@Test
	public void logoutClosesTheSession() throws Exception {
		// With the token cached, login completes without the login screen, so the logout runs
		// against an open session.
		cacheToken("TOKEN100");
		send("login", "{\"to_be_called\":\"login_selector\"}");
		assertEquals("100", answer("login_selector").getString("userid"));
		send("logout", "{\"to_be_called\":\"logout_selector\"}");
		assertTrue(answer("logout_selector").getBoolean("successful"));
		assertFalse(FBNDKManager.isLogin());
	}

	@Test
	public void postFeedPostsItsFieldsToTheFeed() throws Exception {
		cacheToken("TOKEN100");
		// Each JSON field is renamed for the Graph feed: status becomes message, url becomes link
		// and img_url becomes picture, while name, caption and description keep their names.
		send("postFeed", "{\"to_be_called\":\"postFeed_selector\",\"status\":\"Big catch\",\"url\":\"http://game.test\","
				+ "\"img_url\":\"http://game.test/fish.png\",\"name\":\"Shark\",\"caption\":\"Level 3\",\"description\":\"Caught\"}");
		assertEquals(1, server.feed.size());
		Map<String, String> post = server.feed.get(0);
		assertEquals("Big catch", post.get("message"));
		assertEquals("http://game.test", post.get("link"));
		assertEquals("http://game.test/fish.png", post.get("picture"));
		assertEquals("Shark", post.get("name"));
		assertEquals("Level 3", post.get("caption"));
		assertEquals("Caught", post.get("description"));
	}

	@Test
	public void showPostFeedDialogAnswersWhetherItWasPosted() throws Exception {
		cacheToken("TOKEN100");
		send("showPostFeedDialog", "{\"to_be_called\":\"showFeedDialog_selector\",\"name\":\"Shark\"}");
		// A redirect with a post_id counts as posted; the second redirect, which has none, counts
		// as not posted.
		WebView web = redirect("fbconnect://success?post_id=1_2");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("name=Shark"));
		// Here successful is a JSON boolean, while shareLinkDialog below answers it as the string
		// true or false.
		assertEquals(true, answer("showFeedDialog_selector").get("successful"));

		send("showPostFeedDialog", "{\"to_be_called\":\"showFeedDialog_selector\"}");
		redirect("fbconnect://success");
		assertEquals(false, answer("showFeedDialog_selector").get("successful"));
	}

	@Test
	public void shareLinkDialogAnswersWithStringsAndAToast() throws Exception {
		cacheToken("TOKEN100");
		send("shareLinkDialog", "{\"to_be_called\":\"shareLinkDialog_selector\"}");
		redirect("fbconnect://success?post_id=1_2");
		assertEquals("true", answer("shareLinkDialog_selector").get("successful"));
		// Each outcome also shows a toast, one text for success and another for failure.
		assertEquals("Chia sẻ thành công", ShadowToast.getTextOfLatestToast());

		send("shareLinkDialog", "{\"to_be_called\":\"shareLinkDialog_selector\"}");
		redirect("fbconnect://success");
		assertEquals("false", answer("shareLinkDialog_selector").get("successful"));
		assertEquals("Chia sẻ thất bại!!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadPhotoUploadsTheImageWithItsDescription() throws Exception {
		File image = new File(activity.getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		}
		cacheToken("TOKEN100");
		// The image is passed by its absolute path, and description arrives on the server as the
		// photo's message field.
		send("uploadPhoto", "{\"to_be_called\":\"ShareImageFBSelector\",\"img\":\"" + image + "\",\"description\":\"My fish\"}");
		assertEquals("success", answer("ShareImageFBSelector").getString("status"));
		assertEquals(1, server.photos.size());
		assertEquals("My fish", server.photos.get(0).get("message"));
		assertTrue(server.photos.get(0).containsKey("picture"));
	}

	@Test
	public void getFriendListAnswersTheFriendsIds() throws Exception {
		server.addUser("300", "TOKEN300", "Cuong", null, "Le", "cuong.le");
		server.addFriend("100", "300");
		cacheToken("TOKEN100");
		send("getFriendList", "{\"to_be_called\":\"getFriendList_selector\"}");
		JSONArray friends = answer("getFriendList_selector").getJSONArray("friend_list");
		assertEquals("[\"200\",\"300\"]", friends.toString());
	}

	@Test
	public void getUserInfoAnswersAFriendAndNullForOthers() throws Exception {
		server.addUser("300", "TOKEN300", "Cuong", null, "Le", "cuong.le");
		cacheToken("TOKEN100");
		// User 300 exists but is not a friend of 100; the bridge answers null, which answer turns
		// into an empty object.
		send("getUserInfo", "{\"to_be_called\":\"getUserInfo_selector\",\"fid\":\"300\"}");
		assertEquals(0, answer("getUserInfo_selector").length());

		send("getUserInfo", "{\"to_be_called\":\"getUserInfo_selector\",\"fid\":\"200\"}");
		JSONObject friend = answer("getUserInfo_selector");
		assertEquals("200", friend.getString("userid"));
		assertEquals("Binh Tran", friend.getString("displayname"));
		assertEquals("binh.tran", friend.getString("username"));
		// This avatar is the picture URL the server sends for the friend, on the server's own host
		// and port.
		assertEquals("https://graph.localhost:" + server.port + "/200/picture", friend.getString("avatar"));
	}

	@Test
	public void aRefusedTokenLogsNobodyInAndFailsTheUpload() throws Exception {
		// UNKNOWN maps to no user, so the server answers /me with a 400 OAuth error.
		cacheToken("UNKNOWN");
		send("login", "{\"to_be_called\":\"login_selector\"}");
		// The failed /me is answered with null parameters.
		assertEquals(0, answer("login_selector").length());
		assertFalse(FBNDKManager.isLogin());

		// Dropping the failed session lets the next login open from the newly cached token.
		Session.setActiveSession(null);
		cacheToken("TOKEN100");
		send("login", "{\"to_be_called\":\"login_selector\"}");
		// The token is revoked after the login succeeded, so the upload's request is refused while
		// the bridge still holds a session.
		server.revoke("TOKEN100");
		send("uploadPhoto", "{\"to_be_called\":\"uploadPhoto_selector\",\"img\":\"missing.png\"}");
		assertEquals("failed", answer("uploadPhoto_selector").getString("status"));
	}

	@Test
	public void fbHelperLoginGivesTheTokenAndLogOutClearsIt() throws Exception {
		cacheToken("TOKEN100");
		JSONObject[] token = new JSONObject[1];
		// FBHelper.Login calls back with a success flag and a token object; the lambda keeps the
		// object only on success, so a failure shows as null.
		FBHelper.Login(activity, (success, json) -> token[0] = success ? json : null);
		idle();
		Session session = Session.getActiveSession();
		assertEquals("TOKEN100", token[0].getString("access_token"));
		assertEquals("100000000000001", token[0].getString("appid"));
		assertEquals("100", token[0].getString("id"));
		assertEquals("facebook", token[0].getString("splatform"));
		// access_token_expire is the session's expiry in whole seconds, and refresh_token must be
		// within five seconds of the current time in seconds.
		assertEquals(String.valueOf(session.getExpirationDate().getTime() / 1000), token[0].getString("access_token_expire"));
		assertEquals(System.currentTimeMillis() / 1000, token[0].getLong("refresh_token"), 5);

		FBHelper.logOut(activity);
		assertTrue(session.isClosed());
		assertFalse(TokenCachingStrategy.hasTokenInformation(new SharedPreferencesTokenCachingStrategy(activity).load()));
	}

	@Test
	public void sendInvinteDialogOpensTheRequestsDialog() throws Exception {
		cacheToken("TOKEN100");
		send("login", "{\"to_be_called\":\"login_selector\"}");
		FBHelper.sendInvinteDialog(activity, "200", "Come fishing", "http://game.test");
		WebView web = redirect("fbconnect://success?request=123&to%5B0%5D=200");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("dialog/apprequests"));
		// The friend id and the message go into the dialog's query, the message with its space
		// encoded as %20.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("&to=200&"));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("&message=Come%20fishing&"));
		assertEquals("sendInvinteDialogWithFriends Request sent", ShadowLog.getLogsForTag("FacebookFunc").get(0).msg);
	}
}

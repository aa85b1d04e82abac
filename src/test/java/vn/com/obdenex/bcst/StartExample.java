package vn.com.obdenex.bcst;

import com.facebook.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import facebookstub.FacebookServer;

/**
 * The README's start: Robolectric does the host's part and starts the game's activity (in
 * GameTest), with the Facebook servers' stand-in from stubs/; then getImgDirToCapture is sent as
 * the C++ side sends it, and the answer that comes back is printed.
 * Run: mvn -q test -Dtest=StartExample
 */
public class StartExample extends GameTest {
	@Test
	public void start() throws Exception {
		Settings.setFacebookDomain("localhost:" + FacebookServer.start().port);
		send("getImgDirToCapture", "{\"to_be_called\":\"capture_selector\"}");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNDKHelper")) {
			System.out.println(item.msg);
		}
	}
}

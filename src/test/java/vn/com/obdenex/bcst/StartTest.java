/*
 * Checks three start-up paths through GameTest's activity: the capture path that
 * getImgDirToCapture answers, ConnectionDetector against Robolectric's network state, and
 * FBHelper.Login when no network is active.
 */
package vn.com.obdenex.bcst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.obdenex.fbndk.FBHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import vn.com.obdenex.bcst.pushnotification.ConnectionDetector;

public class StartTest extends GameTest {
	@Test
	public void getImgDirToCaptureAnswersAFreePathInTheCaptureFolder() throws Exception {
		send("getImgDirToCapture", "{\"to_be_called\":\"capture_selector\"}");
		// External storage is not mounted by default here, so the folder sits under the app's
		// files dir, and the path names a file not yet written.
		File path = new File(answer("capture_selector").getString("path"));
		assertEquals(new File(activity.getFilesDir(), "BanCaSieuThi"), path.getParentFile());
		assertTrue(path.getName().endsWith(".png"));
		assertFalse(path.exists());

		// Every name of the next seconds is taken: the answer is the _1 name of one of them.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss", Locale.US);
		// Names use the second in 12-hour hh form. Files are made for one second before now up to
		// four after, so whichever of those seconds the bridge reads, its plain name already
		// exists.
		long now = System.currentTimeMillis();
		for (int s = -1; s < 5; s++) {
			new File(path.getParentFile(), sdf.format(new Date(now + s * 1000L)) + ".png").createNewFile();
		}
		send("getImgDirToCapture", "{\"to_be_called\":\"capture_selector\"}");
		File next = new File(answer("capture_selector").getString("path"));
		assertTrue(next.getName().matches(".*_1\\.png"));
		// The _1 name sits beside a taken plain name of the same second.
		assertTrue(new File(next.getParent(), next.getName().replace("_1.png", ".png")).exists());
	}

	@Test
	public void getImgDirToCaptureUsesPicturesWhenMountedAndFailsWithNoFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		send("getImgDirToCapture", "{\"to_be_called\":\"capture_selector\"}");
		// Mounted storage moves the folder under the public Pictures directory.
		assertEquals(new File(pictures, "BanCaSieuThi"), new File(answer("capture_selector").getString("path")).getParentFile());

		// With no storage mounted the files dir is used; where it is a file, no folder can be made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		File files = activity.getFilesDir();
		files.delete();
		files.createNewFile();
		// The bridge answers the failed folder with error_code -3 and leaves out the path.
		send("getImgDirToCapture", "{\"to_be_called\":\"capture_selector\"}");
		JSONObject answer = answer("capture_selector");
		assertEquals(-3, answer.getInt("error_code"));
		assertFalse(answer.has("path"));
	}

	@Test
	public void connectionDetectorFollowsTheActiveNetwork() {
		assertTrue(new ConnectionDetector(activity).isConnectingToInternet());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric starts with a connected active network; a null one takes the null-info
		// branch and gives false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(new ConnectionDetector(activity).isConnectingToInternet());
	}

	@Test
	public void loginWithoutNetworkSaysSoAndCallsBackFalse() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Object[] result = new Object[] {null, "not called"};
		FBHelper.Login(activity, (success, json) -> {
			result[0] = success;
			result[1] = json;
		});
		// result[1] starts as a non-null marker, so a callback that was never called would fail
		// the null check below.
		assertEquals("Network required", ShadowToast.getTextOfLatestToast());
		assertEquals(false, result[0]);
		assertNull(result[1]);
		// and opens no login screen that could answer later
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}

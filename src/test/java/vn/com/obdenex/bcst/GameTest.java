package vn.com.obdenex.bcst;

import android.os.Looper;

import com.easyndk.classes.AndroidNDKHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the game's activity as Android does, and talks to it as the C++ side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected BanCaSieuThi_2dx activity;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(BanCaSieuThi_2dx.class).setup().get();
	}

	/** A call of the C++ side through the bridge. */
	protected static void send(String method, String json) throws Exception {
		AndroidNDKHelper.ReceiveCppMessage(method, new JSONObject(json));
		idle();
	}

	/** The last answer that the bridge handed to the C++ side under this name, or null. */
	protected static JSONObject answer(String name) throws Exception {
		JSONObject last = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNDKHelper")) {
			if (item.msg.startsWith(name + " ")) {
				String json = item.msg.substring(name.length() + 1);
				last = json.equals("null") ? new JSONObject() : new JSONObject(json);
			}
		}
		return last;
	}

	/** Runs what the main looper holds: the ends of the app's requests, its dialogs and toasts. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

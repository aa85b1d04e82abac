package vn.com.obdenex.bcst;

import static org.junit.Assert.fail;

import android.os.Looper;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;

import java.util.function.BooleanSupplier;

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

	/** Runs the main looper until the condition holds, as the app's background requests end. */
	protected static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	protected static JSONObject awaitAnswer(String name) throws Exception {
		await(() -> {
			try {
				return answer(name) != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return answer(name);
	}
}

/*
 * Checks CommonUtilities' device id, an MD5 hex string that DEVICE_ID holds and getDeviceId
 * recomputes, giving fixed values once the MAC, telephony id and ANDROID_ID are set; also checks
 * MD5Helper's hashing of text.
 */
package vn.com.obdenex.bcst.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obdenex.bcst.support.MD5Helper;

import org.junit.Test;

import vn.com.obdenex.bcst.GameTest;

public class DeviceIdTest extends GameTest {
	@Test
	public void deviceIdIsTheMd5OfMacTelephonyAndAndroidId() {
		assertTrue(CommonUtilities.DEVICE_ID.matches("[0-9a-f]{32}"));
		// Before any of the inputs below are set, DEVICE_ID equals a fresh computation for the
		// activity.
		assertEquals(CommonUtilities.getDeviceId(activity), CommonUtilities.DEVICE_ID);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(((android.net.wifi.WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.getConnectionInfo()).setMacAddress("02:00:00:00:00:01");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		assertEquals("51ab937028a3d499ee62e71d16fdb236", CommonUtilities.getDeviceId(activity));
		// A salt changes the hash of the same three inputs.
		assertEquals("68ee6b6db0b328e2b4a4e71cbb5dc95b", CommonUtilities.getDeviceId(activity, "salt"));
	}

	@Test
	public void md5HelperHashesUtf8AndRefusesEmptyKeys() {
		assertEquals("5d41402abc4b2a76b9719d911017c592", MD5Helper.MD5("hello"));
		assertEquals("0d601dc11521f54d43fa3eade209cb6e", MD5Helper.MD5("cá"));
		// Empty and null input both give null rather than a hash.
		assertNull(MD5Helper.MD5(""));
		assertNull(MD5Helper.MD5(null));
	}
}

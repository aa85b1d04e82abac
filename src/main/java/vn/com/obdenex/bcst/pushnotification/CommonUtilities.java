/*
 * Builds a device identifier by joining the Wi-Fi MAC address, the telephony device ID and the
 * Android secure ID, skipping any that are null, then hashing the result to lowercase hex MD5. The
 * static initializer computes DEVICE_ID once, when the class is initialized, from the context that
 * BanCaSieuThi_2dx.getContext() returns. Each lookup catches its own exceptions and returns null,
 * so a missing service or permission only drops that part from the hash input. The remaining
 * fields are constants for push registration.
 */
package vn.com.obdenex.bcst.pushnotification;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;

import vn.com.obdenex.bcst.BanCaSieuThi_2dx;

public final class CommonUtilities {
	public static final String 	SERVER_REGISTER_METHOD = "acceptNotificationAndroid";
	
	// Register Device ID for Pushing Notification
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String APP_NAME = "BanCaSieuThi";
	public static final String USER_ID = "";
	public static String DEVICE_ID = "";
	
	static {
		// DEVICE_ID is not final, so it keeps this value unless other code reassigns it.
		DEVICE_ID = getDeviceId(BanCaSieuThi_2dx.getContext());
	}
	
	public static final String EXTRA_MESSAGE = "message";
	
	

    
	///////////////////////////////// Device ID //////////////////////////
	public final static String md5(final String s) {
	    final String MD5 = "MD5";
	    try {

	        MessageDigest digest = MessageDigest.getInstance(MD5);
	        // getBytes() with no argument uses the platform's default charset.
	        digest.update(s.getBytes());
	        byte[] messageDigest = digest.digest();

	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff"
	            // instead of "ffffffff".
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            // Pads single digits, e.g. 0x0A gives "a" and becomes "0a", so the 16-byte digest
	            // always yields 32 characters.
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (Exception e) {
	    	
	    }
	    // Reached only when hashing throws, e.g. a null s or no MD5 provider.
	    return null;
	}
	
	public static String getDeviceId(Context context) {
		try {

			String macId = getMacAddress(context);
			String teleDeviceId = getTelephoneDeviceId(context);
			String androidID = getAndroidSecureId(context);

			StringBuffer sb = new StringBuffer();

			// Parts are joined with no separator, in MAC, telephony, Android ID order.
			if (macId != null)
				sb.append(macId);

			if (teleDeviceId != null)
				sb.append(teleDeviceId);

			if (androidID != null)
				sb.append(androidID);

			return md5(sb.toString());
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Same as the one-argument version, but a non-null salt is placed first in the hash input.
	 */
	public static String getDeviceId(Context context, String salt) {
		try {

			String macId = getMacAddress(context);
			String teleDeviceId = getTelephoneDeviceId(context);
			String androidID = getAndroidSecureId(context);

			StringBuffer sb = new StringBuffer();

			if (salt != null)
				sb.append(salt);

			if (macId != null)
				sb.append(macId);

			if (teleDeviceId != null)
				sb.append(teleDeviceId);

			if (androidID != null)
				sb.append(androidID);

			return md5(sb.toString());
		} catch (Exception e) {
		}
		return null;
	}
    
    public static String getMacAddress(Context context) {
    	try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			return wifiInfo.getMacAddress();
		} catch (Exception e) {}
		
		return null;
    }
    
    public static String getTelephoneDeviceId(Context context) {
    	try {
			TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without phone-state permission this throws a SecurityException, and the catch
			// returns null.
			return tManager.getDeviceId();
		} catch (Exception e) {}

		return null;
    }
    
    public static String getAndroidSecureId(Context context) {
		try {
			return Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {}
    	
    	return null;
	}
}

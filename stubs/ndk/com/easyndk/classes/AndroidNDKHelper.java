package com.easyndk.classes;

import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * A stand-in for the EasyNDK bridge between the game's C++ code and Java, which no registry
 * serves. Calls from the C++ side reach the receiver's public method of the same name; answers
 * for the C++ side are written to the log, one line each under the tag AndroidNDKHelper.
 */
public class AndroidNDKHelper {
	private static final String TAG = "AndroidNDKHelper";
	private static Object receiver = null;

	public static void SetNDKReceiver(Object ndkReceiver) {
		receiver = ndkReceiver;
	}

	/** Called by the C++ side: runs the receiver's public method methodName(JSONObject). */
	public static void ReceiveCppMessage(String methodName, JSONObject params) throws Exception {
		Method method = receiver.getClass().getMethod(methodName, JSONObject.class);
		method.invoke(receiver, params);
	}

	/** Hands an answer to the C++ side; params may be null. */
	public static void SendMessageWithParameters(String methodToCall, JSONObject params) {
		Log.i(TAG, methodToCall + " " + params);
	}
}

package vn.com.obdenex.bcst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.Session;
import com.obdenex.fbndk.FBNDKManager;

/**
 * The game's launcher activity: it registers FBNDKManager as the receiver of the C++ side's calls
 * and hands activity results to the Facebook session.
 */
public class BanCaSieuThi_2dx extends Activity {
	private static Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		FBNDKManager fbManager = new FBNDKManager(this);
		fbManager.mCurrentContext = this;
		AndroidNDKHelper.SetNDKReceiver(fbManager);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	public static Context getContext() {
		return mContext;
	}
}

package com.fenvezo.sdk.remote.info;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneUtils {

	/**
	 * The IMEI of the given SIM slot; null when there is none or the app may not read it.
	 */
	public static String getImei(Context context,int slot){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getImei(slot);
		} catch (SecurityException e) {
			SdkLogger.logException(e);
			return null;
		}
	}
}

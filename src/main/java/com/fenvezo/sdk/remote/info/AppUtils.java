package com.fenvezo.sdk.remote.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class AppUtils {

	/**
	 * Reads the host app's manifest meta-data. A number stored there comes back as its text;
	 * null when the key is absent or the lookup fails.
	 */
	public static String getMetaData(Context context,String key){
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = appInfo.metaData==null ? null : appInfo.metaData.get(key);
			if(value!=null){
				return String.valueOf(value);
			}
		} catch (Exception e) {
			SdkLogger.logException(e);
		}
		return null;
	}
	
	public static String getDefaultAppId(Context context){
		return getMetaData(context, "FENVEZO_SDK_DEFAULT_APP_ID");
	}
	
	public static boolean hasPermission(Context context,String permission){
		return context.checkCallingOrSelfPermission(permission)==PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Decodes the SDK's own asset, which the jar carries at assets/NAME; null when it is missing
	 * or cannot be decoded.
	 */
	public static Bitmap loadAssetBitmap(String name){
		InputStream in = AppUtils.class.getClassLoader().getResourceAsStream("assets/"+name);
		if(in==null){
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				SdkLogger.logException(e);
			}
		}
	}
}

/*
 * Builds the JSON ad request for one ad slot from app identity, device identifiers, screen
 * metrics, network and cell state and nearby Wi-Fi access points. Static setters store per-slot
 * size, style mask and capacity in a shared map keyed by slot id. buildAdRequest reads that map
 * only when adType is not 1, so the setters must run before the build they should affect. App and
 * channel ids are fetched lazily through AppUtils.getMetaData and cached in static fields for
 * later calls. A separate helper draws an asset image over the bottom-left corner of a bitmap.
 */
package com.fenvezo.sdk.remote.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestBuilder {

	private static String appId;
	private static String channelId;
	/**
	 * Per-slot settings merged by setSlotSize, setAdType and setCapacity. Each value is a
	 * JSONObject that may hold any subset of width, height, adtype and capacity.
	 */
	private static HashMap<String,JSONObject> slotConfigs = new HashMap<String,JSONObject>();
	private static boolean debugMode = false;
	/**
	 * Overwritten with a fresh instance on every getDisplayMetrics call. It is not reused as a
	 * cache.
	 */
	private static DisplayMetrics displayMetrics = null;
	
	public static String getAppId(Context context){
		// Only a non-null lookup result is kept, so a null result repeats the metadata lookup on
		// the next call.
		if(appId==null){
			appId = AppUtils.getMetaData(context, "FENVEZO_SDK_APP_ID");
		}
		return appId;
	}
	
	public static String getChannelId(Context context){
		
		if(channelId==null){
			channelId = AppUtils.getMetaData(context, "FENVEZO_SDK_CHANNEL_ID");
		}
		return channelId;
	}
	
	/**
	 * Replaces any cached or looked-up value, so a later getChannelId returns this id without
	 * reading metadata.
	 */
	public static void setChannelId(Context context,String id){
		channelId = id;
	}
	
	/**
	 * Reuses the slot's existing object, so size set here sits alongside adtype and capacity set
	 * by the other setters. Calling it again for the same slot overwrites only width and height.
	 */
	public static void setSlotSize(String slotId,int width,int height){
		
		JSONObject obj = slotConfigs.get(slotId);
		if(obj!=null){
			try {
				obj.put("width", width);
				obj.put("height", height);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			obj=new JSONObject();
			try {
				obj.put("width", width);
				obj.put("height", height);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		slotConfigs.put(slotId, obj);
	}
	
	/**
	 * Stores the style bit mask that buildAdRequest turns into style numbers. For example, 0x101
	 * yields styles 1 and 3.
	 */
	public static void setAdType(String slotId,int adtypeBitmap){
		JSONObject obj = slotConfigs.get(slotId);
		if(obj!=null){
			try {
				obj.put("adtype", adtypeBitmap);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			obj=new JSONObject();
			try {
				obj.put("adtype", adtypeBitmap);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		slotConfigs.put(slotId, obj);
	}
	
	public static void setCapacity(String slotId,int capacity){
		
		JSONObject obj = slotConfigs.get(slotId);
		if(obj!=null){
			try {
				obj.put("capacity", capacity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			obj=new JSONObject();
			try {
				obj.put("capacity", capacity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		slotConfigs.put(slotId, obj);
	}
	
	/**
	 * The flag is sent as the request's "debug" field. The change is logged at error level under
	 * the "sdkdev" tag.
	 */
	public static void setDebug(boolean isdebug){
		debugMode = isdebug;
		Log.e("sdkdev", "set fenvezo sdk debug ="+debugMode);
	}
	
	/**
	 * Splits on dots into at most four integers, and any missing or unparsable part stays 0. For
	 * example, "8.1.0" gives major 8, minor 1, micro 0, build 0, and "9" gives 9, 0, 0, 0. A parse
	 * failure logs the OS release rather than the input string.
	 */
	public static JSONObject parseVersion(String s){
		
		JSONObject jsonObject = new JSONObject();
		int[] versions = new int[]{0,0,0,0};
		String[] results = s.split("\\.");
		for(int i=0;i<results.length && i<versions.length;i++){
			try{
				versions[i] = Integer.parseInt(results[i]);
			} catch (Exception e) {
				SdkLogger.logMessage("version:"+android.os.Build.VERSION.RELEASE);
			}
		}
		
		try {
			jsonObject.put("major", versions[0]);
			jsonObject.put("minor", versions[1]);
			jsonObject.put("micro", versions[2]);
			jsonObject.put("build", versions[3]);
		} catch (Exception e) {
			SdkLogger.logException(e);
		}
		
		return jsonObject;
	}
	
	//cell : {"type":1,"cid":256,"lac":65534}
	public static JSONObject getCellInfo(Context context){
		
		// Returned empty when the location is null, the phone type is neither GSM nor CDMA, or any
		// step throws. It is never null.
		JSONObject cellObj = new JSONObject();
		try{
			TelephonyManager tm = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cellLocation = tm.getCellLocation();
			SdkLogger.logArgs("getLocation cell:",""+cellLocation);
			int phoneType = tm.getPhoneType();
			if(cellLocation != null){
				if(TelephonyManager.PHONE_TYPE_GSM ==phoneType){
					GsmCellLocation location  = (GsmCellLocation)cellLocation;
					cellObj.put("type", 0);
					cellObj.put("cid", location.getCid());
	    			cellObj.put("lac", location.getLac());
				}else if(TelephonyManager.PHONE_TYPE_CDMA ==phoneType){
					CdmaCellLocation location  = (CdmaCellLocation)cellLocation;
					cellObj.put("type", 1);
					// On CDMA the base station id fills "cid" and the network id fills "lac", so
					// consumers must read them together with "type".
					cellObj.put("cid", location.getBaseStationId());
	    			cellObj.put("lac", location.getNetworkId());
				}
			}
		}catch (Exception e) {
			SdkLogger.logException(e);
		}
		return cellObj;
	}
	
	/**
	 * Uses the telephony id first and falls back to PhoneUtils slot 1 when it is null or refused.
	 */
	public static String getDeviceId(Context context){
		// A SecurityException from the telephony lookup is logged and treated like a null result,
		// so the PhoneUtils fallback runs.
		TelephonyManager tm = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = null;
		try{
			deviceid = tm.getDeviceId();
		}catch (SecurityException e) {
			SdkLogger.logException(e);
		}
		if(deviceid==null){
				deviceid = PhoneUtils.getImei(context.getApplicationContext(), 1);
		}
		if(deviceid!=null && !deviceid.equals("")){
			
			//修复双卡手机，返回一个14位IMEI
			if(deviceid.length()==14){
		        
		        boolean found = false;
		        
		        try
		        {
		            Class<?> cl = Class.forName(tm.getClass().getName());
		            Method method = cl.getMethod("getPhoneCount");
		            method.setAccessible(true);
		            int phoneCount = (Integer) method.invoke(tm);
		            
		            Method method_getImei = cl.getMethod("getImei", int.class);
		            method_getImei.setAccessible(true);
		            for(int slot=0;slot<phoneCount;slot++)
		            {
		                String imei_tmp = (String) method_getImei.invoke(tm, slot);
		                if(imei_tmp!=null && !imei_tmp.equals(""))
		                {
		                    if(imei_tmp.length()==15)
		                    {
		                    	deviceid = imei_tmp;
		                        found=true;
		                        break;
		                    }
		                }
		            }
		        }
		        catch (ClassNotFoundException e)
		        {
		            e.printStackTrace();
		        }
		        catch (NoSuchMethodException e)
		        {
		            e.printStackTrace();
		        }
		        catch (SecurityException e)
		        {
		            e.printStackTrace();
		        }
		        catch (IllegalAccessException e)
		        {
		            e.printStackTrace();
		        }
		        catch (IllegalArgumentException e)
		        {
		            e.printStackTrace();
		        }
		        catch (InvocationTargetException e)
		        {
		            e.printStackTrace();
		        }
		        catch (Exception e)
		        {
		            e.printStackTrace();
		        }

		        // The second pass runs only when the first found nothing, including when
		        // getImei(int) is missing and the first pass threw.
		        if(!found){
		        	try{
			            Class<?> cl = Class.forName(tm.getClass().getName());
			            Method method = cl.getMethod("getPhoneCount");
			            method.setAccessible(true);
			            int phoneCount = (Integer) method.invoke(tm);
			            for(int slot=0;slot<phoneCount;slot++)
			            {
			                Method method_getDeviceId = TelephonyManager.class.getMethod("getDeviceId", int.class);
			                method_getDeviceId.setAccessible(true);
			                String imei_tmp = (String) method_getDeviceId.invoke(tm, slot);
			                
			                if(imei_tmp!=null && !imei_tmp.equals(""))
			                {
			                    if(imei_tmp.length()==15)
			                    {
			                    	deviceid = imei_tmp;
			                        found=true;
			                        break;
			                    }
			                }
			            }
			        }
			        catch (ClassNotFoundException e)
			        {
			            e.printStackTrace();
			        }
			        catch (NoSuchMethodException e)
			        {
			            e.printStackTrace();
			        }
			        catch (SecurityException e)
			        {
			            e.printStackTrace();
			        }
			        catch (IllegalAccessException e)
			        {
			            e.printStackTrace();
			        }
			        catch (IllegalArgumentException e)
			        {
			            e.printStackTrace();
			        }
			        catch (InvocationTargetException e)
			        {
			            e.printStackTrace();
			        }
			        catch (Exception e)
			        {
			            e.printStackTrace();
			        }
		        }
		      }
			
		}else{
			// Callers get an empty string rather than null, and buildAdRequest then omits the
			// type-1 id entry.
			deviceid = "";
		}
		
		return deviceid;
	}
	
	public static String getMacAddress(Context context){
		// Stays empty without the Wi-Fi state permission or when the lookup throws.
		String mac = "";
		if(AppUtils.hasPermission(context,"android.permission.ACCESS_WIFI_STATE")){
			try{
				WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifi.getConnectionInfo();
				SdkLogger.log(wifiInfo.getMacAddress());
				mac = wifiInfo.getMacAddress();
			}catch (Exception e) {
			}
		}
		return mac;
	}
	
	public static JSONObject getNetworkInfo(Context context) throws JSONException{
		TelephonyManager tm = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Stays UNKNOWN when the lookup is refused, and a connected mobile link then reports type
		// 2.
		int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		try{
			networkType = tm.getNetworkType();
		}catch (SecurityException e) {
			SdkLogger.logException(e);
		}
		ConnectivityManager connectManager = (ConnectivityManager)context.getApplicationContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
		JSONObject netObj = new JSONObject();
		// When there is no available, connected network, "type" is left out entirely. Wi-Fi maps
		// to 1; on mobile links, unknown or unlisted radios map to 2, the GPRS/EDGE/CDMA group to
		// 3, the UMTS/HSPA/EVDO group to 4 and LTE to 5. Any other connection kind also maps to 2.
		if (networkInfo != null && networkInfo.isAvailable()) {
			if (networkInfo.isConnected()) {
				int type = networkInfo.getType();
				if(type == ConnectivityManager.TYPE_WIFI){
					netObj.put("type", 1);
				} else if (type == ConnectivityManager.TYPE_MOBILE) {
					
					switch (networkType) {
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						netObj.put("type", 2);
						break;
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_EDGE:
						netObj.put("type", 3);
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						netObj.put("type", 4);
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						netObj.put("type", 5);
						break;
					default:
						netObj.put("type", 2);
					}
				}else{
					netObj.put("type", 2);
				}
			}
		}
		// The IMSI key is omitted when the telephony manager returns null or refuses the lookup.
		String imsi = null;
		try{
			imsi = tm.getSubscriberId();
		}catch (SecurityException e) {
			SdkLogger.logException(e);
		}
		if(imsi!=null){
			netObj.put("imsi", imsi);
		}
		// The cell object is always non-null but may be empty, so "cellular" is always written.
		if(getCellInfo(context)!=null){
			netObj.put("cellular", getCellInfo(context));
		}
    	// Wi-Fi scan entries are added whatever the connection state. The array may be empty.
    	netObj.put("wifis",getWifiList(context));
		return netObj;
	}
	
	public static DisplayMetrics getDisplayMetrics(Context context){
		displayMetrics = new DisplayMetrics();
    	WindowManager windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    	windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    	return displayMetrics;
	}
	
public static JSONArray getWifiList(Context context){
		
		JSONArray wifiarray= new JSONArray();
		
		try{
			
			if(AppUtils.hasPermission(context,"android.permission.ACCESS_WIFI_STATE")){
				WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		        if(wifiManager.isWifiEnabled()){	        
		        	List<ScanResult> scanResults = wifiManager.getScanResults();
		        	// Only the first five entries after sorting by the SDK's comparator are sent.
		        	// A BSSID "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", and a level of -67 is
		        	// sent as rssi 67.
		        	Collections.sort(scanResults, new ScanResultComparator());
		        	
		        	for(int i=0;i<scanResults.size() && i<5;i++){
		        		ScanResult result = scanResults.get(i);
		        		String mac = result.BSSID.replace(":", "").toLowerCase();
		        		JSONObject wifiobj = new JSONObject();
		        		wifiobj.put("mac", mac);
		        		wifiobj.put("rssi", Math.abs(result.level));
		        		wifiarray.put(wifiobj);
		        	}
		        }
			}
	        
		}catch (Exception e) {
			SdkLogger.logException(e);
		}
 
		return wifiarray;
	}
	
	 public static JSONObject buildAdRequest(Context context,int adType,String slotId)
	 {
		 JSONObject res = new JSONObject();
		 // Widths and heights here are in pixels, and density converts them to dp for non-type-1
		 // slots.
		 int width = AdRequestBuilder.getDisplayMetrics(context).widthPixels;
		 int height = AdRequestBuilder.getDisplayMetrics(context).heightPixels;
		 float density = AdRequestBuilder.getDisplayMetrics(context).density;
		 try {
			 
			 //-------------media-----------
			JSONObject mediaObj = new JSONObject();
			// When the metadata id equals "Unknown", AppUtils.getDefaultAppId is used only if it
			// is non-empty. Otherwise "id" is omitted.
			if(!"Unknown".equals(getAppId(context))){
				mediaObj.put("id", getAppId(context));
			}else{
				if(AppUtils.getDefaultAppId(context)!=null && !"".equals(AppUtils.getDefaultAppId(context))){
					mediaObj.put("id",AppUtils.getDefaultAppId(context));
				}
			}
			if(!"Unknown".equals(getChannelId(context))){
				mediaObj.put("channel_id", getChannelId(context));
			}
			mediaObj.put("type", 1);
			JSONObject appObj = new JSONObject();
			appObj.put("package_name", context.getPackageName());
			// Throws if the package is not found, which jumps to the outer catch. The request then
			// holds only the sections already added, so the sections are filled in a fixed order.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appObj.put("version_id", pInfo.versionName);
			appObj.put("versioncode_id", pInfo.versionCode);
			mediaObj.put("app", appObj);
			res.put("media", mediaObj);
			
			//-------------device-----------
			JSONObject deviceObj = new JSONObject();
			JSONArray ids = new JSONArray();
			String deviceId = AdRequestBuilder.getDeviceId(context);
			if(deviceId!=null && !deviceId.equals("")){
				JSONObject deviceIdObj = new JSONObject();
				deviceIdObj.put("type", 1);
				deviceIdObj.put("id", deviceId);
				ids.put(deviceIdObj);
			}
			// The MAC entry is always added, even when the address is empty.
			JSONObject macObj = new JSONObject();
			macObj.put("type", 2);
			macObj.put("id", AdRequestBuilder.getMacAddress(context));
			ids.put(macObj);
			deviceObj.put("type", 1).put("ids", ids).put("os_type", 1)
			.put("os_version", AdRequestBuilder.parseVersion(android.os.Build.VERSION.RELEASE))
			.put("brand", android.os.Build.BRAND)
			.put("model", android.os.Build.MODEL)
			.put("screen_size", new JSONObject().put("width", width).put("height", height))
			.put("screen_density", density);
			res.put("device", deviceObj);
			
			//-------------network-----------
			res.put("network", AdRequestBuilder.getNetworkInfo(context));
			
			//-------------client-----------
			JSONObject clientObj = new JSONObject();
			// The client version is fixed, so parseVersion gives major 1, minor 0, micro 0, build
			// 0.
			clientObj.put("type", 1).put("version", AdRequestBuilder.parseVersion("1.0"));
			res.put("client", clientObj);
			
			//geo
			res.put("geo", new JSONObject());

			//slots
			JSONArray ads = new JSONArray();
			JSONObject adObj = new JSONObject();
			adObj.put("id",slotId);
			// Type 1 ignores slotConfigs entirely and sends a fixed 800x120 size, no styles,
			// capacity 1 and need_render 1.
			if(adType==1){
				adObj.put("size",new JSONObject().put("width", 800).put("height", 120) ).
					  put("styles", new JSONArray()).put("capacity", 1).put("need_render", 1);
			}else{
				JSONObject slotConfig = slotConfigs.get(slotId);
				// The screen size in dp, so 1080 px at density 2.75 gives 392.
				int adWidth = (int)(width/density);
				int adHeight = (int)(height/density);
				JSONArray styles = new JSONArray();
				int capacity = 1;
				// Without stored settings the slot gets the full-screen dp size, an empty styles
				// array and capacity 1. With settings, a missing adtype defaults to 0x111, which
				// sends all three styles.
				if(slotConfig!=null){
					adWidth = slotConfig.optInt("width", adWidth);
					adHeight = slotConfig.optInt("height", adHeight);
					// adtype is a bit mask: 0x1, 0x10 and 0x100 map to styles 1, 2 and 3
					int adtypeBitmap= slotConfig.optInt("adtype", 0x111);
					capacity = slotConfig.optInt("capacity", 1);
					if((adtypeBitmap & 0x1)>0){
						styles.put(1);
					}
					if((adtypeBitmap & 0x10)>0){
						styles.put(2);
					}
					if((adtypeBitmap & 0x100)>0){
						styles.put(3);
					}
				}
				adObj.put("size",new JSONObject().put("width", adWidth).put("height", adHeight)).
					  put("styles", styles).put("capacity", capacity).put("need_render", 0);
			}
			ads.put(adObj);
			res.put("adslots",ads);
			// Set last, so a failure earlier in the try leaves it out of the returned object.
			res.put("debug", debugMode);
		} catch (Exception e) {
			SdkLogger.logArgs("core","params"+e.toString());
		}
		 
		return res;
	 }
	 
	 /**
	  * The asset is reloaded on every call. The result has the source's size, with the watermark's
	  * top-left corner at x = 0, y = source height minus watermark height. For a 400x300 source
	  * and a 120x40 watermark, it is drawn at (0, 260).
	  */
	 public static Bitmap addWatermark(Bitmap src){

	        Bitmap watermark_bitmap = AppUtils.loadAssetBitmap("droi_water_img.png");

	        if(null != src && watermark_bitmap != null){
	            int src_width = src.getWidth();
	            int src_height= src.getHeight();
	            int watermark_bitmap_width = watermark_bitmap.getWidth();
	            int watermark_bitmap_height = watermark_bitmap.getHeight();

	            Bitmap b=Bitmap.createBitmap(src_width, src_height, Bitmap.Config.ARGB_8888);
	            Canvas cv = new Canvas(b);
	            //draw src
	            cv.drawBitmap(src, 0, 0, null);
	            cv.drawBitmap(watermark_bitmap, 0, src_height - watermark_bitmap_height, null);
	            cv.save(Canvas.ALL_SAVE_FLAG);
	            cv.restore();

	            return b;
	        }

	        // Null is returned when either the source or the watermark asset is null.
	        return null;
	    }
}

/*
 * Exercises AdRequestBuilder under Robolectric by staging manifest meta-data, a display, and
 * telephony, Wi-Fi and connectivity shadows, then checking the JSON request and the helpers that
 * fill it. setUp runs before each test and fixes the app and channel ids and a 1080x1920 display
 * at density 2.75, which the size assertions depend on. The builder holds static settings such as
 * per-slot config and the debug flag. Tests therefore reset what they change, or use slot names
 * that no other test requests.
 */
package com.fenvezo.sdk.remote.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdRequestBuilderTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The ids go in before any builder call, because the builder keeps the first app and
		// channel ids it reads.
		Bundle metaData = new Bundle();
		metaData.putString("FENVEZO_SDK_APP_ID", "app-7");
		metaData.putString("FENVEZO_SDK_CHANNEL_ID", "chan-3");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = metaData;
		// These three values feed both the pixel screen_size and the dp fallback slot size:
		// 1080/2.75 gives 392 and 1920/2.75 gives 698.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(1080);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(1920);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setDensity(2.75f);
	}

	@Test
	public void buildAdRequest_describesAppDeviceNetworkAndSlot() throws Exception {
		// Without this permission getMacAddress returns an empty string, so the type 2 entry
		// relies on it.
		shadowOf(app).grantPermissions("android.permission.ACCESS_WIFI_STATE");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// This device id is expected as the first ids entry with type 1, ahead of the MAC as type
		// 2.
		shadowOf(tm).setDeviceId("867530912345678");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf(wifi).setConnectionInfo(wifiInfo);

		JSONObject req = AdRequestBuilder.buildAdRequest(app, 2, "slot-1");

		JSONObject media = req.getJSONObject("media");
		assertEquals("app-7", media.getString("id"));
		assertEquals("chan-3", media.getString("channel_id"));
		assertEquals(1, media.getInt("type"));
		assertEquals(app.getPackageName(), media.getJSONObject("app").getString("package_name"));
		JSONObject device = req.getJSONObject("device");
		assertEquals("{\"type\":1,\"id\":\"867530912345678\"}", device.getJSONArray("ids").getJSONObject(0).toString());
		assertEquals("{\"type\":2,\"id\":\"aa:bb:cc:dd:ee:ff\"}", device.getJSONArray("ids").getJSONObject(1).toString());
		assertEquals(1, device.getInt("os_type"));
		assertEquals(android.os.Build.BRAND, device.getString("brand"));
		assertEquals(android.os.Build.MODEL, device.getString("model"));
		// screen_size is in raw pixels, unlike the fallback slot size, which is in dp.
		assertEquals("{\"width\":1080,\"height\":1920}", device.getJSONObject("screen_size").toString());
		assertTrue(req.has("network"));
		assertEquals(1, req.getJSONObject("client").getInt("type"));
		assertEquals(1, req.getJSONObject("client").getJSONObject("version").getInt("major"));
		// No location is staged, so geo is expected to be an empty object.
		assertEquals(0, req.getJSONObject("geo").length());
		assertEquals("slot-1", req.getJSONArray("adslots").getJSONObject(0).getString("id"));
		// debug is false by default, and setDebug_marksLaterRequests restores that in its finally
		// block.
		assertFalse(req.getBoolean("debug"));

		// A refused phone-state lookup leaves out the IMEI and the IMSI, not the rest of the request.
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setReadPhoneStatePermission(false);
		req = AdRequestBuilder.buildAdRequest(app, 2, "slot-1");
		// The single remaining id is the MAC, since ACCESS_WIFI_STATE is still granted.
		assertEquals(1, req.getJSONObject("device").getJSONArray("ids").length());
		assertFalse(req.getJSONObject("network").has("imsi"));
		assertEquals("slot-1", req.getJSONArray("adslots").getJSONObject(0).getString("id"));
	}

	@Test
	public void slotConfig_isMergedIntoRequestsForThatSlot() throws Exception {
		// Configures only the "feed" slot, so "other" below falls back to the screen size.
		AdRequestBuilder.setSlotSize("feed", 640, 100);
		AdRequestBuilder.setAdType("feed", 0x101);
		AdRequestBuilder.setCapacity("feed", 3);

		// With first argument 2 the stored size and capacity 3 are applied, type 0x101 shows up as
		// styles [1,3], and need_render is 0.
		assertEquals("{\"id\":\"feed\",\"size\":{\"width\":640,\"height\":100},\"styles\":[1,3],\"capacity\":3,\"need_render\":0}",
				AdRequestBuilder.buildAdRequest(app, 2, "feed").getJSONArray("adslots").getJSONObject(0).toString());
		// With first argument 1 the same slot's config is ignored: size 800x120, no styles,
		// capacity 1 and need_render 1.
		assertEquals("{\"id\":\"feed\",\"size\":{\"width\":800,\"height\":120},\"styles\":[],\"capacity\":1,\"need_render\":1}",
				AdRequestBuilder.buildAdRequest(app, 1, "feed").getJSONArray("adslots").getJSONObject(0).toString());
		// No config: the screen size in dp.
		assertEquals("{\"id\":\"other\",\"size\":{\"width\":392,\"height\":698},\"styles\":[],\"capacity\":1,\"need_render\":0}",
				AdRequestBuilder.buildAdRequest(app, 2, "other").getJSONArray("adslots").getJSONObject(0).toString());
		// A density below 1 makes the dp size larger than the pixel size: 1080/0.75 is 1440 and
		// 1920/0.75 is 2560.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setDensity(0.75f);
		assertEquals("{\"width\":1440,\"height\":2560}",
				AdRequestBuilder.buildAdRequest(app, 2, "other").getJSONArray("adslots").getJSONObject(0).getJSONObject("size").toString());
	}

	@Test
	public void setDebug_marksLaterRequests() throws Exception {
		// The flag is static, so the finally block resets it to keep debug false for other tests
		// in the same JVM.
		AdRequestBuilder.setDebug(true);
		try {
			assertTrue(AdRequestBuilder.buildAdRequest(app, 2, "slot-1").getBoolean("debug"));
		} finally {
			AdRequestBuilder.setDebug(false);
		}
	}

	@Test
	public void parseVersion_readsUpToFourNumericParts() {
		// Missing trailing parts become 0.
		assertEquals("{\"major\":8,\"minor\":1,\"micro\":0,\"build\":0}", AdRequestBuilder.parseVersion("8.1.0").toString());
		// A non-numeric part becomes 0 and parts after the fourth are dropped, so 7.beta.2.4.9
		// gives 7, 0, 2, 4.
		assertEquals("{\"major\":7,\"minor\":0,\"micro\":2,\"build\":4}", AdRequestBuilder.parseVersion("7.beta.2.4.9").toString());
	}

	@Test
	public void getDisplayMetrics_readsTheDefaultDisplay() {
		// The expected values are the ones setUp gave the default display.
		DisplayMetrics metrics = AdRequestBuilder.getDisplayMetrics(app);
		assertEquals(1080, metrics.widthPixels);
		assertEquals(1920, metrics.heightPixels);
		assertEquals(2.75f, metrics.density, 0f);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addWatermark_drawsTheAssetAtTheBottomLeft() {
		Bitmap src = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.WHITE);

		Bitmap marked = AdRequestBuilder.addWatermark(src);

		assertEquals(100, marked.getWidth());
		assertEquals(60, marked.getHeight());
		// The asset's corner lands on the source's bottom-left pixel, row 59 of 60, while the
		// top-right corner stays white.
		assertEquals(Color.rgb(0x1E, 0x88, 0xE5), marked.getPixel(0, 59));
		assertEquals(Color.WHITE, marked.getPixel(99, 0));
		// The source stays white, so the watermark is drawn on a new bitmap rather than into src.
		assertEquals(Color.WHITE, src.getPixel(0, 59));
		assertNull(AdRequestBuilder.addWatermark(null));
	}

	@Test
	public void getDeviceId_fallsBackToSlotImeis() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With neither a device id nor a slot IMEI staged, the result is an empty string, not
		// null.
		assertEquals("", AdRequestBuilder.getDeviceId(app));

		// With no device id set, the slot 1 IMEI is returned.
		shadowOf(tm).setImei(1, "356938035643809");
		assertEquals("356938035643809", AdRequestBuilder.getDeviceId(app));

		// A 14-character id probes each slot for a 15-character one: getImei(int), then getDeviceId(int).
		shadowOf(tm).setDeviceId("35693803564380");
		shadowOf(tm).setPhoneCount(2);
		shadowOf(tm).setImei(1, null);
		// Slot 1 has no IMEI here, so getDeviceId(1) supplies the 15-character value.
		shadowOf(tm).setDeviceId(1, "490154203237518");
		assertEquals("490154203237518", AdRequestBuilder.getDeviceId(app));
		shadowOf(tm).setImei(1, "356938035643809");
		assertEquals("356938035643809", AdRequestBuilder.getDeviceId(app));
	}

	@Test
	public void getMacAddress_needsWifiStatePermission() {
		// This test grants no ACCESS_WIFI_STATE, so the MAC comes back empty.
		assertEquals("", AdRequestBuilder.getMacAddress(app));
	}

	@Test
	public void getNetworkInfo_describesConnectionCellAndStrongestWifis() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		List<ScanResult> scans = new ArrayList<ScanResult>();
		// Six levels are staged, but only the five strongest should be reported, so -90 is
		// dropped.
		for (int level : new int[] {-80, -45, -90, -60, -70, -50}) {
			ScanResult scan = new ScanResult();
			scan.BSSID = "AA:BB:CC:DD:EE:" + (-level);
			scan.level = level;
			scans.add(scan);
		}
		shadowOf(wifi).setScanResults(scans);
		// Without ACCESS_WIFI_STATE no scan result is reported, even with Wi-Fi enabled.
		assertEquals(0, AdRequestBuilder.getNetworkInfo(app).getJSONArray("wifis").length());

		shadowOf(app).grantPermissions("android.permission.ACCESS_WIFI_STATE");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active Wi-Fi connection is expected as network type 1.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		JSONObject net = AdRequestBuilder.getNetworkInfo(app);
		assertEquals(1, net.getInt("type"));
		// The entries are sorted strongest first. Each mac is the BSSID lowercased with its colons
		// removed, and rssi is the negated level, so -45 becomes mac aabbccddee45 with rssi 45.
		assertEquals("[{\"mac\":\"aabbccddee45\",\"rssi\":45},{\"mac\":\"aabbccddee50\",\"rssi\":50},"
				+ "{\"mac\":\"aabbccddee60\",\"rssi\":60},{\"mac\":\"aabbccddee70\",\"rssi\":70},"
				+ "{\"mac\":\"aabbccddee80\",\"rssi\":80}]", net.getJSONArray("wifis").toString());

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// A mobile connection over LTE is expected as network type 5.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		GsmCellLocation cell = new GsmCellLocation();
		// A GSM phone type gives cellular type 0, with cid 256 and lac 65534 copied from this cell
		// location.
		cell.setLacAndCid(65534, 256);
		shadowOf(tm).setCellLocation(cell);
		net = AdRequestBuilder.getNetworkInfo(app);
		assertEquals(5, net.getInt("type"));
		assertEquals("460001234567890", net.getString("imsi"));
		assertEquals("{\"type\":0,\"cid\":256,\"lac\":65534}", net.getJSONObject("cellular").toString());
	}
}

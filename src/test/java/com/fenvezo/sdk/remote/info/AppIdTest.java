/*
 * Checks where the app and channel ids come from in a fresh JVM: null before any meta-data, then
 * the stored values, kept after the first read. In requests the text Unknown counts as no id. The
 * app id then falls back to the default key, and a channel id of Unknown is left out.
 */
package com.fenvezo.sdk.remote.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs in a JVM of its own: AdRequestBuilder keeps the first app and channel ids it reads. */
@RunWith(RobolectricTestRunner.class)
public class AppIdTest {

	@Test
	public void ids_comeFromMetaDataWithFallbacks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A null result is not kept, so the later lookup still reads the meta-data.
		assertNull(AdRequestBuilder.getAppId(app));

		Bundle metaData = new Bundle();
		metaData.putString("FENVEZO_SDK_APP_ID", "Unknown");
		metaData.putString("FENVEZO_SDK_DEFAULT_APP_ID", "default-9");
		// An int entry comes back as its text, so 42 becomes "42".
		metaData.putInt("FENVEZO_SDK_CHANNEL_ID", 42);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = metaData;
		assertEquals("Unknown", AdRequestBuilder.getAppId(app));
		assertEquals("42", AdRequestBuilder.getChannelId(app));
		// The Bundle is changed in place, yet getAppId still returns the first value it read.
		metaData.putString("FENVEZO_SDK_APP_ID", "later");
		assertEquals("Unknown", AdRequestBuilder.getAppId(app));

		JSONObject media = AdRequestBuilder.buildAdRequest(app, 2, "slot").getJSONObject("media");
		assertEquals("default-9", media.getString("id"));
		assertEquals("42", media.getString("channel_id"));

		AdRequestBuilder.setChannelId(app, "Unknown");
		assertFalse(AdRequestBuilder.buildAdRequest(app, 2, "slot").getJSONObject("media").has("channel_id"));
	}
}

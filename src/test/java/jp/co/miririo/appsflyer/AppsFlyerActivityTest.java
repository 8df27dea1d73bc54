/*
 * Tests how AppsFlyerActivity passes on install sources by launching MiririoUnityPlayerActivity
 * under Robolectric. The listener that the SDK holds is pulled out of AppsFlyerLib by reflection
 * and fed a map of af_status and media_source. launch writes the dev key meta-data before each
 * launch. sourceOf then registers a fresh listener to read back the source the activity stored.
 */
package jp.co.miririo.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import jp.co.miririo.unity.MiririoUnityPlayerActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * AppsFlyer's servers are not reachable: the tests hand conversion data to the listener that
 * AppsFlyerActivity gives the SDK. AppsFlyerActivity's state lives across tests, so the listeners
 * registered before any conversion are tested first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppsFlyerActivityTest {
	/**
	 * Records each install source it is told, in call order, so a test can check both whether and
	 * how often it was called.
	 */
	private static class Sources extends ArrayList<String> implements AppsFlyerConversionListener {
		@Override
		public void onInstallConversionDataLoaded(String source) {
			add(source);
		}
	}
	
	/** Launches the game's activity with the given dev key; returns the listener the SDK holds. */
	private static com.appsflyer.AppsFlyerConversionListener launch(String devKey) throws Exception {
		// Writes the key into the application's meta-data so that the launch that follows sees it;
		// the value stays for later launches in the same test.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData.putString("AppsFlyerDevKey", devKey);
		// setup takes the activity through create, start and resume.
		Robolectric.buildActivity(MiririoUnityPlayerActivity.class).setup();
		// The listener field is found by its type rather than its name, and the first match is
		// used; it must be static, since it is read with a null receiver.
		for (Field field : AppsFlyerLib.class.getDeclaredFields()) {
			if (field.getType() == com.appsflyer.AppsFlyerConversionListener.class) {
				field.setAccessible(true);
				return (com.appsflyer.AppsFlyerConversionListener) field.get(null);
			}
		}
		// Null when AppsFlyerLib declares no such field, in which case sourceOf fails with a
		// NullPointerException on the delivery call.
		return null;
	}
	
	/** Hands the conversion to the SDK's listener; returns what a listener registered afterwards is told. */
	private static String sourceOf(String status, String mediaSource) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("af_status", status);
		map.put("media_source", mediaSource);
		// Delivers the conversion through the listener that this latest launch left in the SDK.
		launch("dev-key").onInstallConversionDataLoaded(map);
		Sources late = new Sources();
		// A listener registered after a conversion is expected to be called once, during
		// registration, with the stored source; the size check catches both a skipped and a
		// repeated call.
		AppsFlyerActivity.registerOnConversionListener(late);
		assertEquals(1, late.size());
		return late.get(0);
	}
	
	@Test
	public void test1_onlyNonEmptyDevKeyStartsTracking() throws Exception {
		// Clearing the key first makes the null check depend on this launch alone, which runs
		// without a dev key written by launch.
		AppsFlyerProperties.getInstance().remove(AppsFlyerProperties.AF_KEY);
		Robolectric.buildActivity(MiririoUnityPlayerActivity.class).setup();
		assertNull(AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
		
		launch("dev-key");
		assertEquals("dev-key", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
		// Tracking counts the launch on the SDK's own thread.
		SharedPreferences sdkData = RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", 0);
		// Polls up to 100 times at 50 ms, about 5 seconds, for the launch count the SDK writes; a
		// count of 1 shows that only the keyed launch was counted.
		for (int i = 0; i < 100 && !sdkData.contains("appsFlyerCount"); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, sdkData.getInt("appsFlyerCount", 0));
	}
	
	@Test
	public void test2_lastListenerBeforeConversionIsToldAndLaterOnesAtOnce() throws Exception {
		Sources first = new Sources();
		Sources last = new Sources();
		AppsFlyerActivity.registerOnConversionListener(first);
		AppsFlyerActivity.registerOnConversionListener(last);
		
		// An af_status of Organic gives Organic even though media_source is ads, and of the two
		// early listeners only the last registered is told.
		assertEquals("Organic", sourceOf("Organic", "ads"));
		assertTrue(first.isEmpty());
		assertEquals(Arrays.asList("Organic"), last);
	}
	
	@Test
	public void test3_installSourceFollowsAfStatus() throws Exception {
		// Non-organic takes the media_source value, while Pending gives Unknown.
		assertEquals("ads", sourceOf("Non-organic", "ads"));
		assertEquals("Unknown", sourceOf("Pending", "ads"));
	}
}

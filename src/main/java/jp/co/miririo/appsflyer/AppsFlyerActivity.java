/*
 * Starts install attribution when the host activity is created, reduces the SDK's conversion data
 * to one source string, and hands that string to a single registered listener. The result and the
 * listener live in static fields under one lock. A listener that registers after the data has
 * arrived is called at once with the stored result, and one that registers earlier is held until
 * the SDK callback fires. Only the last listener registered before conversion is kept.
 */
package jp.co.miririo.appsflyer;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class AppsFlyerActivity {
	private static final String TAG = "AppsFlyerActivity";
	
	/**
	 * Guards finishedConversion, listener and installSource, since the SDK callback and
	 * registration may run on different threads.
	 */
	private static Object lock = new Object();
	/**
	 * Set once, when conversion data arrives, and never cleared, so later registrations always get
	 * the stored result.
	 */
	private static boolean finishedConversion;
	private static AppsFlyerConversionListener listener;
	private static String installSource;
	
	/**
	 * Called reflectively by MiririoUnityPlayerActivity; tracking starts only when the
	 * AppsFlyerDevKey meta-data is non-empty.
	 */
	public static void onCreate(Activity activity, Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		
		try {
			PackageManager pm = activity.getPackageManager();
			ApplicationInfo applicationInfo = pm.getApplicationInfo(
					activity.getPackageName(),
					PackageManager.GET_META_DATA);
			String devKey = applicationInfo.metaData.getString("AppsFlyerDevKey");
			Log.d(TAG, "AppsFlyerDevKey=" + devKey);
			if (devKey != null && !devKey.isEmpty()) {
				AppsFlyerLib.getInstance().init(
						devKey,
						createConversionListener(activity),
						activity.getApplicationContext());
				AppsFlyerLib.getInstance().startTracking(activity.getApplication());
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}
	
	public static void registerOnConversionListener(AppsFlyerConversionListener l) {
		synchronized (lock) {
			// Checking and storing under the same lock means the callback either sees the stored
			// listener or this call sees the finished flag; it cannot miss both.
			if (finishedConversion) {
				// The listener runs while the lock is held.
				l.onInstallConversionDataLoaded(installSource);
			} else {
				listener = l;
			}
		}
	}
	
	private static com.appsflyer.AppsFlyerConversionListener createConversionListener(final Activity activity) {
		return new com.appsflyer.AppsFlyerConversionListener() {
			@Override
			public void onInstallConversionDataLoaded(Map<String, String> map) {
				String source;
				// For example, af_status "Non-organic" yields the media_source entry, which is
				// null if the map has none; any other status, including a missing one, yields
				// "Unknown".
				String status = map.get("af_status");
				if ("Organic".equals(status)) {
					source = "Organic";
				} else if ("Non-organic".equals(status)) {
					source = map.get("media_source");
				} else {
					source = "Unknown";
				}
				
				Log.d(TAG, "onInstallConversionDataLoaded : " + source);
				
				synchronized (lock) {
					installSource = source;
					finishedConversion = true;
					if (listener != null) {
						listener.onInstallConversionDataLoaded(installSource);
					}
				}
			}
			
			// Failures do nothing, so finishedConversion stays false and a stored listener is
			// never called.
			@Override
			public void onInstallConversionFailure(String errorMessage) {
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
			}
		};
	}
}

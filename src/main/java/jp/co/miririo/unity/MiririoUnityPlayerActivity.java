/*
 * Extends the Unity player activity so that its lifecycle events are forwarded to plug-in classes
 * listed in the manifest meta-data. initActivityProxy runs once in onCreate and collects each
 * class whose meta-data value is "UnityPlayerActivityProxy". Each override then looks up a method
 * with the same name and the matching parameter list on every collected class and invokes it with
 * a null receiver, so the method must be static. A class without such a method is skipped
 * silently, and any other failure is logged before the loop moves on to the next class.
 */
package jp.co.miririo.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MiririoUnityPlayerActivity extends UnityPlayerActivity {
	private static final String TAG = "Miririo-Activity";
	
	/**
	 * Filled only in onCreate. It stays empty if the meta-data cannot be read, and every forward
	 * then does nothing.
	 */
	private List<Class<?>> activityProxyClassList = new ArrayList<Class<?>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		// Must run before the loop, or no proxy would receive onCreate.
		initActivityProxy();
		
		for (Class<?> cls : activityProxyClassList) {
			try {
				// The parameter types must match exactly, so a proxy whose onCreate has another
				// signature is treated as having none.
				Method m = cls.getMethod("onCreate", Activity.class, Bundle.class);
				m.invoke(null, this, savedInstanceState);
			} catch (NoSuchMethodException e) {
				/* ignore */
			} catch (Exception e) {
				// Exceptions thrown inside a proxy arrive wrapped in InvocationTargetException and
				// are logged here, so one proxy cannot stop the others.
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		
		for (Class<?> cls : activityProxyClassList) {
			try {
				Method m = cls.getMethod("onDestroy", Activity.class);
				m.invoke(null, this);
			} catch (NoSuchMethodException e) {
				/* ignore */
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		
		for (Class<?> cls : activityProxyClassList) {
			try {
				Method m = cls.getMethod("onPause", Activity.class);
				m.invoke(null, this);
			} catch (NoSuchMethodException e) {
				/* ignore */
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		for (Class<?> cls : activityProxyClassList) {
			try {
				Method m = cls.getMethod("onResume", Activity.class);
				m.invoke(null, this);
			} catch (NoSuchMethodException e) {
				/* ignore */
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		
		for (Class<?> cls : activityProxyClassList) {
			try {
				Method m = cls.getMethod("onStart", Activity.class);
				m.invoke(null, this);
			} catch (NoSuchMethodException e) {
				/* ignore */
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		
		for (Class<?> cls : activityProxyClassList) {
			try {
				Method m = cls.getMethod("onStop", Activity.class);
				m.invoke(null, this);
			} catch (NoSuchMethodException e) {
				/* ignore */
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		
		for (Class<?> cls : activityProxyClassList) {
			try {
				// The proxy must declare primitive int parameters; invoke unboxes the codes to
				// match.
				Method m = cls.getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
				m.invoke(null, this, requestCode, resultCode, data);
			} catch (NoSuchMethodException e) {
				/* ignore */
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	private void initActivityProxy() {
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo applicationInfo = pm.getApplicationInfo(
					getPackageName(),
					PackageManager.GET_META_DATA);
			for (String key : applicationInfo.metaData.keySet()) {
				Object value = applicationInfo.metaData.get(key);
				// Non-string meta-data values such as integers or booleans are ignored, and the
				// value must match exactly.
				if (value instanceof String && "UnityPlayerActivityProxy".equals(value)) {
					try {
						// The meta-data key is taken as a fully qualified class name, for example
						// "jp.co.miririo.appsflyer.AppsFlyerActivity". Loading the class also runs
						// its static initializers.
						Class<?> cls = Class.forName(key);
						activityProxyClassList.add(cls);
					} catch (ClassNotFoundException e) {
						// A listed class that is absent is logged and skipped, and the remaining
						// keys are still scanned.
						Log.w(TAG, e.getMessage(), e);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}
}

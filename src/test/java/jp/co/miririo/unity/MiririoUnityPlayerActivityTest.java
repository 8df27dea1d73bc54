/*
 * Tests that MiririoUnityPlayerActivity forwards its lifecycle and activity results to static
 * hooks on classes named in the application's meta-data. Before each test, four entries are
 * written: a proxy that throws, a class name that does not exist, RecordingProxy, and a subclass
 * with a different value. The assertions expect only RecordingProxy's hooks in the shared calls
 * list. This shows that a failing or missing class does not stop the others and that only the
 * UnityPlayerActivityProxy value selects a class.
 */
package jp.co.miririo.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiririoUnityPlayerActivityTest {
	/**
	 * Flat list shared by every recording hook: each hook appends its name followed by its
	 * arguments, so one list holds both call order and values.
	 */
	private static final List<Object> calls = new ArrayList<Object>();
	
	/** A game's proxy that records every hook it receives with its arguments. */
	public static class RecordingProxy {
		public static void onCreate(Activity activity, Bundle savedInstanceState) {
			record("onCreate", activity, savedInstanceState);
		}
		public static void onStart(Activity activity) { record("onStart", activity); }
		public static void onResume(Activity activity) { record("onResume", activity); }
		public static void onPause(Activity activity) { record("onPause", activity); }
		public static void onStop(Activity activity) { record("onStop", activity); }
		public static void onDestroy(Activity activity) { record("onDestroy", activity); }
		public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			record("onActivityResult", activity, requestCode, resultCode, data);
		}
	}
	
	/**
	 * Adds the elements rather than one array, so a test compares against a single Arrays.asList
	 * of names and arguments.
	 */
	private static void record(Object... call) {
		calls.addAll(Arrays.asList(call));
	}
	
	/** Fails in onCreate and lacks every other hook; its key comes before RecordingProxy's. */
	public static class FailingProxy {
		/**
		 * The expected calls hold only RecordingProxy's onCreate, so the activity must go on to
		 * later proxies after this exception.
		 */
		public static void onCreate(Activity activity, Bundle savedInstanceState) {
			throw new IllegalStateException("proxy failure");
		}
	}
	
	/** Has every hook, but its meta-data value does not register it. */
	public static class UnregisteredProxy extends RecordingProxy {
	}
	
	@Before
	public void registerProxies() {
		calls.clear();
		Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData;
		metaData.putString(FailingProxy.class.getName(), "UnityPlayerActivityProxy");
		// A class name that cannot be loaded, placed between the failing and the recording
		// proxies.
		metaData.putString("jp.co.miririo.NoSuchProxy", "UnityPlayerActivityProxy");
		metaData.putString(RecordingProxy.class.getName(), "UnityPlayerActivityProxy");
		// UnregisteredProxy inherits every RecordingProxy hook, so any call made to it would show
		// up as an extra entry in calls.
		metaData.putString(UnregisteredProxy.class.getName(), "SomethingElse");
	}
	
	@Test
	public void launchForwardsOnCreateToEveryLoadableProxy() {
		Bundle savedInstanceState = new Bundle();
		// Only create runs, so the list should hold one onCreate carrying this same Bundle
		// instance.
		Activity activity = Robolectric.buildActivity(MiririoUnityPlayerActivity.class).create(savedInstanceState).get();
		
		assertEquals(Arrays.<Object>asList("onCreate", activity, savedInstanceState), calls);
	}
	
	@Test
	public void lifecycleIsForwardedInOrder() {
		ActivityController<MiririoUnityPlayerActivity> controller =
				Robolectric.buildActivity(MiririoUnityPlayerActivity.class).setup();
		controller.pause().stop().destroy();
		
		Activity a = controller.get();
		// onCreate receives null because setup creates the activity without saved state; each
		// later hook adds one entry in lifecycle order.
		assertEquals(Arrays.<Object>asList("onCreate", a, null, "onStart", a, "onResume", a, "onPause", a,
				"onStop", a, "onDestroy", a), calls);
	}
	
	@Test
	public void activityResultIsForwarded() {
		MiririoUnityPlayerActivity activity = Robolectric.buildActivity(MiririoUnityPlayerActivity.class).create().get();
		// Clearing after create leaves only the result call, whose 7, RESULT_OK and Intent must
		// arrive unchanged.
		calls.clear();
		Intent data = new Intent("result");
		
		activity.onActivityResult(7, Activity.RESULT_OK, data);
		
		assertEquals(Arrays.<Object>asList("onActivityResult", activity, 7, Activity.RESULT_OK, data), calls);
	}
}

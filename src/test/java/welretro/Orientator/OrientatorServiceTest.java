/*
 * Tests OrientatorService, which puts a floating button on screen and sets the orientation through
 * that button's window layout parameters. Each test starts the service with ACTION_START and finds
 * the button among the views the shadow window manager holds. It reads the orientation from the
 * button's screenOrientation and its icon from the drawable's resource id. Preferences in "Common"
 * are changed between startCommand calls to show that a new start command applies them. Further
 * tests cover the accelerometer read, per-app orientations driven by usage stats, polling on the
 * main looper and teardown on ACTION_STOP.
 */
package welretro.Orientator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OrientatorServiceTest {
	private final Application m_cApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences m_cPrefs = m_cApp.getSharedPreferences("Common", 0);

	private ServiceController<OrientatorService> Start() {
		// Later calls through the returned controller reuse the same service instance, which is
		// how tests send further commands.
		return Robolectric.buildService(OrientatorService.class, new Intent(OrientatorService.ACTION_START)).create().startCommand(0, 1);
	}

	private List<ImageButton> Buttons() {
		List<ImageButton> cArButtons = new ArrayList<ImageButton>();
		// Filters by id so that only the change button counts among all the views added to the
		// window manager.
		for (View cView : ((ShadowWindowManagerImpl)Shadow.extract(m_cApp.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (cView.getId() == R.id.imageButtonChange)
				cArButtons.add((ImageButton)cView);
		return cArButtons;
	}

	private ImageButton Button() {
		List<ImageButton> cArButtons = Buttons();
		// Exactly one button must exist, so a second start command that added another button would
		// fail here.
		assertEquals(1, cArButtons.size());
		return cArButtons.get(0);
	}

	private int Orientation() {
		return ((WindowManager.LayoutParams)Button().getLayoutParams()).screenOrientation;
	}

	private int Icon() {
		return shadowOf(Button().getDrawable()).getCreatedFromResId();
	}

	private boolean Polling() {
		// Polling counts as active when the main looper has a task due after the current uptime.
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
	}

	@Test
	public void startPutsTheButtonAtTheSavedPlaceSizeAndAlpha() {
		// Gravity 4 is expected to place the button at bottom right, size 40 to set both its width
		// and height, and alpha 120 to go to the drawable.
		m_cPrefs.edit().putInt("Gravity", 4).putInt("Size", 40).putInt("Alpha", 120).commit();
		ServiceController<OrientatorService> cController = Start();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams)Button().getLayoutParams();
		assertEquals(40, lp.width);
		assertEquals(40, lp.height);
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, lp.gravity);
		assertEquals(120, Button().getDrawable().getAlpha());
		// A fresh start is in automatic mode, shown by the disabled icon.
		assertEquals(R.drawable.disabled, Icon());
		// The service must run in the foreground, so a notification has to have been posted.
		assertNotNull(shadowOf(cController.get()).getLastForegroundNotification());

		m_cPrefs.edit().putInt("Gravity", 7).commit();
		// The second start command reads gravity again; 7 maps to center-vertical left.
		cController.startCommand(0, 2);
		assertEquals(Gravity.CENTER_VERTICAL | Gravity.LEFT, ((WindowManager.LayoutParams)Button().getLayoutParams()).gravity);
	}

	@Test
	public void startStopsWhenTheButtonIsRefused() {
		WindowManager cWM = (WindowManager)m_cApp.getSystemService(Context.WINDOW_SERVICE);
		((ShadowContextImpl)Shadow.extract(m_cApp.getBaseContext())).setSystemService(Context.WINDOW_SERVICE, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WindowManager.class }, (cProxy, cMethod, cArgs) -> {
			if (cMethod.getName().equals("addView"))
				throw new WindowManager.BadTokenException("permission denied for window type");
			return cMethod.invoke(cWM, cArgs);
		}));
		ServiceController<OrientatorService> cController = Start();
		// The service stops itself when its button cannot be added.
		assertTrue(shadowOf(cController.get()).isStoppedBySelf());
		// a Stop that follows has no button to remove
		cController.withIntent(new Intent(OrientatorService.ACTION_STOP)).startCommand(0, 2);
	}

	@Test
	public void tapWithoutSensorCyclesOrientations() {
		m_cPrefs.edit().putBoolean("No sensor", true).commit();
		ServiceController<OrientatorService> cController = Start();
		// Without the sensor, each tap steps landscape, reverse portrait, reverse landscape,
		// portrait, and the fifth tap wraps back to landscape.
		int[] nArSteps = { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE };
		for (int nStep : nArSteps) {
			Button().performClick();
			assertEquals(nStep, Orientation());
		}
		// Once a fixed orientation is chosen, the icon becomes rotate.
		assertEquals(R.drawable.rotate, Icon());

		m_cPrefs.edit().putBoolean("No reverse", true).commit();
		cController.startCommand(0, 2);
		// With "No reverse" set the reverse steps are skipped, so taps alternate landscape and
		// portrait.
		for (int nStep : new int[] { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }) {
			Button().performClick();
			assertEquals(nStep, Orientation());
		}
	}

	/**
	 * A tap registers the service as an accelerometer listener; after one event it must
	 * unregister, so each tap reads the orientation only once.
	 */
	private void Tilt(ServiceController<OrientatorService> cController, float fX, float fY) {
		SensorManager cSM = (SensorManager)cController.get().getSystemService(Context.SENSOR_SERVICE);
		Button().performClick();
		assertTrue(shadowOf(cSM).hasListener(cController.get()));
		shadowOf(cSM).sendSensorEventToListeners(SensorEventBuilder.newBuilder(cSM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { fX, fY, 0 }).build());
		assertFalse(shadowOf(cSM).hasListener(cController.get()));
	}

	@Test
	public void tapWithSensorLocksTheOrientationReadOnce() {
		ServiceController<OrientatorService> cController = Start();
		// Robolectric's sensor manager has no accelerometer unless one is added, so it is added
		// before the first tilt.
		shadowOf((SensorManager)cController.get().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// A reading along +x (9.8, 0) gives landscape, and one along -y (0, -9.8) gives reverse
		// portrait.
		Tilt(cController, 9.8f, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Orientation());
		assertEquals(R.drawable.rotate, Icon());
		Tilt(cController, 0, -9.8f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, Orientation());

		// With "Change axis" set the axes swap: the same +x reading now gives reverse portrait,
		// and +y gives landscape.
		m_cPrefs.edit().putBoolean("Change axis", true).commit();
		cController.startCommand(0, 2);
		Tilt(cController, 9.8f, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, Orientation());
		Tilt(cController, 0, 9.8f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Orientation());
	}

	@Test
	public void longTapReturnsToAutomatic() {
		m_cPrefs.edit().putBoolean("No sensor", true).commit();
		Start();
		Button().performClick();
		// A long tap after a fixed choice returns to unspecified, the automatic mode, with the
		// disabled icon.
		Button().performLongClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Orientation());
		assertEquals(R.drawable.disabled, Icon());
	}

	private void Front(String strPackage) {
		// Records a usage entry stamped with the current time so the next poll sees this package
		// as most recently used, then advances the looper one second so that poll runs.
		long nNow = System.currentTimeMillis();
		((ShadowUsageStatsManager)Shadow.extract(m_cApp.getSystemService(Context.USAGE_STATS_SERVICE))).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
				ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(strPackage).setFirstTimeStamp(nNow).setLastTimeStamp(nNow).setLastTimeUsed(nNow).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void listedAppInFrontGetsItsOrientation() {
		m_cPrefs.edit().putBoolean("No sensor", true).putInt("Count", 1).putString("Process 0", "com.example.game").putInt("Orientation 0", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).commit();
		Start();
		Button().performClick(); // the user's own choice: landscape
		Front("com.example.game");
		// The listed app's portrait overrides the user's landscape while it is in front, and the
		// user's choice returns when another app comes forward.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Orientation());
		Front("com.example.other");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Orientation());
	}

	@Test
	public void screenOffPausesPollingAndStopRemovesEverything() {
		// A non-empty list is enough to make the service poll; no orientation is saved for the
		// entry.
		m_cPrefs.edit().putInt("Count", 1).putString("Process 0", "com.example.game").commit();
		ServiceController<OrientatorService> cController = Start();
		assertTrue(Polling());
		// Screen-off must cancel the scheduled poll and screen-on must schedule it again; each
		// idle lets the broadcast reach the receiver.
		m_cApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Polling());
		m_cApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Polling());

		// Stop must remove the button, cancel polling, unregister every receiver whose class name
		// starts with the service's own (inner classes included) and stop the service.
		cController.withIntent(new Intent(OrientatorService.ACTION_STOP)).startCommand(0, 2);
		assertTrue(Buttons().isEmpty());
		assertFalse(Polling());
		for (ShadowApplication.Wrapper cWrapper : shadowOf(m_cApp).getRegisteredReceivers())
			assertFalse(cWrapper.broadcastReceiver.getClass().getName().startsWith(OrientatorService.class.getName()));
		assertTrue(shadowOf(cController.get()).isStoppedBySelf());
	}
}

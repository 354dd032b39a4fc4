/*
 * Exercises MainActivity, the settings screen, through its widgets and the "Common" preferences it
 * reads and writes. Service starts and stops are seen as intents recorded by the shadow
 * application. NextServiceAction pops one intent and checks that it targets OrientatorService, and
 * DrainServices empties the queue so a later check sees only the intent caused by the step under
 * test. Other tests cover which launcher component is enabled, the donation menu's view intents,
 * where the ad view sits, and the usage-access prompt shown before the per-app screen opens.
 */
package welretro.Orientator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application m_cApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences m_cPrefs = m_cApp.getSharedPreferences("Common", 0);

	/**
	 * Each call consumes one recorded intent; it returns null once none is left, otherwise it
	 * asserts the target and returns the action.
	 */
	private String NextServiceAction() {
		Intent cIntent = shadowOf(m_cApp).getNextStartedService();
		if (cIntent == null)
			return null;
		assertEquals(OrientatorService.class.getName(), cIntent.getComponent().getClassName());
		return cIntent.getAction();
	}

	private void DrainServices() {
		// The body is empty because each call in the condition already consumes one intent; the
		// loop ends at the first null.
		while (NextServiceAction() != null) { }
	}

	@Test
	public void opensWithSavedSettingsAndStartsService() {
		// Values saved before the activity is built must appear in the widgets on the first
		// layout, and "No sensor" being true makes the no-reverse box visible.
		m_cPrefs.edit().putInt("Gravity", 3).putInt("Size", 48).putInt("Alpha", 100).putBoolean("No sensor", true).commit();
		MainActivity cActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(3, ((Spinner)cActivity.findViewById(R.id.SpinnerGravity)).getSelectedItemPosition());
		assertEquals(48, ((SeekBar)cActivity.findViewById(R.id.SeekBarSize)).getProgress());
		assertEquals(100, ((SeekBar)cActivity.findViewById(R.id.SeekBarTransparency)).getProgress());
		assertTrue(((CheckBox)cActivity.findViewById(R.id.CheckBoxNoSensor)).isChecked());
		assertEquals(View.VISIBLE, cActivity.findViewById(R.id.CheckBoxNoReverse).getVisibility());
		// Opening the screen by itself starts the service.
		assertEquals(OrientatorService.ACTION_START, NextServiceAction());
		PackageManager cPM = m_cApp.getPackageManager();
		// Of the two launcher components, the free one is expected enabled and the pro one
		// disabled.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, cPM.getComponentEnabledSetting(new ComponentName(m_cApp, "welretro.Orientator.MainActivityFree")));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, cPM.getComponentEnabledSetting(new ComponentName(m_cApp, "welretro.Orientator.MainActivityPro")));
	}

	@Test
	public void changedSettingIsSavedAndServiceRestarted() {
		MainActivity cActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no saved "No sensor" flag, the no-reverse box starts hidden.
		assertEquals(View.GONE, cActivity.findViewById(R.id.CheckBoxNoReverse).getVisibility());

		DrainServices();
		((Spinner)cActivity.findViewById(R.id.SpinnerGravity)).setSelection(5);
		// Spinner selection callbacks are posted to the main looper, so the saved value can only
		// be read after idling; the seek bar and check box below are checked with no idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, m_cPrefs.getInt("Gravity", 0));
		assertEquals(OrientatorService.ACTION_START, NextServiceAction());

		DrainServices();
		((SeekBar)cActivity.findViewById(R.id.SeekBarTransparency)).setProgress(77);
		assertEquals(77, m_cPrefs.getInt("Alpha", 0));
		assertEquals(OrientatorService.ACTION_START, NextServiceAction());

		DrainServices();
		cActivity.findViewById(R.id.CheckBoxNoSensor).performClick();
		assertTrue(m_cPrefs.getBoolean("No sensor", false));
		assertEquals(View.VISIBLE, cActivity.findViewById(R.id.CheckBoxNoReverse).getVisibility());
		assertEquals(OrientatorService.ACTION_START, NextServiceAction());
		// A second click clears the flag and hides the no-reverse box again.
		cActivity.findViewById(R.id.CheckBoxNoSensor).performClick();
		assertEquals(View.GONE, cActivity.findViewById(R.id.CheckBoxNoReverse).getVisibility());
	}

	@Test
	public void startButtonSavesClosesAndStartsService() {
		ActivityController<MainActivity> cController = Robolectric.buildActivity(MainActivity.class).setup();
		((SeekBar)cController.get().findViewById(R.id.SeekBarSize)).setProgress(60);
		// Drained after the size change so that the only start intent left is the one the Start
		// button causes.
		DrainServices();
		cController.get().findViewById(R.id.ButtonStart).performClick();
		assertTrue(cController.get().isFinishing());
		// The preference and the service intent are checked after destroy, so work done while the
		// activity closes is counted too.
		cController.destroy();
		assertEquals(60, m_cPrefs.getInt("Size", 0));
		assertEquals(OrientatorService.ACTION_START, NextServiceAction());
	}

	@Test
	public void stopButtonStopsServiceAndCloses() {
		ActivityController<MainActivity> cController = Robolectric.buildActivity(MainActivity.class).setup();
		DrainServices();
		cController.get().findViewById(R.id.ButtonStop).performClick();
		assertTrue(cController.get().isFinishing());
		cController.destroy();
		// Exactly two stop intents are expected after the click and destroy, and nothing after
		// them.
		assertEquals(OrientatorService.ACTION_STOP, NextServiceAction());
		assertEquals(OrientatorService.ACTION_STOP, NextServiceAction());
		assertNull(NextServiceAction());
	}

	@Test
	public void donationMenuOpensItsAddressesAndAdIsShown() {
		MainActivity cActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout cLayout = cActivity.findViewById(R.id.linearLayoutMain);
		// The ad view is expected as the last child of the main layout.
		assertTrue(cLayout.getChildAt(cLayout.getChildCount() - 1) instanceof AdView);

		// The menu has three entries: the first two both open the DonateHTTP string, and the third
		// opens a market details address for the pro package.
		String[] strArAddress = { cActivity.getString(R.string.DonateHTTP), cActivity.getString(R.string.DonateHTTP), "market://details?id=welretro.OrientatorPro" };
		for (int n = 0; n < strArAddress.length; n++) {
			cActivity.findViewById(R.id.ButtonDonation).performClick();
			AlertDialog cMenu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(3, cMenu.getListView().getCount());
			// Picking an item closes the menu, so each pass opens it again and picks item n.
			shadowOf(cMenu).clickOnItem(n);
			Intent cIntent = shadowOf(cActivity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, cIntent.getAction());
			assertEquals(strArAddress[n], cIntent.getDataString());
		}
	}

	@Test
	public void perAppButtonAsksForUsageAccessWhenNotGranted() {
		AppOpsManager cAppOps = m_cApp.getSystemService(AppOpsManager.class);
		// Setting the usage-stats app op to ignored makes usage access count as not granted.
		shadowOf(cAppOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), m_cApp.getPackageName(), AppOpsManager.MODE_IGNORED);
		MainActivity cActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

		cActivity.findViewById(R.id.ButtonExclude).performClick();
		AlertDialog cDlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cActivity.getString(R.string.Warning), shadowOf(cDlg).getTitle().toString());
		assertEquals(cActivity.getString(R.string.UserUsagePrompt), shadowOf(cDlg).getMessage().toString());
		// Button clicks are handled through posted messages, hence the idle; declining starts no
		// activity.
		cDlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(cActivity).getNextStartedActivity());

		cActivity.findViewById(R.id.ButtonExclude).performClick();
		// Accepting the prompt opens the system usage-access settings screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(cActivity).getNextStartedActivity().getAction());

		// Once the op is allowed, the same button opens ExcludeActivity directly, with no dialog.
		shadowOf(cAppOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), m_cApp.getPackageName(), AppOpsManager.MODE_ALLOWED);
		cActivity.findViewById(R.id.ButtonExclude).performClick();
		assertEquals(ExcludeActivity.class.getName(), shadowOf(cActivity).getNextStartedActivity().getComponent().getClassName());
	}
}

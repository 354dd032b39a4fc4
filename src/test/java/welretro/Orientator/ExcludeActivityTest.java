/*
 * Drives ExcludeActivity, the per-app list, against three fake installed packages and a saved list
 * in the "Common" preferences. Each test builds the activity, then lets its AsyncTasks and
 * main-looper posts finish through Rows. It finds rows by their process text and reads each icon
 * back from the resource id its drawable was made from. The tests cover which saved entries are
 * shown, adding through AddProcessDlg, cycling and removing entries, and what is written back to
 * the preferences when the activity is left.
 */
package welretro.Orientator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ExcludeActivityTest {
	private final Application m_cApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences m_cPrefs = m_cApp.getSharedPreferences("Common", 0);

	@Before
	public void SetUp() {
		// the lists are read in AsyncTasks: run them at once, their results come on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Install("com.example.alpha", "Alpha");
		Install("com.example.beta", "Beta");
		Install("com.example.gamma", "Gamma");
		// Count tells how many indexed Process/Orientation pairs the saved list has. Entry 1 names
		// a package that is not installed, so only beta (0, landscape) and alpha (9, reverse
		// portrait) should appear as rows.
		m_cPrefs.edit().putInt("Count", 3)
				.putString("Process 0", "com.example.beta:main").putInt("Orientation 0", 0)
				.putString("Process 1", "com.example.gone:main").putInt("Orientation 1", 1)
				.putString("Process 2", "com.example.alpha:main").putInt("Orientation 2", 9).commit();
	}

	/**
	 * Registers a package with the shadow package manager; its process name is the package plus
	 * ":main", which is the form the saved list and the rows use.
	 */
	private void Install(String strPackage, String strName) {
		PackageInfo cInfo = new PackageInfo();
		cInfo.packageName = strPackage;
		cInfo.applicationInfo = new ApplicationInfo();
		cInfo.applicationInfo.packageName = strPackage;
		cInfo.applicationInfo.processName = strPackage + ":main";
		cInfo.applicationInfo.nonLocalizedLabel = strName;
		shadowOf(m_cApp.getPackageManager()).installPackage(cInfo);
	}

	/**
	 * Idles first so the AsyncTask results reach the adapter, then runs a measure and layout pass,
	 * because a ListView creates its child views only during layout and getChildCount would be 0
	 * without it. A height of 2000 leaves room for the three rows these tests expect.
	 */
	private ListView Rows(ExcludeActivity cActivity) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView cList = cActivity.findViewById(R.id.listViewApp);
		// lay the list out as a screen would, so that its rows exist
		cList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		cList.layout(0, 0, 480, 2000);
		return cList;
	}

	/**
	 * Searches only the laid-out children; callers use the result directly, so a missing row ends
	 * in a NullPointerException.
	 */
	private View Row(ListView cList, String strProcess) {
		for (int n = 0; n < cList.getChildCount(); n++) {
			View cRow = cList.getChildAt(n);
			if (((TextView)cRow.findViewById(R.id.textProcess)).getText().toString().equals(strProcess))
				return cRow;
		}
		return null;
	}

	/**
	 * Icons are compared by drawable resource id, which the Robolectric shadow records when a
	 * drawable is created from a resource.
	 */
	private int IconOf(View cRow) {
		return shadowOf(((ImageView)cRow.findViewById(R.id.imageOrientation)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsSavedAppsThatAreInstalled() {
		ListView cList = Rows(Robolectric.buildActivity(ExcludeActivity.class).setup().get());
		// Two rows, not three, because the saved entry for com.example.gone has no installed
		// package.
		assertEquals(2, cList.getChildCount());
		View cRow = Row(cList, "com.example.beta:main");
		assertEquals("Beta", ((TextView)cRow.findViewById(R.id.textAppName)).getText().toString());
		assertEquals("com.example.beta", ((TextView)cRow.findViewById(R.id.textPackageName)).getText().toString());
		assertEquals(R.drawable.landscape, IconOf(cRow));
		assertEquals(R.drawable.reverse_portrait, IconOf(Row(cList, "com.example.alpha:main")));
	}

	@Test
	public void addAppDialogAddsAnAppOnceAndCloses() {
		ExcludeActivity cActivity = Robolectric.buildActivity(ExcludeActivity.class).setup().get();
		Rows(cActivity);
		// Gamma is new and alpha is already listed, yet three rows remain at the end, so picking
		// an app that is already listed adds no second row.
		for (String strProcess : new String[] { "com.example.gamma:main", "com.example.alpha:main" }) {
			cActivity.findViewById(R.id.ButtonAddApp).performClick();
			Dialog cDlg = null;
			// Each pass opens a new dialog, so the last AddProcessDlg in the shown list is the
			// current one.
			for (Dialog cShown : ShadowDialog.getShownDialogs())
				if (cShown instanceof AddProcessDlg)
					cDlg = cShown;
			shadowOf(Looper.getMainLooper()).idle();
			ListView cApps = cDlg.findViewById(R.id.listViewApp);
			// The dialog offers every installed application, including the ones Robolectric
			// installs itself, so the expected count comes from the package manager.
			assertEquals(m_cApp.getPackageManager().getInstalledApplications(0).size(), cApps.getAdapter().getCount());
			int nPos = 0;
			// Items are maps with a "Process" key; the loop stops at the first match and would run
			// off the end if the process were absent.
			while (!((Map<?, ?>)cApps.getAdapter().getItem(nPos)).get("Process").equals(strProcess))
				nPos++;
			cApps.performItemClick(null, nPos, nPos);
			assertFalse(cDlg.isShowing());
		}
		ListView cList = Rows(cActivity);
		assertEquals(3, cList.getChildCount());
		// A newly added app starts on the disabled icon.
		assertEquals(R.drawable.disabled, IconOf(Row(cList, "com.example.gamma:main")));
	}

	@Test
	public void orientationIconStepsThroughOrientationsAndRemoveDropsItsRow() {
		ExcludeActivity cActivity = Robolectric.buildActivity(ExcludeActivity.class).setup().get();
		// Beta starts at landscape, and each tap moves one step: reverse portrait, reverse
		// landscape, disabled, portrait, then landscape again after five taps.
		int[] nArIcons = { R.drawable.reverse_portrait, R.drawable.reverse_landscape, R.drawable.disabled, R.drawable.portrait, R.drawable.landscape };
		for (int nIcon : nArIcons) {
			// Rows and Row are looked up afresh for each tap and each check, so the views read
			// always come from the latest layout.
			Row(Rows(cActivity), "com.example.beta:main").findViewById(R.id.imageOrientation).performClick();
			assertEquals(nIcon, IconOf(Row(Rows(cActivity), "com.example.beta:main")));
		}

		ListView cList = Rows(cActivity);
		// The order of the rows comes from the adapter, so the test removes the second row and
		// checks that the first one stays.
		String strKept = ((TextView)cList.getChildAt(0).findViewById(R.id.textProcess)).getText().toString();
		cList.getChildAt(1).findViewById(R.id.imageRemove).performClick();
		cList = Rows(cActivity);
		assertEquals(1, cList.getChildCount());
		assertEquals(strKept, ((TextView)cList.getChildAt(0).findViewById(R.id.textProcess)).getText().toString());
	}

	@Test
	public void leavingSavesTheListForTheService() {
		// backing out before the list is read keeps the saved one
		ShadowPausedAsyncTask.overrideExecutor(cTask -> { });
		ActivityController<ExcludeActivity> cController = Robolectric.buildActivity(ExcludeActivity.class).setup();
		cController.get().finish();
		cController.pause().stop().destroy();
		assertEquals(3, m_cPrefs.getInt("Count", 0));

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		m_cPrefs.edit().putBoolean("Start after reboot", true).commit();
		cController = Robolectric.buildActivity(ExcludeActivity.class).setup();
		// Alpha is removed and beta goes from landscape to reverse portrait (9), so a single entry
		// with orientation 9 must be saved and the old index-2 keys must be gone.
		Row(Rows(cController.get()), "com.example.alpha:main").findViewById(R.id.imageRemove).performClick();
		Row(Rows(cController.get()), "com.example.beta:main").findViewById(R.id.imageOrientation).performClick();
		cController.get().finish();
		cController.pause().stop().destroy();
		assertEquals(1, m_cPrefs.getInt("Count", 0));
		assertEquals("com.example.beta:main", m_cPrefs.getString("Process 0", ""));
		assertEquals(9, m_cPrefs.getInt("Orientation 0", 0));
		assertFalse(m_cPrefs.contains("Process 2"));
		// Saving the list leaves other keys, such as "Start after reboot", in place.
		assertTrue(m_cPrefs.getBoolean("Start after reboot", false));

		shadowOf(Looper.getMainLooper()).idle();
		long nNow = SystemClock.uptimeMillis();
		// A zero time shows the main looper has nothing scheduled before the service starts.
		assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
		Robolectric.buildService(OrientatorService.class, new Intent(OrientatorService.ACTION_START)).create().startCommand(0, 1);
		// nothing was due; now its per-app polling is, in a second
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() >= nNow + 1000);
	}
}

package welretro.Orientator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context m_cContext = RuntimeEnvironment.getApplication();

	@Test
	public void opensWithSavedSettingsAndStartsService() {
		m_cContext.getSharedPreferences("Common", 0).edit().putInt("Gravity", 3).putInt("Size", 48)
				.putInt("Alpha", 100).putBoolean("No sensor", true).commit();
		MainActivity cActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(3, ((Spinner)cActivity.findViewById(R.id.SpinnerGravity)).getSelectedItemPosition());
		assertEquals(48, ((SeekBar)cActivity.findViewById(R.id.SeekBarSize)).getProgress());
		assertEquals(100, ((SeekBar)cActivity.findViewById(R.id.SeekBarTransparency)).getProgress());
		assertTrue(((CheckBox)cActivity.findViewById(R.id.CheckBoxNoSensor)).isChecked());
		assertEquals(View.VISIBLE, cActivity.findViewById(R.id.CheckBoxNoReverse).getVisibility());

		Intent cIntent = shadowOf(cActivity).getNextStartedService();
		assertEquals(OrientatorService.class.getName(), cIntent.getComponent().getClassName());
		assertEquals(OrientatorService.ACTION_START, cIntent.getAction());
		PackageManager cPM = m_cContext.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, cPM.getComponentEnabledSetting(new ComponentName(m_cContext, "welretro.Orientator.MainActivityFree")));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, cPM.getComponentEnabledSetting(new ComponentName(m_cContext, "welretro.Orientator.MainActivityPro")));
	}
}

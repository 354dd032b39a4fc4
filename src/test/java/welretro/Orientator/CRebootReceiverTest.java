/*
 * Checks that a boot-completed broadcast starts OrientatorService with ACTION_START only after the
 * "Common" preferences hold "Start after reboot" as true; with no flag saved, nothing is started.
 */
package welretro.Orientator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CRebootReceiverTest {
	private final Application m_cApp = RuntimeEnvironment.getApplication();

	private Intent Boot() {
		m_cApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so without this idle the receiver would not
		// have run and Boot would always return null.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(m_cApp).getNextStartedService();
	}

	@Test
	public void bootStartsServiceOnlyWhenAskedTo() {
		assertNull(Boot());

		m_cApp.getSharedPreferences("Common", 0).edit().putBoolean("Start after reboot", true).commit();
		Intent cIntent = Boot();
		assertEquals(OrientatorService.class.getName(), cIntent.getComponent().getClassName());
		assertEquals(OrientatorService.ACTION_START, cIntent.getAction());
	}
}

/*
 * At boot completion, starts OrientatorService with ACTION_START, but only when the "Start after
 * reboot" flag in the "Common" preferences is set.
 */
package welretro.Orientator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CRebootReceiver extends BroadcastReceiver
{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		    if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
		    {
		    	SharedPreferences cPrefs = context.getSharedPreferences("Common", 0);
		    	// The flag defaults to false, so nothing starts until it has been stored as true.
		    	if(cPrefs.getBoolean("Start after reboot", false)) {
		    		try {
						Intent cIntent = new Intent(context, OrientatorService.class);
						cIntent.setAction(OrientatorService.ACTION_START);
						context.startService(cIntent);
		    		} catch(Exception ex) {
		    		}
		    	}
		    }
		}
}

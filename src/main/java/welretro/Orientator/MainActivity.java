/*
 * Settings screen for the orientation service, storing every option in the "Common" preferences
 * file and driving OrientatorService through intents. onCreate loads the stored values into the
 * controls, then attaches the activity as their listener; after that, every control change writes
 * all values back and resends ACTION_START. The Start and Stop buttons only set m_bStartService
 * and finish, and onDestroy then starts or stops the service. A package name containing "Pro"
 * hides the donation button, skips the banner and chooses which launcher entry is enabled.
 */
package welretro.Orientator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The activity is the listener for every control, so all their events arrive in the handlers
 * below, and most of them end in SavePrefs then StartService.
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{
	private Spinner m_cGravity;
	private SeekBar m_cSeekBarSize;
	private SeekBar m_cSeekBarTransparency;
	private CheckBox m_cCheckBoxChangeAxis;
	private CheckBox m_cCheckBoxRunOnReboot;
	private CheckBox m_cCheckFullScreen;
	private CheckBox m_cCheckNoSensor;
	private CheckBox m_cCheckNoReverse;
	
	private Button m_btnDonation;
	
	/**
	 * Read only in onDestroy; it starts as true, so leaving with Back keeps the service running,
	 * and only the Stop button sets it false.
	 */
	private boolean m_bStartService=true;
	
	/**
	 * Stays null in the Pro package because no banner is built there, so onDestroy checks it
	 * before destroy.
	 */
	private AdView adView;
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        m_cGravity=(Spinner)findViewById(R.id.SpinnerGravity);
        m_cSeekBarSize=(SeekBar)findViewById(R.id.SeekBarSize);
        m_cSeekBarTransparency=(SeekBar)findViewById(R.id.SeekBarTransparency);
        m_cCheckBoxChangeAxis=(CheckBox)findViewById(R.id.CheckBoxChangeAxis);
        m_cCheckBoxRunOnReboot=(CheckBox)findViewById(R.id.CheckBoxrunOnReboot);
        m_cCheckFullScreen=(CheckBox)findViewById(R.id.CheckBoxFullScreen);
        m_cCheckNoSensor=(CheckBox)findViewById(R.id.CheckBoxNoSensor);
        m_cCheckNoReverse=(CheckBox)findViewById(R.id.CheckBoxNoReverse);
        
		// On first run the defaults apply: Gravity 0, Size 32, Alpha 255 and all checkboxes off;
		// these keys must match the ones SavePrefs writes.
		SharedPreferences cPrefs=getSharedPreferences("Common", MODE_PRIVATE);
		m_cGravity.setSelection(cPrefs.getInt("Gravity", 0));
		m_cSeekBarSize.setProgress(cPrefs.getInt("Size", 32));
		m_cSeekBarTransparency.setProgress(cPrefs.getInt("Alpha", 255));
		m_cCheckBoxChangeAxis.setChecked(cPrefs.getBoolean("Change axis", false));
		m_cCheckBoxRunOnReboot.setChecked(cPrefs.getBoolean("Start after reboot", false));
		m_cCheckFullScreen.setChecked(cPrefs.getBoolean("Fullscreen", false));
		m_cCheckNoSensor.setChecked(cPrefs.getBoolean("No sensor", false));
		m_cCheckNoReverse.setChecked(cPrefs.getBoolean("No reverse", false));
		// No-reverse is shown only when no-sensor is checked on GINGERBREAD (API 9) or later;
		// GetSDKVersion returns 0 on failure, so such a device is treated as older and the box
		// stays hidden.
		if(GetSDKVersion()>=Build.VERSION_CODES.GINGERBREAD)
		{
			if(m_cCheckNoSensor.isChecked()==true)
				m_cCheckNoReverse.setVisibility(View.VISIBLE);
			else
				m_cCheckNoReverse.setVisibility(View.GONE);
		}
		else
			m_cCheckNoReverse.setVisibility(View.GONE);
		
		// Listeners are attached after the values are restored, so the setChecked and setProgress
		// calls above do not each trigger a save and a service restart.
		m_cGravity.setOnItemSelectedListener(this);
		m_cSeekBarSize.setOnSeekBarChangeListener(this);
		m_cSeekBarTransparency.setOnSeekBarChangeListener(this);
		m_cCheckBoxChangeAxis.setOnCheckedChangeListener(this);
		m_cCheckBoxRunOnReboot.setOnCheckedChangeListener(this);
		m_cCheckFullScreen.setOnCheckedChangeListener(this);
		m_cCheckNoSensor.setOnCheckedChangeListener(this);
		m_cCheckNoReverse.setOnCheckedChangeListener(this);
		
		findViewById(R.id.ButtonStart).setOnClickListener(this);
		findViewById(R.id.ButtonStop).setOnClickListener(this);
		findViewById(R.id.ButtonExclude).setOnClickListener(this);
		m_btnDonation=(Button)findViewById(R.id.ButtonDonation); 
		m_btnDonation.setOnClickListener(this);
		// Registering the button for a context menu lets onClick open that menu with a normal tap.
		m_btnDonation.setOnCreateContextMenuListener(this);
		
		//if running Pro, remove donation button
		if(getPackageName().indexOf("Pro")>=0)
			m_btnDonation.setVisibility(View.GONE);
		else
		{
			// Create the adView
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.setAdSize(AdSize.BANNER);

			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutMain);

			// Add the adView to it
			layout.addView(adView);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		
		//run service to support changes before exiting
		SavePrefs();
		StartService();
		
		SetAppIcon();
    }
    
    @SuppressLint("NewApi")
	private void CheckUsagePermission()
	{
		// From LOLLIPOP on, the usage-stats app op must be MODE_ALLOWED; any other mode shows the
		// prompt instead of opening ExcludeActivity. If any call here throws, the exception is
		// swallowed and nothing opens.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
		{
			try
			{
				AppOpsManager appOps=(AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
				int mode=appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
				boolean granted=(mode==AppOpsManager.MODE_ALLOWED); 
		        
		        if(granted==false)
		        {
					AlertDialog.Builder cDlg=new AlertDialog.Builder(this);
		        	cDlg.setTitle(R.string.Warning);
		        	cDlg.setMessage(R.string.UserUsagePrompt);
		        	cDlg.setPositiveButton(R.string.LabelOK, new DialogInterface.OnClickListener()
		        	{
						public void onClick(DialogInterface dialog, int which)
						{
							// This only opens the system usage-access screen; once access is
							// granted the user has to press Exclude again to reach
							// ExcludeActivity.
							MainActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
						}
		        	});
		        	cDlg.setNegativeButton(R.string.LabelCancel, new DialogInterface.OnClickListener()
		        	{
						public void onClick(DialogInterface dialog, int which)
						{
						}
		        	});
		        	cDlg.create().show();
		        }
		        else
		        	startActivity(new Intent(this, ExcludeActivity.class));
			}
			catch(Exception e){}
		}
		else
			startActivity(new Intent(this, ExcludeActivity.class));
	}
    
    public void onDestroy()
    {
    	if(adView!=null)
    		adView.destroy();
    	
    	//if being exited for real, start/stop service
    	if(isFinishing()==true)
    	{
    		// Saving before the start or stop intent lets the service see the final values.
    		SavePrefs();
    		
    		if(m_bStartService==true)
    			StartService();
    		else
    			StopService();
    	}
    	
    	super.onDestroy();
    }
    
	private void SavePrefs()
	{
		// Writes all eight keys every time, and commit writes them synchronously, so the values
		// are stored before the StartService call that follows.
		SharedPreferences.Editor cPrefs=getSharedPreferences("Common", MODE_PRIVATE).edit();
		cPrefs.putInt("Gravity", m_cGravity.getSelectedItemPosition());
		cPrefs.putInt("Size", m_cSeekBarSize.getProgress());
		cPrefs.putInt("Alpha", m_cSeekBarTransparency.getProgress());
		cPrefs.putBoolean("Change axis", m_cCheckBoxChangeAxis.isChecked());
		cPrefs.putBoolean("Start after reboot", m_cCheckBoxRunOnReboot.isChecked());
		cPrefs.putBoolean("Fullscreen", m_cCheckFullScreen.isChecked());
		cPrefs.putBoolean("No sensor", m_cCheckNoSensor.isChecked());
		cPrefs.putBoolean("No reverse", m_cCheckNoReverse.isChecked());
		cPrefs.commit();
	}
	
	private void StartService()
	{
		try
		{
			Intent cIntent=new Intent(this, OrientatorService.class);
			// The same ACTION_START intent both launches the service and signals a settings
			// change. Every caller runs SavePrefs first.
			cIntent.setAction(OrientatorService.ACTION_START);
			startService(cIntent);
		}
		catch(Exception e){}
	}
	
	private void StopService()
	{
		try
		{
			Intent cIntent=new Intent(this, OrientatorService.class);
			// The stop request is sent through startService with ACTION_STOP rather than
			// stopService, so stopping is left to the service itself.
			cIntent.setAction(OrientatorService.ACTION_STOP);
			startService(cIntent);
		}
		catch(Exception e){}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		SavePrefs();
		StartService();
	}

	public void onNothingSelected(AdapterView<?> parent) {}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.ButtonExclude:
		{
			CheckUsagePermission();
			break;
		}
		
		// The service is not started here; finish leads to onDestroy, which saves again and calls
		// StartService because the flag is true.
		case R.id.ButtonStart:
            SavePrefs();
            m_bStartService=true;
            finish();
			break;
			
		case R.id.ButtonStop:
			// The stop intent goes out at once, and onDestroy sends it a second time because the
			// flag is now false.
			StopService();
            m_bStartService=false;
            finish();
			break;
			
		case R.id.ButtonDonation:
		{
			m_btnDonation.showContextMenu();
			break;
		}
		}
	}

	/**
	 * Called for every step while dragging and for programmatic changes alike, since bFromUser is
	 * not checked, so each step commits and resends the start intent.
	 */
	public void onProgressChanged(SeekBar cSeekBar, int iProgress, boolean bFromUser)
	{
		SavePrefs();
		StartService();
	}

	public void onStartTrackingTouch(SeekBar cSeekBar) {}
	public void onStopTrackingTouch(SeekBar cSeekBar) {}
	
	public void onCheckedChanged(CompoundButton cButton, boolean bChecked)
	{
		switch(cButton.getId())
		{
		case R.id.CheckBoxNoSensor:
		{
			// Hiding no-reverse keeps its checked state, and SavePrefs below still stores that
			// value.
			if(GetSDKVersion()>=Build.VERSION_CODES.GINGERBREAD)
			{
				if(m_cCheckNoSensor.isChecked()==true)
					m_cCheckNoReverse.setVisibility(View.VISIBLE);
				else
					m_cCheckNoReverse.setVisibility(View.GONE);
			}
			else
				m_cCheckNoReverse.setVisibility(View.GONE);
			
			break;
		}
		}
		
		SavePrefs();
		StartService();
	}
	
	/**
	 * Each item opens a view intent; the try block swallows the exception thrown when no app can
	 * handle the URI, and returning true marks the click as handled.
	 */
	public void onCreateContextMenu(ContextMenu cMenu, View v, ContextMenu.ContextMenuInfo cMenuInfo)
	{
		//donate page
		cMenu.add(R.string.AdvDonation).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
                Intent i=new Intent(Intent.ACTION_VIEW);
                Uri u=Uri.parse(MainActivity.this.getResources().getString(R.string.DonateHTTP));
                i.setData(u);
                try
                {
                	MainActivity.this.startActivity(i);
                }
                catch(Exception e){}
                
                return true;
			}
		});
		
		//donate through paypal
		cMenu.add(R.string.PaypalDonation).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
                Intent i=new Intent(Intent.ACTION_VIEW);
                Uri u=Uri.parse(MainActivity.this.getResources().getString(R.string.DonateHTTP));
                i.setData(u);
                try
                {
                	MainActivity.this.startActivity(i);
                }
                catch(Exception e){}
                
                return true;
			}
		});
		
		//Pro on Play Store
		cMenu.add(R.string.BuyPro).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
                Intent i=new Intent(Intent.ACTION_VIEW);
                // Opens the store listing of the Pro package through the market: scheme.
                Uri u=Uri.parse("market://details?id=welretro.OrientatorPro");
                i.setData(u);
                try
                {
                	MainActivity.this.startActivity(i);
                }
                catch(Exception e){}
                
                return true;
			}
		});
	}
	
	//reads SDK_INT by reflection, 0 if unavailable
	private int GetSDKVersion()
	{
		int i=0;
		try
		{
			// SDK_INT is a static field, so getInt takes a null receiver.
			i=Build.VERSION.class.getField("SDK_INT").getInt(null);
		}
		catch(Exception e){}
		return i;
	}
	
	/**
	 * Runs on each onCreate and enables one of two launcher components, MainActivityPro or
	 * MainActivityFree, chosen by the same "Pro" test, while disabling the other so only one entry
	 * shows. DONT_KILL_APP keeps this process alive during the change, and failures such as an
	 * undeclared component are only printed.
	 */
	protected void SetAppIcon()
	{
		try
		{
			PackageManager cPM=getPackageManager();
			String strPN=getPackageName();
			if(strPN.indexOf("Pro")>=0)
			{
		        cPM.setComponentEnabledSetting(new ComponentName(strPN, strPN+".MainActivityPro"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		        cPM.setComponentEnabledSetting(new ComponentName(strPN, strPN+".MainActivityFree"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
			else
			{
		        cPM.setComponentEnabledSetting(new ComponentName(strPN, strPN+".MainActivityFree"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		        cPM.setComponentEnabledSetting(new ComponentName(strPN, strPN+".MainActivityPro"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}

/*
 * Keeps a small floating button above all apps, and the screen orientation requested by its window
 * sets the orientation of the whole display. A start intent reads settings from shared
 * preferences, adds the button and enters the foreground; when per-app rules exist, it also starts
 * a one-second poll of the foreground package. Any other intent tears the button down and stops
 * the service. A tap either cycles through fixed orientations or takes one accelerometer reading,
 * and a long press releases the lock; each change goes through SetOrientation, which also
 * remembers what the user chose. The poll applies a listed app's orientation or falls back to the
 * last user choice, and a screen on/off receiver pauses and resumes it.
 */
package welretro.Orientator;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class OrientatorService extends Service implements View.OnClickListener, View.OnLongClickListener, SensorEventListener {
	/**
	 * handleCommand treats only ACTION_START, compared case-insensitively, as a start; any other
	 * action stops the service.
	 */
	static public String ACTION_START = "welretro.StartOrientatorService";
	static public String ACTION_STOP = "welretro.StopOrientatorService";
	private WindowManager m_cWM = null;
	private SensorManager m_cSensorManager = null;
	private ImageButton m_cButton = null;
	/**
	 * When set, onSensorChanged turns the accelerometer's x/y axes a quarter turn before it
	 * classifies the reading.
	 */
	private boolean m_bChangeAxis = false;
	private boolean m_bNoSensor = false;
	private boolean m_bNoReverse = false;
	private int m_nAlpha = 255;
	/**
	 * Last orientation chosen by tap, sensor or long press; the poll returns to it when the
	 * foreground app has no rule of its own.
	 */
	private int m_nLastOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private Handler m_cHandler = new Handler();
	/**
	 * Package found on the previous poll; the poll reapplies rules only when the foreground
	 * package differs from this.
	 */
	private String m_strLastRunningActivity = "";
	/**
	 * Parallel lists built in Initialize: the orientation at index n belongs to the package at
	 * index n.
	 */
	private Vector<String> m_strArProcess = new Vector<String>();
	private Vector<Integer> m_nArOrientation = new Vector<Integer>();
	private CScreenOnOffReceiver m_cScreenReceiver = new CScreenOnOffReceiver();

    private ActivityManager m_cAM;
    private Drawable m_cDrawableRotate;
	private Drawable m_cDrawableDisabled;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    /**
     * Parameter types used by onCreate to look up the foreground methods through reflection.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
        boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class};

    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused on every reflective call.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Swallows every exception, including one from a null method, so a failed foreground call
     * leaves the service running without foreground status.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
			method.invoke(this, args);
        }
		catch (Exception e) {
		}
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back onto the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (Exception e) {
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}
            return;
        }

        // Fall back onto the old API.
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }
    
	@Override
    public void onCreate() {
        try {
            // If both modern methods resolve, onCreate returns and setForeground is never looked
            // up; if either is missing, both are cleared and the older method is tried, and with
            // neither present creation fails.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
            return;
        } catch (Exception e) {
        	mStopForeground = null;
        	mStartForeground = null;
        }
        try {
            mSetForeground = getClass().getMethod("setForeground",
                    mSetForegroundSignature);
        } catch (Exception e) {
        	throw new IllegalStateException(
                    "OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }
    /**
     * Older start callback; it hands the intent to handleCommand just as onStartCommand does.
     */
    public void onStart(Intent intent, int startId) {
    	
        if (intent != null)
			handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null)
			handleCommand(intent);

        // If the system kills and restarts the service, the last intent is delivered again, so the
        // button and its settings are rebuilt.
        return START_REDELIVER_INTENT;
    }

    private void handleCommand(Intent intent) {
		if (intent == null)
			stopSelf();
		else {
			String strAction = intent.getAction();
			if (strAction.equalsIgnoreCase(ACTION_START)) {
				// Removes any existing button first, so a repeated start replaces the overlay
				// instead of stacking a second one.
				if (m_cWM != null)
					m_cWM.removeView(m_cButton);
		    	m_cWM = null;
				Initialize();
				// Pause app polling while the screen is off
	        	IntentFilter cFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	        	cFilter.addAction(Intent.ACTION_SCREEN_OFF);
	        	registerReceiver(m_cScreenReceiver, cFilter);
			}
			else {
				// Cancels the poll before removing the button, so no queued run touches the button
				// after it is gone. unregisterReceiver throws when the receiver was never
				// registered, so the stop path ignores that.
				m_cHandler.removeCallbacks(m_cTaskRunnable);
				if (m_cWM != null)
					m_cWM.removeView(m_cButton);
		    	m_cWM = null;
		    	try {
					unregisterReceiver(m_cScreenReceiver);
				} catch (Exception e) { }
				stopSelf();
			}
		}
    }
    
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageButtonChange) {
			if (m_bNoSensor) {
				// Cycle with reverse allowed: LANDSCAPE → REVERSE_PORTRAIT → REVERSE_LANDSCAPE →
				// PORTRAIT → LANDSCAPE. With "No reverse" set or before Gingerbread, it alternates
				// LANDSCAPE → PORTRAIT → LANDSCAPE, because PORTRAIT and UNSPECIFIED fall to the
				// default.
				int nOrientation = ((WindowManager.LayoutParams)m_cButton.getLayoutParams()).screenOrientation;
				switch (nOrientation) {
					case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
						nOrientation = GetSDKVersion() >= Build.VERSION_CODES.GINGERBREAD && !m_bNoReverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
						nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
						nOrientation = GetSDKVersion() >= Build.VERSION_CODES.GINGERBREAD && !m_bNoReverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					default:
						nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;					
				}
				SetOrientation(nOrientation, true);
			}
			else {
				// One-shot reading: a listener goes on every accelerometer, and onSensorChanged
				// unregisters it at the first event.
				if (m_cSensorManager == null)
					m_cSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			    List<Sensor> cArSensors = m_cSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			    for (int n = 0; n < cArSensors.size(); n++)
			    	m_cSensorManager.registerListener(this, cArSensors.get(n), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	@Override
	public boolean onLongClick(View v) {
		// UNSPECIFIED releases the lock; it is recorded as the user's choice, so the poll also
		// falls back to free rotation.
		SetOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, true);
		return true;
	}

	private void Initialize() {
	    SharedPreferences cPrefs = getSharedPreferences("Common", Context.MODE_PRIVATE);

	    // Gravity picks one of eight button positions, Size is the button's width and height in
	    // pixels, and Alpha (0–255) is applied to both icons.
	    int nGravity = cPrefs.getInt("Gravity", 0);
		int nSize = cPrefs.getInt("Size", 32);
		m_nAlpha = cPrefs.getInt("Alpha", 255);
		m_bChangeAxis = cPrefs.getBoolean("Change axis", false);
		m_bNoSensor = cPrefs.getBoolean("No sensor", false);
		m_bNoReverse = cPrefs.getBoolean("No reverse", false);
		boolean bFullScreen = cPrefs.getBoolean("Fullscreen", false);
		int nCount = cPrefs.getInt("Count", 0);
		m_strArProcess.clear();
		m_nArOrientation.clear();
		// Rules are stored as "Process n"/"Orientation n" pairs for n below Count; a missing
		// orientation defaults to UNSPECIFIED.
		for (int n = 0; n < nCount; n++) {
			m_strArProcess.add(cPrefs.getString(String.format("Process %d", n), ""));
			m_nArOrientation.add(cPrefs.getInt(String.format("Orientation %d", n), ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
			Log.e("Orientator", String.format("%s, %d", m_strArProcess.get(n), m_nArOrientation.get(n)));
		}

	    LayoutInflater cInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		m_cButton = (ImageButton)cInflater.inflate(R.layout.screen, null);
		m_cButton.setOnClickListener(this);
		m_cButton.setOnLongClickListener(this);
		// mutate() gives this drawable its own state, so setAlpha does not change other drawables
		// loaded from the same resource.
		Drawable cDrawable = getResources().getDrawable(R.drawable.disabled).mutate();
		cDrawable.setAlpha(m_nAlpha);
		m_cButton.setImageDrawable(cDrawable);
		// The window is not focusable and not touch-modal, so keys and touches outside the button
		// still reach the app underneath.
		int nFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		if (bFullScreen)
			nFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	    m_cWM = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// A system-level window floats over every app; since WRAP_CONTENT is replaced by nSize
		// just below, the window is a fixed nSize×nSize square.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				nFlags,
				PixelFormat.TRANSPARENT);
		lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		lp.width = nSize;
		lp.height = nSize;
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		// Positions run clockwise from the top-left: 0 top-left, 2 top-right, 4 bottom-right, 6
		// bottom-left, with odd codes at the edge midpoints between them. Any other value leaves
		// the gravity at its default.
		switch (nGravity) {
			case 0: lp.gravity = Gravity.TOP | Gravity.LEFT; break;
			case 1: lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; break;
			case 2: lp.gravity = Gravity.TOP | Gravity.RIGHT; break;
			case 3: lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT; break;
			case 4: lp.gravity = Gravity.BOTTOM|Gravity.RIGHT; break;
			case 5: lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; break;
			case 6: lp.gravity = Gravity.BOTTOM | Gravity.LEFT; break;
			case 7: lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT; break;
		}

		try { m_cWM.addView(m_cButton, lp); }
		catch (Exception e) {
			// the window type or its permission was refused: there is no button, so stop
			Log.e("Orientator", "Cannot show the button", e);
			m_cWM = null;
			m_cHandler.removeCallbacks(m_cTaskRunnable);
			stopSelf();
			return;
		}
		// Loaded only after the button is added; both icons get the same alpha as the initial one.
		m_cDrawableRotate = getResources().getDrawable(R.drawable.rotate).mutate();
		m_cDrawableRotate.setAlpha(m_nAlpha);
		m_cDrawableDisabled = getResources().getDrawable(R.drawable.disabled).mutate();
		m_cDrawableDisabled.setAlpha(m_nAlpha);

		// The foreground call uses app_name's resource id as the notification id.
		startForegroundCompat(R.string.app_name, new Notification());
		m_cHandler.removeCallbacks(m_cTaskRunnable);
		// With no per-app rules, the poll is not started here.
		if (m_strArProcess.size() > 0)
			m_cHandler.postDelayed(m_cTaskRunnable, 1000);
	    m_cAM = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    m_strLastRunningActivity = "";
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Unregisters before handling the event, so only this first reading is used.
		m_cSensorManager.unregisterListener(this);
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Quarter-turn swap: a reading of (x=9.8, y=0.3) becomes (x=0.3, y=-9.8).
			if (m_bChangeAxis) {
				float fY = event.values[1];
				event.values[1] = -event.values[0];
				event.values[0] = fY;
			}
			int nOrientation;
			// The axis with the larger magnitude wins, and ties go to portrait. For example,
			// (x=0.5, y=9.8) gives PORTRAIT, and (x=-9.8, y=0.3) gives REVERSE_LANDSCAPE on
			// Gingerbread or later but LANDSCAPE before it.
			if (Math.abs(event.values[1]) >= Math.abs(event.values[0]))
				nOrientation = GetSDKVersion() >= Build.VERSION_CODES.GINGERBREAD && event.values[1] < 0 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else
				nOrientation = GetSDKVersion() >= Build.VERSION_CODES.GINGERBREAD && event.values[0] < 0 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			SetOrientation(nOrientation, true);
		}
	}

	/**
	 * Updates the window and icon only when the orientation actually changes; the icon shows the
	 * disabled image for UNSPECIFIED and the rotate image otherwise. Only calls with bByUser set
	 * overwrite m_nLastOrientation, so automatic rule changes can be undone later.
	 */
	private void SetOrientation(int nOrientation, boolean bByUser) {
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams)m_cButton.getLayoutParams();
		if (lp.screenOrientation != nOrientation) {
			Drawable cDrawable = m_cDrawableRotate;
	        lp.screenOrientation = nOrientation;
	        m_cWM.updateViewLayout(m_cButton, lp);
	        if (lp.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
	    		cDrawable = m_cDrawableDisabled;
			m_cButton.setImageDrawable(cDrawable);		
		}
		if (bByUser)
	       	m_nLastOrientation = nOrientation;		
	}
	/**
	 * Reads SDK_INT through reflection and returns 0 when it cannot, which makes every Gingerbread
	 * check false and rules out the reverse orientations.
	 */
	private int GetSDKVersion() {
		int nVersion;
		try {
			Field cField = Build.VERSION.class.getField("SDK_INT");
			nVersion = cField.getInt(null);
		}
		catch (Exception e1) { nVersion = 0; }		
		return nVersion;
	}
	/**
	 * Stops the poll while the screen is off and restarts it one second after the screen turns on.
	 */
	private class CScreenOnOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
				m_cHandler.removeCallbacks(m_cTaskRunnable);
				m_cHandler.postDelayed(m_cTaskRunnable, 1000);
			}
			if (strAction.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
				m_cHandler.removeCallbacks(m_cTaskRunnable);
			}
		}
	}
	private Runnable m_cTaskRunnable = new Runnable() {
		@Override
		public void run() {
			// Drops any queued copy, so only the repost at the end remains pending.
			m_cHandler.removeCallbacks(m_cTaskRunnable);
			if (m_strArProcess.size() > 0) {
				try {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						// Before Lollipop, the first running task is taken as the foreground app.
						List<ActivityManager.RunningTaskInfo> cArTasks = m_cAM.getRunningTasks(1);
						if (cArTasks != null && cArTasks.size() > 0) {
							ActivityManager.RunningTaskInfo cCurTask = cArTasks.get(0);
							String strPackage = cCurTask.topActivity.getPackageName();
							if (!strPackage.equals(m_strLastRunningActivity)) {
								m_strLastRunningActivity = strPackage;
								int nIndex = m_strArProcess.indexOf(m_strLastRunningActivity);
								// Example: the user locks LANDSCAPE and a listed app mapped to
								// PORTRAIT comes to the front, so PORTRAIT is applied. When an
								// unlisted app follows, LANDSCAPE is restored.
								int nOrientation = m_nLastOrientation;
								if (nIndex != -1)
									nOrientation = m_nArOrientation.get(nIndex);
								WindowManager.LayoutParams lp = (WindowManager.LayoutParams)m_cButton.getLayoutParams();
								if (lp.screenOrientation != nOrientation)
									SetOrientation(nOrientation, false);
							}
						}
					}else {
						// From Lollipop on, the foreground package comes from usage statistics; an
						// empty result equals a blank last package and so changes nothing.
						String strPackage = getTopActivtyFromLolipopOnwards();
						if(!strPackage.equals(m_strLastRunningActivity)) {
							m_strLastRunningActivity = strPackage;
							int nIndex = m_strArProcess.indexOf(m_strLastRunningActivity);
							int nOrientation = m_nLastOrientation;
							if (nIndex != -1)
								nOrientation = m_nArOrientation.get(nIndex);
							WindowManager.LayoutParams lp = (WindowManager.LayoutParams) m_cButton.getLayoutParams();
							if (lp.screenOrientation != nOrientation)
								SetOrientation(nOrientation, false);
						}
					}
				}
				catch (Exception e) { }
			}
			// Reposts on every run, with an empty rule list too, so polling continues until it is
			// cancelled.
			m_cHandler.postDelayed(m_cTaskRunnable, 1000);
		}
	};

	@SuppressLint("NewApi")
	private String getTopActivtyFromLolipopOnwards(){
		// Returns "" when no usage data is available or the platform is older than Lollipop.
		String topPackageName ="";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
			long time = System.currentTimeMillis();
			// Asks for daily-interval stats over the last ten seconds only.
			List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);
			if (stats != null) {
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : stats) {
					// Keyed by last-used time, so lastKey() is the most recently used package;
					// when two entries share a timestamp, the later entry replaces the earlier
					// one.
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
				}
				if (mySortedMap != null && !mySortedMap.isEmpty()) {
					topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
					Log.e("TopPackage Name", topPackageName);
				}
			}
		}
		return topPackageName;
	}

}

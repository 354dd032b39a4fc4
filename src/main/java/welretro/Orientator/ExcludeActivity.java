/*
 * Edits a list of process names, each paired with a screen orientation, kept in the "Common"
 * preferences as "Count" plus indexed "Process n" and "Orientation n" entries. On create, a
 * background task reads those entries, matches them against installed applications and shows one
 * row per match. Rows can be added through AddProcessDlg, cycled through orientations by tapping
 * their orientation icon, or removed. Each edit changes m_cArItems, which the adapter shares, then
 * refreshes the list. The whole list is written back only when the activity is finishing.
 */
package welretro.Orientator;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ExcludeActivity extends Activity implements View.OnClickListener
{
	private ListView m_cListView;
	/**
	 * Row maps keyed "Image", "Package", "Name", "Process" and "Orientation", the last an
	 * ActivityInfo SCREEN_ORIENTATION value. The order of this list decides the indexes SavePrefs
	 * writes.
	 */
	private List<Map<String, ?>> m_cArItems = new Vector<Map<String, ?>>();
	private Drawable m_cDrawPortrait;
	private Drawable m_cDrawLandscape;
	private Drawable m_cDrawReversePortrait;
	private Drawable m_cDrawReverseLandscape;
	private Drawable m_cDrawUnspecified;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.exclude_app);
		
		m_cListView = (ListView) findViewById(R.id.listViewApp);
		
		m_cDrawUnspecified = getResources().getDrawable(R.drawable.disabled);
		m_cDrawPortrait = getResources().getDrawable(R.drawable.portrait);
		m_cDrawLandscape = getResources().getDrawable(R.drawable.landscape);
		m_cDrawReversePortrait = getResources().getDrawable(R.drawable.reverse_portrait);
		m_cDrawReverseLandscape = getResources().getDrawable(R.drawable.reverse_landscape);
		
		new ReadAppsTask().execute();
		// The banner is built only when the package name lacks "Pro". It is appended to the list's
		// parent, which must be a LinearLayout for the cast to work.
		if(getPackageName().indexOf("Pro") == -1) {
			// Create the adView.
		    adView = new AdView(this);
		    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    adView.setAdSize(AdSize.BANNER);
			LinearLayout layout = (LinearLayout) m_cListView.getParent();
		    layout.addView(adView);
		 		    
		    // Initiate a generic request to load it with an ad.
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		}
	}
	   
	@Override
	public void onDestroy() {
		if(adView != null)
			adView.destroy();
		// Saving only when finishing skips restarts caused by configuration changes. The adapter
		// check skips exits made before loading finished, when m_cArItems is still empty and would
		// erase the stored list.
		if(isFinishing() && m_cListView.getAdapter() != null) {
			SavePrefs();		
		}
		super.onDestroy();
	}
	   	
	private void SavePrefs() {
	       SharedPreferences.Editor cPrefs = getSharedPreferences("Common", 0).edit();
	       // Entries for the old Count are removed first. For example, with 3 stored and 2 rows
	       // left, indexes 0 to 2 are removed and 0 and 1 are rewritten, so index 2 does not
	       // linger. Within one editor, a later put on the same key wins over the earlier remove.
	       for (int n = getSharedPreferences("Common", 0).getInt("Count", 0) - 1; n >= 0; n--)
	    	   cPrefs.remove(String.format("Process %d", n)).remove(String.format("Orientation %d", n));
	       Map cMap;
	       String strValue;
	       int nSize = m_cArItems.size();
	    	cPrefs.putInt("Count", nSize);
	       for (int n = 0; n < nSize; n++) {
	    		cMap = m_cArItems.get(n);
	    		strValue = cMap.get("Orientation").toString();
	    		cPrefs.putString(String.format("Process %d", n), cMap.get("Process").toString());
	    		// The orientation is parsed back to an int from the text of the map value and
	    		// stored as an int.
	    		cPrefs.putInt(String.format("Orientation %d", n), Integer.valueOf(strValue));
	       }
	       cPrefs.commit();
	}
	    
	/**
	 * Reads SDK_INT by reflection and returns 0 if that fails, which makes the Gingerbread checks
	 * in onClick pick UNSPECIFIED.
	 */
	private int GetSDKVersion() {
	       int i;
	   	   try {
	   			i = Build.VERSION.class.getField("SDK_INT").getInt(null);
	       } catch (Exception e) {
	    		i = 0;
	       }
	       return i;
	    }
    
	private class MyListAdapter extends SimpleAdapter {
		
		private List<? extends Map<String, ?>> m_cArData = null;

		public MyListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			m_cArData = data;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cView = super.getView(position, convertView, parent);
			// The tag records the row's position. onClick reads it from the parent of the tapped
			// icon, so the orientation and remove icons must be direct children of the row view.
			cView.setTag(position);
			ImageView cImageView = (ImageView)cView.findViewById(R.id.imageAppIcon);
			if(cImageView != null) {
				Drawable cDrawable = (Drawable)m_cArData.get(position).get("Image");
				cImageView.setImageDrawable(cDrawable);
			}
			ImageView cImageOrientation = (ImageView)cView.findViewById(R.id.imageOrientation);
			if(cImageOrientation != null) {
				String strValue = m_cArData.get(position).get("Orientation").toString();
				int nOrientation = Integer.valueOf(strValue);
								
				// Values without their own case, such as sensor modes, fall back to the disabled
				// icon.
				Drawable cDrawable = m_cDrawUnspecified;
				switch (nOrientation)
				{
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					cDrawable = m_cDrawPortrait;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					cDrawable = m_cDrawLandscape;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
					cDrawable = m_cDrawUnspecified;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					cDrawable = m_cDrawReversePortrait;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					cDrawable = m_cDrawReverseLandscape;
					break;
				}
					
				cImageOrientation.setImageDrawable(cDrawable);
				cImageOrientation.setOnClickListener(ExcludeActivity.this);
			}
			ImageView cImageRemove = (ImageView)cView.findViewById(R.id.imageRemove);
			if(cImageRemove != null) {
				cImageRemove.setOnClickListener(ExcludeActivity.this);
			}
			return cView;
		}
	}
	
	private class ReadAppsTask extends AsyncTask<Void,Void,Void> {
		
		private final ProgressDialog dialog = new ProgressDialog(ExcludeActivity.this);
		private ActivityManager m_cAM;
		private List<Map<String, ?>> m_cArItemsTask = new Vector<Map<String, ?>>();
		private List<ActivityManager.RunningAppProcessInfo> m_cArProcess = null;

		@Override
		protected void onPreExecute() {
			 dialog.setMessage(getResources().getString(R.string.Reading));
	         dialog.show();
	         m_cAM = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Stored entries are read into two parallel lists, so nArOrientation.get(i) belongs to
			// strArProcess.get(i). A missing orientation defaults to UNSPECIFIED.
			SharedPreferences cPrefs = getSharedPreferences("Common", 0);
			int nCount = cPrefs.getInt("Count", 0);
			ArrayList<String> strArProcess = new ArrayList<String>();
			ArrayList<Integer> nArOrientation = new ArrayList<Integer>();
			int n;
			for(n = 0; n < nCount; n++) {
				strArProcess.add(cPrefs.getString(String.format("Process %d", n), ""));
				nArOrientation.add(cPrefs.getInt(String.format("Orientation %d", n), ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
			}
			m_cArItemsTask.clear();
			
			m_cArProcess = m_cAM.getRunningAppProcesses();
			
			PackageManager pm = getPackageManager();
			List<ApplicationInfo> cArApps = pm.getInstalledApplications(0);
			int nSize = cArApps.size();
			for(n = 0; n < nSize; n++) {
				ApplicationInfo cAppInfo = cArApps.get(n);
				// Check process
				int nIndex = strArProcess.indexOf(cAppInfo.processName);
				if(nIndex != -1) 
				{
					Map<String, Object> cMap = new HashMap<String, Object>();
					Drawable cDrawable = cAppInfo.loadIcon(pm);
					cMap.put("Image", cDrawable);
					cMap.put("Package", cAppInfo.packageName);
					cMap.put("Name", cAppInfo.loadLabel(pm).toString());
					cMap.put("Process", cAppInfo.processName);
					cMap.put("Orientation", nArOrientation.get(nIndex));
					
					m_cArItemsTask.add(cMap);
				}
			}
			return null;
		} 
		
		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
			m_cArItems.clear();
			// The add button's listener is set only here, so no row can be added before the stored
			// list has loaded into m_cArItems.
			m_cArItems.addAll(m_cArItemsTask);
			SimpleAdapter cAdapter = new MyListAdapter(ExcludeActivity.this, m_cArItems, R.layout.list_item_exclude,
					new String[] {"Package", "Name", "Process"}, new int[] {R.id.textPackageName, R.id.textAppName, R.id.textProcess});
			m_cListView.setAdapter(cAdapter);
			findViewById(R.id.ButtonAddApp).setOnClickListener(ExcludeActivity.this);
		}
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ButtonAddApp:
			AddProcessDlg cDlg = new AddProcessDlg(ExcludeActivity.this, new AddProcessDlg.OnAddingAppListener() { 
				public void addingApp(Drawable cIcon, String strName, String strProcess, String strPackage) 
				{
					// Check already selecting application
					int nSize = m_cArItems.size();
					for(int n = 0; n < nSize; n++) {
						Map cMap = m_cArItems.get(n);
						String strValue = cMap.get("Process").toString();
						if(strValue.equals(strProcess)) 
							return;// Already exists
					}
					Map<String, Object> cMap = new HashMap<String, Object>();
					cMap.put("Image", cIcon);
					cMap.put("Package", strPackage);
					cMap.put("Name", strName);
					cMap.put("Process", strProcess);
					cMap.put("Orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					m_cArItems.add(cMap);
					// The adapter holds m_cArItems itself, so notifying it is enough to show the
					// new row.
					SimpleAdapter cAdapter = (SimpleAdapter)m_cListView.getAdapter();
					cAdapter.notifyDataSetChanged();
				}
			});
			cDlg.show();
			break;
		case R.id.imageOrientation:
			try {
			View cParent =(View)v.getParent();
			int nPos = Integer.valueOf(cParent.getTag().toString());
			Map<String, Object> cMap = (Map<String, Object>) m_cArItems.get(nPos);
			String strValue = cMap.get("Orientation").toString();
			int nOrientation = Integer.valueOf(strValue);
			// Each tap moves one step: PORTRAIT, then LANDSCAPE, REVERSE_PORTRAIT,
			// REVERSE_LANDSCAPE, UNSPECIFIED. UNSPECIFIED or any other value goes back to
			// PORTRAIT. Below Gingerbread, LANDSCAPE goes straight to UNSPECIFIED.
			switch (nOrientation)
			{
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				if(GetSDKVersion() >= Build.VERSION_CODES.GINGERBREAD)
					nOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				else
					nOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				if(GetSDKVersion() >= Build.VERSION_CODES.GINGERBREAD)
					nOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				else
					nOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				nOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			default:
				nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			// The map changes in place, and the new value reaches preferences only through
			// SavePrefs when the activity finishes.
			cMap.put("Orientation", nOrientation);
			SimpleAdapter cAdapter = (SimpleAdapter)m_cListView.getAdapter();
			cAdapter.notifyDataSetChanged();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			break;
		case R.id.imageRemove:
			try {
			View cParent =(View)v.getParent();
			int nPos = Integer.valueOf(cParent.getTag().toString());
			// nPos is an int, so this removes by index. Later rows shift up one place and get new
			// position tags on their next getView.
			m_cArItems.remove(nPos);
			SimpleAdapter cAdapter = (SimpleAdapter)m_cListView.getAdapter();
			cAdapter.notifyDataSetChanged();
			} catch(Exception ex) {
			}
			break;
		}
	}
}

/*
 * Shows a dialog listing every installed application with its icon, label, package and process
 * name, and hands the tapped one to a listener supplied by the caller. onCreate starts a
 * background task that builds the rows away from the main thread. When the task ends, it copies
 * the rows into m_cArItems and attaches an adapter over that same list. A tap looks up the row's
 * map by position, passes its values to the listener, then closes the dialog.
 */
package welretro.Orientator;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AddProcessDlg extends Dialog implements AdapterView.OnItemClickListener {
	
	/**
	 * Receives the chosen app's icon, label, process name and package, once per tap, just before
	 * the dialog closes.
	 */
	public interface OnAddingAppListener {
		void addingApp(Drawable cIcon, String strName, String strProcess, String strPackage);
	}
	
	private Context m_cContext;
	private ListView m_cListView;
	/**
	 * Each row is a map keyed "Image", "Package", "Name" and "Process". It is filled only in the
	 * task's onPostExecute, so it stays empty, with no adapter, until loading finishes.
	 */
	private List<Map<String, ?>> m_cArItems = new Vector<Map<String, ?>>();
	private OnAddingAppListener m_cListener = null;
	
	public AddProcessDlg(Context context, OnAddingAppListener cListener) {
		super(context);
		m_cContext = context;
		m_cListener = cListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.add_app_dialog);
        
        m_cListView = (ListView)findViewById(R.id.listViewApp);
        
        // Taps can only arrive after onPostExecute attaches the adapter, so setting the click
        // listener after starting the task loses nothing.
        new ReadAppsTask().execute();

        m_cListView.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The position indexes m_cArItems directly because the adapter was built over this
			// same list. An exception here skips the listener call and falls through to dismiss.
			Map cMap = m_cArItems.get(position);
			String strName = cMap.get("Name").toString();
			String strPackage = cMap.get("Package").toString();
			String strProcess = cMap.get("Process").toString();
			Drawable cDrawable = (Drawable)cMap.get("Image");
			if(m_cListener != null)
				m_cListener.addingApp(cDrawable,strName, strProcess, strPackage);
		} catch(Exception ex) {
		}
		dismiss();
	}
	
	/**
	 * Binds the three text fields through SimpleAdapter and sets the icon by hand, because "Image"
	 * is not among the from keys.
	 */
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
			ImageView cImageView = (ImageView)cView.findViewById(R.id.imageAppIcon);
			if(cImageView != null) {
				Drawable cDrawable = (Drawable)m_cArData.get(position).get("Image");
				cImageView.setImageDrawable(cDrawable);
			}
			return cView;
		}
	}
	
	private class ReadAppsTask extends AsyncTask<Void,Void,Void> {
		
		private final ProgressDialog dialog = new ProgressDialog(m_cContext);
		private ActivityManager m_cAM;
		private List<Map<String, ?>> m_cArItemsTask = new Vector<Map<String, ?>>();
		private List<ActivityManager.RunningAppProcessInfo> m_cArProcess = null;

		@Override
		protected void onPreExecute() {
			 // The progress dialog and the Reading title stay up until onPostExecute dismisses the
			 // dialog and changes the title to SelectApp.
			 dialog.setMessage(m_cContext.getResources().getString(R.string.Reading));
	         dialog.show();
	         setTitle(R.string.Reading);
	         m_cAM = (ActivityManager)m_cContext.getSystemService(Context.ACTIVITY_SERVICE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Rows go into the task's own list and reach m_cArItems only in onPostExecute on the
			// main thread, so the adapter's list is not touched from the background.
			m_cArItemsTask.clear();
			
			m_cArProcess = m_cAM.getRunningAppProcesses();
			
			PackageManager pm = m_cContext.getPackageManager();
			// Flag 0 asks for all installed applications. Each one becomes a row with no
			// filtering, in the order the package manager returns them.
			List<ApplicationInfo> cArApps = pm.getInstalledApplications(0);
			int nSize = cArApps.size();
			for(int n = 0; n < nSize; n++) {
				ApplicationInfo cAppInfo = cArApps.get(n);
					Map<String, Object> cMap = new HashMap<String, Object>();
					Drawable cDrawable = cAppInfo.loadIcon(pm);
					cMap.put("Image", cDrawable);
					cMap.put("Package", cAppInfo.packageName);
					cMap.put("Name", cAppInfo.loadLabel(pm).toString());
					cMap.put("Process", cAppInfo.processName);
					m_cArItemsTask.add(cMap);
			}
			return null;
		} 
		
		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
			m_cArItems.clear();
			m_cArItems.addAll(m_cArItemsTask);
			SimpleAdapter cAdapter = new MyListAdapter(m_cContext, m_cArItems, R.layout.list_item_select,
					new String[] {"Package", "Name", "Process"}, new int[] {R.id.textPackageName, R.id.textAppName, R.id.textProcess});
			m_cListView.setAdapter(cAdapter);
			setTitle(R.string.SelectApp);
		}
	}
}

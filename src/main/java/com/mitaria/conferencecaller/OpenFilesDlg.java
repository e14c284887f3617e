/*
 * Builds a picker over saved conference XML files and returns the chosen one's full path. onCreate
 * wires the list, the Cancel button and the context menu, then FillListView fills the shared
 * adapter through FillListViewFromSDCard and switches between the list and the loading view. A tap
 * selects a file, and a long press offers select, delete or share. Each of these takes an adapter
 * position and rebuilds the path as folder + "/" + name + ".xml". When nothing matches, one
 * placeholder row holding the "no files" string is shown, and the actions recognise it by
 * comparing names.
 */
package com.mitaria.conferencecaller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Activity shown as a full-width dialog that lists saved "confcaller_*.xml" files. It returns the
 * chosen file's full path in the "com.mitaria.conferencecaller.OpenFileName" extra with
 * RESULT_OK.
 */
public class OpenFilesDlg extends AppCompatActivity {
    /**
     * Backing list handed to the adapter in onCreate, so the adapter's add, remove and sort all
     * work on it; while it is null, FillListViewFromSDCard returns 0 at once.
     */
    private ArrayList<FileItem> m_FileList = null;
	private ListView m_ListView;
	private FileListviewAdapter m_adapter;

	/**
	 * sPath is the folder's absolute path and sFileName is the name without its ".xml" suffix, so
	 * the full path is sPath + "/" + sFileName + ".xml", e.g. confcaller_team.xml stored as name
	 * "confcaller_team".
	 */
	private class FileItem{
		public String sFileName;
		public String sPath;

		public FileItem(String path,String name) {
			sPath = path;
			sFileName = name;
		}
	}

	/**
	 * Shows only each item's name, in the template_name view of open_files_dlg_row; the inflater
	 * comes from the outer activity.
	 */
	private class FileListviewAdapter extends ArrayAdapter<FileItem> {
		private ArrayList<FileItem> m_items;
		private LayoutInflater m_Inflater;

		public FileListviewAdapter(Context context, int textViewResourceId,
								   ArrayList<FileItem> items) {
			super(context, textViewResourceId, items);
			m_items = items;
			m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				FileItem oFileItem = m_items.get(position);
				// A recycled row is reused as given and only gets its text overwritten; a fresh
				// row is inflated only when there is none.
				if (v == null) {
					v = m_Inflater.inflate(R.layout.open_files_dlg_row,parent,false);
				}

				TextView tv = v.findViewById(R.id.template_name);
				if (tv != null) {
					tv.setText(oFileItem.sFileName);
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
			return v;
		}
	}

	/**
	 * Asks for yes/no confirmation, and the placeholder row is skipped. On Yes the file and its
	 * row go only if the file still exists; otherwise nothing changes.
	 */
	private void DeleteFile(final int iPos){
		try{
          final FileItem oItem = m_adapter.getItem(iPos);
          if ((oItem != null) && (!oItem.sFileName.equalsIgnoreCase(getString(R.string.openfile_no_files)))){
        	  Common.MyShowMessageBoxYesNo(this,getString(R.string.openfile_delete_file), getString(R.string.openfile_delete_file_question,oItem.sFileName),R.drawable.ic_dialog_menu_generic, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					File oFile = new File(oItem.sPath + "/" + oItem.sFileName + ".xml");
					if (oFile.exists()){
						oFile.delete();
						// The row is looked up by iPos again when Yes is tapped, so the list must
						// not change while the dialog is open.
						m_adapter.remove(m_adapter.getItem(iPos));
						m_adapter.notifyDataSetChanged();
					}
				}
			}, null);
          }
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	/**
	 * Shows the list when at least one row was added, the placeholder included, and shows the
	 * loading view otherwise.
	 */
	private void FillListView(){
		int iRes=FillListViewFromSDCard();
		try {
			if (m_adapter != null){
				m_adapter.notifyDataSetChanged();
				m_ListView.setAdapter(m_adapter);
			}
			if (iRes>0){
				LinearLayout loadingView = findViewById(R.id.loading);
				if (loadingView != null){
					loadingView.setVisibility(View.GONE);
				}
				if (m_ListView != null){
					m_ListView.setVisibility(View.VISIBLE);
				}
			}else{
				LinearLayout loadingView = findViewById(R.id.loading);
				if (loadingView != null){
					loadingView.setVisibility(View.VISIBLE);
				}
				if (m_ListView != null){
					m_ListView.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only or removed card gives false, so the external folder
	 * is skipped.
	 */
	private boolean isExternalStorageAvail(){
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}
		return false;
	}

	/**
	 * Clears the adapter and adds every "confcaller_*.xml" from "confcaller" under external
	 * storage, which is created if absent, and from "confcaller" under internal files, which is
	 * read only if it exists. Returns the row count; e.g. confcaller_a.xml and confcaller_b.xml
	 * give 2 rows in the order b, a.
	 */
	private int FillListViewFromSDCard(){
		int iRes=0;
		try {
			if (m_FileList == null){
				return 0;
			}
			m_adapter.clear();
			if (isExternalStorageAvail()){
				File sdDir = new File(Environment.getExternalStorageDirectory(),"confcaller");
				if (!sdDir.exists()){
					sdDir.mkdirs();
				}
				final String sPath=sdDir.getAbsolutePath();
				String[] oFileNames = sdDir.list();
				if (oFileNames != null){
					for (String sFileName : oFileNames) {
						if (sFileName.endsWith(".xml")
								&& sFileName.startsWith("confcaller_")) {
							iRes++;
							m_adapter.add(new FileItem(sPath,sFileName.replaceAll("\\.xml$", "")));
						}
					}//for
					m_adapter.sort(new MyStringComparator());
				}
			}//isExternalStorage
			File sdDir = new File(getFilesDir(), "confcaller");
			if (sdDir.exists()) {
				final String sPath = sdDir.getAbsolutePath();
				String[] oFileNames = sdDir.list();
				if (oFileNames != null) {
					for (String sFileName : oFileNames) {
						if (sFileName.endsWith(".xml")
								&& sFileName.startsWith("confcaller_")) {
							iRes++;
							m_adapter.add(new FileItem(sPath, sFileName.replaceAll("\\.xml$", "")));
						}
					}//for
					// Sorting again after the second folder merges both sets into one descending
					// order by name, not one run per folder.
					m_adapter.sort(new MyStringComparator());

				}
			}
			// With no match in either folder, a single placeholder row with an empty path is added
			// and 1 is returned, so the list is still shown.
			if (iRes==0){
				iRes=1;
				m_adapter.add(new FileItem("",getString(R.string.openfile_no_files)));
			}
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
		return 	iRes;
	}

	/**
	 * A real row puts its full path in the result with RESULT_OK. The placeholder just closes,
	 * keeping the RESULT_CANCELED set in onCreate.
	 */
	private void SelectFile(int iPos){
		try{
          final FileItem oItem = m_adapter.getItem(iPos);
          if ((oItem != null) && (!oItem.sFileName.equalsIgnoreCase(getString(R.string.openfile_no_files)))){
			  final String sPath = oItem.sPath + "/" + oItem.sFileName + ".xml";

			  Intent intent = new Intent();
			  intent.putExtra("com.mitaria.conferencecaller.OpenFileName", sPath);
			  setResult(Activity.RESULT_OK,intent);
          }
			this.finish();

		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	private void ShareFile(int iPos) {
		try{
          final FileItem oItem = m_adapter.getItem(iPos);
          if ((oItem != null) && (!oItem.sFileName.equalsIgnoreCase(getString(R.string.openfile_no_files)))){
			// Same path rule as delete and select: sPath + "/" + name + ".xml". A file:// address
			// may not leave the app on Android 7+, so the file goes out as a content:// one.
			final Uri oUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(oItem.sPath + "/" + oItem.sFileName+".xml"));
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Conference Caller");
			emailIntent.putExtra(Intent.EXTRA_TEXT, oItem.sFileName);
			emailIntent.putExtra(Intent.EXTRA_STREAM, oUri);
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		startActivity(emailIntent);
          }
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()){
		case R.id.mnuSelect:
			SelectFile(info.position);
			return true;
		case R.id.mnuDel:
			DeleteFile(info.position);
			return true;
		case R.id.mnuShare:
			ShareFile(info.position);
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_files_dlg);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar oActionBar = getSupportActionBar();
		if (oActionBar != null) {
			oActionBar.setDisplayShowTitleEnabled(false);
			oActionBar.setDisplayHomeAsUpEnabled(true);
		}

		m_ListView = findViewById(R.id.file_list);
		setTitle(R.string.open_files_title);
		final Intent intent = getIntent();
		if (intent != null) {
			// The extra is a string resource id; when it is absent, the default id is passed and
			// the title stays the same.
			setTitle(intent.getIntExtra("com.mitaria.conferencecaller.title", R.string.open_files_title));
		}
		WindowManager.LayoutParams oWLP = getWindow().getAttributes();
		oWLP.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(oWLP);

		m_FileList = new ArrayList<FileItem>();
		m_adapter = new FileListviewAdapter(this, R.layout.open_files_dlg_row, m_FileList);

		// Cancelled is the default, so Back, Up or Cancel all return RESULT_CANCELED; only
		// SelectFile sets RESULT_OK.
		this.setResult(Activity.RESULT_CANCELED);
		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SelectFile(position);
			}
		});

		registerForContextMenu(m_ListView);

		// do stuff for Cancel button
		Button button = findViewById(R.id.btn_cancel);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				OpenFilesDlg.this.setResult(RESULT_CANCELED);
				OpenFilesDlg.this.finish();
			}
		});

		// Filled last, once m_FileList and the adapter exist; called earlier,
		// FillListViewFromSDCard would return 0.
		FillListView();
	}

	/**
	 * Reverse order ignoring case, by negating compareToIgnoreCase: "confcaller_B" sorts before
	 * "confcaller_a".
	 */
	class MyStringComparator implements Comparator<FileItem>{
	    @Override
	    public int compare(FileItem lhs, FileItem rhs) {
	      return lhs.sFileName.compareToIgnoreCase(rhs.sFileName) * -1;
	    }
	  };

	
	  /**
	   * The menu header is the row's name. The placeholder row gets the menu too, where select
	   * only closes and delete and share do nothing.
	   */
	  @Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final FileItem oFileItem = m_adapter.getItem(info.position);

		super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.context_menu_open_file_dlg, menu);
	      
	    menu.setHeaderTitle(oFileItem.sFileName);
	  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

}

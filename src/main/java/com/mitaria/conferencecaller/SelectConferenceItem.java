/*
 * Lists the conference entries stored in the database and returns the tapped entry's _id to the
 * caller with RESULT_OK. One cursor, m_DBItems, backs the list adapter and is reopened by
 * FillListView on every refresh, so list positions double as cursor rows for the context-menu edit
 * and delete actions. Adding and editing both start EditConfNumber with request code 2.
 * onActivityResult then refreshes the list, scrolls to the returned id and broadcasts a refresh
 * intent. The sort choice is saved under "ConfSortType", and m_bIsPaused with m_bActivityCanceled
 * keep onResume from refilling a list that onActivityResult has just refreshed.
 */
package com.mitaria.conferencecaller;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SelectConferenceItem extends AppCompatActivity 
{
	private ListView m_ListView = null;

	private DatabaseHelper m_DBHelper = null;
	private Cursor m_DBItems = null;
	/**
	 * Sort order passed to GetAllConfNumbers; it defaults to 1 and is replaced by the saved
	 * setting in onCreate when a database helper exists.
	 */
	private int m_iSortType = 1;
	/**
	 * Set in onPause, so onResume refills only when returning from a pause and not right after the
	 * fill done in onCreate.
	 */
	private boolean m_bIsPaused = false;
	private Resources m_res;
	private int m_iID;
	/**
	 * Set by onActivityResult for request 2 whatever the result, and cleared in onPause, so it is
	 * true in onResume only when a result arrived after the last pause.
	 */
	private boolean m_bActivityCanceled;

	/**
	 * Starts EditConfNumber with no extras and request code 2, so a new entry comes back through
	 * the same onActivityResult path as an edit; a failure to start shows a toast and is recorded.
	 */
	private void AddConfCallItem()
	{
		try {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), EditConfNumber.class);
			startActivityForResult(i, 2);
		}
		catch (Exception ex) {
			Toast.makeText(this, getString(R.string.error)+ex.getMessage(), Toast.LENGTH_SHORT).show();
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	/**
	 * iPos is the list position, which is also the cursor row, because the adapter is built on
	 * m_DBItems. The row's _id is kept in m_iID for the Yes handler, whose own id parameter is the
	 * button pressed, not the row.
	 */
	private void DeleteConfCallItem(int iPos)
	{
		m_DBItems.moveToPosition(iPos);
		int nCol = m_DBItems.getColumnIndex("sName");
		String sName = m_DBHelper.FromSQLSafeText(m_DBItems.getString(nCol));
		nCol = m_DBItems.getColumnIndex("_id");
		m_iID = m_DBItems.getInt(nCol);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(m_res.getString(R.string.q_delete_conf_nbr)+" '"+sName+"'?");
		builder.setCancelable(false);
		builder.setPositiveButton(m_res.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Deletes by the captured _id, then refills so list positions match the new cursor
				// rows again, and broadcasts so other views holding these entries refresh too.
				m_DBHelper.DeleteICCallItem(m_iID);
				FillListView();
				LocalBroadcastManager.getInstance(SelectConferenceItem.this).sendBroadcast(new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW"));
				dialog.cancel();
			}
		});
		builder.setNegativeButton(m_res.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog diag = builder.create();
		diag.setOwnerActivity(this);
		diag.setTitle(m_res.getString(R.string.del_conf_nbr));
    diag.setIcon(R.drawable.conference_caller);
		diag.show();
	}

	/**
	 * Copies the chosen row's columns into extras for EditConfNumber. With iPos -1 a toast is
	 * shown, and EditConfNumber is still started without extras. On an exception, only the extras
	 * put before the failure are passed.
	 */
	private void EditConfCallItem(int iPos)
	{
		Intent i = new Intent();
		i.setClass(getApplicationContext(), EditConfNumber.class);
		if (iPos != -1)
		{
			try {
				m_DBItems.moveToPosition(iPos);
				int nCol = m_DBItems.getColumnIndex("sName");
				String sName = m_DBHelper.FromSQLSafeText(m_DBItems.getString(nCol));
				nCol = m_DBItems.getColumnIndex("sICNumber");
				String sICNbr = m_DBItems.getString(nCol);
				nCol = m_DBItems.getColumnIndex("sPIN");
				String sPin = m_DBItems.getString(nCol);
				nCol = m_DBItems.getColumnIndex("_id");
				int nID = m_DBItems.getInt(nCol);
				// getColumnIndexOrThrow throws for a missing delay column, which lands in the
				// catch; the columns above use getColumnIndex, which yields -1 instead.
				int nDelayConfNbr = m_DBItems.getInt(m_DBItems.getColumnIndexOrThrow("iDelayBeforeConfNbr"));
				int nDelayPIN = m_DBItems.getInt(m_DBItems.getColumnIndexOrThrow("iDelayBeforePIN"));		
				i.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_id", nID);
				i.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_name", sName);
				i.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_icnbr", sICNbr);
				i.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_pin", sPin);
				i.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_delay_conf", nDelayConfNbr);
				i.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_delay_pin", nDelayPIN);
			}
			catch (Exception ex) {
				Toast.makeText(this, getString(R.string.error)+ex.getMessage(), Toast.LENGTH_SHORT).show();
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
		}
		else {
			Toast.makeText(this, getString(R.string.no_item_selected), Toast.LENGTH_SHORT).show();
		}
		startActivityForResult(i, 2);
	}

	/**
	 * Formats a bound cell by the id of its target view. For bottomStattext, s is a count of
	 * seconds: 90061 is over 86400 and gives " 1d 01:01:01", while 3661 gives " 01:01:01", and
	 * exactly 86400 takes the second branch as " 24:00:00". An empty call count becomes " 0",
	 * names are unescaped through FromSQLSafeText, and any other view gets s unchanged.
	 */
	private String convText(TextView textview, String s)
	{
		int nID = textview.getId();
		if (nID == R.id.bottomStattext){
			String result = "";
			long nDuration = Long.parseLong(s);
			if (nDuration > 86400)
			{
				result = getString(R.string.total_time)+String.format(" %dd %02d:%02d:%02d", (nDuration/86400), ((nDuration%86400)/3600), ((nDuration%3600)/60), (nDuration%60));
			}
			else {
				result = getString(R.string.total_time)+String.format(" %02d:%02d:%02d", (nDuration/3600), ((nDuration%3600)/60), (nDuration%60));
			}
			return result;
		}
		else if (nID == R.id.topStattext){
			if (s.length() > 0) {
				return getString(R.string.calls)+" "+s;
			}
			else
				return getString(R.string.calls)+" 0";
		}
		else if (nID == R.id.toptext){
			return m_DBHelper.FromSQLSafeText(s);
		}
		return s;
	}

	/**
	 * Closes the previous cursor before querying so only one stays open, and returns the row
	 * count, or 0 when the query yields null or an exception is recorded. With rows, the list is
	 * shown and the fab is anchored to it. Otherwise the main_norecords placeholder is shown, the
	 * fab is anchored to the placeholder and the list is hidden.
	 */
	private int FillListView()
	{
		SimpleCursorAdapter oAdapter = null;
		int nNbrDisplayed = 0;
		try {
			// from and to pair by index: sName goes to toptext, sICNumber to bottomtext,
			// iNbrOfConfCalls to topStattext and iSecDuration to bottomStattext.
			String[] from = new String[]{"sName", "sICNumber", "iNbrOfConfCalls", "iSecDuration"};
			int[] to = new int[]{R.id.toptext, R.id.bottomtext, R.id.topStattext, R.id.bottomStattext};

			if (m_DBItems != null)
				m_DBItems.close();
			m_DBItems = m_DBHelper.GetAllConfNumbers(m_iSortType, false);
			if (m_DBItems != null)
			{
				nNbrDisplayed = m_DBItems.getCount();
				LinearLayout norecords = findViewById(R.id.main_norecords);
				if (nNbrDisplayed > 0) 
				{				
					if (norecords != null) 
						norecords.setVisibility(View.GONE);

					if (m_ListView != null) 
						m_ListView.setVisibility(View.VISIBLE);

					View fab = findViewById(R.id.fab);
					if (fab != null) {
						CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
						layoutParams.setAnchorId(R.id.list);
						fab.setLayoutParams(layoutParams);
					}

					// Routes every bound text through convText before it reaches the TextView.
					oAdapter = new SimpleCursorAdapter(this, R.layout.main_classic_row, m_DBItems, from, to){
						@Override
						public void setViewText(TextView textview, String sText){
							String s = convText(textview, sText);
							super.setViewText(textview,s);
						}
					};
					m_ListView.setAdapter(oAdapter);
				}
				else 
				{
					if (norecords != null) 
						norecords.setVisibility(View.VISIBLE);

					View fab = findViewById(R.id.fab);
					if (fab != null) {
						CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
						layoutParams.setAnchorId(R.id.main_norecords);
						fab.setLayoutParams(layoutParams);
					}

					if (m_ListView != null) 
						m_ListView.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
		return nNbrDisplayed;
	}

	/**
	 * Only request 2 is handled. A non-canceled result reads the returned id, defaulting to -1,
	 * refills the list, then scans the cursor for that id and selects its row. For example, id 7
	 * found at row 3 gives setSelection(3), and -1 skips the scan.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == 2)
		{
			if (resultCode == RESULT_CANCELED) {
				m_bActivityCanceled = true;
			} else {
				int nNewID = data.getIntExtra("com.mitaria.conferencecaller.edif_conf_nbr_id", -1);
				// Set here too, so the onResume that follows does not refill the list a second
				// time.
				m_bActivityCanceled = true;

				FillListView();
				if (nNewID != -1) {
					int nNbrInDB = m_DBItems.getCount();
					int nCol = m_DBItems.getColumnIndex("_id");
					for (int i = 0; i < nNbrInDB; i++) {
						m_DBItems.moveToPosition(i);
						if (nNewID == m_DBItems.getInt(nCol)) {
							m_ListView.setSelection(i);
							break;
						}
					}
				}
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW"));
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * info.position is the long-pressed list position, which equals the cursor row used by delete
	 * and edit.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		switch (aItem.getItemId()) {
		case R.id.mnuDel:
			DeleteConfCallItem(info.position);
			return true; 
		case R.id.mnuEdit:
			EditConfCallItem(info.position);
			return true;
		case R.id.mnuAdd:
			AddConfCallItem();
			return true;
		}
		return super.onContextItemSelected(aItem);
	}

	@Override
  public void onCreate(Bundle savedInstanceState)
  {
		super.onCreate(savedInstanceState);
    setContentView(R.layout.select_conference_item);

		m_res = getResources();

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The sort setting is read only when the application supplies a helper; otherwise the
		// default of 1 stays.
		m_DBHelper = ((ConferanceCallerApp)getApplication()).getDatabaseHelper();
		if (m_DBHelper != null) {
			m_iSortType = CSettingsManager.GetSetting(this, "ConfSortType", 1);
		}

		m_ListView = findViewById(R.id.list);
		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
			// Returns the row's _id under "selectedconfid" with RESULT_OK and closes this screen.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) 
			{ 
				m_DBItems.moveToPosition(position);
				int nCol = m_DBItems.getColumnIndexOrThrow("_id");
				int nID = m_DBItems.getInt(nCol);

				Intent intent = new Intent();
				intent.putExtra("com.mitaria.conferencecaller.selectedconfid", nID);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		registerForContextMenu(m_ListView);

		View v = findViewById(R.id.fab);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AddConfCallItem();
				}
			});
		}
		// Runs after the listeners are set, so the first rows are ready to handle taps.
		FillListView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// Moves the shared cursor to the pressed row to take its name as the menu header.
		m_DBItems.moveToPosition(cmi.position);
		int nCol = m_DBItems.getColumnIndex("sName");
		String sName = m_DBHelper.FromSQLSafeText(m_DBItems.getString(nCol));


		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu_select_conf_item, menu);
		menu.setHeaderTitle(sName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) 
	{
		MenuInflater menuinflater = this.getMenuInflater();
		menuinflater.inflate(R.menu.menu_select_conf_item, aMenu);
		return true;
	}
	
	/**
	 * Closes the cursor the adapter uses and nulls it, so no later FillListView closes it twice.
	 */
	@Override
  public void onDestroy() 
  {
	  super.onDestroy();
	  if (m_DBItems != null)
			m_DBItems.close();
	  m_DBItems = null;
  }

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) 
	{
		// Sort types: 1 = by name, 2 = by number of calls, 3 = as created
		switch (aItem.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		case R.id.mnuAddItem:
			AddConfCallItem();
			break;

		// Each sort choice is saved before refilling, so the next visit opens with the same order.
		case R.id.mnuSortName:
			m_iSortType = 1;
			CSettingsManager.SaveSetting(this, "ConfSortType", m_iSortType);
			FillListView();
			break;

		case R.id.mnuSortNbrCalls:
			m_iSortType = 2;
			CSettingsManager.SaveSetting(this, "ConfSortType", m_iSortType);
			FillListView();
			break;

		case R.id.mnuSortAsCreated:
			m_iSortType = 3;
			CSettingsManager.SaveSetting(this, "ConfSortType", m_iSortType);
			FillListView();
			break;
		}
		// Returns true for every item, including ids not matched above.
		return true;
	}
	
	/**
	 * Clearing m_bActivityCanceled here means a result delivered before the next onResume can set
	 * it again.
	 */
	@Override
  protected void onPause() 
  {
		super.onPause();
    m_bIsPaused = true;
    m_bActivityCanceled = false;
  }
	
	/**
	 * Checks the menu entry for the current sort; any value other than 1 to 3 leaves none checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu)
	{
		switch (m_iSortType) {
		case 1:
			MenuItem mnuItem = aMenu.findItem(R.id.mnuSortName);
			mnuItem.setChecked(true);
			break;

		case 2:
			mnuItem = aMenu.findItem(R.id.mnuSortNbrCalls);
			mnuItem.setChecked(true);
			break;

		case 3:
			mnuItem = aMenu.findItem(R.id.mnuSortAsCreated);
			mnuItem.setChecked(true);
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Refills after a pause unless onActivityResult already did so.
	 */
	@Override
  public void onResume() 
  {
		super.onResume();
   	if (m_bIsPaused)
   	{	
   		m_bIsPaused = false;
   		if (!m_bActivityCanceled)
   			FillListView();
    }
  }
}

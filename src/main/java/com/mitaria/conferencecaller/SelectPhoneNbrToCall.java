/*
 * Shows the stored conference-call phone numbers in a list and lets the user pick one, returning
 * its database ID to the caller, or add, edit, delete or clear entries. Rows are loaded by
 * FillViewTask: onPreExecute empties the adapter, doInBackground reads each cursor row into an
 * ICPhoneNbr and publishes it, onProgressUpdate adds it to the adapter on the UI thread, and
 * onPostExecute refreshes the adapter and switches between the list and the no-records view. Add
 * and edit both open EditICPhoneNumber with request code 2. The m_bIsPaused and
 * m_bActivityCanceled flags, set in onPause and onActivityResult, decide whether onResume reloads
 * the list. Only one fill task runs at a time, tracked in m_FillViewTask.
 */
package com.mitaria.conferencecaller;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.model.ICPhoneNbr;

import java.util.ArrayList;
import java.util.List;

public class SelectPhoneNbrToCall extends AppCompatActivity {
	
	private DatabaseHelper m_oDBHelper = null;
    private ProgressDialog m_ProgressDialog = null;
    /**
     * Holds the running fill task; it is non-null while a load is in progress, which FillListView
     * uses to refuse a second concurrent load, and onPostExecute clears it again.
     */
    private FillViewTask m_FillViewTask = null;

    private ListView m_ListView;
    private ICPhoneListAdapter m_adapter;

    /**
     * Database ID of the last row picked or marked for deletion; the delete dialog's Yes handler
     * reads this field when clicked, not when the dialog is built.
     */
    private long m_iID;
    private boolean m_bIsPaused;    //if the activity is paused
    /**
     * Set when the edit screen returns RESULT_CANCELED so the following onResume skips reloading
     * the list; onPause resets it to false.
     */
    private boolean m_bActivityCanceled;    //if the activity has been canceled
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ic_phone_nbrs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar oActionBar = getSupportActionBar();
        if (oActionBar != null) {
            oActionBar.setDisplayShowTitleEnabled(false);
            oActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Shared helper from the application object; the fill task and the delete actions all go
        // through it.
        m_oDBHelper = ((ConferanceCallerApp) getApplication()).getDatabaseHelper();
        // Starts empty; rows arrive later one at a time from FillViewTask.onProgressUpdate.
        ArrayList<ICPhoneNbr> liPhoneItems = new ArrayList<>();

        m_adapter = new ICPhoneListAdapter(this, R.layout.ic_phone_nbrs_row, liPhoneItems);
        m_ListView = findViewById(R.id.list);
        m_ListView.setAdapter(m_adapter);
        
        //default result if the user cancels
        setResult(RESULT_CANCELED);
        
        Button cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();	//quit
            }
        });
        
        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //Item selected
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                try {
                    // The click position indexes straight into the adapter; a null item is ignored
                    // and the activity stays open.
                    ICPhoneNbr oICNbr = m_adapter.getItem(position);
                    if (oICNbr != null) {
                        //have name, create result and finish activity
                        m_iID = oICNbr.iIDInDB; //current ID in database
                        Intent Msg = new Intent();
                        // The caller reads the chosen row's database ID under this extra key; this
                        // result replaces the RESULT_CANCELED default set earlier.
                        Msg.putExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", m_iID);
                        setResult(RESULT_OK, Msg);
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("ConferenceCaller", "ListItem onItemClick error " + e.getMessage());
                }
            }
        });
        
        //register the list for a context menu
        registerForContextMenu(m_ListView);

        View fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AddICPhoneNbr();
                }
            });
        }
        // Initial load; the first onResume does not load again because m_bIsPaused is still false.
        FillListView();
	}
	
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_phone_nbr, menu);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e );
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            // The cast holds because the context menu is registered only on the ListView, which
            // supplies adapter position info.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ICPhoneNbr oICNbr = m_adapter.getItem(info.position);
            if (oICNbr != null) {
                String sCountry = oICNbr.sCountry;
                super.onCreateContextMenu(menu, v, menuInfo);
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.context_menu_phone_nbr, menu);
                // The header shows the row's country; when the row has no item, nothing is
                // inflated and the menu stays empty.
                menu.setHeaderTitle(sCountry);
            }
        }
        catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e );
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row, used by edit and delete; add ignores it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.mnuEdit:
                EditICPhoneNbrItem(info.position);
                return true;

            case R.id.mnuDel:
                DeleteICPhoneNbrItem(info.position);
                return true;

            case R.id.mnuAdd:           //add a new phone nbr
                AddICPhoneNbr();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.mnuAddItem:     //add a new phone nbr
                AddICPhoneNbr();
                break;
            case R.id.mnuClear://delete all phone nbrs
                ClearPhoneList();
                break;
            default:
                break;

        }
        // Returns true for every item, including ids not handled above, so no option item is
        // passed on to the superclass.
        return true;
    }

    private void EditICPhoneNbrItem(final int iPos) {
        //edit the selected Conference Call Phone Number item
        Intent Msg = new Intent();
        Msg.setClass(getApplicationContext(), EditICPhoneNumber.class);
        // With an iPos of -1 a toast is shown, and the edit screen is still started below, with no
        // extras.
        if (iPos != -1) {
            try {
                ICPhoneNbr oICNbr = m_adapter.getItem(iPos);
                if (oICNbr != null) {
                    String sCountry = oICNbr.sCountry;
                    int iCity = oICNbr.iCity;
                    String sCity = oICNbr.sCity;
                    String sPhoneNbr = oICNbr.sPhoneNbr;
                    String sFlagResID = oICNbr.sFlagResourceName;
                    // These extras prefill the edit screen; the ID tells it which database row the
                    // entry belongs to.
                    Msg.putExtra("com.mitaria.conferencecaller.edit_phone_nbr_id", oICNbr.iIDInDB);
                    Msg.putExtra("com.mitaria.conferencecaller.edit_phone_nbr_name", sCountry);
                    // A bCity value of 0 means the row has no city, so an empty city string is
                    // sent whatever sCity holds.
                    if (iCity == 0)
                        Msg.putExtra("com.mitaria.conferencecaller.edit_phone_nbr_sCity", "");
                    else
                        Msg.putExtra("com.mitaria.conferencecaller.edit_phone_nbr_sCity", sCity);
                    Msg.putExtra("com.mitaria.conferencecaller.edit_phone_nbr", sPhoneNbr);
                    Msg.putExtra("com.mitaria.conferencecaller.edit_phone_nbr_flagresid", sFlagResID);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e );
                Toast.makeText(SelectPhoneNbrToCall.this, getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_item_selected), Toast.LENGTH_SHORT).show();
        }
        // Request code 2 is shared with AddICPhoneNbr, so onActivityResult handles both the same
        // way.
        startActivityForResult(Msg, 2);
    }

    /** add a new Conference Call Phone Number item */
    private void AddICPhoneNbr() {
        try {
            Intent Msg = new Intent();
            // Opens the same screen as edit, but without any extras.
            Msg.setClass(getApplicationContext(), EditICPhoneNumber.class);

            //call the add/edit phone nbr screen
            startActivityForResult(Msg, 2);
        }
        catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e );
            Toast.makeText(SelectPhoneNbrToCall.this, getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void ClearPhoneList() {
    	
        // Asks for confirmation; the listener passed here deletes every phone row and reloads the
        // list, and the final argument is null.
        Common.MyShowMessageBox(this,
            R.string.mnu_phonnbr_Del, R.string.q_delete_all_phone_nbr,
            R.drawable.warning_black_48,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        m_oDBHelper.DeleteAllICPhoneItems();
                        // The reload runs only if the delete did not throw; otherwise the
                        // exception is recorded and the list keeps its current rows.
                        FillListView();
                    } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e );
                    }
                }
            },
            null
        );
    }
    
    private void DeleteICPhoneNbrItem(final int iPos) {
        //delete this Conference Call Phone Number item
    	
    	ICPhoneNbr oICNbr = m_adapter.getItem(iPos);
    	if (oICNbr != null) {
	    	String sCountry = oICNbr.sCountry;
            // Stored in the field so the Yes handler below deletes this row's ID.
            m_iID = oICNbr.iIDInDB;
	    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	    	alertbox.setMessage(getString(R.string.q_delete_phone_nbr) + " '" + sCountry + "'?");
	    	// Not cancelable, so the dialog closes only through Yes or No.
	    	alertbox.setCancelable(false);
	    	alertbox.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface arg0, int arg1) {
	    			// Do the delete action
	    			m_oDBHelper.DeleteICPhoneItem(m_iID);
	    			//refresh phone nbr list
	    			FillListView();
	    			// The reload started just above runs asynchronously, so the dialog closes
	    			// without waiting for it.
	    			arg0.cancel();    //Return to the previous form
	    		}
	    	});
	    	alertbox.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			//Do nothing to cancel the Delete
	    			dialog.cancel();    //Return to the previous form
	    		}
	    	});
	    	AlertDialog alert = alertbox.create();
	    	alert.setOwnerActivity(this );
	    	
	    	alert.setTitle(getString(R.string.del_phone_nbr));
	    	alert.setIcon(R.drawable.conference_caller);
	    	
	    	alert.show();
    	}
    }
   

    /**
     * Called when an activity started from here returns its result
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2: //result from the add/edit phone nbr screen
                // The canceled flag stops onResume, which runs after this callback, from reloading
                // when nothing changed.
                if (resultCode == RESULT_CANCELED) {
                    m_bActivityCanceled = true;
                    break;  //do nothing if user has canceled
                }
                // Notifies with the adapter's current contents; the reload from the database
                // happens in onResume.
                m_adapter.notifyDataSetChanged();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /** Called when another activity comes into the foreground */
    protected void onPause() {
        super.onPause();

        m_bIsPaused = true;
        // Cleared here so that only a cancel reported after this pause suppresses the next reload.
        m_bActivityCanceled = false;
    }
    
    /** Called when activity resumes  e.g. after back pressed from a later activity*/
    public void onResume() {
        super.onResume();
        //if activity has been paused, refill the list
        try
        {
	        // Example: the user edits a row and the screen returns RESULT_OK. onPause set paused
	        // true and canceled false, and onActivityResult leaves canceled false, so onResume
	        // refills. Had it returned RESULT_CANCELED, canceled would be true and the refill is
	        // skipped.
	        if (m_bIsPaused)
	        {
	            m_bIsPaused = false;     
	            //if activity has not been canceled
	            if (!m_bActivityCanceled)
	            {
                    FillListView();
	            }
	        }
        }
        catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e );
        }
    }
    
    protected void onStop() {
        super.onStop();
    }
    
    /** Refresh the Phone Nbr list */
    private void FillListView()
    {
        // A call made while a load is running is dropped, not queued.
        if (m_FillViewTask == null) {
            m_FillViewTask = new FillViewTask();
            m_FillViewTask.execute();
        }

    }

    /**
     * Carries one row plus the load percentage from the background thread to onProgressUpdate.
     */
    private class ProgUpdateItem {
        ICPhoneNbr oPhoneNbrItem;
        int iProgress;

        ProgUpdateItem(ICPhoneNbr PhoneNbrItem, int iProg) {
            oPhoneNbrItem = PhoneNbrItem;
            iProgress = iProg;
        }
    }

    private class FillViewTask extends AsyncTask<Void, ProgUpdateItem, Integer> {
        private long lStartTime;
        @Override
        protected void onPreExecute() {
            // The start time lets onProgressUpdate show the progress dialog only for loads that
            // take over a second.
            lStartTime = SystemClock.elapsedRealtime();
            try
            {
                //clear the adapter before refilling the list
                if (m_adapter != null) {
                    //clear the current list
                    if (!m_adapter.isEmpty()) {
                        // Runs on the UI thread before the background work, so the adapter is
                        // empty before any new row is published.
                        m_adapter.clear();
                        m_adapter.notifyDataSetChanged();
                    }
                    m_adapter.notifyDataSetInvalidated();
                    // Auto-notify is off so each add in onProgressUpdate does not redraw;
                    // onPostExecute notifies once at the end.
                    m_adapter.setNotifyOnChange(false);     //no automatic notify on add
                }
            }
            catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e );
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Cursor cursor = null;
            int iCount = 0;
            try
            {
                // With no helper the loop is skipped and 0 is returned, which makes onPostExecute
                // show the no-records view.
                if (m_oDBHelper != null)
                {
                    //Fill the list from the database
                    cursor = m_oDBHelper.GetAllICPhoneItems(null);
                    // The cursor's row count is returned as the record count, even if some rows
                    // below fail and are skipped.
                    iCount = cursor.getCount();
                    for (int ia = 0; ia < iCount; ia++) {
                        // Per-row try: a row that fails to read is recorded and skipped, and the
                        // loop goes on with the next row.
                        try {
                            cursor.moveToPosition(ia);
                            int iIndex = cursor.getColumnIndex("sCountry");
                            String sCountry = cursor.getString(iIndex);

                            // Country, phone number and city pass through FromSQLSafeText; the
                            // flag resource name is used as stored.
                            sCountry = m_oDBHelper.FromSQLSafeText(sCountry);

                            iIndex = cursor.getColumnIndex("sTel");
                            String sPhoneNbr = m_oDBHelper.FromSQLSafeText(cursor.getString(iIndex));
                            iIndex = cursor.getColumnIndex("sFlagResID");
                            String sFlagResID = cursor.getString(iIndex);
                            // These columns use getColumnIndexOrThrow, so a missing column throws
                            // IllegalArgumentException, which the per-row catch records before
                            // skipping the row.
                            String sCity = cursor.getString(cursor.getColumnIndexOrThrow("sCity"));
                            sCity = m_oDBHelper.FromSQLSafeText(sCity);
                            int iCity = cursor.getInt(cursor.getColumnIndexOrThrow("bCity"));
                            int iID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            //fill the nbr list adapter
                            ICPhoneNbr PhoneNbrItem = new ICPhoneNbr(iID, sCountry, sPhoneNbr, iCity, sCity, sFlagResID);
                            // The percentage is computed in float before truncation. Row 3 of 8
                            // gives 3/8*100 = 37.5, published as 37; the last row, 7 of 8, gives
                            // 87.5, published as 87, so the published value stays below 100.
                            publishProgress(new ProgUpdateItem(PhoneNbrItem, (int) ((float) ia / iCount * 100.0F)));
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e );
                        }
                    }
                }
            }
            catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e );
            }
            finally {
                //close the cursor
                if (cursor != null)
                    cursor.close();
            }
            return iCount;
        }

        @Override
        protected void onPostExecute(Integer iNbrRecs) {
            // Cleared first so FillListView can start a new load even when the result below is
            // ignored.
            m_FillViewTask = null;

            try
            {
                if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                }
            }
            catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e );
            }
            // if the activity has been canceled - ignore the result
            if(isCancelled() || SelectPhoneNbrToCall.this.isFinishing())
               return;            	
            // Reached only when the task is not cancelled and the activity is not finishing.
            try
            {
                if (m_adapter != null)
                {
                    // A single notify shows every row added in onProgressUpdate while auto-notify
                    // was off.
                    m_adapter.notifyDataSetChanged();
                }
                //set up the no records to show view
                LinearLayout NoRowsView = findViewById(R.id.phone_nbr_norecords);
                //set the visibility of the no records view to gone or VISIBLE,
                if (iNbrRecs > 0)
                {
                    if (NoRowsView != null)
                        NoRowsView.setVisibility(View.GONE);
                    if (m_ListView != null)
                        m_ListView.setVisibility(View.VISIBLE);

                    //anchor the fab to the list
                    View fab = findViewById(R.id.fab);
                    if (fab != null) {
                        // The FAB is re-anchored to whichever view is visible: the list when there
                        // are rows, the no-records view otherwise.
                        CoordinatorLayout.LayoutParams oParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                        oParams.setAnchorId(R.id.list);
                        fab.setLayoutParams(oParams);
                    }
                }
                else
                {
                    // An iNbrRecs of zero, from an empty table or a missing helper, shows the
                    // no-records view and hides the list.
                    if (NoRowsView != null)
                        NoRowsView.setVisibility(View.VISIBLE);
                    View fab = findViewById(R.id.fab);
                    if (fab != null) {
                        CoordinatorLayout.LayoutParams oParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                        oParams.setAnchorId(R.id.phone_nbr_norecords);
                        fab.setLayoutParams(oParams);
                    }
                    if (m_ListView != null)
                        m_ListView.setVisibility(View.GONE);
                }
            }
            catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e );
            }
        }

        @Override
        protected void onProgressUpdate(ProgUpdateItem ... values) {
            try
            {
                // Rows published after cancellation or while the activity is finishing are
                // dropped.
                if(isCancelled() || SelectPhoneNbrToCall.this.isFinishing())
                   return;
                // Dialog 0 is requested only once more than one second has passed since
                // onPreExecute. A load still publishing at 1.2 s asks for it, and one that
                // finishes in 0.5 s never does. removeDialog(0) before showDialog(0) makes the
                // activity create dialog 0 afresh.
                if (m_ProgressDialog == null) {
                    //if the time taken > 1 second, start the progress
                    if ((SystemClock.elapsedRealtime() - lStartTime) > 1000) {
                        removeDialog(0);    //remove dialog zero
                        showDialog(0);
                    }
                    
                }
                // Progress is set only while m_ProgressDialog is non-null.
                if (m_ProgressDialog != null) {
                    m_ProgressDialog.setProgress(values[0].iProgress);
                }
                ICPhoneNbr oPhoneNbrItem = values[0].oPhoneNbrItem;
                if (oPhoneNbrItem != null) {
                    boolean bFound = false;
                    if (oPhoneNbrItem != null) {
                        // Duplicate check: the new item is compared with ICPhoneNbr.equals against
                        // every row already in the adapter and is added only if none matches, so
                        // each add scans the whole current list.
                        List<ICPhoneNbr> oAllPhoneNbrs = m_adapter.getAllPhoneNbrs();
                        for (ICPhoneNbr oPhoneNbr : oAllPhoneNbrs) {
                            if (oPhoneNbrItem.equals(oPhoneNbr)) {
                                //the item is already in the list
                                bFound = true;
                                break;
                            }
                        }
                    }
                    if (!bFound)
                        m_adapter.add(values[0].oPhoneNbrItem);
                }
            }
            catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e );
            }
        }
    }
}

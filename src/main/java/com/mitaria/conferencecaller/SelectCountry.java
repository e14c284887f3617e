/*
 * Lets the user pick a country from InterCallNumbers.ICPhoneNumbers and returns that row's index
 * in the array as "sel_country_id" with RESULT_OK; Cancel or back leaves RESULT_CANCELED.
 * FillViewTask reads the table off the UI thread and publishes each country and a percentage, and
 * onProgressUpdate adds items to the adapter on the UI thread. A progress dialog is created
 * through showDialog(0) and onCreateDialog only after loading passes one second, and onPostExecute
 * dismisses it and attaches the adapter. A non-null m_FillViewTask keeps FillListView from
 * starting a second load.
 */
package com.mitaria.conferencecaller;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.model.InterCallNumbers;

import java.util.ArrayList;

public class SelectCountry extends AppCompatActivity
{
	private enum EventType {
		EVENT_AddItem,
		EVENT_ProgressUpdate
	}

	/**
	 * getView reuses convertView or inflates country_row itself, so the layout passed to the
	 * constructor is not used for these rows. The flag is looked up by resource name, the blank
	 * drawable is used when none is found, and lookup errors are ignored.
	 */
	private class CountriesListviewAdapter extends ArrayAdapter<Country> {

		private ArrayList<Country> m_items;

		public CountriesListviewAdapter(Context context, int textViewResourceId, ArrayList<Country> items) {
				super(context, textViewResourceId, items);
				this.m_items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.country_row, null);
			}

			Country c = m_items.get(position);
			if (c != null)
			{
				TextView tv = v.findViewById(R.id.country_lbl);
				if (tv != null){
					tv.setText(c.sCountry);
				}
				ImageView iv = v.findViewById(R.id.country_flag_id);
				try {
					int id = getResources().getIdentifier(c.sFlagResourceName, "drawable", "com.mitaria.conferencecaller");
					if (id != 0)
						iv.setImageDrawable(ContextCompat.getDrawable(getContext(), id));
					else
						iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.blank));
				} catch (Exception ex) {  }
			}
			return v;
		}
	}

	/**
	 * Carries one progress event: countryItem is set for EVENT_AddItem and intData for
	 * EVENT_ProgressUpdate.
	 */
	private class CountryProgressHolder {
		public Country countryItem;
		public Integer intData;
		public EventType eventType;
	}

	private ListView m_ListView;
	private CountriesListviewAdapter m_adapter;

	private ArrayList<Country> m_Countries = null;
	private ProgressDialog m_ProgressDialog = null;

	private void FillListView()
	{
		if (m_FillViewTask == null) {
			m_FillViewTask = new FillViewTask();
			m_FillViewTask.execute();
		}
	}

	private FillViewTask m_FillViewTask = null;
	private class FillViewTask extends AsyncTask<Void, CountryProgressHolder, Void>
	{
		private long lStartTime;

		@Override
		protected void onPreExecute() {
			// Start of the one-second wait before the progress dialog may appear.
			lStartTime = SystemClock.elapsedRealtime();
			try {
				if (m_adapter != null) {
					if (!m_adapter.isEmpty()) {
						m_adapter.clear();
						m_adapter.notifyDataSetChanged();
					}
					m_adapter.notifyDataSetInvalidated();
					// Adds made during loading do not redraw the list one by one; onPostExecute
					// notifies once at the end.
					m_adapter.setNotifyOnChange(false);
				}
			}
			catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try {
				if (m_adapter == null)
					return null;

				InterCallNumbers objICNbrs = new InterCallNumbers();
				int nSize = objICNbrs.ICPhoneNumbers.length;
				Resources r = getResources();
				for (int i=0; i<nSize; i++)
				{
					try {
						String sCountry = objICNbrs.ICPhoneNumbers[i][0];
						// Only rows whose second column parses to 0 become entries; the other rows
						// still report progress.
						int nIsCityCode = Integer.parseInt(objICNbrs.ICPhoneNumbers[i][1]);
						String sFlagname = objICNbrs.ICPhoneNumbers[i][2];
						if (nIsCityCode == 0)
						{
							Country oCountry;
							// Falls back to "flag_city" when the name is empty or no drawable of
							// that name exists.
							if (sFlagname.length() > 0) {
								int id = r.getIdentifier(sFlagname, "drawable", "com.mitaria.conferencecaller");
								if (id != 0) {
									// Keeps the array index i, which the item click returns as
									// iArrayID.
									oCountry = new Country(i, sCountry, sFlagname);
								} else {
									oCountry = new Country(i, sCountry, "flag_city");
								}
							} else
								oCountry = new Country(i, sCountry, "flag_city");

							CountryProgressHolder cph = new CountryProgressHolder();
							cph.eventType = EventType.EVENT_AddItem;
							cph.countryItem = oCountry;
							publishProgress(cph);
						}

						// The percentage uses i before the step, so with nSize 200, i 50 gives 25
						// and the last row, 199, gives 99, never 100.
						CountryProgressHolder cph = new CountryProgressHolder();
						cph.eventType = EventType.EVENT_ProgressUpdate;
						cph.intData = (int)((((float)i)/nSize)*100);

						publishProgress(cph);
					}
					catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			}
			catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			// Cleared before anything else, so FillListView can start a new load even when this
			// one was cancelled.
			m_FillViewTask = null;
			try {
				if ((m_ProgressDialog != null) && (m_ProgressDialog.isShowing())) {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				}
			}
			catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}

			if (isCancelled())
				return;

			try {
				if (m_adapter != null) {
					m_ListView.setAdapter(m_adapter);
					m_adapter.notifyDataSetChanged();
				}
			}
			catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
		}

		@Override
		protected void onProgressUpdate(CountryProgressHolder... cph)
		{
			try {
				if (isCancelled() || isFinishing())
					return;

				CountryProgressHolder oHolder = cph[0];
				switch (oHolder.eventType) {

					case EVENT_AddItem:
						if (m_adapter != null)
							m_adapter.add(oHolder.countryItem);
						break;

					case EVENT_ProgressUpdate:
						// Show the progress dialog only when loading takes longer than a second
						long nCurrentTime = SystemClock.elapsedRealtime();
						// removeDialog(0) drops the cached dialog so showDialog calls
						// onCreateDialog, which sets m_ProgressDialog; once it is set, this block
						// does not run again.
						if ((m_ProgressDialog == null) && ((nCurrentTime - lStartTime) > 1000)) {
							removeDialog(0);
							showDialog(0);
						}

						if (m_ProgressDialog != null)
							m_ProgressDialog.setProgress(oHolder.intData);
				}
			}
			catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.countries);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		m_Countries = new ArrayList<Country>();
		m_adapter = new CountriesListviewAdapter(this, R.layout.ic_phone_nbrs_row, m_Countries);

		// Default result, so leaving by back or home reports a cancel.
		setResult(RESULT_CANCELED);

		Button cancel = findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		m_ListView = findViewById(R.id.list);
		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {

				Country oCountry = m_adapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("com.mitaria.conferencecaller.sel_country_id", oCountry.iArrayID);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		registerForContextMenu(m_ListView);
		FillListView();
	}

	/**
	 * Builds a horizontal, non-cancelable progress dialog for any id, dismisses a previous one and
	 * keeps the new one in m_ProgressDialog for progress updates; returns null if building fails.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		try {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(getString(R.string.retrieving_data));
			dialog.setCancelable(false);
			if (m_ProgressDialog != null)
				m_ProgressDialog.dismiss();
			m_ProgressDialog = dialog;
			return dialog;
		}
		catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			return null;
		}
	}

	/**
	 * Home closes the screen with the default canceled result; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem)
	{
		switch (aItem.getItemId()) {

			case android.R.id.home:
				finish();
				break;

			default:
				return super.onOptionsItemSelected(aItem);
		}
		return true;
	}
}

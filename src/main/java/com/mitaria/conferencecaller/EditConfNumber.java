package com.mitaria.conferencecaller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.model.InterCallNumbers;

/**
 * Screen to add or edit one conference entry. It returns RESULT_OK with the entry's DB ID under
 * the "edif_conf_nbr_id" extra, and RESULT_CANCELED on cancel, Up or back.
 */
public class EditConfNumber extends AppCompatActivity {
	// display type from the caller: 0-2 classic display, 3-5 modern display
	private int m_iDisplayType = 0;
	// to see if we edit an existing entry - ID is in the db
	private int m_iConfID = -1;
	// phone number suggestions for the auto-complete field
	private PhoneNumberCursorAdapter m_PhoneNumberAdapter = null;
	// db object
	private DatabaseHelper m_oDBHelper = null;
	// what is the selected phone number - DB ID
	private long m_PhoneNbrToCallDBID = -1;
	// favorite flag of the entry
	private boolean m_bFavorite = false;
	// dialing delays (-1 means use the saved setting)
	private int mDelayBeforePIN = -1;
	private int mDelayBeforeConfNbr = -1;

	/*
	 * Show a message box
	 */
	private void MyShowMessageBox(String szTitle,String szMessage) {
		// Failures while showing the dialog are reported to Crashlytics and not rethrown.
		try {
			FragmentManager fm = this.getSupportFragmentManager();
			MessageBox messageBox = MessageBox.newInstance(szTitle, szMessage);
			messageBox.show(fm, "fragment_messagebox");
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	/*
	 * Find out what is the current country based on the network country code
	 */
	public String GetCurrentCountry() {
		// Stays empty when no row matches or the lookup throws, for example when there is no
		// network ISO.
		String szReturnedCountryShortName = "";

		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String szNetworkCountryIso = tm.getNetworkCountryIso();

			InterCallNumbers objICNbrs = new InterCallNumbers();

			// Column 3 is compared with the network ISO code, and column 0 of the first match is
			// returned.
			for (int i = 0; i < objICNbrs.ICPhoneNumbers.length; i++) {
				String szICCountryCode = objICNbrs.ICPhoneNumbers[i][3];
				// Rows without a value in column 3 are skipped.
				if ( (!TextUtils.isEmpty(szICCountryCode)) && (szNetworkCountryIso.equalsIgnoreCase(szICCountryCode)) ) {
					szReturnedCountryShortName = objICNbrs.ICPhoneNumbers[i][0];
					break;
				}

			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return szReturnedCountryShortName;
	}
	/*
	 * Find the flag of the selected phone number
	 */
	private String FindFlagResID(String szCountryShortName) {
		// Stays null when nothing matches or on an exception. Column 0 is compared
		// case-insensitively and column 2 is returned.
		String szCountryFlagResID = null;

		try {
			InterCallNumbers objICNbrs = new InterCallNumbers();

			for (int i = 0; i < objICNbrs.ICPhoneNumbers.length; i++) {
				if (szCountryShortName.equalsIgnoreCase(objICNbrs.ICPhoneNumbers[i][0])) {
					szCountryFlagResID = objICNbrs.ICPhoneNumbers[i][2];
					break;
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		return szCountryFlagResID;
	}
	/**
	 * Set/change delay before pin based on choice
	 */
	private void SetDelayBeforePIN() {
		CharSequence[] items;
		AlertDialog.Builder builder;
		int checkedItem;

		// -1 means no delay was chosen for this entry, so the dialog preselects the saved setting,
		// which defaults to 3.
		checkedItem = mDelayBeforePIN;
		if (checkedItem == -1) {
			checkedItem = CSettingsManager.GetSetting(this, "DelayBeforePIN", 3);
		}
		items = Tools.items;
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tool_setting_delay_before_pin_txt);
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The stored value is the list position in Tools.items, not a time, so reordering
				// that array changes the meaning of saved entries.
				mDelayBeforePIN = item;
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled so do nothing
			}
		});
		builder.create().show();
	}

	/**
	 * Set/change delay before conf number based on choice
	 */
	private void SetDelayBeforeConfNbr() {
		CharSequence[] items;
		AlertDialog.Builder builder;
		int checkedItem;

		// -1 means no delay was chosen for this entry, so the dialog preselects the saved setting,
		// which defaults to 3.
		checkedItem = mDelayBeforeConfNbr;
		if (checkedItem == -1) {
			checkedItem = CSettingsManager.GetSetting(this, "DelayBeforeConfNbr", 3);
		}
		items = Tools.items;
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tool_setting_delay_before_confnbg_txt);
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The stored value is the list position in Tools.items, not a time, so reordering
				// that array changes the meaning of saved entries.
				mDelayBeforeConfNbr = item;
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled so do nothing
			}
		});
		builder.create().show();
	}
	/*
	 * Show the selected phone number in the current display type
	 */
	private void SetSelectedPhoneNumber(long NbrDBID) {
		// Display types 3, 4 and 5 use the editable auto-complete phone field and every other type
		// uses the read-only label. The same test is repeated in onCreate and in the OK handler,
		// so all of them must change together.
		if ( (m_iDisplayType == 3) || (m_iDisplayType == 4) || (m_iDisplayType == 5) )
			SetSelectedPhoneNumberModernDisplay(NbrDBID);
		else
			SetSelectedPhoneNumberClassicDisplay(NbrDBID);
	}
	private void SetSelectedPhoneNumberModernDisplay(long NbrDBID) {
		android.database.Cursor cursor = null;

		// With no number selected the modern field is left as it is. The classic display shows the
		// default-number text instead.
		if (NbrDBID == -1)
			return;

		try {
			// there must be an active DB handle
			// get the phone nbr to call info, from DB
			cursor = m_oDBHelper.GetICPhoneItem(NbrDBID);

			if ( (cursor != null) && (cursor.moveToFirst()) ) {
				AppCompatAutoCompleteTextView edit_phone_nbr_txt = findViewById(R.id.edit_phone_nbr_txt);
				if (edit_phone_nbr_txt != null) {
					// Focus is dropped while the text is set, so the filtering started by setText
					// finds the field unfocused and does not open the suggestion list. Focus is
					// then restored for the user.
					edit_phone_nbr_txt.setFocusable(false);
					edit_phone_nbr_txt.setFocusableInTouchMode(false);
					String szPhoneNbr = m_oDBHelper.FromSQLSafeText(cursor.getString(cursor.getColumnIndexOrThrow("sTel")));
					edit_phone_nbr_txt.setText(PhoneNumberUtils.formatNumber(szPhoneNbr));
					edit_phone_nbr_txt.setFocusable(true);
					edit_phone_nbr_txt.setFocusableInTouchMode(true);
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			// close cursor if not null
			if (cursor != null)
				cursor.close();
		}
	}
	private void SetSelectedPhoneNumberClassicDisplay(long NbrDBID) {
		android.database.Cursor cursor = null;
		TextView edit_phone_nbr_txt;

		// if no item was specified set to default
		if (NbrDBID == -1) {
			edit_phone_nbr_txt = findViewById(R.id.phone_nbr_txt);
			if (edit_phone_nbr_txt != null) {
				edit_phone_nbr_txt.setText(getString(R.string.use_default_phone_nbr));
			}
			return;
		}

		try {
			// there must be an active DB handle
			// get the phone nbr to call info, from DB
			cursor = m_oDBHelper.GetICPhoneItem(NbrDBID);

			edit_phone_nbr_txt = findViewById(R.id.phone_nbr_txt);
			if (edit_phone_nbr_txt != null) {
				// A stale or deleted phone ID falls back to the default-number text rather than
				// leaving the previous label.
				if ( (cursor == null) || (!cursor.moveToFirst()) ) {
					edit_phone_nbr_txt.setText(getString(R.string.use_default_phone_nbr));
				} else {
					String szPhoneNbr = m_oDBHelper.FromSQLSafeText(cursor.getString(cursor.getColumnIndexOrThrow("sTel")));
					edit_phone_nbr_txt.setText(PhoneNumberUtils.formatNumber(szPhoneNbr));
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			// close cursor if not null
			if (cursor != null)
				cursor.close();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used by every launch of SelectPhoneNbrToCall. A result without an ID
		// keeps the current selection.
		if ( (requestCode == 1) && (resultCode == RESULT_OK)) {
			// get called info DB id (selected phone number)
			long lPhoneNbrToCallDBID  = data.getLongExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", -1);
			if (lPhoneNbrToCallDBID != -1) {
				m_PhoneNbrToCallDBID = lPhoneNbrToCallDBID;
				SetSelectedPhoneNumber(lPhoneNbrToCallDBID);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/*
	 * Long click context menu to edit phone number item
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean bRet = false;

		switch (item.getItemId()) {
			// delete old number and set to default
			case R.id.mnuDel:
				try {
					// use default
					m_PhoneNbrToCallDBID = -1;
					SetSelectedPhoneNumber(m_PhoneNbrToCallDBID);
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}

				bRet = true;
				break;
			default:
				bRet = super.onContextItemSelected(item);
		}

		return bRet;
	}
	// Called when the activity is starting.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TextView keyTextView;
		Intent	intent;
		ActionBar actionBar;
		super.onCreate(savedInstanceState);

		// load the xml layout
		setContentView(R.layout.edit_conf_nbr);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			// Enable the Up button
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// nothing selected yet
		setResult(RESULT_CANCELED);

		// get handle to DB
		ConferanceCallerApp oCCApp = (ConferanceCallerApp)getApplication();
		m_oDBHelper = oCCApp.getDatabaseHelper();

		// show the delimiter sent after the conference code in its hint
		TextInputLayout conf_icnbr_lbl = findViewById(R.id.edit_conf_icnbr_lbl);
		if (conf_icnbr_lbl != null) {
			String szDefHint = getString(R.string.edit_conf_code_no_excl);
			String szAfterConf = CSettingsManager.GetSetting(this, "DelAfterConfNbr", "#");
			// With the default "#" the hint includes that terminator. An empty setting falls back
			// to the plain hint.
			conf_icnbr_lbl.setHint(szAfterConf.length() > 0 ? getString(R.string.edit_conf_code, szAfterConf) : szDefHint);
		}

		// show the PIN delimiters in the PIN hint
		TextInputLayout pin_lbl = findViewById(R.id.edit_conf_pin_lbl);
		if (pin_lbl != null) {
			String szDefHint = getString(R.string.edit_conf_pin_no_excl);
			String szBeforePIN = CSettingsManager.GetSetting(this, "DelBeforePIN", "*");
			String szAfterPIN = CSettingsManager.GetSetting(this, "DelAfterPIN", "#");
			// Both delimiters go into the hint if either is non-empty, for example "*" and "#" by
			// default.
			pin_lbl.setHint((szBeforePIN.length() > 0 || szAfterPIN.length() > 0 ) ? getString(R.string.edit_conf_pin, szBeforePIN, szAfterPIN) : szDefHint);
		}

		intent = getIntent();
		if (intent != null) {
			// get the display type
			m_iDisplayType = intent.getIntExtra("com.mitaria.conferencecaller.display_type", 0);

			// what is the ID of the entry in the db (do we edit or add)
			m_iConfID = intent.getIntExtra("com.mitaria.conferencecaller.edif_conf_nbr_id", -1);

			// delays
			mDelayBeforeConfNbr = intent.getIntExtra("com.mitaria.conferencecaller.edif_conf_nbr_delay_conf", mDelayBeforeConfNbr);
			mDelayBeforePIN = intent.getIntExtra("com.mitaria.conferencecaller.edif_conf_nbr_delay_pin", mDelayBeforePIN);

			String szName = intent.getStringExtra("com.mitaria.conferencecaller.edif_conf_nbr_name");
			if (szName != null){
				keyTextView = findViewById(R.id.edit_conf_name_txt);
				if (keyTextView != null) {
					keyTextView.setText(szName);
				}
			}

			String szICNbr = intent.getStringExtra("com.mitaria.conferencecaller.edif_conf_nbr_icnbr");
			if (szICNbr != null){
				keyTextView = findViewById(R.id.edit_conf_icnbr_txt);
				if (keyTextView != null) {
					keyTextView.setText(szICNbr);
				}
			}

			String szPIN = intent.getStringExtra("com.mitaria.conferencecaller.edif_conf_nbr_pin");
			if (szPIN != null){
				keyTextView = findViewById(R.id.edit_conf_pin_txt);
				if (keyTextView != null) {
					keyTextView.setText(szPIN);
				}
			}
		}

		// listen for a done button to be tapped and perform the 'OK key' action
		keyTextView = findViewById(R.id.edit_conf_pin_txt);
		if (keyTextView != null) {
			keyTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
					// Done on the PIN keyboard runs the same save and validation as tapping OK.
					if (actionID == EditorInfo.IME_ACTION_DONE) {
						final Button btn = findViewById(R.id.edit_conf_ok);
						btn.performClick();
						return true;
					}
					return false;
				}
			});
		}

		boolean bModernDisplay = (m_iDisplayType == 3) || (m_iDisplayType == 4) || (m_iDisplayType == 5);
		// The classic display shows the phone picker only when this setting is on, and only there
		// does a long click offer the reset menu.
		if (!bModernDisplay) {
			if (CSettingsManager.GetSetting(this, "EditConfNbrShowPhoneNbr", false)) {
				LinearLayout phone_nbr_frame = findViewById(R.id.phone_nbr_id_frame);
				if (phone_nbr_frame != null)
					phone_nbr_frame.setVisibility(View.VISIBLE);

				View phone_nbr_id = findViewById(R.id.phone_nbr_id);
				if (phone_nbr_id != null) {
					phone_nbr_id.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), SelectPhoneNbrToCall.class);
							intent.putExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", m_PhoneNbrToCallDBID);
							startActivityForResult(intent, 1);
						}
					});
					registerForContextMenu(phone_nbr_id);
				}
			}
		} else {
			LinearLayout edit_phone_nbr_id1 = findViewById(R.id.edit_phone_nbr_id);
			if (edit_phone_nbr_id1 != null)
				edit_phone_nbr_id1.setVisibility(View.VISIBLE);
			/*
			 * Listen for clicks on the phone number
			 */
			View phone_nbr_id = findViewById(R.id.phone_nbr_id);
			if (phone_nbr_id != null) {
				phone_nbr_id.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), SelectPhoneNbrToCall.class);
						intent.putExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", m_PhoneNbrToCallDBID);
						startActivityForResult(intent, 1);
					}
				});
			}

			AutoCompleteTextView edit_phone_nbr_txt = findViewById(R.id.edit_phone_nbr_txt);
			if (edit_phone_nbr_txt != null) {
				// Kept in a field so that onDestroy can release its cursor.
				m_PhoneNumberAdapter = new PhoneNumberCursorAdapter(this, false, m_oDBHelper);
				edit_phone_nbr_txt.setAdapter(m_PhoneNumberAdapter);
			}

			Button edit_phone_nbr_btn = findViewById(R.id.edit_phone_nbr_btn);
			if (edit_phone_nbr_btn != null) {
				edit_phone_nbr_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), SelectPhoneNbrToCall.class);
						intent.putExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", m_PhoneNbrToCallDBID);
						startActivityForResult(intent, 1);
					}
				});
			}

		}

		Button edit_conf_icnbr_btn = findViewById(R.id.edit_conf_icnbr_btn);
		if (edit_conf_icnbr_btn != null) {
			edit_conf_icnbr_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SetDelayBeforeConfNbr();
				}
			});
		}

		Button edit_conf_pin_btn = findViewById(R.id.edit_conf_pin_btn);
		if (edit_conf_pin_btn != null) {
			edit_conf_pin_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SetDelayBeforePIN();
				}
			});
		}

		// if we edit an existing entry
		if (m_iConfID == -1) {
			setTitle(R.string.title_add_conf_number);
		} else {
			android.database.Cursor cursor = null;

			try {
				cursor = m_oDBHelper.GetConfNumber(m_iConfID);

				// if there are values show them
				if ((cursor != null) && (cursor.moveToFirst())) {
					m_PhoneNbrToCallDBID = cursor.getLong(cursor.getColumnIndexOrThrow("iPhoneNbrDBID"));
					m_bFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("bFavorite")) != 0;
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			} finally {
				// close cursor if not null
				if (cursor != null)
					cursor.close();
			}
		}

		// For a new entry this is -1, which shows the default-number text in the classic display.
		SetSelectedPhoneNumber(m_PhoneNbrToCallDBID);

		// whenever the user taps the OK button, save the entry and return its ID
		final Button ok_button = findViewById(R.id.edit_conf_ok);
		ok_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// read all the user entries
				AppCompatEditText icname_edit_txt = findViewById(R.id.edit_conf_name_txt);
				String szICName = "";
				if (icname_edit_txt!=null)
					szICName = icname_edit_txt.getText().toString();

				// check if phone number is mandatory and is filled
				boolean bPhoneNbrOK = true;
				// In the modern display the typed text decides the number, and any earlier pick is
				// overwritten by the lookup by text. An unknown number is added with the current
				// network country and its flag.
				if ( (m_iDisplayType == 3) || (m_iDisplayType == 4) || (m_iDisplayType == 5) ) {
					EditText edit_phone_nbr_txt = findViewById(R.id.edit_phone_nbr_txt);
					if (edit_phone_nbr_txt != null) {
						String szPhoneNbr = edit_phone_nbr_txt.getText().toString();
						if (TextUtils.isEmpty(szPhoneNbr) ) {
							bPhoneNbrOK = false;
						} else{
							// do we have this number in the default list if not add it
							m_PhoneNbrToCallDBID = m_oDBHelper.GetICPhoneNumber(szPhoneNbr);
							if (m_PhoneNbrToCallDBID == -1) {
								// no this is new number -> add it to the DB
								String szCurICCountry = GetCurrentCountry();
								String szCurICCountryResID = FindFlagResID(szCurICCountry);
								m_PhoneNbrToCallDBID = m_oDBHelper.AddNewICPhoneItem(szCurICCountry, szPhoneNbr, 0, "", szCurICCountryResID);
							}
						}
					}
				}

				AppCompatEditText icnbr_edit_txt = findViewById(R.id.edit_conf_icnbr_txt);
				String szICNbr = "";
				if (icnbr_edit_txt!=null)
					szICNbr = icnbr_edit_txt.getText().toString();

				String szPin = "";
				AppCompatEditText pin_edit_txt = findViewById(R.id.edit_conf_pin_txt);
				if (pin_edit_txt!=null)
					szPin = pin_edit_txt.getText().toString();

				// name, conf number and phone number are mandatory; the pin is optional
				if( (szICName.trim().length() == 0)
						||
						(szICNbr.trim().length() == 0)
						||
						(bPhoneNbrOK == false)
				) {
					// it is not ok to quit (not all fields are entered)
					MyShowMessageBox(getString(R.string.edit_conf_nbr), getString(R.string.please_fill_in_mandatory_fields_conf_nbr));
					return;
				}

				// add new entry if requested
				if (m_iConfID == -1) {
					// does an entry with this name already exist
					if (m_oDBHelper.DoesConfNameExist(szICName)) {
						MyShowMessageBox(getString(R.string.edit_conf_nbr), getString(R.string.exist_already_conf_name, szICName));
						return;
					}

					// store in DB
					m_iConfID = m_oDBHelper.AddNewICCallItem(szICName, szICNbr, szPin, m_PhoneNbrToCallDBID, m_bFavorite, mDelayBeforeConfNbr, mDelayBeforePIN);
				} else {
					// does an entry with this name already exist
					if (m_oDBHelper.DoesConfNameExist(m_iConfID, szICName)) {
						MyShowMessageBox(getString(R.string.edit_conf_nbr), getString(R.string.exist_already_conf_name, szICName));
						return;
					}
					// update DB
					m_oDBHelper.UpdateICCallItem(m_iConfID, szICName, szICNbr, szPin, m_PhoneNbrToCallDBID, m_bFavorite, mDelayBeforeConfNbr, mDelayBeforePIN);
				}

				// Only the modern display remembers this number as the current phone number to
				// call.
				if ( ( (m_iDisplayType == 3) || (m_iDisplayType == 4) || (m_iDisplayType == 5) ) && (m_PhoneNbrToCallDBID != -1) ) {
					CSettingsManager.SaveSetting(EditConfNumber.this, "cur_ic_nbr_tocall", m_PhoneNbrToCallDBID);
				}

				// indicate that we have an added or edited item
				Intent intent = new Intent();
				// Same extra key that the caller uses to pass in the ID to edit.
				intent.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_id", m_iConfID);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		final Button cancel_button = findViewById(R.id.edit_conf_cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	/*
	 * Long click context menu to reset the selected phone number
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_del_phone, menu);

		menu.setHeaderTitle(R.string.title_edit_conf_number);

	}
	/*
	 * The activity is being destroyed, release the adapter's cursor
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// release the cursor of the phone nbr adapter
		if (m_PhoneNumberAdapter != null){
			// changeCursor(null) closes the adapter's current cursor.
			m_PhoneNumberAdapter.changeCursor(null);
		}
	}
	/*
	 * Handle the Up button on the action bar
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

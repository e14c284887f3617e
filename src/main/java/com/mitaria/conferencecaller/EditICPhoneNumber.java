/*
 * Activity form that adds or edits one inter-call phone entry, made of a country, an optional
 * city, a number and a flag drawable name, and saves it through the application's DatabaseHelper.
 * onCreate fills the fields from Intent extras, or in add mode from the mobile network's country,
 * and wires the OK, select-country and cancel buttons. The flag name is held in m_sFlagResID and
 * can be rewritten by three paths: the SelectCountry result in onActivityResult, the add-mode
 * country lookup, and the country field's focus listener. Whichever of these ran last decides what
 * OK saves. Every country lookup scans the InterCallNumbers table, using column 0 as the country
 * text, column 2 as the flag drawable name and column 3 as the network ISO code.
 */
package com.mitaria.conferencecaller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.model.InterCallNumbers;

import java.util.ArrayList;

public class EditICPhoneNumber extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Row id of the entry being edited. The value -1, which is the extra's default, means a new
     * entry is being added and selects the insert path on OK.
     */
    private long m_iPhoneID = -1;
    /**
     * Drawable name of the flag that is saved with the entry. It stays null when no lookup
     * matched.
     */
    private String m_sFlagResID = null;
    /**
     * The click and touch listeners share this flag, so the prefilled country text is cleared on
     * the first tap only.
     */
    private boolean mFirstTimeClick = true;

    /**
     * Returns column 2 of the first row whose column 0 equals sCountry, ignoring case. It returns
     * null when no row matches or when the lookup throws; a null sCountry throws, and the
     * exception is recorded.
     */
    private String FindFlagResID(String sCountry) {
        String sResID = null;
        try {
            InterCallNumbers objICNbrs = new InterCallNumbers();
            for(int i = 0, len = objICNbrs.ICPhoneNumbers.length; i < len; i++) {
                if (sCountry.equalsIgnoreCase(objICNbrs.ICPhoneNumbers[i][0])) {
                    sResID = objICNbrs.ICPhoneNumbers[i][2];
                    break;
                }
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return sResID;
    }

    /**
     * Collects column 0 of each row whose column 1 is exactly "0", in table order, for the country
     * field's autocomplete list. It returns null if the table access throws.
     */
    private String[] GetAllCountries() {
        String[] sCountries = null;
        try {
            ArrayList<String> arr = new ArrayList<String>();
            InterCallNumbers objICNbrs = new InterCallNumbers();
            for(int i = 0, len = objICNbrs.ICPhoneNumbers.length; i < len; i++) {
                if ("0".compareTo(objICNbrs.ICPhoneNumbers[i][1]) == 0) {
                    arr.add(objICNbrs.ICPhoneNumbers[i][0]);
                }
            }
            sCountries = new String[arr.size()];
            for(int i = 0; i < arr.size(); i++) {
                sCountries[i] = arr.get(i);
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return sCountries;
    }

    /**
     * Removes any message box already shown under this tag in a transaction that is added to the
     * back stack, then shows a new MessageBox. An earlier box is therefore dismissed before the
     * new one appears. Failures are only recorded.
     */
    private void MyShowMessageBox(String sCaption, String sMessage) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("fragment_messagebox");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ft.commit();
            MessageBox newFragment = MessageBox.newInstance(sCaption, sMessage);
            newFragment.show(getSupportFragmentManager(), "fragment_messagebox");
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Matches the network's ISO country code against column 3 and returns that row's column 0. It
     * returns "" when there is no network code, when no row matches, or when the telephony call
     * throws.
     */
    public String GetCurrentCountry() {
        String sCountry = "";
        try {
            final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            String iso = tm.getNetworkCountryIso();
            if(iso != null && iso.length() > 0) {
                InterCallNumbers objICNbrs = new InterCallNumbers();
                for(int i = 0, len = objICNbrs.ICPhoneNumbers.length; i < len; i++) {
                    if (iso.equalsIgnoreCase(objICNbrs.ICPhoneNumbers[i][3])) {
                        sCountry = objICNbrs.ICPhoneNumbers[i][0];
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return sCountry;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the code the select-country button passes to startActivityForResult.
        // The case falls through to default, which only breaks.
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    // The SelectCountry result carries a row index into ICPhoneNumbers. The value
                    // -1, the default when the extra is missing, leaves the form unchanged.
                    int iCountryRow = data.getIntExtra("com.mitaria.conferencecaller.sel_country_id", -1);
                    InterCallNumbers objICNbrs = new InterCallNumbers();
                    if (iCountryRow != -1) {
                        AppCompatAutoCompleteTextView objCountryTxt = findViewById(R.id.edit_phone_name_txt);
                        if (objCountryTxt != null) {
                            objCountryTxt.setText(objICNbrs.ICPhoneNumbers[iCountryRow][0]);
                        }

                        TextInputEditText objCityTxt = findViewById(R.id.edit_phone_city_txt);
                        if (objCityTxt != null) {
                            // If the country field held focus, moving focus to the city field
                            // makes the country field's focus listener recompute m_sFlagResID from
                            // the text just set.
                            objCityTxt.requestFocus();
                        }

                        m_sFlagResID = objICNbrs.ICPhoneNumbers[iCountryRow][2];
                        if (m_sFlagResID != null) {
                            ImageView objFlagPicture = findViewById(R.id.edit_phone_flagg_id);
                            if (objFlagPicture != null) {
                                // getIdentifier resolves the flag name to a drawable id in this
                                // package. It returns 0 when no such drawable exists, which is why
                                // 0 is skipped.
                                int resID = getResources().getIdentifier(m_sFlagResID, "drawable", "com.mitaria.conferencecaller");
                                if (resID != 0) {
                                    objFlagPicture.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), resID));
                                }
                            }
                        }
                    }
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
      super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_phone_nbr);

        try {
            this.setFinishOnTouchOutside(false);    //Do not allow a touch outside this activity to close it
        }
        catch (Exception e) {
            //Do nothing
        }

        // Cancel is the default result, so leaving the form by the back key or by any path other
        // than OK reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        Intent i = getIntent();
        if (i != null) {
            // Each extra is optional. A missing id leaves -1, which puts the form in add mode
            // below.
            m_iPhoneID = i.getLongExtra("com.mitaria.conferencecaller.edit_phone_nbr_id", -1);
            String sName = i.getStringExtra("com.mitaria.conferencecaller.edit_phone_nbr_name");
            if (sName != null) {
                AppCompatAutoCompleteTextView objName = findViewById(R.id.edit_phone_name_txt);
                if (objName != null) {
                    objName.setText(sName);
                }
            }
            String sCity = i.getStringExtra("com.mitaria.conferencecaller.edit_phone_nbr_sCity");
            if (sCity != null) {
                TextInputEditText objCity = findViewById(R.id.edit_phone_city_txt);
                if (objCity != null) {
                    objCity.setText(sCity);
                }
            }
            String sPhoneNbr = i.getStringExtra("com.mitaria.conferencecaller.edit_phone_nbr");
            if (sPhoneNbr != null) {
                TextInputEditText objPhoneNbr = findViewById(R.id.edit_phone_nbr_txt);
                if (objPhoneNbr != null) {
                    // The stored number is shown formatted. OK later strips the '-' characters
                    // before saving.
                    objPhoneNbr.setText(PhoneNumberUtils.formatNumber(sPhoneNbr));
                }
            }
            String sFlagResID = i.getStringExtra("com.mitaria.conferencecaller.edit_phone_nbr_flagresid");
            if (sFlagResID != null) {
                // A flag passed in by the caller is kept, so an edit that never touches the
                // country saves the same flag.
                m_sFlagResID = sFlagResID;
                ImageView objFlagPicture = findViewById(R.id.edit_phone_flagg_id);
                if (objFlagPicture != null) {
                    int resID = getResources().getIdentifier(sFlagResID
                            ,"drawable", "com.mitaria.conferencecaller");
                    if (resID != 0) {
                        objFlagPicture.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), resID));
                    }
                }
            }
        }
        // Add mode only: the country is prefilled from the mobile network and its flag is shown.
        if (m_iPhoneID == -1) {
            setTitle(R.string.title_add_phone_number);

            String sCountry = GetCurrentCountry();
            AppCompatAutoCompleteTextView objCountryTxt = findViewById(R.id.edit_phone_name_txt);
            if (objCountryTxt != null) {
                objCountryTxt.setText(sCountry);
                // A click and a touch release both clear the prefilled country, but only once. The
                // user can then type or pick another country without deleting the old one first.
                objCountryTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mFirstTimeClick) {
                            mFirstTimeClick = false;
                            ((TextView)v).setText("");
                        }
                    }
                });

                objCountryTxt.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (mFirstTimeClick) {
                            mFirstTimeClick = false;
                            ((TextView) v).setText("");
                        }
                    }

                    // Returning false lets the touch continue to the view's normal handling, such
                    // as taking focus and firing the click listener.
                    return false;
                });

            }
            // The flag is looked up from the same prefilled country. If the country matches no
            // row, m_sFlagResID stays null and no flag is shown.
            m_sFlagResID = FindFlagResID(sCountry);
            if (m_sFlagResID != null) {
                if (m_sFlagResID.length() > 0) {
                    ImageView objFlagPicture = findViewById(R.id.edit_phone_flagg_id);
                    if (objFlagPicture != null) {
                        int resID = getResources().getIdentifier(m_sFlagResID
                                , "drawable", "com.mitaria.conferencecaller");
                        if (resID != 0) {
                            objFlagPicture.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), resID));
                        }
                    }
                }
            }
        }

        Button btnOK = findViewById(R.id.edit_phone_ok);
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The result Intent carries no extras, so the caller learns only that a save
                // happened.
                Intent i = new Intent();
                AppCompatAutoCompleteTextView objName = findViewById(R.id.edit_phone_name_txt);
                String sName = "";
                if (objName != null) {
                    sName = objName.getText().toString();
                }
                TextInputEditText objCity = findViewById(R.id.edit_phone_city_txt);
                String sCity = "";
                if (objCity != null) {
                    sCity = objCity.getText().toString();
                }
                TextInputEditText objPhoneNbr = findViewById(R.id.edit_phone_nbr_txt);
                String sPhoneNbr = "";
                if (objPhoneNbr != null) {
                    sPhoneNbr = objPhoneNbr.getText().toString();
                }

                boolean bOK = true;    //All mandatory fields are filled

                // Country and number are mandatory and city is optional. Values made only of
                // whitespace count as empty.
                if (sName.trim().length() == 0) bOK = false;

                // Only '-' is removed, so 555-0100 is saved as 5550100, while spaces and other
                // separators stay.
                sPhoneNbr = sPhoneNbr.replace("-", "");

                if (sPhoneNbr.trim().length() == 0) bOK = false;

                if ((bOK == false) ||
                        (sName.length() == 0)) {
                    MyShowMessageBox(getString(R.string.phone_number), getString(R.string.please_fill_in_mandatory_fields_phone_nbr));
                }
                else {
                    boolean bHasCity = false;
                    if (sCity.length() > 0) {
                        bHasCity = true;
                    }

                    // The DatabaseHelper comes from the application object, so this activity must
                    // run under ConferanceCallerApp.
                    DatabaseHelper helper = ((ConferanceCallerApp) getApplication()).
                            getDatabaseHelper();
                    // An edit keeps the given row id and writes the city exactly as typed, even
                    // when it is empty.
                    if (m_iPhoneID != -1) {
                        helper.UpdateICPhoneItem(m_iPhoneID, sName, sPhoneNbr, bHasCity ? 1 : 0, sCity, m_sFlagResID);
                    } else {
                        // A new entry without a city stores the country text in the city argument,
                        // with the has-city value set to 0.
                        if (bHasCity == false) {
                            helper.AddNewICPhoneItem(sName, sPhoneNbr, bHasCity ? 1 : 0, sName, m_sFlagResID);
                        } else {
                            helper.AddNewICPhoneItem(sName, sPhoneNbr, bHasCity ? 1 : 0, sCity, m_sFlagResID);
                        }
                    }
                    // The result is set before finish so that the caller receives RESULT_OK.
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });

        Button btnSelectCountry = findViewById(R.id.edit_phone_select_flag);
        btnSelectCountry.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try {
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), SelectCountry.class);
                    // Code 2 is the request code that onActivityResult matches. A launch failure
                    // is recorded and shown as a short toast.
                    startActivityForResult(i, 2);
                }
                catch(Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.error) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnCancel = findViewById(R.id.edit_phone_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish(); //Close this
            }
        });

        // The country field gets its autocomplete suggestions from GetAllCountries. When that
        // returns null, the field has no suggestions.
        AppCompatAutoCompleteTextView objName = findViewById(R.id.edit_phone_name_txt);
        String[] sCountries = GetAllCountries();
        if (sCountries != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                    (this,  android.R.layout.simple_dropdown_item_1line, sCountries);
            objName.setAdapter(adapter);
        }
        // This listener runs both when the field gains focus and when it loses it, so leaving the
        // field after typing updates the flag. Text that matches no row sets m_sFlagResID to null
        // and leaves the shown image unchanged.
        objName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String sCountry = ((AppCompatAutoCompleteTextView) v).getText().toString();
                m_sFlagResID = FindFlagResID(sCountry);
                if (m_sFlagResID != null) {
                    if (m_sFlagResID.length() > 0) {
                        ImageView objFlagPicture = findViewById(R.id.edit_phone_flagg_id);
                        if (objFlagPicture != null) {
                            int resID = getResources().getIdentifier(m_sFlagResID
                                    , "drawable", "com.mitaria.conferencecaller");
                            if (resID != 0) {
                                objFlagPicture.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), resID));
                            }
                        }
                    }
                }
            }
        });
    }
}

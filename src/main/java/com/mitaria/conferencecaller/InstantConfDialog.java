/*
 * Shows a dialog for starting an instant conference: a phone-number field with autocomplete from
 * the database, a conference-code field, and buttons to pick a number, call or cancel. The number
 * field starts from the restored text, or else from the row named by the "cur_ic_nbr_tocall"
 * setting. The pick button opens SelectPhoneNbrToCall with request code 1, and onActivityResult
 * writes the chosen row into the field. m_PhoneNbrToCallDBID links these steps. The call button
 * hands both texts to the host activity through IConferenceCall, and both texts are saved and
 * restored across recreation.
 */
package com.mitaria.conferencecaller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.interfaces.IConferenceCall;

public class InstantConfDialog extends DialogFragment {
    /**
     * No-op IConferenceCall used whenever no host is attached, so calls through mConferenceCall
     * need no null check; DialIntercallDB reports false.
     */
    private IConferenceCall mDummyConfCall = new IConferenceCall() {
        @Override
        public void DialIntercall(final String sICNbr, final String sConfNbr, boolean bInstantConf) {
        }
        @Override
        public boolean DialIntercallDB(int iDisplayType, int iConfItemID, boolean bInstantConf) {
            return false;
        }
    };

    /**
     * Holds the host activity from onAttach until onDetach, and the no-op the rest of the time.
     */
    private IConferenceCall mConferenceCall = mDummyConfCall;
    /**
     * Database row id of the selected phone number, -1 when none is known. It is sent to the
     * picker and replaced by the picker's result or by the lookup of the number shown at creation.
     */
    private long m_PhoneNbrToCallDBID = -1;
    /**
     * Kept in a field so onDestroyView can release the adapter's cursor.
     */
    private PhoneNumberCursorAdapter m_PhoneNumberAdapter = null;
    private DatabaseHelper m_DBHelper = null;

    /**
     * Loads the row for the given id and writes its sTel, formatted by PhoneNumberUtils, into the
     * number field; -1 does nothing. Errors are reported to Crashlytics and swallowed, and the
     * cursor is closed in every case.
     */
    private void SetSelectedPhoneNumber(long nDBIDOfPhoneNbr){
        if( nDBIDOfPhoneNbr == -1 )
            return;
        Cursor cursor = null;
        try{
            cursor = m_DBHelper.GetICPhoneItem(nDBIDOfPhoneNbr);
            if( null != cursor && cursor.moveToFirst() ){
                View rootView = getView();
                if( null != rootView ) {
                    AppCompatAutoCompleteTextView PhoneNumberACTV = rootView.findViewById(R.id.edit_phone_nbr_txt);
                    if (null != PhoneNumberACTV) {
                        PhoneNumberACTV.setFocusable(false);
                        PhoneNumberACTV.setFocusableInTouchMode(false);
                        // The stored text is passed through FromSQLSafeText before formatting.
                        String psTel = m_DBHelper.FromSQLSafeText( cursor.getString( cursor.getColumnIndexOrThrow("sTel") ) );
                        PhoneNumberACTV.setText(PhoneNumberUtils.formatNumber(psTel));
                        PhoneNumberACTV.setFocusable(true);
                        PhoneNumberACTV.setFocusableInTouchMode(true);
                    }
                }
            }
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }finally{
            if( null != cursor )
                cursor.close();
        }
    }

    /**
     * Returns the raw sTel of the row whose id is stored in the "cur_ic_nbr_tocall" setting. It
     * returns null when the setting is -1, the row is not found, or the lookup throws.
     */
    private String getDefaultPhoneNumber(){
        Cursor cursor = null;
        String sDefault = null;
        try{
            int curICNbrToCallToOpen = CSettingsManager.GetSetting(getActivity(), "cur_ic_nbr_tocall", -1 ); //check if anything has been selected
            if( -1 != curICNbrToCallToOpen ) {
                cursor = m_DBHelper.GetICPhoneItem(curICNbrToCallToOpen);
                if( null != cursor && cursor.moveToFirst() )
                    sDefault = cursor.getString( cursor.getColumnIndexOrThrow("sTel") );
            }
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }finally{
            if( null != cursor )
                cursor.close();
        }
        return sDefault;
    }

    public static InstantConfDialog newInstance() {
        return new InstantConfDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one the pick button uses; every code, handled or not, is still
        // passed to super.
        switch (requestCode) {
            case 1:
                if( resultCode == Activity.RESULT_OK ) {

                    // A missing extra yields -1, which keeps the current selection and field text
                    // unchanged.
                    long nSelectedPhoneNbr = data.getLongExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", -1);
                    if( -1 != nSelectedPhoneNbr ) {
                        m_PhoneNbrToCallDBID = nSelectedPhoneNbr;
                        SetSelectedPhoneNumber( nSelectedPhoneNbr );
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            //Allow the attaching activity to be the listener.
            mConferenceCall = (IConferenceCall)activity; //Add callback
        }catch(ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement IConferenceCall");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires the activity's Application to be ConferanceCallerApp. setCancelable(false)
        // leaves the buttons as the only way to close the dialog.
        m_DBHelper = ((ConferanceCallerApp) getActivity().getApplication()).getDatabaseHelper();
        setCancelable(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Texts restored from onSaveInstanceState take priority; on first creation both stay null.
        String sPhoneNumerToShow = null;
        String sConfCodeToShow = null;
        if( null != savedInstanceState ) {
            sPhoneNumerToShow = savedInstanceState.getString("sPhoneNumber");
            sConfCodeToShow = savedInstanceState.getString("sConfNbr");
        }
        View instant_conf_layout = inflater.inflate(R.layout.instant_conf, container, false);

        TextInputLayout textInputLayout = instant_conf_layout.findViewById(R.id.edit_conf_icnbr_lbl);
        if( null != textInputLayout ){
            String psDefaultConfCodeHint = getString(R.string.edit_conf_code_no_excl);
            // With the default "#", the hint is edit_conf_code formatted with "#"; an empty
            // setting falls back to edit_conf_code_no_excl.
            String psDelAfterConfNbr = CSettingsManager.GetSetting( getActivity(), "DelAfterConfNbr", "#");
            if( psDelAfterConfNbr.length() > 0 )
                psDefaultConfCodeHint = getString(R.string.edit_conf_code, psDelAfterConfNbr);
            textInputLayout.setHint( psDefaultConfCodeHint );
        }

        AppCompatAutoCompleteTextView PhoneNumberACTV = instant_conf_layout.findViewById(R.id.edit_phone_nbr_txt);
        if( null != PhoneNumberACTV ) {
            m_PhoneNumberAdapter = new  PhoneNumberCursorAdapter(getActivity(), false, m_DBHelper);
            // The stored default is used only when no text was restored.
            if( TextUtils.isEmpty(sPhoneNumerToShow) ) {
                sPhoneNumerToShow = getDefaultPhoneNumber();
            }
            if( !TextUtils.isEmpty(sPhoneNumerToShow) ){
                // Maps the shown number back to its row id so the picker can preselect it.
                m_PhoneNbrToCallDBID = m_DBHelper.GetICPhoneNumber(sPhoneNumerToShow);
                PhoneNumberACTV.setText(sPhoneNumerToShow);
            }
            PhoneNumberACTV.setAdapter( m_PhoneNumberAdapter );
        }

        if( !TextUtils.isEmpty(sConfCodeToShow) ){
            TextInputEditText textInputEditText = instant_conf_layout.findViewById(R.id.edit_conf_icnbr_txt);
            textInputEditText.setText( sConfCodeToShow );
        }

        Button btn = instant_conf_layout.findViewById(R.id.phone_nbr_btn);
        if( null != btn ){
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(InstantConfDialog.this.getActivity(), SelectPhoneNbrToCall.class);
                    // The current id lets the picker know the selection; its answer arrives in
                    // onActivityResult under code 1.
                    intent.putExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB",m_PhoneNbrToCallDBID);
                    startActivityForResult(intent, 1);
                }
            });
        }

        btn = instant_conf_layout.findViewById(R.id.call);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is dialed only when the host also implements
                // MessageBoxDialogListener. The dialog is dismissed either way. true is passed for
                // bInstantConf.
                if( getActivity() instanceof MessageBox.MessageBoxDialogListener ) {
                    TextInputEditText confCodeEditText = instant_conf_layout.findViewById(R.id.edit_conf_icnbr_txt);
                    // The field is read at click time, so a hand-typed number is dialed as well as
                    // a picked one.
                    String sPhoneNumber = ((AppCompatAutoCompleteTextView)instant_conf_layout.findViewById(R.id.edit_phone_nbr_txt)).getText().toString();
                    String sConfNbr = confCodeEditText.getText().toString();
                    mConferenceCall.DialIntercall( sPhoneNumber, sConfNbr, true );
                }
                dismiss();
            }
        });

        btn = instant_conf_layout.findViewById(R.id.cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return instant_conf_layout;
    }

    @Override
    public void onDestroyView() {
        if( null != m_PhoneNumberAdapter ) {
            // changeCursor(null) closes the adapter's current cursor before the view goes away.
            m_PhoneNumberAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, dial requests reach the no-op instead of the departed activity.
        mConferenceCall = mDummyConfCall;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreateView. Any exception while reading the fields is
        // ignored, so only the saved texts are lost.
        try {
            View rootView = getView();
            if (null != rootView) {
                String sPhoneNumber;
                String sConfNbr;
                AppCompatAutoCompleteTextView PhoneNumberACTV = rootView.findViewById(R.id.edit_phone_nbr_txt);
                sPhoneNumber = PhoneNumberACTV.getText().toString();
                TextInputEditText textInputEditText = rootView.findViewById(R.id.edit_conf_icnbr_txt);
                sConfNbr = textInputEditText.getText().toString();
                outState.putString("sPhoneNumber", sPhoneNumber);
                outState.putString("sConfNbr", sConfNbr);
            }
        }catch (Exception ex){
        }

        try {
            super.onSaveInstanceState(outState);
        }catch (Exception ex){
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Widens the window to full width with height fitted to the content; the window is
            // available once the dialog has started.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}

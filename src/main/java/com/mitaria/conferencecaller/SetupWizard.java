package com.mitaria.conferencecaller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.model.InterCallNumbers;

import java.util.ArrayList;

/**
 * First-run wizard with four pages: 0 welcome, 1 display mode, 2 own phone number, 3 conference
 * number. The result stays RESULT_CANCELED unless a finish path sets RESULT_OK with the
 * CurICNbrToCallIDInDB and DisplayMode extras. Cancel and every finish path store SetupwizardShown
 * as true.
 */
public class SetupWizard extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Stays -1 unless the finish handler finds the stored phone row; it is returned to the caller
	 * as CurICNbrToCallIDInDB.
	 */
	private long m_iID; //the ID of newly added item
	private DatabaseHelper m_oDBHelper = null;
	/**
	 * Drawable resource name taken from column 2 of an ICPhoneNumbers row; null or empty means the
	 * flag image is left unchanged. It is kept across restarts through the saved instance state.
	 */
	private String m_sFlagResID		= null;
	/**
	 * Takes values 0 to 3, written by the page buttons and restored from the saved state.
	 */
	private int    m_iCurWizardPage = 0; 		//the current page shown

	
	
	/*
	 * Return the flag resource name from the country name
	 * 
	 */
	private String FindFlagResID(String p_sCountry)
	{
		// Returns null when no row matches or when p_sCountry is null, since the exception is
		// caught. Callers test the result with TextUtils.isEmpty, so null and empty are treated
		// the same.
		String sRval		= null;
		try
		{
			InterCallNumbers oICNumbers = new InterCallNumbers();
			for (int i = 0; i < oICNumbers.ICPhoneNumbers.length; i++) {
				// Matches column 0 ignoring case; the first matching row wins.
				if (p_sCountry.equalsIgnoreCase(oICNumbers.ICPhoneNumbers[i][0])){
					return oICNumbers.ICPhoneNumbers[i][2];
				}
			}
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return sRval;
	}
	
	
	/*
	 * Return all available countries
	 * 
	 */
	private String[] GetAllCountries()
	{
		// Returns null if any exception is raised, because sRVal is assigned only after the loop.
		// It returns an empty array when no row qualifies.
		String[] sRVal = null;
		ArrayList<String> listItems	= new ArrayList<String>();
		try
		{
			InterCallNumbers oICNumbers = new InterCallNumbers();
			for (int i = 0; i < oICNumbers.ICPhoneNumbers.length; i++) {
				// Only rows whose column 1 is exactly "0" are offered in the dropdown; a null
				// column 1 throws and ends in the null result.
				if ("0".compareTo(oICNumbers.ICPhoneNumbers[i][1]) == 0)
				{
					listItems.add(oICNumbers.ICPhoneNumbers[i][0]);
				}
			}
			sRVal = new String[listItems.size()];
			for (int i = 0; i < listItems.size(); i++)
			{
				sRVal[i] = listItems.get(i);
			}
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return sRVal;
	}
	
	
    /*
     * MessageBox display method
     */
    private void MyShowMessageBox(String title, String p_sAMessage)
    {
         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

         alertDialogBuilder.setMessage(p_sAMessage)
         .setCancelable(false)
         .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog,int id) {
             	// The OK button only closes the dialog; callers have already returned, so nothing
             	// resumes afterwards.
             	dialog.cancel();
               }
          });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOwnerActivity(this);
   		alertDialog.setTitle(title);
    	alertDialog.setIcon(R.drawable.conference_caller);
        alertDialog.show();
    }
	
	
	/*
	 * Returns the current country as set for the the phone provider
	 * 
	 */
	public String GetCurrentCountry()
	{
		// Returns an empty string, never null, when no row matches or an exception occurs.
		String sRVal ="";
		try
		{
			TelephonyManager tm = (TelephonyManager)SetupWizard.this.getSystemService(Context.TELEPHONY_SERVICE);
			String sCountryCode	= tm.getNetworkCountryIso();
	        InterCallNumbers oICNumbers = new InterCallNumbers();
	        for (int i = 0; i < oICNumbers.ICPhoneNumbers.length; i++) {
	        	String sNetISOCountryCode	= oICNumbers.ICPhoneNumbers[i][3];
	        	// Rows with a null or empty column 3 (cities) are skipped. The network ISO code is
	        	// matched ignoring case.
	        	if (!TextUtils.isEmpty(sNetISOCountryCode) && sCountryCode.equalsIgnoreCase(sNetISOCountryCode)){
					return oICNumbers.ICPhoneNumbers[i][0];
				}
			}
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return sRVal;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//first check if is a result for country selection
    	if (requestCode == 2){
    		// Request code 2 is the country picker started from the select-flag button. Other
    		// codes go straight to super.
    		if (resultCode == RESULT_OK){
    			// A country was picked, display it to the user.
    			int iIdx = data.getIntExtra("com.mitaria.conferencecaller.sel_country_id", -1);
    			// The returned extra is used directly as a row index into a fresh InterCallNumbers
    			// table, so it must refer to the same row order that SelectCountry used.
    			InterCallNumbers oICNumbers = new InterCallNumbers();
    			if (iIdx != -1)
    			{
    				TextView contextEdit 		= findViewById(R.id.edit_phone_name_txt);
    				if (contextEdit!=null)
    					contextEdit.setText(oICNumbers.ICPhoneNumbers[iIdx][0]); //set country
    				contextEdit 		= findViewById(R.id.edit_phone_city_txt);
    				if (contextEdit!=null)
    					contextEdit.requestFocus(); //set focus on "City" field
    				//new set flag icon
    				m_sFlagResID = oICNumbers.ICPhoneNumbers[iIdx][2];
    				if (!TextUtils.isEmpty(m_sFlagResID)){
	    			 	ImageView imgView	= findViewById(R.id.edit_phone_flagg_id);
	    			 	if (imgView!=null){
		    			 	// getIdentifier returns 0 when no drawable has this name; in that case
		    			 	// the previous image stays.
		    			 	int nID = getResources().getIdentifier(m_sFlagResID , "drawable","com.mitaria.conferencecaller");
		    				if (nID!=0){
		    					Drawable oDraw = ContextCompat.getDrawable(getBaseContext(), nID);
		    					imgView.setImageDrawable(oDraw);
		    				}
	    			 	}
	    			}
    			}
    		}
    	}
    	// Called for every request code, whether or not it was handled above.
    	super.onActivityResult(requestCode, resultCode, data);
    }	

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set the content
		setContentView(R.layout.setupwizard);
		try
		{
			// -1 marks that no phone row has been found yet.
			m_iID = -1L;
			
			// The cast requires the application class to be ConferanceCallerApp.
			m_oDBHelper				= ((ConferanceCallerApp) getApplication()).getDatabaseHelper();
			
			//set the initial result:
    		setResult(RESULT_CANCELED);
			
    		// The wizard starts on the welcome page unless saved state restores another page.
    		m_iCurWizardPage = 0; //reset -begin wizard again!!
    		if (savedInstanceState!=null)
    		{
    			//we are in resume intent, check for state of the wizard
    			m_iCurWizardPage 	= savedInstanceState.getInt("m_iCurWizardPage");
    			m_sFlagResID		= savedInstanceState.getString("m_sFlagResID");
    		}
    		
    		TextView label 			= findViewById(R.id.edit_conf_icnbr_lbl);
			if (label!=null)
			{
				// An empty delimiter setting selects the label text without the delimiter
				// placeholder.
				String sDelAfterConfNbr = CSettingsManager.GetSetting(this, "DelAfterConfNbr", "#"); //DTMF tone char after the conference string to call 
				if (sDelAfterConfNbr.length()>0){
					label.setText(getString(R.string.edit_conf_code, sDelAfterConfNbr));
				}else{
					label.setText(R.string.edit_conf_code_no_excl);
				}
			}

			label 			= findViewById(R.id.edit_conf_pin_lbl);
			if (label!=null)
			{
				String sIntCallNoDelimStart = CSettingsManager.GetSetting(this, "DelBeforePIN", "*"); //DTMF tone char befor the pin string
				String sIntCallNoDelimStop = CSettingsManager.GetSetting(this, "DelAfterPIN", "#"); //DTMF tone char after the PIN code
				// If either PIN delimiter is set, the formatted label is used; an unset one is
				// filled in as an empty string.
				if (sIntCallNoDelimStart.length()>0 || sIntCallNoDelimStop.length()>0){
					label.setText(getString(R.string.edit_conf_pin, sIntCallNoDelimStart, sIntCallNoDelimStop));
				}else{
					label.setText(R.string.edit_conf_pin_no_excl);
				}
			}
						
				 
		 	// Create and use an adapter to set the data for the auto complete text
			AutoCompleteTextView contextEdit 		= findViewById(R.id.edit_phone_name_txt);
        	//determine current country
			String sCountry = GetCurrentCountry();
        	// The field is prefilled with the network country, or left empty when no row matches.
        	contextEdit.setText(sCountry);
        	
        	//find the flag of the current country
        	m_sFlagResID = FindFlagResID(sCountry);
		 	if (!TextUtils.isEmpty(m_sFlagResID)){
		 		//set the icon/flag
			 	ImageView imgView	= findViewById(R.id.edit_phone_flagg_id);
    			if (imgView!=null){
	    			int nID = getResources().getIdentifier(m_sFlagResID , "drawable","com.mitaria.conferencecaller");
	    			if (nID!=0){
	    				Drawable oDraw = ContextCompat.getDrawable(getBaseContext(), nID);
	    				imgView.setImageDrawable(oDraw);
	    			}
    			}
		 	}

        	String[] all_countries =	GetAllCountries();
			if (all_countries != null)
			{
				//attach the list of all countries 
				 ArrayAdapter<String> adapter = new ArrayAdapter<String>
	                 (this, android.R.layout.simple_dropdown_item_1line, all_countries);
				 // Suggestions cover only the rows GetAllCountries accepts.
				 contextEdit.setAdapter(adapter);
			}   	
			
			// hasFocus is ignored, so the flag is recomputed both when the field gains and when it
			// loses focus. Text that matches no row sets m_sFlagResID to null, while the image
			// keeps the previous flag.
			contextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
	    			AutoCompleteTextView contextEdit 		= (AutoCompleteTextView) v;
	            	//update the flag for the entered country
		        	String sNewFocusedCountry = contextEdit.getText().toString();
		        	m_sFlagResID = FindFlagResID(sNewFocusedCountry);
				 	if (!TextUtils.isEmpty(m_sFlagResID)){
				 		//set the icon/flag
					 	ImageView imgView	= findViewById(R.id.edit_phone_flagg_id);
		    			if (imgView!=null){
			    			int nID = getResources().getIdentifier(m_sFlagResID , "drawable","com.mitaria.conferencecaller");
			    			if (nID!=0){
			    				Drawable oDraw = ContextCompat.getDrawable(getBaseContext(), nID);
			    				imgView.setImageDrawable(oDraw);
			    			}
		    			}
				 	}
				}
	         });

			//show the layout of the proper page of the wizard
			switch (m_iCurWizardPage)
    		{
	    		// Only pages 1 to 3 change the layout here; page 0 or any other value leaves the
	    		// inflated layout as it is. Each case hides the welcome page and shows the
	    		// restored page.
	    		case 1:    //Start diplsay mode
	    			//hide the welcome page and show the display mode page
	    			LinearLayout oPageLayout = findViewById(R.id.wizard_welcome);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.GONE);
	    			oPageLayout = findViewById(R.id.wizard_display_mode);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.VISIBLE);
	    			break;
	    		case 2:    //Phone nbr page
	    			//hide the welcome page and show the phone nbr page
	    			oPageLayout = findViewById(R.id.wizard_welcome);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.GONE);
	    			oPageLayout = findViewById(R.id.wizard_phone_nbr);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.VISIBLE);
	    			break;
	    		case 3:    //Conference nbr page
	    			//hide the welcome page and show the conference nbr page
	    			oPageLayout = findViewById(R.id.wizard_welcome);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.GONE);
	    			oPageLayout = findViewById(R.id.wizard_conf_nbr);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.VISIBLE);
	    			break;
	    	}

			// The flag image is applied again after the page layout has been chosen.
			if (!TextUtils.isEmpty(m_sFlagResID)){
		 		//set the icon/flag
			 	ImageView imgView	= findViewById(R.id.edit_phone_flagg_id);
    			if (imgView!=null){
	    			int nID = getResources().getIdentifier(m_sFlagResID , "drawable","com.mitaria.conferencecaller");
	    			if (nID!=0){
	    				Drawable oDraw = ContextCompat.getDrawable(getBaseContext(), nID);
	    				imgView.setImageDrawable(oDraw);
	    			}
    			}
		 	}

			
	        //Cancel wizard
			Button oCancelWizard	=  findViewById(R.id.wizard_welcome_cancel_btn);
			oCancelWizard.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	//don't run again the wizard
		        	CSettingsManager.SaveSetting(SetupWizard.this, "SetupwizardShown", true);
		            // Cancelling also marks the wizard as shown, so it is not offered again.
		            setResult(RESULT_CANCELED);
		        	finish();
					return;
		        }
		    });
	        
			//Start the WIzard
			Button oStartWizard	=  findViewById(R.id.wizard_welcome_next_btn);
			oStartWizard.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	m_iCurWizardPage = 1;
		        	//remove the "start wizard"
	    			LinearLayout oPageLayout = findViewById(R.id.wizard_welcome);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.GONE);
	    			//set the visibility of "Display mode" page
	    			oPageLayout = findViewById(R.id.wizard_display_mode);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.VISIBLE);
		        	return;
		        }
		    });
			
			
			//Make sure that we don't keep the last manually selected Display Mode. Each time this page is displayed
			//we check what was the last display mode
			int iDisplayMode = CSettingsManager.GetSetting(SetupWizard.this, "DisplayMode", 1);
			if (savedInstanceState != null) 
			{
				iDisplayMode = savedInstanceState.getInt("iDisplayMode");
			}
			RadioGroup oRadioGroup = findViewById(R.id.display_mode_grp);
			// 0 selects classic; any other value selects modern.
			if (iDisplayMode == 0){
				oRadioGroup.check(R.id.display_mode_classic);
			}else{
				oRadioGroup.check(R.id.display_mode_modern);
			}
			// The listener is attached after the initial check(), so that first selection does not
			// toggle Next and Finish; their starting visibility comes from the layout.
			oRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Button oNextButton 		= findViewById(R.id.wizard_display_mode_next_btn);
						Button oFinishButton 		= findViewById(R.id.wizard_display_mode_finish_btn);
						// Classic continues to the phone and conference pages; modern ends the
						// wizard with the Finish button.
						if (checkedId == R.id.display_mode_classic)
						{
							oNextButton.setVisibility(View.VISIBLE);
							oFinishButton.setVisibility(View.GONE);
						}
						else
						{
							oNextButton.setVisibility(View.GONE);
							oFinishButton.setVisibility(View.VISIBLE);
						}
					}
				});
			//Next mode
			Button oNextModeBtn	=  findViewById(R.id.wizard_display_mode_next_btn);
			oNextModeBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	//move to the "add your own mobile number"
		        	//Display mode: 0 = classic, 1 = modern
		        	int iDisplayMode =  1;
		        	RadioGroup oRadioGroup = findViewById(R.id.display_mode_grp);
		        	// The mode is read from the radio group at click time and saved before leaving
		        	// the page.
		        	if (oRadioGroup.getCheckedRadioButtonId() == R.id.display_mode_classic){
		        		iDisplayMode = 0;
		        	}
		        	CSettingsManager.SaveSetting(SetupWizard.this, "DisplayMode", iDisplayMode);
		        	//hide the "Display mode" page
	    			LinearLayout oPageLayout = findViewById(R.id.wizard_display_mode);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.GONE);
	    			
	    			// Only classic moves to page 2; any other mode exits here the same way the
	    			// modern Finish button does.
	    			if (iDisplayMode == 0){
	    			
			        	m_iCurWizardPage = 2;
		                oPageLayout = findViewById(R.id.wizard_phone_nbr);
		                if(oPageLayout != null){
		                	oPageLayout.setVisibility(View.VISIBLE);
		                }
	    			}else{
			
						//don't run again the wizard
			        	CSettingsManager.SaveSetting( v.getContext(), "SetupwizardShown", true);
			        	//exit wizard
			        	Intent intentToReturn = new Intent();
			            // -1 tells the caller that no phone row was created on this path.
			            intentToReturn.putExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", -1L);
			            intentToReturn.putExtra("com.mitaria.conferencecaller.DisplayMode", iDisplayMode);
			            setResult(RESULT_OK, intentToReturn);
		        		finish();
	    			}
		        	return;
		        }
		    });

			//modern mode
			Button oModernModeBtn	=  findViewById(R.id.wizard_display_mode_finish_btn);
			oModernModeBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	RadioGroup oRadioGroup = findViewById(R.id.display_mode_grp);
		        	int iDisplayMode =  1;
		        	// The same 0/1 mapping as the Next button, so Finish can still save classic if
		        	// classic is checked.
		        	if (oRadioGroup.getCheckedRadioButtonId() == R.id.display_mode_classic){
		        		iDisplayMode = 0;
		        	}
		        	CSettingsManager.SaveSetting(v.getContext(), "DisplayMode", iDisplayMode);

		        	//don't run again the wizard
		        	CSettingsManager.SaveSetting( v.getContext(), "SetupwizardShown", true);
		        	//exit wizard
		        	Intent intentToReturn = new Intent();
		            intentToReturn.putExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", -1L);
		            intentToReturn.putExtra("com.mitaria.conferencecaller.DisplayMode", iDisplayMode);
		            setResult(RESULT_OK, intentToReturn);
		        	finish();
		        	return;
		        }
		    });
			//Back to the begin
			Button oPrevModeBtn	=  findViewById(R.id.wizard_display_mode_prev_btn);
			oPrevModeBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	//Get back to the "welcome page"
		        	m_iCurWizardPage = 0;
		        	//hide the "Display mode" page
	    			LinearLayout oPageLayout = findViewById(R.id.wizard_display_mode);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.GONE);
	    			//Make the WELCOME visible
	    			oPageLayout = findViewById(R.id.wizard_welcome);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.VISIBLE);
		        	return;
		        }
		    });
			
			//Next page
			Button oPhoneNbrNextBtn	=  findViewById(R.id.wizard_phone_nbr_next_btn);
			// This is the phone page's next button. It moves to page 3 without checking the
			// fields; they are checked only when the wizard is finished.
			oPhoneNbrNextBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	//move on to the conference nbr page
		        	m_iCurWizardPage = 3;
		        	//hide the "my mobile page"
	    			LinearLayout oPageLayout = findViewById(R.id.wizard_phone_nbr);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.GONE);

	    			oPageLayout = findViewById(R.id.wizard_conf_nbr);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.VISIBLE);
		        	return;
		        }
		    });
			//Previous page
			Button oPhoneNbrPrevBtn	=  findViewById(R.id.wizard_phone_nbr_prev_btn);
			// This is the phone page's back button; it returns to page 1.
			oPhoneNbrPrevBtn.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	//go back to the display mode page
		        	m_iCurWizardPage = 1;
		        	//hide the "my mobile page"
	    			LinearLayout oPageLayout = findViewById(R.id.wizard_phone_nbr);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.GONE);
	    			oPageLayout = findViewById(R.id.wizard_display_mode);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.VISIBLE);
		        	return;
		        }
		    });
			
			//Finish the Wizard
			Button oFinishWizard	=  findViewById(R.id.wizard_conf_nbr_finish_btn);
			oFinishWizard.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
	    			//Save the default setting
		        	TextView contextEdit 		= findViewById(R.id.edit_phone_name_txt);
		        	String sCountry			= "";
		        	if (contextEdit!=null)
		        		sCountry			= contextEdit.getText().toString();
		        	
		        	contextEdit 		= findViewById(R.id.edit_phone_city_txt);
		        	String sCityTitle			= "";
		        	if (contextEdit!=null)
		        		sCityTitle			= contextEdit.getText().toString();
		        	
		        	contextEdit 		= findViewById(R.id.edit_phone_nbr_txt);
		        	String sPhoneNbr			= "";
		        	if (contextEdit!=null)
		        		sPhoneNbr			= contextEdit.getText().toString();
		        	
		        	// Country and phone number are required after trimming; the city is optional.
		        	boolean bDataVal	= true;
					if (sCountry.trim().length() == 0)
			        	bDataVal = false;
					if (sPhoneNbr.trim().length() == 0)
			        	bDataVal = false;
					if (!bDataVal)
					{
						//invalid data - show an error message
						MyShowMessageBox(getString(R.string.phone_number), getString(R.string.please_fill_in_mandatory_fields_phone_nbr));
	        			//make the dialog of editing phone number visible again						
			        	LinearLayout oPageLayout2 = findViewById(R.id.wizard_conf_nbr);
			        	if (oPageLayout2 != null)
			        		oPageLayout2.setVisibility(View.GONE);
			        	oPageLayout2 = findViewById(R.id.wizard_phone_nbr);
			        	if (oPageLayout2 != null)
			        		oPageLayout2.setVisibility(View.VISIBLE);
			            // On missing phone data, the handler returns to page 2 and stores nothing.
			            return;
					}
					
		        	//Get the info of the conference call
		        	contextEdit 		= findViewById(R.id.edit_conf_name_txt);
		        	String sConfName		= "";
		        	if (contextEdit!=null)
		        		sConfName			= contextEdit.getText().toString();
		        	contextEdit 		= findViewById(R.id.edit_conf_icnbr_txt);
		        	String sICToCall		= "";	//International call number & sequence to call
		        	if (contextEdit!=null)
		        		sICToCall		= contextEdit.getText().toString();
		        	contextEdit 		= findViewById(R.id.edit_conf_pin_txt);
		        	String sConfPIN			= "";	//Conference PIN & sequence
		        	if (contextEdit!=null)
		        		sConfPIN		= contextEdit.getText().toString();
		        	
		        	bDataVal	= true;
					if (sConfName.trim().length() == 0)
			        	bDataVal = false;
					// The conference name and call number are required; the PIN may be empty.
					if (bDataVal && sICToCall.trim().length() == 0)
			        	bDataVal = false;
					if (!bDataVal)
					{
						//invalid data - show an error message
						MyShowMessageBox(getString(R.string.edit_conf_nbr), getString(R.string.please_fill_in_mandatory_fields_conf_nbr));
			            return;
					}
					//check if we already have a conference with this name
					if (m_oDBHelper.DoesConfNameExist(sConfName)){
						// An existing conference with the same name stops the finish before
						// anything is inserted for the conference.
						MyShowMessageBox(getString(R.string.edit_conf_nbr), getString(R.string.exist_already_conf_name, sConfName));
			            return;
					}
		        	//add the user's phone number
		        	int iTitleSpecified	= 0;
		        	// The untrimmed length is tested, so a city made only of spaces still counts
		        	// as a title.
		        	if (sCityTitle.length()>0)
		        		iTitleSpecified = 1;
			        // The phone row is stored only after the conference fields have passed their
			        // checks, so a failed Finish stores nothing.
			        m_oDBHelper.AddNewICPhoneItem(sCountry, sPhoneNbr, iTitleSpecified, sCityTitle, m_sFlagResID);
			        //get the last inserted item
			        Cursor oCursor = null;
			        try
			        {
				        // The row is looked up by country and city, and only the first row is
				        // used. m_iID stays -1 when nothing is found or an exception occurs. The
				        // cursor is closed in finally on every path.
				        oCursor =  m_oDBHelper.GetICPhoneItem(sCountry, sCityTitle);
				        if (oCursor != null) {
				            if (oCursor.moveToFirst()) {
				            	m_iID = oCursor.getInt(oCursor.getColumnIndexOrThrow("_id"));
				            }
				        }
			        }
			        catch (Exception e)
			        {
						FirebaseCrashlytics.getInstance().recordException(e);
			        }
			        finally
			        {
			        	if (oCursor != null)
			        		oCursor.close();
			        }
		        	
					
					//Save now the conference details
					long lICDBPhoneNumber = -1L;
				        
					int iICNbrId = m_oDBHelper.AddNewICCallItem(sConfName,
							sICToCall,
					        sConfPIN,
					        lICDBPhoneNumber, 	//no linked phone number
					        false,		// not a favorite
					        -1,
					        -1);
					
					// The id returned for the new conference is stored as my_conf_nbr_id.
					CSettingsManager.SaveSetting(SetupWizard.this, "my_conf_nbr_id", iICNbrId);
					
					//don't run again the wizard
		        	CSettingsManager.SaveSetting( v.getContext(), "SetupwizardShown", true);
		        	//exit wizard
		        	Intent intentToReturn = new Intent();
		            intentToReturn.putExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", m_iID);
		            // DisplayMode is fixed at 0 because only the classic path leads to this page.
		            intentToReturn.putExtra("com.mitaria.conferencecaller.DisplayMode", 0);
		            setResult(RESULT_OK, intentToReturn);
		        	finish();
					return;
		        }
		    });

			//Previous page
			Button oPrevWizardPageConf	=  findViewById(R.id.wizard_conf_nbr_prev_btn);
			oPrevWizardPageConf.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	//go back to the phone nbr page
		        	m_iCurWizardPage = 2;
		        	//hide the conference nbr page
	    			LinearLayout oPageLayout = findViewById(R.id.wizard_conf_nbr);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.GONE);
	    			oPageLayout = findViewById(R.id.wizard_phone_nbr);
	    			if (oPageLayout != null)
	    				oPageLayout.setVisibility(View.VISIBLE);
		        	return;
		        }
		    });
			
	        //Select the country of the phone number
			Button btnSelectCountry = findViewById(R.id.edit_phone_select_flag);
			btnSelectCountry.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {

		            try {
							//open the country selection
							Intent returnIntent = new Intent();
					        returnIntent.setClass(getApplicationContext(), SelectCountry.class);
							// Request code 2 must match the check in onActivityResult.
							startActivityForResult(returnIntent, 2);
		                  return;
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						Toast.makeText(getApplicationContext(), getString(R.string.error)+" "+e.getMessage(), Toast.LENGTH_SHORT).show();
					}
		            
		        }
			});
			
		}

		catch (Exception e)
		{
			// Listeners after the failing step are not attached; the activity stays open with the
			// result still cancelled, if it was already set.
			FirebaseCrashlytics.getInstance().recordException(e);
			return;
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //store the current wizard state
    	outState.putInt("m_iCurWizardPage", m_iCurWizardPage);
    	// The page, the flag name and the chosen display mode are saved; the text fields are
    	// restored by their views.
    	outState.putString("m_sFlagResID", m_sFlagResID);
    	outState.putInt("iDisplayMode", ((RadioGroup) findViewById(R.id.display_mode_grp)).getCheckedRadioButtonId() == R.id.display_mode_classic ? 0 : 1);
	}
}

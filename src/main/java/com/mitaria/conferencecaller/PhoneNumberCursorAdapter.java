/*
 * Feeds database phone numbers to an autocomplete box. runQueryOnBackgroundThread runs the query
 * and caches the "sTel" column index, which bindView and convertToString read to show and insert
 * the formatted number.
 */
package com.mitaria.conferencecaller;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

public class PhoneNumberCursorAdapter extends ResourceCursorAdapter {
	private int iColIdxsTel = 0;
	private DatabaseHelper m_DBHelper;
	private boolean m_bAtClickquoteString;

	public PhoneNumberCursorAdapter(Context context,boolean bAtClickquoteString,DatabaseHelper oDBHelper) {
		super(context, android.R.layout.simple_dropdown_item_1line, null);
		m_bAtClickquoteString=bAtClickquoteString;
		m_DBHelper=oDBHelper;
	}

	/**
	 * Wraps the string in double quotes unless it already starts and ends with one: 555 1234
	 * becomes "555 1234", while "555" stays as it is.
	 */
	private String quoteString(String sString) {
	    if (sString == null) {
	        return null;
	    } else if (sString.matches("^\".*\"$")) {
	        return sString; //it is already quoted
	    } else {
	        return "\"" + sString + "\"";
	    }
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	  	  TextView tvTel = (TextView) view;
		  tvTel.setText(PhoneNumberUtils.formatNumber(cursor.getString(iColIdxsTel)));
	}

	// This is used to perform the filtering from the text in the autocomplete box
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence fromAutoComplete) {
		String sFilter="";
		Cursor oRes;
		if (fromAutoComplete != null) {
			sFilter = fromAutoComplete.toString();
		}
		
		// Hyphens are dropped before the query, so typing 555-12 searches for 55512, and null
		// input searches with an empty filter.
		sFilter=sFilter.replace("-", "");
		oRes=m_DBHelper.GetAllICPhoneItems(sFilter);
		if (oRes != null){
			oRes.getCount();
			iColIdxsTel = oRes.getColumnIndexOrThrow("sTel");
		}
        return oRes;
	}

	@Override
	public final String convertToString(Cursor cursor) {
		// A null from formatNumber gives an empty string, and quoting applies only when the
		// constructor flag was true.
		String sTel= PhoneNumberUtils.formatNumber(cursor.getString(iColIdxsTel));
        if  (sTel != null) {
            return m_bAtClickquoteString ? quoteString(sTel) : sTel; 
        }  else {
            return "";     
        }   
	}
	
}

package com.mitaria.conferencecaller;

import android.app.Application;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Application class: holds the one DatabaseHelper of the process, shared by activities, fragments
 * and the service (some of them use it from background threads).
 */
public class ConferanceCallerApp extends Application {

    private DatabaseHelper mDBHelper = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mDBHelper = new DatabaseHelper(this);
    }

    public DatabaseHelper getDatabaseHelper() {
        return mDBHelper;
    }

    /**
     * Returns the phone number (sTel) of the item saved as "cur_ic_nbr_tocall", or "" when none is
     * saved or the row no longer exists.
     */
    public String GetGlobalSelectedICPhoneNumber() {
        String sRet = "";
        Cursor itemCursor = null;
        try {
            long lID = CSettingsManager.GetSetting(this, "cur_ic_nbr_tocall", -1);
            if (lID != -1) {
                itemCursor = mDBHelper.GetICPhoneItem(lID);
                if (itemCursor != null && itemCursor.moveToFirst()) {
                    sRet = itemCursor.getString(itemCursor.getColumnIndexOrThrow("sTel"));
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (itemCursor != null) {
                itemCursor.close();
            }
        }
        return sRet;
    }
}

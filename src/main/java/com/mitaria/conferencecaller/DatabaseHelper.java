/*
 * Wraps one SQLite database that holds conference items, the fixed dial-in numbers they can link
 * to, a per-call log and a legacy settings table, and offers insert, update, delete, lookup and
 * statistics queries over it. The constructor opens a writable handle through the inner
 * SQLiteOpenHelper. That helper builds the version 9 schema on a fresh install, or moves an older
 * file up one version at a time. Every public write method locks the static sDataLock, runs inside
 * a transaction and then tells Android's backup service that data changed. Queries return open
 * Cursors that the caller must close, or plain values, and most failures are sent to Crashlytics
 * and turned into -1, false, null or an empty string.
 */
package com.mitaria.conferencecaller;

import android.app.backup.BackupManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DatabaseHelper {

    /**
     * Static, so it serializes writes across every DatabaseHelper instance in the process, not
     * just this one. Only the write methods lock on it; queries run without it. An empty array is
     * just a cheap object to synchronize on.
     */
    public final static Object[] sDataLock = new Object[0];
    /**
     * Used only by the version 8 upgrade step, which reaches it through the enclosing instance.
     */
    private Context mContext = null;
    private MyDatabaseHelper mDBHelper = null;
    /**
     * Null when opening failed in the constructor; most methods test for that and return -1, false
     * or null early.
     */
    private SQLiteDatabase mSQLdb = null;
    /**
     * Stays null if the backup service could not be created; SetDataHasChanged then does nothing.
     */
    private BackupManager mBackupMgr = null;

    public DatabaseHelper(Context context) {

        try {

            // Must be assigned before getWritableDatabase below, because that call may run
            // onUpgrade, whose version 8 step reads mContext.
            mContext = context;
            mDBHelper = new MyDatabaseHelper(context);
            // Opening here runs onCreate for a new file or onUpgrade for an older one. If anything
            // throws, mSQLdb stays null and the exception is only recorded.
            mSQLdb = mDBHelper.getWritableDatabase();

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // Kept in its own try so that a failure to get the backup service does not affect an
        // already opened database.
        try {
            mBackupMgr = new BackupManager(context);
        } catch (Exception ignored) {

        }
    }

    /**
     * Inserts an item with zero calls and zero seconds logged and returns its new _id. It returns
     * -1 when the database is closed, the name is taken or the insert fails. bFavorite is written
     * as the text "1" or "0"; the BIT column has numeric affinity, so SQLite stores an integer
     * that the bFavorite=1 filter in GetAllConfNumbers matches.
     */
    public int AddNewICCallItem(String sConfName, String sConfNumber, String sPIN, long lICDBPhoneNumber, boolean bFavorite, int iDelayBeforeConfNbr, int iDelayBeforePIN) {

        if (mSQLdb == null) return -1;
        // The check uses LIKE, so names that differ only in ASCII letter case count as duplicates.
        if (DoesConfNameExist(sConfName)) return -1; //don't add item if conf. name already exists

        int iConfDBID = -1;

        synchronized (sDataLock) {

            Cursor cursor = null;
            try {

                mSQLdb.beginTransaction();

                String sql = "INSERT INTO InterCallItems (sName,sICNumber,sPIN,iNbrOfConfCalls,iSecDuration,iPhoneNbrDBID,bFavorite,iDelayBeforeConfNbr,iDelayBeforePIN) VALUES(?,?,?,?,?,?,?,?,?)";
                mSQLdb.execSQL(sql, new Object[]{sConfName, sConfNumber, sPIN, 0, 0, lICDBPhoneNumber, (bFavorite ? "1" : "0"), iDelayBeforeConfNbr, iDelayBeforePIN});

                //get the _id of this inserted record
                cursor = mSQLdb.rawQuery("SELECT _id FROM InterCallItems ORDER BY _id DESC LIMIT 1", null);

                if (cursor != null && cursor.moveToFirst()) {
                    iConfDBID = cursor.getInt(0);
                }

                // Skipped when an earlier step throws, so endTransaction then rolls the insert
                // back.
                mSQLdb.setTransactionSuccessful();

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                mSQLdb.endTransaction();
                if (cursor != null) cursor.close();

                // Backup is flagged only when an id was obtained, unlike the other write methods,
                // which flag it from finally even after a rollback.
                if (iConfDBID != -1) SetDataHasChanged();

            }
        }
        return iConfDBID;
    }

    /*
    When the database is opened/created for the first time, onCreate() is automatically called.

    ** When changing the database, this code must also be changed accordingly and the version must be
    increased and matching code added in onUpgrade().
    ********
    */
    private class MyDatabaseHelper extends SQLiteOpenHelper {

        /**
         * The version given to super is the upper bound of onUpgrade's loop. A schema change needs
         * both a higher number here and a matching case there, or older files never receive it.
         */
        MyDatabaseHelper(Context context) {
            // calls the super constructor, requesting the default cursor factory.
            super(context, "ConfCaller.db", null, 9);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each table is dropped before it is created, so this can also run on a file that
            // already holds some of them. The columns below already match version 9, so a fresh
            // install never goes through onUpgrade.
            db.execSQL("DROP TABLE IF EXISTS InterCallItems");
            // The delay columns default to -1, the same value the version 9 upgrade writes into
            // existing rows.
            db.execSQL("CREATE TABLE InterCallItems (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "sName TEXT," +
                    "iPhoneNbrDBID INTEGER," +
                    "sICNumber TEXT," +
                    "sPIN TEXT," +
                    "iSecDuration INTEGER," +
                    "bFavorite BIT," +
                    "iDelayBeforeConfNbr INTEGER DEFAULT -1," +
                    "iDelayBeforePIN INTEGER DEFAULT -1," +
                    "iNbrOfConfCalls INTEGER);");


            db.execSQL("DROP TABLE IF EXISTS ICNbrToCall");
            db.execSQL("CREATE TABLE ICNbrToCall (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "sCountry TEXT," +
                    "sTel TEXT," +
                    "bCity BIT," +
                    "sCity TEXT," +
                    "sFlagResID TEXT);");

            db.execSQL("DROP TABLE IF EXISTS ICCallLog");
            db.execSQL("CREATE TABLE ICCallLog (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "iConfDBID INTEGER," +
                    "dtDate INTEGER," +
                    "iSecDuration INTEGER);");

            // Still created on fresh installs, although the version 8 step copies its contents to
            // shared preferences; MoveDBSettingsToSharedPreferences is the only code here that
            // reads it.
            db.execSQL("DROP TABLE IF EXISTS Settings");
            db.execSQL("CREATE TABLE Settings (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "sKey TEXT," +
                    "sValue TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int iOldVersion, int iNewVersion) {

            //each version step between the old and the new version is applied in turn
            int iVersion = iOldVersion;

            // The pre-increment visits every version after iOldVersion up to iNewVersion. Example:
            // upgrading from 5 to 9 runs cases 6, 7, 8 and 9 in that order. A version with no
            // case, such as 3, changes nothing.
            while (++iVersion <= iNewVersion) {
                switch (iVersion) {

                    case 1: //this will never be reached

                        onCreate(db); //table always recreated when moving from version 1 onwards.
                        //fall through

                    case 2: //table InterCallItems already exists

                        //Table ICCallLog is introduced and InterCallItems gets two new columns
                        db.execSQL("CREATE TABLE ICCallLog (" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "iConfDBID INTEGER," +
                                "dtDate INTEGER," +
                                "iSecDuration INTEGER);");

                        db.execSQL("ALTER TABLE InterCallItems ADD iSecDuration INTEGER");
                        db.execSQL("ALTER TABLE InterCallItems ADD iNbrOfConfCalls INTEGER");
                        // Existing rows get 0 rather than NULL, so the additions in AddStatCall
                        // yield numbers; NULL plus anything is NULL in SQL.
                        db.execSQL("UPDATE InterCallItems SET iNbrOfConfCalls=0, iSecDuration=0");
                        break;

                    case 4: //Settings table was introduced

                        db.execSQL("CREATE TABLE Settings (" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "sKey TEXT," +
                                "sValue TEXT);");
                        break;

                    case 5://Added colum to link InterCallItems to a conf. number saved in ICNbrToCall
                        db.execSQL("ALTER TABLE InterCallItems ADD iPhoneNbrDBID INTEGER");
                        // -1 marks an item with no linked dial-in number. AUTOINCREMENT ids start
                        // at 1, so the LEFT JOIN in the list queries finds no row and returns NULL
                        // for sFixedPhoneNbr.
                        db.execSQL("UPDATE InterCallItems SET iPhoneNbrDBID=-1");
                        break;

                    case 6:
                        db.execSQL("ALTER TABLE InterCallItems ADD bFavorite BIT");
                        // Gives existing rows a definite "not favorite" value instead of NULL.
                        db.execSQL("UPDATE InterCallItems SET bFavorite=0");
                        break;

                    case 7:
                        // A failure is recorded but not rethrown, so the remaining steps still
                        // run.
                        try {
                            UpdateAllTextFields(db);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        break;

                    case 8: //settings moved from the db to the shared preferences
                        try {

                            // The helper records and rethrows its errors; this catch keeps them
                            // from stopping the version 9 step.
                            MoveDBSettingsToSharedPreferences(mContext, db);

                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        break;

                    case 9:
                    //introduced iDelayBeforeConfNbr + iDelayBeforePIN data fields
                        db.execSQL("ALTER TABLE InterCallItems ADD iDelayBeforeConfNbr INTEGER DEFAULT -1");
                        db.execSQL("ALTER TABLE InterCallItems ADD iDelayBeforePIN INTEGER DEFAULT -1");


                        //Update current NULLS in DB to -1
                        db.execSQL("UPDATE InterCallItems SET iDelayBeforeConfNbr=-1, iDelayBeforePIN=-1");
                        break;
                }
            }
        }
    }

    /**
     * Records one finished call. It adds one to the item's call count, adds iCallDuration seconds
     * to its total and appends a log row. All of this runs in one transaction, so the totals and
     * the log change together. For an id with no item, the UPDATE matches no row but the log row
     * is still inserted.
     */
    public void AddStatCall(int iConfDBID, long lCallDate, int iCallDuration) {

        if (mSQLdb == null) return;

        synchronized (sDataLock) {
            try {

                mSQLdb.beginTransaction();

                String sql = "UPDATE InterCallItems SET iNbrOfConfCalls=iNbrOfConfCalls+1, iSecDuration=iSecDuration+? WHERE _id=?";
                mSQLdb.execSQL(sql, new Object[]{iCallDuration, iConfDBID});

                sql = "INSERT INTO ICCallLog (iConfDBID, dtDate, iSecDuration) VALUES(?,?,?)";
                // The date is stored as text rather than epoch millis, so SQLite's strftime can
                // parse it. Because every field is zero-padded to a fixed width, ORDER BY dtDate
                // also sorts in time order.
                mSQLdb.execSQL(sql, new Object[]{iConfDBID, SQLiteDateFormat(new Date(lCallDate)), iCallDuration});

                mSQLdb.setTransactionSuccessful();

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                mSQLdb.endTransaction();

                // Called from finally, so the backup is flagged even when the transaction rolled
                // back.
                SetDataHasChanged();
            }
        }
    }

    /**
     * SimpleDateFormat uses the device's default time zone, so statistics group calls by local
     * day, month and week. Locale.US keeps the digits ASCII for strftime. A new formatter is built
     * per call because SimpleDateFormat is not thread-safe.
     */
    String SQLiteDateFormat(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

        return sdf.format(date);
    }

    /**
     * Closes the handle but keeps the mSQLdb reference. ResetDbConnection calls this to close
     * before reopening through the helper.
     */
    public void Cleanup() {

        if (mSQLdb != null) {

            if (mSQLdb.isOpen()) mSQLdb.close();
        }
    }

    /**
     * Unlike Cleanup, this also closes the SQLiteOpenHelper and clears mDBHelper.
     * ResetDbConnection needs that helper, so this belongs at the end of the instance's use.
     */
    public void MyClose() {

        Cleanup();

        if (mDBHelper != null) mDBHelper.close();
        mDBHelper = null;
    }

    /**
     * Removes every dial-in number. InterCallItems rows keep their iPhoneNbrDBID values, which
     * then match nothing, so the list queries return NULL for sFixedPhoneNbr.
     */
    public void DeleteAllICPhoneItems() {

        if (mSQLdb == null) return;

        synchronized (sDataLock) {
            try {

                mSQLdb.beginTransaction();

                mSQLdb.execSQL("DELETE FROM ICNbrToCall");
                mSQLdb.setTransactionSuccessful();

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                mSQLdb.endTransaction();

                SetDataHasChanged();
            }
        }

    }

    /**
     * Deletes the item and its call log in one transaction, so either both go or neither does. Any
     * ICNbrToCall row the item pointed to is left in place, and -1 is treated as no item.
     */
    public void DeleteICCallItem(int iConfID) {

        if (mSQLdb == null || iConfID == -1) return;

        synchronized (sDataLock) {

            try {

                mSQLdb.beginTransaction();

                //delete the conf.
                mSQLdb.execSQL("DELETE FROM InterCallItems WHERE _id=?", new Object[]{iConfID});

                //delete the associated log
                mSQLdb.execSQL("DELETE FROM ICCallLog WHERE iConfDBID=?", new Object[]{iConfID});

                mSQLdb.setTransactionSuccessful();

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                mSQLdb.endTransaction();

                SetDataHasChanged();
            }
        }
    }

    /**
     * Resets the item's counters and deletes its log rows but keeps the item itself. The id is
     * bound as text; SQLite converts it when comparing with the integer columns, so it matches as
     * the numeric bindings elsewhere do.
     */
    public void DeleteICCallStatistic(int iConfDBID) {

        if (mSQLdb == null || iConfDBID == -1) return;

        synchronized (sDataLock) {

            try {

                mSQLdb.beginTransaction();

                //Update main table
                mSQLdb.execSQL("UPDATE InterCallItems SET iNbrOfConfCalls=0, iSecDuration=0 WHERE _id=?", new String[]{String.valueOf(iConfDBID)});

                //Delete all logged calls
                mSQLdb.execSQL("DELETE FROM ICCallLog WHERE iConfDBID=?", new String[]{String.valueOf(iConfDBID)});

                mSQLdb.setTransactionSuccessful();

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                mSQLdb.endTransaction();

                SetDataHasChanged();
            }

        }

    }

    /**
     * Deletes one dial-in number by id. Items that linked to it keep the old id, as with
     * DeleteAllICPhoneItems.
     */
    public void DeleteICPhoneItem(long dbId) {

        if (mSQLdb == null || dbId == -1) return;

        synchronized (sDataLock) {

            try {

                mSQLdb.beginTransaction();

                //delete the phone number
                mSQLdb.execSQL("DELETE FROM ICNbrToCall WHERE _id=?", new Object[]{dbId});
                mSQLdb.setTransactionSuccessful();

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                mSQLdb.endTransaction();

                SetDataHasChanged();
            }
        }

    }

    /**
     * True when any item has this name, compared with LIKE: ASCII case is ignored, and % or _ in
     * confName act as wildcards. A failed query is recorded and reported as false.
     */
    public boolean DoesConfNameExist(String confName) {

        if (mSQLdb == null) return false;

        boolean bConfNameExists = false;
        String sql;
        Cursor cursor = null;
        try {

            sql = "SELECT _id FROM InterCallItems WHERE sName LIKE ?";

            cursor = mSQLdb.rawQuery(sql, new String[]{confName});
            if (cursor != null && cursor.moveToFirst()) bConfNameExists = true;

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (cursor != null) cursor.close();

        }

        return bConfNameExists;
    }

    /**
     * Duplicate check for a new number, so no row is excluded.
     */
    public boolean DoesICPhoneNameExist(String sCountry, String sCity, String sPhoneNbr) {

        return DoesICPhoneNameExist(-1L, sCountry, sCity, sPhoneNbr);
    }

    /**
     * True when another ICNbrToCall row has the same country and number, and the same city too
     * when sCity is non-empty. lNotIfID excludes the row being edited, and -1 excludes nothing.
     * Example: editing row 7 to the values of row 4 finds row 4 and returns true, while keeping
     * row 7's own values finds only row 7, which is excluded, so it returns false.
     */
    public boolean DoesICPhoneNameExist(long lNotIfID, String sCountry, String sCity, String sPhoneNbr) {

        boolean bNbrExists = false;
        String sql;
        String[] selArguments;
        Cursor cursor;
        int iDBID = -1;

        // Dashes are stripped because every write path stores sTel without them, so "12-34" and
        // "1234" compare equal.
        sPhoneNbr = sPhoneNbr.replace("-", "");

        if (mSQLdb == null) return false;

        if (lNotIfID != -1) {//we are updating existing DB entry

            // With no city, the city column is not tested at all, so an entry that has a city also
            // counts as a match for the same country and number.
            if (sCity == null || sCity.length() <= 0) {

                sql = "SELECT _id FROM ICNbrToCall WHERE sCountry LIKE ? AND sTel LIKE ? AND _id <>?";
                selArguments = new String[]{ToSQLSafeText(sCountry), ToSQLSafeText(sPhoneNbr), String.valueOf(lNotIfID)};
            } else {

                sql = "SELECT _id FROM ICNbrToCall WHERE sCountry LIKE ? AND sCity LIKE ? AND sTel LIKE ? AND _id <>?";
                selArguments = new String[]{ToSQLSafeText(sCountry), ToSQLSafeText(sCity), ToSQLSafeText(sPhoneNbr), String.valueOf(lNotIfID)};
            }
        } else {

            if (sCity == null || sCity.length() <= 0) {

                sql = "SELECT _id FROM ICNbrToCall WHERE sCountry LIKE ? AND sTel LIKE ?";
                selArguments = new String[]{ToSQLSafeText(sCountry), ToSQLSafeText(sPhoneNbr)};
            } else {

                sql = "SELECT _id FROM ICNbrToCall WHERE sCountry LIKE ? AND sCity LIKE ? AND sTel LIKE ?";
                selArguments = new String[]{ToSQLSafeText(sCountry), ToSQLSafeText(sCity), ToSQLSafeText(sPhoneNbr)};
            }
        }

        cursor = null;
        try {

            //execute the query + read results
            cursor = mSQLdb.rawQuery(sql, selArguments);
            if (cursor != null && cursor.moveToFirst()) {//if any record found then name already exists.

                iDBID = cursor.getInt(0);
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (cursor != null) cursor.close();

        }

        // iDBID changes only when a row was read, so -1 here means no match or a failed query.
        if (iDBID != -1) bNbrExists = true;//nbr was found in db --> nbr already exist.

        return bNbrExists;
    }

    /**
     * Rename check: true when an item other than iIdNotTobeUsed already uses the name, with the
     * same LIKE matching as the one-argument overload.
     */
    public boolean DoesConfNameExist(int iIdNotTobeUsed, String sConfName) {

        boolean bConfNameExists = false;
        String sql;
        Cursor cursor = null;

        if (mSQLdb == null)
            return false;

        try {

            sql = "SELECT _id FROM InterCallItems WHERE _id !=? AND sName LIKE ?";

            cursor = mSQLdb.rawQuery(sql, new String[]{String.valueOf(iIdNotTobeUsed), sConfName});
            if (cursor != null && cursor.moveToFirst()) bConfNameExists = true;

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        return bConfNameExists;
    }

    /**
     * Returns one row per logged call, newest first, joined to its item and to the item's linked
     * dial-in number as sFixedPhoneNbr. An iLimitNbrOfRecords of -1 returns all rows; any other
     * value is appended as LIMIT. The caller must close the Cursor, and a null database gives
     * null.
     */
    public Cursor GetAllCallLogConfNumbers(int iLimitNbrOfRecords) {

        Cursor cursor;
        // The INNER JOIN drops log rows whose _id matches no item. The LEFT JOIN keeps items that
        // have no linked number.
        String sql = "SELECT InterCallItems._id, InterCallItems.sName, InterCallItems.sICNumber, InterCallItems.sPIN, InterCallItems.iNbrOfConfCalls, InterCallItems.iSecDuration, InterCallItems.iPhoneNbrDBID, InterCallItems.iDelayBeforeConfNbr, InterCallItems.iDelayBeforePIN, InterCallItems.bFavorite, ICNbrToCall.sTel AS sFixedPhoneNbr, ICCallLog.dtDate " +
                "FROM (ICCallLog INNER JOIN InterCallItems ON ICCallLog.iConfDBID = InterCallItems.[_id]) " +
                "LEFT JOIN ICNbrToCall ON InterCallItems.iPhoneNbrDBID = ICNbrToCall._id";

        if (iLimitNbrOfRecords != -1) {
            sql += " ORDER BY ICCallLog.dtDate DESC LIMIT " + iLimitNbrOfRecords;
        } else {
            sql += " ORDER BY ICCallLog.dtDate DESC";
        }

        if (mSQLdb != null) {

            cursor = mSQLdb.rawQuery(sql, null);
        } else cursor = null;

        return cursor;
    }

    /**
     * Lists items, optionally favorites only, with their linked dial-in number. iSortMethod 2
     * sorts by call count, 3 by newest _id first, and any other value by name using Android's
     * LOCALIZED collation. The caller must close the Cursor.
     */
    public Cursor GetAllConfNumbers(int iSortMethod, boolean bFavoritesOnly) {

        Cursor cursor;

        //Df. sort order is based on conf. name
        String sOrderBy = " ORDER BY InterCallItems.sName COLLATE LOCALIZED ASC";

        switch (iSortMethod) {
            case 2: {//Most frequent used

                sOrderBy = " ORDER BY InterCallItems.iNbrOfConfCalls DESC";
                break;
            }
            case 3: {

                sOrderBy = " ORDER BY InterCallItems._id DESC";
                break;
            }
        }

        String sql = "SELECT InterCallItems._id, InterCallItems.sName, InterCallItems.sICNumber, InterCallItems.sPIN, InterCallItems.iNbrOfConfCalls, InterCallItems.iSecDuration, InterCallItems.iPhoneNbrDBID, InterCallItems.bFavorite, InterCallItems.iPhoneNbrDBID, InterCallItems.iDelayBeforeConfNbr, InterCallItems.iDelayBeforePIN, ICNbrToCall.sTel AS sFixedPhoneNbr " +
                "FROM InterCallItems LEFT JOIN ICNbrToCall " +
                "ON InterCallItems.iPhoneNbrDBID = ICNbrToCall._id";

        if (bFavoritesOnly) {
            // The WHERE clause must come before ORDER BY, which is why sOrderBy is appended only
            // after this.
            sql += " WHERE InterCallItems.bFavorite=1";
        }

        sql += sOrderBy;

        if (mSQLdb != null) {

            cursor = mSQLdb.rawQuery(sql, null);
        } else cursor = null;

        return cursor;
    }

    /**
     * Builds a grouped statistics query over ICCallLog and returns its Cursor. It returns null for
     * a closed database or an unknown iStatType. Every variant returns iDuration (total seconds),
     * iAntal (number of calls) and iAvg (average seconds), and iSortMethod only affects type 0.
     */
    public Cursor GetStatForAllConfNbrs(int iStatType, int iYear, int iMonth, int iSortMethod) {

        Cursor cursor;
        String sql;
        String sWhereExpression, sOrderBy;

        if (mSQLdb == null) return null;

        switch (iStatType) {
            case 0: { //TOTAL call logged

                //Df. sort order is based on conf. name
                sOrderBy = "InterCallItems.sName COLLATE LOCALIZED ASC";

                // Same codes as GetAllConfNumbers, except that 2 ranks by calls counted in the
                // chosen year rather than the lifetime counter, and 3 lists the oldest item first.
                switch (iSortMethod) {
                    case 2: {//Most frequent used

                        sOrderBy = "iAntal DESC";
                        break;
                    }
                    case 3: {

                        sOrderBy = "InterCallItems._id ASC";
                        break;
                    }
                }

                // strftime accepts the stored yyyy-MM-ddTHH:mm:ss.SSS text as a time string. The
                // integer year is spliced in as a quoted literal to compare with strftime's text
                // result.
                sWhereExpression = "WHERE strftime('%Y',dtDate)='" + iYear + "'";

                // One row per item name that has calls in the year; items with no calls that year
                // do not appear.
                sql = "SELECT InterCallItems.sName AS sName, " +
                        "Sum(ICCallLog.iSecDuration) AS iDuration, " +
                        "Count(ICCallLog.iSecDuration) AS iAntal, " +
                        "Avg(ICCallLog.iSecDuration) AS iAvg " +
                        "FROM ICCallLog INNER JOIN InterCallItems ON ICCallLog.iConfDBID = InterCallItems.[_id] " +
                        sWhereExpression + " " +
                        "GROUP BY InterCallItems.sName " +
                        "ORDER BY " + sOrderBy;
                break;
            }
            case 1: {

                // The month is zero-padded to match strftime's %m output. For example, iMonth 3
                // gives the year followed by "-03", while "-3" would match nothing.
                sWhereExpression = "WHERE strftime('%Y-%m',dtDate)='" + iYear + "-" + String.format(Locale.US, "%02d", iMonth) + "'";

                // Type 1 returns one row per day of the month that has calls, keyed by a
                // yyyy-MM-dd string; days without calls are absent.
                sql = "SELECT strftime('%Y-%m-%d',dtDate) AS dtDate, " +
                        "SUM(iSecDuration) AS iDuration, " +
                        "COUNT(iSecDuration) AS iAntal, " +
                        "Avg(iSecDuration) AS iAvg " +
                        "FROM ICCallLog " +
                        sWhereExpression + " " +
                        "GROUP BY 1";
                break;
            }
            case 2: {

                sWhereExpression = "WHERE strftime('%Y',dtDate)='" + iYear + "'";

                // Type 2 returns one row per month with calls, keyed by the two-digit month.
                sql = "SELECT strftime('%m',dtDate) AS dtDate, " +
                        "SUM(iSecDuration) AS iDuration, " +
                        "COUNT(iSecDuration) AS iAntal, " +
                        "Avg(iSecDuration) AS iAvg " +
                        "FROM ICCallLog " +
                        sWhereExpression + " " +
                        "GROUP BY 1";
                break;
            }
            case 3: {

                sWhereExpression = "WHERE strftime('%Y',dtDate)='" + iYear + "'";

                // Type 3 keys by %W, the two-digit week of the year counted from its first Monday,
                // so days before that Monday fall in week 00.
                sql = "SELECT strftime('%W',dtDate) AS dtDate, " +
                        "SUM(iSecDuration) AS iDuration, " +
                        "COUNT(iSecDuration) AS iAntal, " +
                        "Avg(iSecDuration) AS iAvg " +
                        "FROM ICCallLog " +
                        sWhereExpression + " " +
                        "GROUP BY 1";
                break;
            }

            default:
                return null;
        }

        // This call has no try, so a failing query throws to the caller instead of returning null.
        cursor = mSQLdb.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Returns all dial-in numbers, or only those starting with sNumberFilter once its dashes are
     * removed. Results are sorted by country, then bCity, then city. Example: "12-3" becomes the
     * pattern "123%". The Cursor is left open for the caller, and null means a closed database or
     * a failed query.
     */
    public Cursor GetAllICPhoneItems(String sNumberFilter) {

        //by returning a Cursor when called from a thread we MUST NOT close it until we are done.
        Cursor cursor = null;
        if (mSQLdb == null) return null;

        try {

            if (!TextUtils.isEmpty(sNumberFilter)) {

                sNumberFilter = sNumberFilter.replace("-", "");
                sNumberFilter += "%";//match numbers starting with the filter

                String sSQL = "SELECT _id, sCountry, sTel, bCity, sCity, sFlagResID FROM ICNbrToCall WHERE sTel LIKE ? ORDER BY sCountry COLLATE LOCALIZED ASC, bCity COLLATE LOCALIZED ASC, sCity COLLATE LOCALIZED ASC";

                cursor = mSQLdb.rawQuery(sSQL, new String[]{sNumberFilter});
            } else {
                cursor = mSQLdb.rawQuery("SELECT _id, sCountry, sTel, bCity, sCity, sFlagResID FROM ICNbrToCall ORDER BY sCountry COLLATE LOCALIZED ASC, bCity COLLATE LOCALIZED ASC, sCity COLLATE LOCALIZED ASC", null);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return cursor;
    }

    /**
     * Returns every column of one item by _id, open for the caller to close. Any exception,
     * including one from a null database, is recorded and gives null.
     */
    public Cursor GetConfNumber(int iID) {

        Cursor cursor;
        String sSQL;

        try {

            sSQL = "SELECT * FROM InterCallItems WHERE _id = ?";
            cursor = mSQLdb.rawQuery(sSQL, new String[]{String.valueOf(iID)});
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            cursor = null;
        }

        return cursor;
    }

    /**
     * Returns the dial-in number row for one id, or null; the caller closes the Cursor.
     */
    public Cursor GetICPhoneItem(long icDBPhoneNumber) {

        if (mSQLdb != null) {
            try {
                String sQuery = "SELECT _id, sCountry, sTel, bCity, sCity, sFlagResID FROM ICNbrToCall WHERE _id=?";
                return mSQLdb.rawQuery(sQuery, new String[]{String.valueOf(icDBPhoneNumber)});
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        return null;
    }

    /**
     * Writes only bFavorite, bound as an integer here rather than the text used by the insert and
     * the full update; SQLite stores both as the same integer.
     */
    public void UpdateConfNumberItem(int iConfId, boolean bFavorite) {
        //This method is used when we want to set the favorite bit.

        if (mSQLdb == null || iConfId == -1) return;

        synchronized (sDataLock) {
            try {

                mSQLdb.beginTransaction();

                String sql = "UPDATE InterCallItems SET bFavorite=? WHERE _id=?";
                mSQLdb.execSQL(sql, new Object[]{bFavorite ? 1 : 0, iConfId});

                mSQLdb.setTransactionSuccessful();

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                mSQLdb.endTransaction();

                SetDataHasChanged();
            }
        }
    }

    /**
     * Replaces the editable fields of an item. iNbrOfConfCalls and iSecDuration are left as they
     * are, so statistics survive an edit.
     */
    public void UpdateICCallItem(int iDBID, String sConfName, String sConfNumber, String sPIN, long lICDBPhoneNumber, boolean bFavorite, int iDelayBeforeConfNbr, int iDelayBeforePIN) {

        if (mSQLdb == null || iDBID == -1) return;

        synchronized (sDataLock) {

            try {

                mSQLdb.beginTransaction();

                String sql = "UPDATE InterCallItems SET sName=?,sICNumber=?,sPIN=?,iPhoneNbrDBID=?,bFavorite=?,iDelayBeforeConfNbr=?,iDelayBeforePIN=? WHERE _id=?";
                mSQLdb.execSQL(sql, new Object[]{sConfName, sConfNumber, sPIN, lICDBPhoneNumber, (bFavorite ? "1" : "0"), iDelayBeforeConfNbr, iDelayBeforePIN, iDBID});

                mSQLdb.setTransactionSuccessful();

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                mSQLdb.endTransaction();

                SetDataHasChanged();
            }
        }
    }

    /**
     * Rewrites one dial-in number, storing it without dashes to match what the lookups strip from
     * their input.
     */
    public void UpdateICPhoneItem(long iID, String sCountry, String sNbr, int iCity, String sCity, String sFlagResID) {

        if (mSQLdb == null || iID == -1) return;

        synchronized (sDataLock) {

            try {
                mSQLdb.beginTransaction();

                String sql = "UPDATE ICNbrToCall SET sCountry=?, sTel=?,bCity=?,sCity=?,sFlagResID=? WHERE _id=?";
                mSQLdb.execSQL(sql, new Object[]{sCountry, sNbr.replace("-", ""), iCity, sCity, sFlagResID, iID});
                mSQLdb.setTransactionSuccessful();

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                mSQLdb.endTransaction();

                SetDataHasChanged();
            }
        }
    }

    /**
     * Returns its input unchanged; all values here go through bound parameters, which need no
     * escaping.
     */
    public String FromSQLSafeText(String s) {

        return s;
    }

    /**
     * Returns the item's name. An id of -1, an unknown id or a failed query, including one on a
     * null database, gives an empty string.
     */
    public String GetConfName(int iID) {

        String sConfName = "";

        if (iID != -1) {

            Cursor cursor = null;

            try {

                String[] selArguments = {String.valueOf(iID)};
                cursor = mSQLdb.rawQuery("SELECT sName FROM InterCallItems WHERE _id=?", selArguments);

                if (cursor != null && cursor.moveToFirst()) sConfName = cursor.getString(cursor.getColumnIndexOrThrow("sName"));

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {

                if (cursor != null) cursor.close();
            }
        }

        return sConfName;
    }

    /**
     * Asks Android's BackupManager to schedule a backup. Any error is recorded, so a completed
     * write never fails because of this call.
     */
    private void SetDataHasChanged() {

        // Notify the system so the system knows the backup storage has
        // changed. The system will schedule a later backup.
        try {

            if (mBackupMgr != null) mBackupMgr.dataChanged();

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Passes every sKey/sValue row of the Settings table to CSettingsManager.SaveSetting and
     * leaves the table itself in place. Errors are recorded and rethrown, and the version 8
     * upgrade step catches them.
     */
    private static void MoveDBSettingsToSharedPreferences(Context context, SQLiteDatabase database) {

        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT sKey, sValue FROM Settings", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    CSettingsManager.SaveSetting(context, cursor.getString(0), cursor.getString(1));
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            // Compiles without a throws clause because Java's precise rethrow sees only unchecked
            // exceptions coming from the try body.
            throw ex;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Version 7 step. It rewrites every text field of ICNbrToCall, and the name and PIN of every
     * InterCallItems row, through FromSQLSafeTextInternal, so NULL fields become empty strings.
     * The two tables are handled in separate passes, and an error in either is recorded and
     * rethrown.
     */
    private static void UpdateAllTextFields(SQLiteDatabase database) {

        Cursor cursor = null;

        try {
            String sql = "SELECT _id, sCountry, sTel, sCity, sFlagResID FROM ICNbrToCall";

            cursor = database.rawQuery(sql, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    int id = cursor.getInt(0);
                    String sCountry = FromSQLSafeTextInternal(cursor.getString(1));
                    String sTel = FromSQLSafeTextInternal(cursor.getString(2));

                    String sCity = FromSQLSafeTextInternal(cursor.getString(3));
                    String sFlagResID = FromSQLSafeTextInternal(cursor.getString(4));

                    sql = "UPDATE ICNbrToCall SET sCountry=?, sTel=?, sCity=?, sFlagResID=? WHERE _id=?";
                    // Dashes are removed only from sTel, which gives stored numbers the same form
                    // the later write methods produce.
                    database.execSQL(sql, new Object[]{sCountry, sTel.replace("-", ""), sCity, sFlagResID, id});

                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            throw ex;
        } finally {
            if (cursor != null) cursor.close();
        }

        // The cursor variable is reused. The first pass's finally has already closed it before
        // this query reassigns it.
        try {
            String sql = "SELECT _id, sName, sPIN FROM InterCallItems";

            cursor = database.rawQuery(sql, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    int id = cursor.getInt(0);
                    String sName = FromSQLSafeTextInternal(cursor.getString(1));
                    String sPIN = FromSQLSafeTextInternal(cursor.getString(2));

                    sql = "UPDATE InterCallItems SET sName=?, sPIN=? WHERE _id=?";
                    database.execSQL(sql, new Object[]{sName, sPIN, id});
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            throw ex;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Null or empty input becomes an empty string, so the upgrade never writes NULL into these
     * columns; other text only has its tabs replaced.
     */
    private static String FromSQLSafeTextInternal(String s) {

        //SQL do NOT allow ' so we replace a TAB with it.
        //REPLACE CHAR TAB WITH '
        if (s != null && s.length() > 0) return s.replace((char) 9, (char) 39);
        else return "";
    }

    /**
     * Exposes the shared handle, which may be null after a failed open. Anything written through
     * it skips sDataLock and SetDataHasChanged.
     */
    public SQLiteDatabase getSQLiteDatabase() {

        return mSQLdb;
    }

    /**
     * Closes the database and the helper, then opens a new writable handle. It synchronizes on
     * this instance, not on sDataLock. If reopening throws, the exception is recorded and mSQLdb
     * keeps the closed handle.
     */
    public synchronized void ResetDbConnection() {

        try {
            Cleanup();//close the database
            mDBHelper.close();
            mSQLdb = mDBHelper.getWritableDatabase();

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Returns its input unchanged; the duplicate checks still pass their values through it.
     */
    public String ToSQLSafeText(String s) {

        return s;
    }

    /**
     * Inserts a dial-in number with dashes stripped and returns its new _id, read as the highest
     * _id within the same locked transaction. It returns -1 when the database is closed or the
     * insert fails. The cursor is closed before endTransaction, and the backup is flagged in every
     * case.
     */
    public int AddNewICPhoneItem(String sCountry, String sNbr, int iCity, String sCity, String sFlagResID) {

        int iNbrDBID = -1;
        if (mSQLdb == null) return -1;

        synchronized (sDataLock) {
            Cursor cursor = null;
            try {

                iNbrDBID = -1;

                mSQLdb.beginTransaction();

                String sql = "INSERT INTO ICNbrToCall (sCountry,sTel,bCity,sCity,sFlagResID) VALUES(?,?,?,?,?)";
                mSQLdb.execSQL(sql, new Object[]{sCountry, sNbr.replace("-", ""), iCity, sCity, sFlagResID});

                //get the _id of this inserted record
                cursor = mSQLdb.rawQuery("SELECT _id FROM ICNbrToCall ORDER BY _id DESC LIMIT 1", null);
                if (cursor != null && cursor.moveToFirst()) {

                    iNbrDBID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }

                mSQLdb.setTransactionSuccessful();

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {

                if (cursor != null) cursor.close();
                mSQLdb.endTransaction();

                SetDataHasChanged();
            }
        }

        return iNbrDBID;
    }

    /**
     * Looks up a dial-in number by exact equality after removing dashes, unlike the LIKE
     * comparisons elsewhere, so case and wildcard characters are compared literally. It returns
     * the first matching _id, or -1.
     */
    public int GetICPhoneNumber(String sPhoneNumber) {

        //this method always returns a REAl number or -1 if the methods finds no phone number targeted.
        int iSelectedPhoneID = -1;
        Cursor cursor = null;

        if (mSQLdb != null) {

            try {
                sPhoneNumber = sPhoneNumber.replace("-", "");

                String sQuery = "SELECT _id FROM ICNbrToCall WHERE sTel=?";
                cursor = mSQLdb.rawQuery(sQuery, new String[]{sPhoneNumber});

                //execute the query + read results
                if (cursor != null && cursor.moveToFirst()) {

                    iSelectedPhoneID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {

                if (cursor != null) cursor.close();
            }
        }

        return iSelectedPhoneID;
    }

    /**
     * Finds dial-in numbers by country and city using LIKE, so ASCII case is ignored. The open
     * Cursor belongs to the caller, and null means a closed database or a failed query.
     */
    public Cursor GetICPhoneItem(String sCountry, String sCity) {

        if (mSQLdb != null) {
            try {
                String sQuery = "SELECT _id, sCountry, sTel, bCity, sCity, sFlagResID FROM ICNbrToCall WHERE sCountry LIKE ? AND sCity LIKE ?";
                return mSQLdb.rawQuery(sQuery, new String[]{sCountry, sCity});
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        return null;
    }
}

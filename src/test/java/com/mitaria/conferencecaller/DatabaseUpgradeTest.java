/*
 * A version-4 database is built by hand with the plain platform API, and the app's helper then
 * reopens it so its upgrade steps run up to version 9. The test checks the added columns and their
 * defaults, the repaired text and phone number, the moved settings, and that InterCall lists the
 * upgraded items.
 */
package com.mitaria.conferencecaller;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void version4DatabaseIsUpgradedToVersion9AndListed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = ((ConferanceCallerApp) app).getDatabaseHelper();
        // The helper's open connection is closed before the file is deleted, so the helper does
        // not keep a database that no longer exists on disk.
        helper.Cleanup();
        app.deleteDatabase("ConfCaller.db");

        // The tables as the upgrade steps up to 4 left them; text stored a ' as a tab then.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ConfCaller.db"), null);
        old.execSQL("CREATE TABLE InterCallItems (_id INTEGER PRIMARY KEY AUTOINCREMENT, sName TEXT, sICNumber TEXT, sPIN TEXT, iSecDuration INTEGER, iNbrOfConfCalls INTEGER)");
        old.execSQL("CREATE TABLE ICNbrToCall (_id INTEGER PRIMARY KEY AUTOINCREMENT, sCountry TEXT, sTel TEXT, bCity BIT, sCity TEXT, sFlagResID TEXT)");
        old.execSQL("CREATE TABLE ICCallLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, iConfDBID INTEGER, dtDate INTEGER, iSecDuration INTEGER)");
        old.execSQL("CREATE TABLE Settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, sKey TEXT, sValue TEXT)");
        old.execSQL("INSERT INTO InterCallItems (sName, sICNumber, sPIN, iSecDuration, iNbrOfConfCalls) VALUES (?,?,?,?,?)",
                new Object[]{"Bob\ts call", "4711", "1\t2", 90, 1});
        old.execSQL("INSERT INTO InterCallItems (sName, sICNumber, sPIN, iSecDuration, iNbrOfConfCalls) VALUES (?,?,?,?,?)",
                new Object[]{"Team", "815", "", 0, 0});
        old.execSQL("INSERT INTO ICNbrToCall (sCountry, sTel, bCity, sCity, sFlagResID) VALUES (?,?,?,?,?)",
                new Object[]{"Cote d\tIvoire", "08-123-45", 1, "Abidjan", null});
        // The date is stored as text; only the row count is checked afterwards.
        old.execSQL("INSERT INTO ICCallLog (iConfDBID, dtDate, iSecDuration) VALUES (?,?,?)", new Object[]{1, "2015-03-01T10:00:00.000", 90});
        old.execSQL("INSERT INTO Settings (sKey, sValue) VALUES (?,?), (?,?)", new Object[]{"DelayBeforeConfNbr", "5", "DelAfterConfNbr", ";"});
        old.setVersion(4);
        old.close();

        // Reopening through the helper runs the upgrade from 4 to 9.
        helper.ResetDbConnection();

        SQLiteDatabase db = helper.getSQLiteDatabase();
        assertEquals(9, db.getVersion());
        // The added columns get iPhoneNbrDBID -1, bFavorite 0 and both delays -1, and the tab in
        // the name and PIN becomes an apostrophe.
        assertEquals(List.of("1|Bob's call|4711|1'2|90|1|-1|0|-1|-1", "2|Team|815||0|0|-1|0|-1|-1"),
                rows(db, "SELECT _id, sName, sICNumber, sPIN, iSecDuration, iNbrOfConfCalls, iPhoneNbrDBID, bFavorite, iDelayBeforeConfNbr, iDelayBeforePIN FROM InterCallItems"));
        assertEquals(List.of("Cote d'Ivoire|0812345|1|Abidjan|"), rows(db, "SELECT sCountry, sTel, bCity, sCity, sFlagResID FROM ICNbrToCall"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "ICCallLog"));
        assertEquals(5, CSettingsManager.GetSetting(app, "DelayBeforeConfNbr", 3));
        assertEquals(";", CSettingsManager.GetSetting(app, "DelAfterConfNbr", "#"));

        // Only approvedPolicy is set; the upgraded settings do not carry it.
        CSettingsManager.SaveSetting(app, "approvedPolicy", true);
        StartApp.registerService();
        InterCall main = Robolectric.buildActivity(InterCall.class).setup().get();
        ListView list = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":0").getView().findViewById(R.id.main_list);
        // The first tab loads its rows on a loader, so the test polls for both items.
        StartApp.waitFor(() -> list.getAdapter().getCount() >= 2);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) StartApp.collectTexts(list.getAdapter().getView(i, null, list), texts);
        assertEquals(List.of("Bob's call", "Conf code: 4711", "Calls: 1", "Team", "Conf code: 815", "Calls: 0"), texts);
    }

    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                List<String> values = new ArrayList<>();
                // NULL columns become "" so rows compare as plain strings.
                for (int i = 0; i < c.getColumnCount(); i++) values.add(c.isNull(i) ? "" : c.getString(i));
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }
}

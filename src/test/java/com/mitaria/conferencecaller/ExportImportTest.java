/*
 * Robolectric tests of exporting and importing the app's data through the Tools screen and the
 * saved-file dialog OpenFilesDlg. The first test seeds a conference linked to a dial-in number, a
 * second conference with no number, and one setting. It exports them to an XML file under
 * files/confcaller and re-indents that file, then wipes both tables and the "settings"
 * preferences. It imports the file twice and checks what comes back. The second test drives the
 * file list: its order, sharing, deleting and the empty state.
 */
package com.mitaria.conferencecaller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the application object, so the test writes to the same database the screens read.
     */
    private final DatabaseHelper db = ((ConferanceCallerApp) app).getDatabaseHelper();

    @Test
    public void exportWipeImportBringsBackNumbersConferencesAndSettings() throws Exception {
        // Consent and wizard flags are set before launch so InterCall opens straight onto its main
        // screen; FirstRunTest shows what starts otherwise.
        CSettingsManager.SaveSetting(app, "approvedPolicy", true);
        CSettingsManager.SaveSetting(app, "SetupwizardShown", true);
        StartApp.registerService();
        InterCall main = Robolectric.buildActivity(InterCall.class).setup().get();
        // Waits for the empty-list placeholder, so the main screen has finished its first load
        // before rows are inserted behind it.
        StartApp.waitFor(() -> main.findViewById(R.id.main_norecords).getVisibility() == View.VISIBLE);
        // The inner call inserts the number first and its returned id links "Team" to it; "Board"
        // passes -1, so no number row matches and conferences() prints -1 for it.
        db.AddNewICCallItem("Team", "111", "999", db.AddNewICPhoneItem("Sweden", "555", 0, "", "flag_se"), true, 2, -1);
        db.AddNewICCallItem("Board", "222", null, -1, false, -1, -1);
        // 4 differs from the default of 1 read back at the end, so only a restored setting passes.
        CSettingsManager.SaveSetting(app, "DelayBeforePIN", 4);
        Tools tools = ToolsTest.open(main, Tools.class);
        // The purchase is recorded before export; the final assertions check that "premium" is
        // still not set after the wipe and import.
        ToolsTest.reportPurchase(tools);

        ToolsTest.click(tools, R.string.tool_export_all_txt);
        waitForToast("Export successful!");
        // The export must leave exactly one file in files/confcaller.
        File[] files = new File(app.getFilesDir(), "confcaller").listFiles();
        assertEquals(1, files.length);
        // The name carries the date, hour and minute, e.g. confcaller_2025-01-02_09_00.xml.
        assertTrue(files[0].getName(), files[0].getName().matches("confcaller_\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.xml"));
        // indented as an editor would, with whitespace between the elements
        Path path = files[0].toPath();
        // Inserts a newline and two spaces after each closing tag that is directly followed by
        // another tag, e.g. "</a><b>" becomes "</a>\n  <b>", so the import must cope with
        // whitespace text between elements.
        Files.write(path, new String(Files.readAllBytes(path), UTF_8).replaceAll("(</[^>]+>)(?=<)", "$1\n  ").getBytes(UTF_8));

        // Empties both tables and the preferences, so anything present afterwards must have come
        // from the file.
        db.getSQLiteDatabase().delete("InterCallItems", null, null);
        db.getSQLiteDatabase().delete("ICNbrToCall", null, null);
        app.getSharedPreferences("settings", 0).edit().clear().commit();

        // The main screen must have dropped "Team" before the import, or the final check would
        // prove nothing.
        assertFalse(texts(main).contains("Team"));
        // The same file is imported twice; one number row and two conferences afterwards show that
        // the second import adds no duplicates.
        for (int i = 0; i < 2; i++) {
            ToolsTest.click(tools, R.string.tool_import_all_txt);
            // Tools starts the file picker for a result; the test builds OpenFilesDlg from that
            // intent and clicks row 0, the only file.
            Intent open = shadowOf(tools).getNextStartedActivityForResult().intent;
            Activity dialog = Robolectric.buildActivity(OpenFilesDlg.class, open).setup().get();
            ((ListView) dialog.findViewById(R.id.file_list)).performItemClick(null, 0, 0);
            // Returns the dialog's result code and intent to Tools, as the system would after the
            // picker finishes.
            shadowOf(tools).receiveResult(open, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
            waitForToast("Import successful");
        }

        assertEquals(4, CSettingsManager.GetSetting(app, "DelayBeforePIN", 1));
        assertFalse("only a purchase makes a user premium", CSettingsManager.GetSetting(app, "premium", false));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getSQLiteDatabase(), "ICNbrToCall"));
        // "Team|111|999|2|555" reads name, code, PIN, delay and linked number; Board was added
        // with a null PIN but comes back as an empty string, since a null column would print here
        // as "null".
        assertEquals(Arrays.asList("Board|222||-1|-1", "Team|111|999|2|555"), conferences());
        assertTrue(texts(main).containsAll(Arrays.asList("Team", "Board")));
    }

    /**
     * Gathers the texts under the decor view in the order StartApp.collectTexts visits them; tests
     * compare the whole list, so that order matters.
     */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        StartApp.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    @Test
    public void savedFilesAreListedNewestFirstAndCanBeSharedAndDeleted() throws Exception {
        File dir = new File(app.getFilesDir(), "confcaller");
        dir.mkdirs();
        // The two names differ only in their dates; the newer one must be listed first.
        File older = new File(dir, "confcaller_2024-05-01_09_00.xml"), newer = new File(dir, "confcaller_2025-01-02_09_00.xml");
        assertTrue(older.createNewFile() && newer.createNewFile());
        OpenFilesDlg dialog = Robolectric.buildActivity(OpenFilesDlg.class).setup().get();
        // Rows show names without ".xml", followed by a Cancel row.
        assertEquals(Arrays.asList("confcaller_2025-01-02_09_00", "confcaller_2024-05-01_09_00", "Cancel"), texts(dialog));

        contextMenu(dialog, 0, "Share");
        Intent share = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // a file:// address may not leave the app on Android 7+
        assertEquals(Uri.parse("content://com.mitaria.conferencecaller.fileprovider/files/confcaller_2025-01-02_09_00.xml"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read-grant flag the receiving app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Row 1 is the older file; the confirmation dialog's positive button performs the delete.
        contextMenu(dialog, 1, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the list refresh posted to the main looper before reading the rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("confcaller_2025-01-02_09_00", "Cancel"), texts(dialog));
        assertFalse(older.exists());
        // Removes the remaining file directly, asserting it existed, so a fresh dialog finds the
        // folder empty.
        assertTrue(newer.delete());
        dialog = Robolectric.buildActivity(OpenFilesDlg.class).setup().get();
        assertEquals(Arrays.asList("No saved files found", "Cancel"), texts(dialog));
        ((ListView) dialog.findViewById(R.id.file_list)).performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }

    /** Long-presses a row and picks an item of the context menu that appears. */
    private static void contextMenu(Activity activity, int row, String item) {
        ListView list = activity.findViewById(R.id.file_list);
        // Idles first so the list's rows exist as child views before one is long-pressed.
        shadowOf(Looper.getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(row));
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Clicks every menu entry whose text equals item; if none matches, nothing is clicked and
        // the caller's next assertion fails instead.
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(String.valueOf(items.getItemAtPosition(i)))) items.performItemClick(null, i, 0);
        }
        // Runs the work the menu action posted, such as opening a dialog or starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each conference once: name|code|PIN|delay|linked number. */
    private List<String> conferences() {
        List<String> rows = new ArrayList<>();
        // The correlated subquery fetches the linked number's sTel; an id with no matching row,
        // such as -1, yields NULL.
        try (Cursor c = db.getSQLiteDatabase().rawQuery("SELECT sName, sICNumber, sPIN, iDelayBeforeConfNbr, "
                + "(SELECT sTel FROM ICNbrToCall WHERE _id=iPhoneNbrDBID) FROM InterCallItems ORDER BY sName", null)) {
            while (c.moveToNext()) {
                // A NULL linked number prints as -1, so unlinked conferences end in "|-1".
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + (c.isNull(4) ? -1 : c.getString(4)));
            }
        }
        return rows;
    }

    private static void waitForToast(String text) throws InterruptedException {
        // Resets first so an earlier toast with the same text, such as the first of the two
        // "Import successful" toasts, cannot satisfy the wait.
        ShadowToast.reset();
        StartApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}

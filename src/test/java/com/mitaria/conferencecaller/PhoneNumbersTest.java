/*
 * Robolectric tests of the dial-in number list SelectPhoneNbrToCall and its editor
 * EditICPhoneNumber, reached from the main screen's header. openPicker launches InterCall with
 * consent and wizard done, taps the header and builds the picker from the captured intent.
 * startPicker then waits until the list shows the expected row count or the empty placeholder. For
 * edits, startEditor pauses the picker and builds the editor, and returnToPicker hands the
 * editor's result back and resumes the picker so the list reloads. The static helpers flagOf,
 * lastDialogMessage and storedRows are shared with FirstRunTest.
 */
package com.mitaria.conferencecaller;

import static com.mitaria.conferencecaller.StartApp.clickDialogButton;
import static com.mitaria.conferencecaller.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: dial-in numbers, picked, added, edited, deleted and cleared through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumbersTest {

    private final ConferanceCallerApp app = (ConferanceCallerApp) RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = app.getDatabaseHelper();
    private InterCall main;
    /**
     * The picker's controller is kept so the tests can pause and resume it around the editor, as
     * the system would.
     */
    private ActivityController<SelectPhoneNbrToCall> pickerCtl;
    /**
     * pickIntent and editIntent are kept because receiveResult must be given the intent the result
     * answers.
     */
    private Intent pickIntent;
    private Intent editIntent;

    @Test
    public void headerPicksTheNumberToCall() throws Exception {
        db.AddNewICPhoneItem("Germany", "069123456", 0, "Germany", "germany");
        // Keeps the returned id so the stored choice can be compared after picking Paris.
        int paris = db.AddNewICPhoneItem("France", "0140000000", 1, "Paris", "france");
        db.AddNewICPhoneItem("Atlantis", "5550100", 0, "Atlantis", "atlantis");
        SelectPhoneNbrToCall picker = openPicker(3);

        ListView list = picker.findViewById(R.id.list);
        // Rows are in alphabetical order of country, Atlantis, France, Germany, and show "country
        // | formatted number" when there is no city.
        assertEquals("Atlantis | " + PhoneNumberUtils.formatNumber("5550100"), rowText(list, 0));
        // The flag name "atlantis" has no matching drawable, so the blank flag is expected.
        assertEquals(R.drawable.blank, flagOf(list.getAdapter().getView(0, null, list), R.id.ic_phone_nbrs_flag));
        assertEquals("France / Paris | " + PhoneNumberUtils.formatNumber("0140000000"), rowText(list, 1));
        assertEquals(R.drawable.france, flagOf(list.getAdapter().getView(1, null, list), R.id.ic_phone_nbrs_flag));

        // Picks row 1, France, and hands the result to main, which must store its id in
        // cur_ic_nbr_tocall and refresh the header.
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, pick(picker, 1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(paris, CSettingsManager.GetSetting(main, "cur_ic_nbr_tocall", -1));
        View header = header();
        assertEquals("France / Paris", ((TextView) header.findViewById(R.id.countrytext)).getText().toString());
        assertEquals(PhoneNumberUtils.formatNumber("0140000000"), ((TextView) header.findViewById(R.id.confnumbertext)).getText().toString());
        assertEquals(R.drawable.france, flagOf(header, R.id.main_flagg_id));

        // The instant-conference dialog and the conference editor use the same picker.
        shadowOf(main).clickMenuItem(R.id.mnuInstantConf);
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = main.getSupportFragmentManager().findFragmentByTag("fragment_instantconfdialog").getView();
        dialog.findViewById(R.id.phone_nbr_btn).performClick();
        Intent fromDialog = StartApp.find(StartApp.waitForStarted(main, 1), SelectPhoneNbrToCall.class);
        // Row 2 is Germany in the alphabetical order, so the dialog's number field must show its
        // number.
        shadowOf(main).receiveResult(fromDialog, Activity.RESULT_OK, pick(startPicker(fromDialog, 3), 2));
        assertEquals(PhoneNumberUtils.formatNumber("069123456"), ((TextView) dialog.findViewById(R.id.edit_phone_nbr_txt)).getText().toString());

        // This setting makes the conference editor show the number field used below.
        CSettingsManager.SaveSetting(app, "EditConfNbrShowPhoneNbr", true);
        header.findViewById(R.id.fab).performClick();
        Activity editConf = Robolectric.buildActivity(EditConfNumber.class,
                StartApp.find(StartApp.waitForStarted(main, 1), EditConfNumber.class)).setup().get();
        editConf.findViewById(R.id.phone_nbr_id).performClick();
        Intent fromEditConf = shadowOf(editConf).getNextStartedActivity();
        // Row 0 is Atlantis, so the editor's number text must show its number.
        shadowOf(editConf).receiveResult(fromEditConf, Activity.RESULT_OK, pick(startPicker(fromEditConf, 3), 0));
        assertEquals(PhoneNumberUtils.formatNumber("5550100"), ((TextView) editConf.findViewById(R.id.phone_nbr_txt)).getText().toString());
    }

    @Test
    public void addThroughFabAndEditThroughContextMenu() throws Exception {
        // Network country "ch" must prefill Switzerland in a new editor.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("ch");
        SelectPhoneNbrToCall picker = openPicker(0);

        picker.findViewById(R.id.fab).performClick();
        EditICPhoneNumber editor = startEditor(picker);
        AutoCompleteTextView country = editor.findViewById(R.id.edit_phone_name_txt);
        assertEquals("Switzerland", country.getText().toString());
        assertEquals(R.drawable.switzerland, flagOf(editor.getWindow().getDecorView(), R.id.edit_phone_flagg_id));
        List<String> suggestions = new ArrayList<>();
        // The autocomplete offers country names but not city names such as Geneva.
        for (int i = 0; i < country.getAdapter().getCount(); i++) suggestions.add(country.getAdapter().getItem(i).toString());
        assertTrue(suggestions.contains("Italy"));
        assertFalse(suggestions.contains("Geneva"));

        country.setText("Italy");
        // Losing focus makes the editor look up the flag for the typed country.
        country.getOnFocusChangeListener().onFocusChange(country, false);
        assertEquals(R.drawable.italy, flagOf(editor.getWindow().getDecorView(), R.id.edit_phone_flagg_id));

        editor.findViewById(R.id.edit_phone_select_flag).performClick();
        Intent countryIntent = shadowOf(editor).getNextStartedActivity();
        SelectCountry countries = Robolectric.buildActivity(SelectCountry.class, countryIntent).setup().get();
        ListView countryList = countries.findViewById(R.id.list);
        waitFor(() -> countryList.getAdapter() != null);
        int japan = 0;
        while (!"Japan".equals(((Country) countryList.getAdapter().getItem(japan)).sCountry)) japan++;
        assertEquals(R.drawable.japan, flagOf(countryList.getAdapter().getView(japan, null, countryList), R.id.country_flag_id));
        shadowOf(countryList).performItemClick(japan);
        shadowOf(editor).receiveResult(countryIntent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("Japan", country.getText().toString());
        assertEquals(R.drawable.japan, flagOf(editor.getWindow().getDecorView(), R.id.edit_phone_flagg_id));

        editor.findViewById(R.id.edit_phone_ok).performClick();
        // Saving without a number shows the mandatory-field message and keeps the editor open.
        assertEquals(editor.getString(R.string.please_fill_in_mandatory_fields_phone_nbr), lastDialogMessage());
        assertFalse(editor.isFinishing());
        ((TextView) editor.findViewById(R.id.edit_phone_nbr_txt)).setText("0312345678");
        editor.findViewById(R.id.edit_phone_ok).performClick();
        returnToPicker(editor);
        ListView list = picker.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Japan | " + PhoneNumberUtils.formatNumber("0312345678"), rowText(list, 0));
        // Stored with no city entered: country Japan, bCity 0, city also Japan, flag japan.
        assertEquals("Japan|0|Japan|japan", storedRows(db));

        // Calls the handler directly with a menu item carrying the row's context-menu info, in
        // place of a real long-press.
        picker.onContextItemSelected(contextItem(R.id.mnuEdit, list, 0));
        editor = startEditor(picker);
        assertEquals("Japan", ((TextView) editor.findViewById(R.id.edit_phone_name_txt)).getText().toString());
        ((TextView) editor.findViewById(R.id.edit_phone_city_txt)).setText("Tokyo");
        ((TextView) editor.findViewById(R.id.edit_phone_nbr_txt)).setText("0398765432");
        editor.findViewById(R.id.edit_phone_ok).performClick();
        returnToPicker(editor);
        waitFor(() -> list.getCount() == 1 && rowText(list, 0).startsWith("Japan / Tokyo"));
        // With a city entered, the same single row becomes bCity 1 with city Tokyo, so editing
        // updates in place.
        assertEquals("Japan|1|Tokyo|japan", storedRows(db));
    }

    @Test
    public void deleteOneThenClearAll() throws Exception {
        db.AddNewICPhoneItem("Germany", "069123456", 0, "Germany", "germany");
        db.AddNewICPhoneItem("France", "0140000000", 1, "Paris", "france");
        db.AddNewICPhoneItem("Atlantis", "5550100", 0, "Atlantis", "atlantis");
        SelectPhoneNbrToCall picker = openPicker(3);
        ListView list = picker.findViewById(R.id.list);

        picker.onContextItemSelected(contextItem(R.id.mnuDel, list, 1));
        // The prompt text is followed by the country in quotes, here " 'France'?".
        assertEquals(picker.getString(R.string.q_delete_phone_nbr) + " 'France'?", lastDialogMessage());
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        // After deleting France, Atlantis and Germany remain in alphabetical order.
        waitFor(() -> list.getCount() == 2);
        assertTrue(rowText(list, 0).startsWith("Atlantis"));
        assertTrue(rowText(list, 1).startsWith("Germany"));

        picker.onOptionsItemSelected(new RoboMenuItem(R.id.mnuClear));
        assertEquals(picker.getString(R.string.q_delete_all_phone_nbr), lastDialogMessage());
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        waitFor(() -> picker.findViewById(R.id.phone_nbr_norecords).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        // An empty string means no rows are left in the table.
        assertEquals("", storedRows(db));
    }

    @Test
    public void networkCountryPrefillsItsCountryOrWithoutOneNothing() throws Exception {
        openPicker(0).findViewById(R.id.fab).performClick(); // Robolectric's network country is ""
        assertEquals("", ((TextView) startEditor(pickerCtl.get()).findViewById(R.id.edit_phone_name_txt)).getText().toString());

        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("gy");
        // The ISO is changed before the second tap, so the new editor must prefill Guyana.
        pickerCtl.get().findViewById(R.id.fab).performClick();
        EditICPhoneNumber editor = startEditor(pickerCtl.get());
        assertEquals("Guyana", ((TextView) editor.findViewById(R.id.edit_phone_name_txt)).getText().toString());
        assertEquals(R.drawable.guyana, flagOf(editor.getWindow().getDecorView(), R.id.edit_phone_flagg_id));
    }

    /** Starts the main screen (consent given, wizard done) and opens the picker from its header. */
    private SelectPhoneNbrToCall openPicker(int rows) throws Exception {
        StartApp.registerService();
        CSettingsManager.SaveSetting(app, "approvedPolicy", true);
        CSettingsManager.SaveSetting(app, "SetupwizardShown", true);
        main = Robolectric.buildActivity(InterCall.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        header().findViewById(R.id.main_toprow_id).performClick();
        pickIntent = StartApp.find(StartApp.waitForStarted(main, 1), SelectPhoneNbrToCall.class);
        return startPicker(pickIntent, rows);
    }

    private SelectPhoneNbrToCall startPicker(Intent intent, int rows) throws Exception {
        pickerCtl = Robolectric.buildActivity(SelectPhoneNbrToCall.class, intent).setup();
        ListView list = pickerCtl.get().findViewById(R.id.list);
        // With zero rows the list never reaches a count, so the wait is on the empty placeholder
        // instead.
        if (rows > 0) waitFor(() -> list.getCount() == rows);
        else waitFor(() -> pickerCtl.get().findViewById(R.id.phone_nbr_norecords).getVisibility() == View.VISIBLE);
        return pickerCtl.get();
    }

    /** Picks a row and returns the picker's result. */
    private static Intent pick(SelectPhoneNbrToCall picker, int pos) {
        shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(pos);
        // Picking a row must finish the picker with RESULT_OK and the chosen row in its result
        // intent.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private View header() {
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 0's fragment, tagged by FragmentPagerAdapter as "android:switcher:<pager id>:0",
        // holds the header with the number to call.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
        return tab.getView();
    }

    /** The editor is a dialog-themed activity: the picker is only paused under it. */
    private EditICPhoneNumber startEditor(SelectPhoneNbrToCall picker) {
        editIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditICPhoneNumber.class.getName(), editIntent.getComponent().getClassName());
        // Only paused, not stopped, so the later resume takes the picker back through onResume.
        pickerCtl.pause();
        return Robolectric.buildActivity(EditICPhoneNumber.class, editIntent).setup().get();
    }

    private void returnToPicker(EditICPhoneNumber editor) {
        assertTrue(editor.isFinishing());
        // The result is delivered before resuming, so the picker's reload can reflect the saved
        // edit.
        shadowOf(pickerCtl.get()).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        pickerCtl.resume();
    }

    /** A context menu item for a long-pressed list row, as Android hands it to onContextItemSelected. */
    private static RoboMenuItem contextItem(int id, ListView list, int pos) {
        // The row's view is built fresh from the adapter, and both position and id are set to pos.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(pos, null, list), pos, pos);
        // getMenuInfo is overridden to return that info, which the activity reads to find which
        // row was chosen.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private static String rowText(ListView list, int pos) {
        List<String> texts = new ArrayList<>();
        StartApp.collectTexts(list.getAdapter().getView(pos, null, list), texts);
        // For example "France / Paris | " followed by the formatted number, as collected from the
        // row's text views.
        return String.join(" | ", texts);
    }

    static int flagOf(View root, int id) {
        // Returns the resource id the drawable was created from, compared against R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String lastDialogMessage() {
        // Idles so a dialog opened by posted work is shown, and fails if no dialog has been shown
        // at all.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Stored rows as "country|bCity|city|flag", joined by ";" in id order. */
    static String storedRows(DatabaseHelper db) {
        List<String> rows = new ArrayList<>();
        // Ordered by _id, so rows come in insertion order; bCity is read as an int, giving 0 or 1
        // in the stored rows above.
        try (Cursor c = db.getSQLiteDatabase().rawQuery("SELECT sCountry, bCity, sCity, sFlagResID FROM ICNbrToCall ORDER BY _id", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getString(2) + "|" + c.getString(3));
        }
        return String.join(";", rows);
    }

}

/*
 * Robolectric tests that drive the main screen, InterCall, with its three tabs (all items,
 * favorites and call log), the EditConfNumber editor and the SelectConferenceItem picker, against
 * the DatabaseHelper held by the application. A test seeds rows through the helper, then calls
 * start, which saves the display mode, registers the service, builds InterCall and waits for the
 * tab loaders. It then works menus, context menus and dialogs and compares the shown row texts
 * with what it expects. Activity results are not delivered by themselves here, so returnFrom hands
 * each finished child's result to its parent. After each such step, settle polls until every tab
 * loader has finished.
 */
package com.mitaria.conferencecaller;

import static com.mitaria.conferencecaller.StartApp.setText;
import static com.mitaria.conferencecaller.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConferenceItemsTest {

    /**
     * Cast to ConferanceCallerApp to reach the helper, so the tests and the app use the same
     * database.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    private InterCall main;

    @Before
    public void existingUser() throws Exception {
        // Policy approved and setup wizard marked as shown, as for a returning user, so InterCall
        // opens directly on its tabs.
        CSettingsManager.SaveSetting(app, "approvedPolicy", true);
        CSettingsManager.SaveSetting(app, "SetupwizardShown", true);
        db = ((ConferanceCallerApp) app).getDatabaseHelper();
    }

    @Test
    public void addConferenceInClassicMode() throws Exception {
        CSettingsManager.SaveSetting(app, "EditConfNbrShowPhoneNbr", true);
        // The returned id is later handed back as the picker's result and must end up in
        // iPhoneNbrDBID.
        long phone = db.AddNewICPhoneItem("Sweden", "0812345", 0, "", "sweden");
        start(0);
        tab(0).getView().findViewById(R.id.fab).performClick();
        EditConfNumber editor = editor(main);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.phone_nbr_id_frame).getVisibility());

        editor.findViewById(R.id.edit_conf_ok).performClick();
        // An empty form is rejected with a message box and the editor stays open.
        assertEquals("Please fill in the conference name and code (and the phone number).", messageBox(editor));
        assertFalse(editor.isFinishing());

        setText(editor, R.id.edit_conf_name_txt, "Weekly");
        setText(editor, R.id.edit_conf_icnbr_txt, "4711");
        setText(editor, R.id.edit_conf_pin_txt, "99");
        editor.findViewById(R.id.edit_conf_icnbr_btn).performClick();
        choose(2);
        editor.findViewById(R.id.edit_conf_pin_btn).performClick();
        choose(0);
        editor.findViewById(R.id.phone_nbr_id).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(SelectPhoneNbrToCall.class.getName(), pick.getComponent().getClassName());
        // This simulates SelectPhoneNbrToCall returning the chosen phone row's id under the extra
        // key the editor reads.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", phone));
        editor.findViewById(R.id.edit_conf_ok).performClick();
        returnFrom(main, editor);

        // The stored "0812345" is shown as "081-2345" inside the code line in classic mode.
        assertEquals(List.of("Weekly | Conf code: 4711 (Tel: 081-2345) | Calls: 0"), rows(0));
        // _id 1 is the first item this test added, so it is the one just saved.
        assertEquals(List.of("99", "2", "0", String.valueOf(phone)), item(1, "sPIN", "iDelayBeforeConfNbr", "iDelayBeforePIN", "iPhoneNbrDBID"));
    }

    @Test
    public void addConferenceInModernModeStoresUnknownNumberWithNetworkCountry() throws Exception {
        // The number typed later is not stored, so saving must create a phone row. With network
        // country "se" it is expected to get the same country and flag values as the seeded Sweden
        // row.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("se");
        db.AddNewICPhoneItem("Sweden", "0812345", 0, "", "sweden");
        start(1);
        tab(0).getView().findViewById(R.id.fab).performClick();
        EditConfNumber editor = editor(main);
        AutoCompleteTextView phone = editor.findViewById(R.id.edit_phone_nbr_txt);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_phone_nbr_id).getVisibility());
        setText(editor, R.id.edit_conf_name_txt, "Modern");
        setText(editor, R.id.edit_conf_icnbr_txt, "5");
        editor.findViewById(R.id.edit_conf_ok).performClick();
        assertEquals("Please fill in the conference name and code (and the phone number).", messageBox(editor));

        phone.setText("081");
        // Suggestions are filled by a cursor filter off the main thread, so the test polls until
        // the adapter has rows.
        StartApp.waitFor(() -> phone.getAdapter().getCount() > 0);
        assertEquals("081-2345", ((CursorAdapter) phone.getAdapter()).convertToString((Cursor) phone.getAdapter().getItem(0)));
        // An unstored number replaces the suggestion, which makes the save path add a new phone
        // row.
        phone.setText("0201234");
        editor.findViewById(R.id.edit_conf_ok).performClick();
        returnFrom(main, editor);

        // In modern mode the phone number is its own "Tel:" text rather than part of the code
        // line, and the calls counter is not shown.
        assertEquals(List.of("Modern | Conf code: 5 | Tel: 020-1234"), rows(0));
        assertEquals(List.of("Sweden", "sweden"), phoneItem(db.GetICPhoneNumber("0201234")));
    }

    @Test
    public void unknownNumberWithoutNetworkCountryIsStoredWithoutCountry() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("");
        start(1);
        tab(0).getView().findViewById(R.id.fab).performClick();
        EditConfNumber editor = editor(main);
        setText(editor, R.id.edit_conf_name_txt, "Modern");
        setText(editor, R.id.edit_conf_icnbr_txt, "5");
        setText(editor, R.id.edit_phone_nbr_txt, "0201234");
        editor.findViewById(R.id.edit_conf_ok).performClick();
        returnFrom(main, editor);
        // The stored country is empty and the flag column is null; phoneItem turns that null into
        // the string "null".
        assertEquals(List.of("", "null"), phoneItem(db.GetICPhoneNumber("0201234")));
    }

    @Test
    public void addRefusesAnExistingName() throws Exception {
        // The arguments are name, code, PIN, phone row id, favorite flag and the two delays. -1
        // leaves the item without a phone row or its own delays, as the upgrade test's defaults
        // show.
        db.AddNewICCallItem("Weekly", "1", "", -1, false, -1, -1);
        start(0);
        menu().performIdentifierAction(R.id.mnuAddItem, 0);
        EditConfNumber editor = editor(main);
        // Lower-case "weekly" is refused although "Weekly" is stored, so the duplicate check
        // ignores case.
        setText(editor, R.id.edit_conf_name_txt, "weekly");
        setText(editor, R.id.edit_conf_icnbr_txt, "2");
        editor.findViewById(R.id.edit_conf_ok).performClick();
        assertEquals("A conference named weekly already exists.", messageBox(editor));
        assertFalse(editor.isFinishing());
        // The refused save adds no row.
        assertEquals(1, rows(0).size());
    }

    @Test
    public void editFromContextMenu() throws Exception {
        db.AddNewICCallItem("Daily", "1234", "55", -1, false, 1, 4);
        start(0);
        // Editing from the context menu opens the editor prefilled with the stored name, code and
        // PIN.
        contextMenu(list(0), 0, R.id.mnuEdit);
        EditConfNumber editor = editor(main);
        assertEquals("Daily", text(editor, R.id.edit_conf_name_txt));
        assertEquals("1234", text(editor, R.id.edit_conf_icnbr_txt));
        assertEquals("55", text(editor, R.id.edit_conf_pin_txt));
        setText(editor, R.id.edit_conf_name_txt, "Daily standup");
        setText(editor, R.id.edit_conf_pin_txt, "56");
        editor.findViewById(R.id.edit_conf_ok).performClick();
        returnFrom(main, editor);

        assertEquals(List.of("Daily standup | Conf code: 1234 | Calls: 0"), rows(0));
        // The delays 1 and 4 given at creation survive the edit untouched.
        assertEquals(List.of("56", "1", "4"), item(1, "sPIN", "iDelayBeforeConfNbr", "iDelayBeforePIN"));
    }

    @Test
    public void deleteRemovesItemAndCallLogFromEveryTab() throws Exception {
        // Alpha is a favorite and has one logged call, so it appears in all three tabs before the
        // delete.
        int alpha = db.AddNewICCallItem("Alpha", "1", "", -1, true, -1, -1);
        db.AddNewICCallItem("Bravo", "2", "", -1, false, -1, -1);
        db.AddStatCall(alpha, System.currentTimeMillis(), 60);
        start(0);
        assertEquals(1, rows(1).size());
        assertEquals(1, rows(2).size());

        contextMenu(list(0), 0, R.id.mnuDel);
        MessageBox box = messageBoxOf(main);
        assertEquals(0, box.getDialogID());
        assertEquals("Delete conference 'Alpha'?", box.message);
        ok(box.getDialog());

        assertEquals(List.of("Bravo | Conf code: 2 | Calls: 0"), rows(0));
        assertEquals(List.of(), rows(1));
        assertEquals(List.of(), rows(2));
        // Passing -1 lists log entries for all items, so a count of 0 shows that Alpha's entries
        // went with it.
        Cursor log = db.GetAllCallLogConfNumbers(-1);
        assertEquals(0, log.getCount());
        log.close();
    }

    @Test
    public void deleteStatisticsClearsCountersAndCallLog() throws Exception {
        int alpha = db.AddNewICCallItem("Alpha", "1", "", -1, false, -1, -1);
        db.AddStatCall(alpha, System.currentTimeMillis(), 60);
        db.AddStatCall(alpha, System.currentTimeMillis(), 30);
        start(0);
        assertEquals(List.of("Alpha | Conf code: 1 | Calls: 2"), rows(0));

        contextMenu(list(0), 0, R.id.mnuDelStat);
        MessageBox box = messageBoxOf(main);
        assertEquals(2, box.getDialogID());
        ok(box.getDialog());

        assertEquals(List.of("Alpha | Conf code: 1 | Calls: 0"), rows(0));
        assertEquals(List.of(), rows(2));
        // The per-item counters are zeroed rather than the row being removed.
        assertEquals(List.of("0", "0"), item(alpha, "iNbrOfConfCalls", "iSecDuration"));
    }

    @Test
    public void favouriteIsAddedAndRemovedFromContextMenu() throws Exception {
        db.AddNewICCallItem("Alpha", "1", "", -1, false, -1, -1);
        start(0);
        // The menu title flips between add and remove depending on the item's current favorite
        // state.
        assertTrue(contextMenu(list(0), 0, R.id.mnuFavorite).contains("Add to favorites"));
        assertEquals(List.of("Alpha | Conf code: 1 | Calls: 0"), rows(1));

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // After removing the only favorite, the favorites tab falls back to its empty state, so
        // rows(1) is empty.
        assertTrue(contextMenu(list(1), 0, R.id.mnuFavorite).contains("Remove from favorites"));
        assertEquals(List.of(), rows(1));
    }

    @Test
    public void sortByNameCallsOrCreation() throws Exception {
        int charlie = db.AddNewICCallItem("Charlie", "3", "", -1, false, -1, -1);
        db.AddNewICCallItem("Alpha", "1", "", -1, false, -1, -1);
        int bravo = db.AddNewICCallItem("Bravo", "2", "", -1, false, -1, -1);
        db.AddStatCall(charlie, System.currentTimeMillis(), 10);
        db.AddStatCall(bravo, System.currentTimeMillis(), 10);
        db.AddStatCall(bravo, System.currentTimeMillis(), 10);
        start(0);
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), names(0));
        assertTrue(menu().findItem(R.id.mnuSortName).isChecked());

        // The three sorts are run in this order. Expected orders: by calls Bravo(2), Charlie(1),
        // Alpha(0); as created, newest first, the reverse of Charlie, Alpha, Bravo; then by name
        // again.
        int[] sorts = {R.id.mnuSortNbrCalls, R.id.mnuSortAsCreated, R.id.mnuSortName};
        List<List<String>> orders = List.of(List.of("Bravo", "Charlie", "Alpha"), List.of("Bravo", "Alpha", "Charlie"),
                List.of("Alpha", "Bravo", "Charlie"));
        for (int i = 0; i < 3; i++) {
            menu().performIdentifierAction(sorts[i], 0);
            // The menu is rebuilt so the checked radio item reflects the new sort.
            main.invalidateOptionsMenu();
            assertEquals(orders.get(i), names(0));
            assertTrue(menu().findItem(sorts[i]).isChecked());
            // Saved codes are name 1, calls 2, created 3. For i=0,1,2 the expression gives 2, 3,
            // then 1.
            assertEquals(i == 2 ? 1 : i + 2, CSettingsManager.GetSetting(app, "ConfSortType", 0));
        }

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // The call-log tab has no sort or add action, so both menu items are hidden once it is
        // selected.
        idle();
        assertFalse(menu().findItem(R.id.mnuSort).isVisible());
        assertFalse(menu().findItem(R.id.mnuAddItem).isVisible());
    }

    @Test
    public void eachTabShowsItsOwnEmptyState() throws Exception {
        start(0);
        int[] empty = {R.id.main_norecords, R.id.main_no_favorites_records, R.id.main_no_callog_records};
        String[] texts = {"No conferences yet", "No favorites yet", "No calls yet"};
        for (int t = 0; t < 3; t++) {
            View page = tab(t).getView();
            // Each page hides the empty views of the other two tabs and hides its list while it
            // has no rows.
            for (int e = 0; e < 3; e++) assertEquals(e == t ? View.VISIBLE : View.GONE, page.findViewById(empty[e]).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.main_list).getVisibility());
            List<String> shown = new ArrayList<>();
            StartApp.collectTexts(page.findViewById(empty[t]), shown);
            assertEquals(List.of(texts[t]), shown);
        }

        db.AddNewICCallItem("Alpha", "1", "", -1, false, -1, -1);
        // The refresh broadcast makes every tab reload. Only the first tab fills, because Alpha is
        // neither a favorite nor in the call log.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW"));
        assertEquals(1, rows(0).size());
        assertEquals(View.GONE, tab(0).getView().findViewById(empty[0]).getVisibility());
        assertEquals(View.VISIBLE, tab(1).getView().findViewById(empty[1]).getVisibility());
        assertEquals(View.VISIBLE, tab(2).getView().findViewById(empty[2]).getVisibility());
    }

    @Test
    public void pickerListsAddsEditsDeletesSortsAndReturnsThePick() throws Exception {
        int alpha = db.AddNewICCallItem("Alpha", "1", "", -1, false, -1, -1);
        db.AddNewICCallItem("Bravo", "2", "", -1, false, -1, -1);
        db.AddStatCall(alpha, System.currentTimeMillis(), 60);
        db.AddStatCall(alpha, System.currentTimeMillis(), 30);
        start(0);
        // With no saved My conference item, the menu shows a dialog first; confirming it opens the
        // picker.
        menu().performIdentifierAction(R.id.mnuMyConf, 0);
        ok(ShadowDialog.getLatestDialog());
        SelectConferenceItem picker = Robolectric.buildActivity(SelectConferenceItem.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = picker.findViewById(R.id.list);
        // Picker rows add a total time: Alpha's 60 + 30 seconds give 00:01:30.
        assertEquals(List.of("Alpha | 1 | Calls: 2 | Total time: 00:01:30", "Bravo | 2 | Calls: 0 | Total time: 00:00:00"), rows(list));

        picker.findViewById(R.id.fab).performClick();
        editIn(picker, "Charlie", "3");
        contextMenu(list, 2, R.id.mnuEdit);
        // editIn returns the name the editor was opened with, which proves the edit started from
        // Charlie's row.
        assertEquals("Charlie", editIn(picker, null, "33"));
        assertEquals("Charlie | 33 | Calls: 0 | Total time: 00:00:00", rows(list).get(2));

        // Row 1 is Bravo; confirming deletes it.
        contextMenu(list, 1, R.id.mnuDel);
        ok(ShadowDialog.getLatestDialog());
        assertEquals(List.of("Alpha", "Charlie"), names(rows(list)));

        menuOf(picker).performIdentifierAction(R.id.mnuSortAsCreated, 0);
        picker.invalidateOptionsMenu();
        // As created puts the newest first, so Charlie now precedes Alpha.
        assertEquals(List.of("Charlie", "Alpha"), names(rows(list)));
        assertTrue(menuOf(picker).findItem(R.id.mnuSortAsCreated).isChecked());
        // The picker writes the same ConfSortType setting as the main screen (3 = as created).
        assertEquals(3, CSettingsManager.GetSetting(app, "ConfSortType", 0));

        // Picking row 1, Alpha, saves it as the My conference item and finishes the picker.
        list.performItemClick(list.getChildAt(1), 1, 0);
        returnFrom(main, picker);
        assertEquals(alpha, CSettingsManager.GetSetting(app, "my_conf_nbr_id", -1));
    }

    @Test
    public void sortChoiceAndPickerDeleteReloadEveryTab() throws Exception {
        // Both items are favorites, so the favorites tab shows the sort change and the delete.
        db.AddNewICCallItem("Alpha", "1", "", -1, true, -1, -1);
        int bravo = db.AddNewICCallItem("Bravo", "2", "", -1, true, -1, -1);
        db.AddStatCall(bravo, System.currentTimeMillis(), 10);
        start(0);
        assertEquals(List.of("Alpha", "Bravo"), names(1));

        menu().performIdentifierAction(R.id.mnuSortNbrCalls, 0);
        // Bravo has the only call, so sorting by calls moves it first in the favorites tab too.
        assertEquals(List.of("Bravo", "Alpha"), names(1));

        menu().performIdentifierAction(R.id.mnuMyConf, 0);
        ok(ShadowDialog.getLatestDialog());
        SelectConferenceItem picker = Robolectric.buildActivity(SelectConferenceItem.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The picker reads the shared sort setting, so its row 0 is Bravo; deleting it there must
        // reload both tabs of the main screen.
        contextMenu(picker.findViewById(R.id.list), 0, R.id.mnuDel);
        ok(ShadowDialog.getLatestDialog());
        assertEquals(List.of("Alpha"), names(0));
        assertEquals(List.of("Alpha"), names(1));
    }

    @Test
    public void tabsOfARecreatedMainScreenStillReload() throws Exception {
        db.AddNewICCallItem("Alpha", "1", "", -1, true, -1, -1);
        StartApp.registerService();
        ActivityController<InterCall> controller = Robolectric.buildActivity(InterCall.class).setup();
        // After recreation the tabs are new fragment instances, and they must still respond to
        // reload triggers.
        main = controller.recreate().get(); // as after a rotation
        assertEquals(List.of("Alpha"), names(1));

        db.AddNewICCallItem("Bravo", "2", "", -1, true, -1, -1);
        menu().performIdentifierAction(R.id.mnuSortNbrCalls, 0);
        // Bravo was added behind the screen's back; it appears only because the sort change
        // reloaded every tab. With no calls, both keep name order.
        assertEquals(List.of("Alpha", "Bravo"), names(0));
        assertEquals(List.of("Alpha", "Bravo"), names(1));
    }

    @Test
    public void modernDisplayModeShowsTheSameItems() throws Exception {
        long phone = db.AddNewICPhoneItem("Sweden", "0812345", 0, "", "sweden");
        db.AddNewICCallItem("Alpha", "1", "", phone, true, -1, -1);
        db.AddNewICCallItem("Bravo", "2", "", -1, false, -1, -1);
        start(0);
        assertEquals(List.of("Alpha | Conf code: 1 (Tel: 081-2345) | Calls: 0", "Bravo | Conf code: 2 | Calls: 0"), rows(0));
        // display_type is handed to each tab in its arguments: 0 to 2 in classic mode and 3 to 5
        // in modern mode.
        assertEquals(0, tab(0).getArguments().getInt("display_type"));

        start(1);

        for (int t = 0; t < 3; t++) assertEquals(t + 3, tab(t).getArguments().getInt("display_type"));
        // The modern layout has no top row view at all.
        assertEquals(null, tab(0).getView().findViewById(R.id.main_toprow_id));
        // An item without a phone row still shows an empty "Tel: " text in modern mode.
        assertEquals(List.of("Alpha | Conf code: 1 | Tel: 081-2345", "Bravo | Conf code: 2 | Tel: "), rows(0));
        assertEquals(List.of("Alpha | Conf code: 1 | Tel: 081-2345"), rows(1));
    }

    // ---- helpers ----

    private void idle() {
        // Runs the tasks queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list(int position) throws InterruptedException {
        // Waits for the loaders, so the list holds its current rows.
        settle();
        return tab(position).getView().findViewById(R.id.main_list);
    }

    private List<String> names(int position) throws InterruptedException {
        return names(rows(position));
    }

    private static List<String> names(List<String> rows) {
        List<String> names = new ArrayList<>();
        // The first joined text of a row is its name.
        for (String row : rows) names.add(row.split(" \\| ")[0]);
        return names;
    }

    private Menu menu() {
        return menuOf(main);
    }

    private Menu menuOf(Activity activity) {
        // Idling first lets the toolbar menu be built or refreshed before it is read.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row, picks a context menu item and returns the titles the menu showed. */
    private List<String> contextMenu(ListView list, int position, int itemId) {
        idle();
        // getChildAt takes a position among the views on screen, hence the offset by the first
        // visible position.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        // The context menu appears as a dialog whose list items are the MenuItems themselves.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        int pick = -1;
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) pick = i;
        }
        // Clicking the matching entry runs that menu action; idling afterwards lets the dialogs or
        // reloads it starts take place.
        menu.getListView().performItemClick(null, pick, pick);
        idle();
        return titles;
    }

    /** Fills in the editor the picker opened and saves; returns the name it was opened with. */
    private String editIn(SelectConferenceItem picker, String name, String code) throws InterruptedException {
        // The picker started the editor; it is built from that started intent.
        EditConfNumber editor = editor(picker);
        String before = text(editor, R.id.edit_conf_name_txt);
        // A null name leaves the prefilled name untouched.
        if (name != null) setText(editor, R.id.edit_conf_name_txt, name);
        setText(editor, R.id.edit_conf_icnbr_txt, code);
        editor.findViewById(R.id.edit_conf_ok).performClick();
        returnFrom(picker, editor);
        return before;
    }

    private List<String> item(int id, String... columns) {
        // The row must exist; the values come back as strings in the order of the columns asked
        // for.
        Cursor c = db.GetConfNumber(id);
        assertTrue(c.moveToFirst());
        List<String> values = new ArrayList<>();
        for (String column : columns) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        c.close();
        return values;
    }

    private List<String> phoneItem(long id) {
        Cursor c = db.GetICPhoneItem(id);
        assertTrue(c.moveToFirst());
        // Columns 1 and 5 are the country and flag of the phone row; String.valueOf turns a null
        // flag into "null".
        List<String> values = List.of(String.valueOf(c.getString(1)), String.valueOf(c.getString(5)));
        c.close();
        return values;
    }

    private void start(int displayMode) throws Exception {
        // Saved before the activity is built, so InterCall creates its tabs in that mode.
        CSettingsManager.SaveSetting(app, "DisplayMode", displayMode);
        // The service is registered before InterCall starts so the screen can bind to it.
        StartApp.registerService();
        main = Robolectric.buildActivity(InterCall.class).setup().get();
        settle();
    }

    private InterCallFragment tab(int position) {
        // The "android:switcher:<pager id>:<position>" tag is the one FragmentPagerAdapter gives
        // the fragment it creates for a position.
        return (InterCallFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    /** Idles the main looper until no tab is still loading its rows. */
    private void settle() throws InterruptedException {
        // The loaders run on background threads, so this polls up to 200 times with 20 ms sleeps,
        // about 4 seconds, and then fails. Tabs not yet created count as idle.
        for (int i = 0; i < 200; i++) {
            idle();
            boolean loading = false;
            for (int t = 0; t < 3; t++) {
                loading |= tab(t) != null && LoaderManager.getInstance(tab(t)).hasRunningLoaders();
            }
            if (!loading) return;
            Thread.sleep(20);
        }
        throw new AssertionError("loaders did not finish");
    }

    /** The shown texts of each row of a tab. */
    private List<String> rows(int position) throws InterruptedException {
        return rows(list(position));
    }

    private List<String> rows(ListView list) {
        idle();
        List<String> rows = new ArrayList<>();
        // A hidden list counts as empty, so a tab showing its empty state yields no rows.
        if (list.getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // A fresh row view is built for every position, so rows off screen are read too.
            StartApp.collectTexts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /** The editor that an activity started, as Android would create it. */
    private EditConfNumber editor(Activity from) {
        // The editor is built from the intent that the given activity started last.
        return Robolectric.buildActivity(EditConfNumber.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Hands the result of a finished activity to the one that started it. */
    private void returnFrom(Activity parent, Activity child) throws InterruptedException {
        // The child must have finished, or it has no final result yet.
        assertTrue(child.isFinishing());
        // The child's own intent identifies the request being answered.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** Picks an entry of the single-choice list shown last. */
    private static void choose(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list click selects the entry; a single-choice dialog then applies and closes itself.
        dialog.getListView().performItemClick(null, position, position);
    }

    private static void ok(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MessageBox messageBoxOf(androidx.fragment.app.FragmentActivity activity) {
        // Idling first lets a pending fragment transaction attach the message box.
        shadowOf(Looper.getMainLooper()).idle();
        return (MessageBox) activity.getSupportFragmentManager().findFragmentByTag("fragment_messagebox");
    }

    /** The message of the MessageBox an activity shows, which is then closed. */
    private static String messageBox(androidx.fragment.app.FragmentActivity activity) {
        MessageBox box = messageBoxOf(activity);
        String message = box.message;
        // The box is confirmed so that later steps do not see a stale dialog.
        ok(box.getDialog());
        return message;
    }
}

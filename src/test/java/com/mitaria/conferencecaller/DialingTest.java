/*
 * Robolectric tests that follow a stored or typed conference from a tap to the ACTION_CALL intent,
 * then through the service's call monitoring. start seeds two phone rows, three items and custom
 * delays and delimiters, then launches InterCall; call states are pushed through the shadow
 * TelephonyManager, which drives the notification, DTMF tones and the call log. They also cover
 * the permission request path, the instant conference dialog and the My conference menu, and the
 * controller is torn down after each test.
 */
package com.mitaria.conferencecaller;

import static com.mitaria.conferencecaller.StartApp.clickDialogButton;
import static com.mitaria.conferencecaller.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Dialling stored items, permissions, call monitoring, instant conference and My conference. */
@RunWith(RobolectricTestRunner.class)
public class DialingTest {
    /**
     * Decoded, this is 0812345,,111;,,*22#: the selected number, two pauses for delay setting 1,
     * code 111 and its ';' delimiter, then one pause for PIN delay 0, the ",*" delimiter, PIN 22
     * and '#'.
     */
    private static final String ALPHA_DIAL = "tel:0812345%2C%2C111%3B%2C%2C%2A22%23";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<InterCall> controller;
    private TelephonyManager phone;
    /**
     * Ids of the Sweden phone row and of item Alpha, used by tests that check picks.
     */
    private int home, alpha;

    /** Two stored numbers, three items and custom delimiters; the app starts past consent and wizard. */
    private InterCall start(int displayMode, boolean granted) throws Exception {
        // Without this grant, tapping an item goes through the permission request instead of
        // dialling.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        ConfCallService service = StartApp.registerService();
        // The TelephonyManager comes from the service, so call states set on its shadow reach the
        // service's listener.
        phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        DatabaseHelper db = ((ConferanceCallerApp) app).getDatabaseHelper();
        home = db.AddNewICPhoneItem("Sweden", "0812345", 0, "", "sweden");
        int own = db.AddNewICPhoneItem("Norway", "5551234", 0, "", "norway");
        alpha = db.AddNewICCallItem("Alpha", "111", "22", -1, false, -1, -1);
        db.AddNewICCallItem("Beta", "333", "", own, false, 0, 2);
        db.AddNewICCallItem("Gamma", "555", "66", own, true, -1, -1);
        // All values are saved as strings. Beta's own delays (0, 2) and Gamma's own number
        // override these global values in the expected URIs.
        String[][] settings = {{"approvedPolicy", "1"}, {"SetupwizardShown", "1"}, {"cur_ic_nbr_tocall", "" + home},
                {"DisplayMode", "" + displayMode}, {"DelayBeforeConfNbr", "1"}, {"DelayBeforePIN", "0"},
                {"DelAfterConfNbr", ";"}, {"DelBeforePIN", ",*"}, {"DelAfterPIN", "#"}};
        for (String[] s : settings) CSettingsManager.SaveSetting(app, s[0], s[1]);
        // The launch intent makes the activity start as it would from the launcher.
        controller = Robolectric.buildActivity(InterCall.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        return controller.get();
    }

    /** Its receiver sits on the process-wide LocalBroadcastManager, which outlives a test. */
    @After
    public void finish() {
        // Pause, stop and destroy run in the lifecycle order.
        controller.pause().stop().destroy();
    }

    /** The list of the tab showing display type `type`, once it holds `rows` rows. */
    private static ListView list(InterCall main, int type, int rows) throws InterruptedException {
        // An array holds the result because the lambda cannot assign a local variable.
        ListView[] found = new ListView[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Tabs are matched by display_type rather than by tag, so the same helper finds
                // them before and after a switch from classic (0 to 2) to modern (3 to 5).
                if (f instanceof InterCallFragment && f.getArguments().getInt("display_type") == type && f.getView() != null) {
                    found[0] = f.getView().findViewById(R.id.main_list);
                    if (found[0].getAdapter() != null && found[0].getAdapter().getCount() == rows) return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void tap(ListView l, int pos) {
        // Passes the row view, position and item id, as a real tap on the list would.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getItemIdAtPosition(pos));
    }

    private static String dialled(Activity main) {
        Intent call = shadowOf(main).getNextStartedActivity();
        // The action is ACTION_CALL, so the number is dialled directly rather than shown in a
        // dialer.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().toString();
    }

    private String shownNotification() throws InterruptedException {
        // Exactly one notification must exist before its text is read.
        waitFor(() -> shadowOf(notes).size() == 1);
        return shadowOf(notes).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void dialsStoredItemsByTapAndContextMenuInBothDisplayModes() throws Exception {
        InterCall main = start(0, true);
        ListView l = list(main, 0, 3);
        tap(l, 0); // Alpha: no own number, so the selected one; setting delays; PIN between its delimiters
        assertEquals(ALPHA_DIAL, dialled(main));
        tap(l, 1); // Beta: its stored delay (0) wins; no PIN part
        // Beta's delay 0 gives a single pause before 333.
        assertEquals("tel:0812345%2C333%3B", dialled(main));

        DisplayMode mode = Robolectric.buildActivity(DisplayMode.class).setup().get();
        ((RadioButton) mode.findViewById(R.id.display_mode_modern)).setChecked(true);
        // Choosing modern in the DisplayMode screen rebuilds the main screen's tabs, now with
        // display types 3 to 5.
        mode.findViewById(R.id.button_ok).performClick();
        l = list(main, 3, 3);
        l.showContextMenuForChild(l.getChildAt(2)); // Gamma, long press then Call
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Gamma has its own number and no own delays, so the global delay of 1 gives two pauses
        // before each part.
        assertEquals("tel:5551234%2C%2C555%3B%2C%2C%2A66%23", dialled(main));
        tap(l, 0); // modern Alpha has no own number
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.missing_phone_nbr), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForPermissionsThenDialsTheSameNumberOrToastsDenial() throws Exception {
        InterCall main = start(0, false);
        tap(list(main, 0, 3), 0);
        // Before the system request, the app shows its own explanation dialog.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // the explanation dialog
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        // Both READ_PHONE_STATE and CALL_PHONE are asked for in one request.
        assertEquals(2, asked.requestedPermissions.length);

        // A grant result of -1 means denied; the app only shows a toast and dials nothing.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1});
        assertEquals(main.getString(R.string.call_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(app).grantPermissions(asked.requestedPermissions);
        notes.notify("IN_CALL", 1, new Notification()); // goes once the listener has had its first (IDLE) report
        // 0 means granted; the app then dials the item that was tapped before the request.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        assertEquals(ALPHA_DIAL, dialled(main));
        waitFor(() -> shadowOf(notes).size() == 0);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK); // this first call is monitored too
        assertEquals("Conference: Alpha", shownNotification());
    }

    @Test
    public void monitorsTheCallThenLogsItWhenIdle() throws Exception {
        // Turns on DTMF tone playback, so the first tone played is the first digit of 333.
        CSettingsManager.SaveSetting(app, "play_dtmf_tones", 1);
        InterCall main = start(0, true);
        tap(list(main, 0, 3), 1); // Beta: one pause, then 333
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("Conference: Beta", shownNotification());
        waitFor(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(android.media.ToneGenerator.TONE_DTMF_3, ShadowToneGenerator.getPlayedTones().get(0).type());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> shadowOf(notes).size() == 0);
        ListView log = list(main, 2, 1);
        assertEquals("Beta", ((TextView) log.getAdapter().getView(0, null, log).findViewById(R.id.toptext)).getText().toString());
        View row = list(main, 0, 3).getAdapter().getView(1, null, null);
        assertEquals("Calls: 1", ((TextView) row.findViewById(R.id.topStattext)).getText().toString());
        // The logged duration is expected to fall between 3 and 9 seconds.
        assertTrue(((TextView) row.findViewById(R.id.bottomStattext)).getText().toString().matches("Total time: 00:00:0[3-9]"));
    }

    @Test
    public void returningWithThePhoneIdleFinishesACallWhoseEndWasMissed() throws Exception {
        InterCall main = start(0, true);
        tap(list(main, 0, 3), 2);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("Conference: Gamma", shownNotification());
        // With the callback removed, the service never sees the call end, so the notification
        // stays.
        phone.unregisterTelephonyCallback((TelephonyCallback) shadowOf(phone).getLastTelephonyCallback()); // its end goes unseen
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, shadowOf(notes).size());
        // Resuming with the phone idle makes the screen finish the call the service missed: the
        // notification goes away and the log gets its row.
        controller.pause().resume();
        waitFor(() -> shadowOf(notes).size() == 0);
        list(main, 2, 1); // and the call is logged
    }

    @Test
    public void instantConferenceDialsNumberAndCodeOrNothingOnCancel() throws Exception {
        InterCall main = start(0, true);
        shadowOf(main).clickMenuItem(R.id.mnuInstantConf);
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = main.getSupportFragmentManager().findFragmentByTag("fragment_instantconfdialog").getView();
        AutoCompleteTextView number = dialog.findViewById(R.id.edit_phone_nbr_txt);
        // The dialog is prefilled with the selected number, the Sweden row.
        assertEquals("0812345", number.getText().toString());
        CursorAdapter suggestions = (CursorAdapter) number.getAdapter();
        suggestions.getFilter().filter("555");
        // The filter runs off the main thread; "555" matches only the Norway number.
        waitFor(() -> suggestions.getCount() == 1);
        assertEquals("555-1234", suggestions.convertToString((Cursor) suggestions.getItem(0)));

        dialog.findViewById(R.id.phone_nbr_btn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // The picker is opened with the id of the current number, so it can mark it.
        assertEquals(home, pick.getLongExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", -1));
        Activity picker = Robolectric.buildActivity(SelectPhoneNbrToCall.class, pick).setup().get();
        ListView numbers = picker.findViewById(R.id.list);
        tap(numbers, 0); // Norway
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("555-1234", number.getText().toString());
        ((TextView) dialog.findViewById(R.id.edit_conf_icnbr_txt)).setText("777");
        dialog.findViewById(R.id.call).performClick();
        // The typed, formatted number is dialled as shown, with two pauses for delay setting 1 and
        // no PIN part, since none was given.
        assertEquals("tel:555-1234%2C%2C777%3B", dialled(main));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // A conference without a stored item gets its own notification text instead of an item
        // name.
        assertEquals(main.getString(R.string.notification_conf_text_instantconf), shownNotification());

        shadowOf(main).clickMenuItem(R.id.mnuInstantConf);
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentByTag("fragment_instantconfdialog").getView().findViewById(R.id.cancel).performClick();
        // Cancel closes the dialog without dialling.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void myConferenceDialsTheSavedItemOrOffersThePicker() throws Exception {
        InterCall main = start(1, true);
        // In modern mode Alpha has no own number, so the saved pick cannot be dialled and the app
        // offers the picker instead.
        CSettingsManager.SaveSetting(app, "my_conf_nbr_id", alpha); // saved, but no own number in modern mode
        shadowOf(main).clickMenuItem(R.id.mnuMyConf);
        assertNull(shadowOf(main).getNextStartedActivity());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(main).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(SelectConferenceItem.class, pick).setup().get();
        tap(picker.findViewById(R.id.list), 2); // Gamma
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picked Gamma is dialled with its own number.
        assertEquals("tel:5551234%2C%2C555%3B%2C%2C%2A66%23", dialled(main));

        shadowOf(main).clickMenuItem(R.id.mnuMyConf);
        // The pick was saved, so the next My conference tap dials Gamma directly without any
        // dialog.
        assertEquals("tel:5551234%2C%2C555%3B%2C%2C%2A66%23", dialled(main));
    }
}

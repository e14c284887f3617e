/*
 * Drives the Tools screen end to end: changing settings, seeing them in their rows, and seeing
 * their effect on hints, dialogs and the number dialled. Each test builds the main screen with
 * startMain and opens Tools from its menu with open. Rows are located by their text resource
 * through position, so the tests do not depend on row order. row and rowView ask the adapter for a
 * new row view, which reflects the current settings. Purchases are simulated by calling a screen's
 * PurchasesUpdatedListener directly through reportPurchase.
 */
package com.mitaria.conferencecaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.textfield.TextInputLayout;
import com.mitaria.conferencecaller.model.ToolItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * JUnit creates a new instance for each test, so each test reads the application Robolectric
     * set up for it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = ((ConferanceCallerApp) app).getDatabaseHelper();

    @Test
    public void settingsAreSavedShownAndUsedByHintsAndDialling() throws Exception {
        // The new phone item's id is passed in, so "555" becomes the number dialled before the
        // conference code.
        int team = db.AddNewICCallItem("Team", "111", "999", db.AddNewICPhoneItem("Sweden", "555", 0, "", ""), false, -1, -1);
        InterCall main = startMain();
        Tools tools = open(main, Tools.class);

        click(tools, R.string.tool_setting_delay_before_confnbg_txt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        click(tools, R.string.tool_setting_delay_before_pin_txt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("15 seconds", row(tools, R.string.tool_setting_delay_before_confnbg_txt).get(1));
        assertEquals("3 seconds", row(tools, R.string.tool_setting_delay_before_pin_txt).get(1));

        click(tools, R.string.tool_setting_delimiters_txt);
        // The delimiters row starts ToolEditDelimiters; open takes it from the started intents.
        Activity delimiters = open(tools, ToolEditDelimiters.class);
        ((EditText) delimiters.findViewById(R.id.txtAfterConfcode)).setText("A");
        ((EditText) delimiters.findViewById(R.id.txtBeforePIN)).setText("B");
        ((EditText) delimiters.findViewById(R.id.txtAfterPIN)).setText("C");
        // The three delimiters saved here reappear below in the hints and in the dialled string.
        delimiters.findViewById(R.id.edit_ok).performClick();

        for (int text : new int[] {R.string.tool_setting_select_phonenbr_in_conf_item, R.string.tool_setting_play_dtmf_tones}) {
            // Each click turns its checkbox from off to on; both settings are then stored as "1".
            rowView(tools, text).findViewById(R.id.checkbox).performClick();
        }
        assertEquals("1", CSettingsManager.GetSetting(app, "EditConfNbrShowPhoneNbr", null));
        assertEquals("1", CSettingsManager.GetSetting(app, "play_dtmf_tones", null));
        // rowView draws a new row, so the checked state comes from the saved setting and not from
        // the clicked view.
        assertTrue(((CheckBox) rowView(tools, R.string.tool_setting_play_dtmf_tones).findViewById(R.id.checkbox)).isChecked());

        click(tools, R.string.tool_setting_my_conf_template_txt);
        Intent pick = shadowOf(tools).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(SelectConferenceItem.class, pick).setup().get();
        ((ListView) picker.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Hands the picker's result code and data intent back to Tools as an activity result.
        shadowOf(tools).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Team", row(tools, R.string.tool_setting_my_conf_template_txt).get(1));

        click(tools, R.string.tool_about_policy_txt);
        Intent policy = shadowOf(tools).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https", policy.getData().getScheme());
        assertEquals("1.0", row(tools, R.string.tool_about_appversion_txt).get(1));

        main.findViewById(R.id.fab).performClick();
        Activity editor = open(main, EditConfNumber.class);
        // The hints echo the delimiters A, B and C set above.
        assertEquals("Conference code (ends with A)", ((TextInputLayout) editor.findViewById(R.id.edit_conf_icnbr_lbl)).getHint());
        assertEquals("PIN (sent as B PIN C)", ((TextInputLayout) editor.findViewById(R.id.edit_conf_pin_lbl)).getHint());
        // The wizard shows the same PIN text in a plain TextView.
        Activity wizard = Robolectric.buildActivity(SetupWizard.class).setup().get();
        assertEquals("PIN (sent as B PIN C)", ((TextView) wizard.findViewById(R.id.edit_conf_pin_lbl)).getText().toString());
        // Instant conference opens as a dialog fragment; idling lets the fragment transaction
        // commit so findFragmentByTag can see it.
        shadowOf(main).clickMenuItem(R.id.mnuInstantConf);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment instant = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_instantconfdialog");
        assertEquals("Conference code (ends with A)", ((TextInputLayout) instant.getView().findViewById(R.id.edit_conf_icnbr_lbl)).getHint());

        // Granted so that the My conference item goes on to start the call.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        shadowOf(main).clickMenuItem(R.id.mnuMyConf);
        // The my-conference template chosen in the picker was saved under this key as Team's id.
        assertEquals(team, CSettingsManager.GetSetting(app, "my_conf_nbr_id", -1));
        // URL-decoded this is "tel:555,,,,,111A,B999C": the phone, five commas for the 15-second
        // delay, the code plus A, one comma for the 3-second delay, then B, the PIN and C. That
        // works out to one comma per 3 seconds.
        assertEquals("tel:555%2C%2C%2C%2C%2C111A%2CB999C", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void displayModeCancelChangesNothingAndOkRebuildsTheTabs() throws Exception {
        InterCall main = startMain();
        Tools tools = open(main, Tools.class);
        click(tools, R.string.tool_settings_display_mode_txt);
        Intent intent = shadowOf(tools).getNextStartedActivity();

        // The same intent is reused below to build a fresh DisplayMode for the OK case.
        Activity mode = Robolectric.buildActivity(DisplayMode.class, intent).setup().get();
        mode.findViewById(R.id.display_mode_modern).performClick();
        mode.findViewById(R.id.button_cancel).performClick();
        assertTrue(mode.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mode).getResultCode());
        // Cancel saves nothing: the setting is still absent and the tabs keep types 0, 1 and 2.
        assertNull(CSettingsManager.GetSetting(app, "DisplayMode", null));
        assertEquals(Arrays.asList(0, 1, 2), displayTypes(main));

        mode = Robolectric.buildActivity(DisplayMode.class, intent).setup().get();
        mode.findViewById(R.id.display_mode_modern).performClick();
        mode.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
        // OK saves modern as 1, and the main screen rebuilds its tabs as types 3, 4 and 5.
        assertEquals(1, CSettingsManager.GetSetting(app, "DisplayMode", 0));
        assertEquals(Arrays.asList(3, 4, 5), displayTypes(main));
    }

    /**
     * The shadow makes Play services report success, so the main screen shows the ad banner.
     */
    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void unpaidUserSeesPremiumRowAndBannerUntilAPurchaseIsReported() throws Exception {
        InterCall main = startMain();
        View banner = main.findViewById(R.id.add_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        Tools tools = open(main, Tools.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CSettingsManager.GetSetting(app, "premium", false));
        assertEquals(Arrays.asList("Go premium", "Remove ads with a one-time purchase"), row(tools, R.string.tool_setting_premium_txt));

        // Tools is itself a purchase listener; its report saves the premium flag and rewrites the
        // row.
        reportPurchase(tools);
        assertTrue(CSettingsManager.GetSetting(app, "premium", false));
        assertEquals("Premium is active. Thank you!", row(tools, R.string.tool_setting_premium_txt).get(1));
        // The open main screen hides its banner only after its own report; a new main screen reads
        // the saved flag at start.
        reportPurchase(main);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, startMain().findViewById(R.id.add_view).getVisibility());
    }

    /** What Play Billing reports after a completed purchase of "premium". */
    static void reportPurchase(PurchasesUpdatedListener listener) throws Exception {
        // Response code 0 is BillingResponseCode.OK, and purchaseState 1 in the JSON is the
        // purchased state.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(
                new Purchase("{\"productId\":\"premium\",\"purchaseState\":1,\"acknowledged\":true}", "")));
    }

    private InterCall startMain() throws Exception {
        CSettingsManager.SaveSetting(app, "approvedPolicy", true);
        CSettingsManager.SaveSetting(app, "SetupwizardShown", true);
        // Resets LocalBroadcastManager and rebinds the service before each new main screen,
        // including the second one in the purchase test.
        StartApp.registerService();
        return Robolectric.buildActivity(InterCall.class).setup().get();
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Only Tools is opened here through the menu. For any other class the caller must already
        // have triggered the start.
        if (cls == Tools.class) shadowOf(from).clickMenuItem(R.id.mnuTools);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the next started activity is a different class.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static int position(Tools tools, int text) {
        ListView list = tools.findViewById(R.id.tool_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by their text resource id, not by position or displayed text.
            if (((ToolItem) list.getItemAtPosition(i)).iResIDToolText == text) return i;
        }
        throw new AssertionError("no row " + tools.getString(text));
    }

    static void click(Tools tools, int text) {
        ((ListView) tools.findViewById(R.id.tool_list)).performItemClick(null, position(tools, text), 0);
    }

    /** The row as the list's adapter draws it now. */
    static View rowView(Tools tools, int text) {
        ListView list = tools.findViewById(R.id.tool_list);
        // A null convertView makes the adapter build a new row view each time.
        return list.getAdapter().getView(position(tools, text), null, list);
    }

    static List<String> row(Tools tools, int text) {
        List<String> texts = new ArrayList<>();
        StartApp.collectTexts(rowView(tools, text), texts);
        return texts;
    }

    private static List<Integer> displayTypes(InterCall main) {
        // Lets pending fragment transactions from a rebuild finish before the fragments are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> types = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof InterCallFragment) types.add(f.getArguments().getInt("display_type"));
        }
        // Sorted, so the comparison does not depend on the fragment manager's order.
        Collections.sort(types);
        return types;
    }
}

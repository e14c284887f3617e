/*
 * Robolectric tests of a fresh install's first launch, where InterCall starts the consent screen
 * and the setup wizard for a result. firstStart sets the network country, launches InterCall and
 * keeps the intents it started in main and started. accept and firstStartToWizard then build those
 * activities from the captured intents and click through them. Each result is handed back to main
 * with receiveResult, and the tests then check settings, database rows and the pager's tab
 * fragments. The cases cover the classic and modern display modes, cancelling the wizard,
 * declining consent, and the non-personalised-ads choice reaching the ad request.
 */
package com.mitaria.conferencecaller;

import static com.mitaria.conferencecaller.PhoneNumbersTest.flagOf;
import static com.mitaria.conferencecaller.PhoneNumbersTest.lastDialogMessage;
import static com.mitaria.conferencecaller.PhoneNumbersTest.storedRows;
import static com.mitaria.conferencecaller.StartApp.setText;
import static com.mitaria.conferencecaller.StartApp.text;
import static com.mitaria.conferencecaller.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Issue 6: first run on a fresh install, the consent screen and the setup wizard. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private final ConferanceCallerApp app = (ConferanceCallerApp) RuntimeEnvironment.getApplication();
    /**
     * Both main and started are set by firstStart; find, tab and the receiveResult calls depend on
     * them, so every test starts through firstStart.
     */
    private InterCall main;
    private List<Intent> started;

    @Test
    public void classicWizardStoresNumberAndConference() throws Exception {
        // Network country "fr" must prefill France and its flag on the phone page.
        Activity wizard = firstStartToWizard("fr");
        wizard.findViewById(R.id.wizard_welcome_next_btn).performClick();
        wizard.findViewById(R.id.display_mode_classic).performClick();
        // Classic mode continues to the phone number page; modern mode instead finishes from this
        // page, as the next test shows.
        wizard.findViewById(R.id.wizard_display_mode_next_btn).performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_phone_nbr).getVisibility());
        assertEquals("France", text(wizard, R.id.edit_phone_name_txt));
        // flagOf compares the resource id the ImageView's drawable was created from.
        assertEquals(R.drawable.france, flagOf(wizard.getWindow().getDecorView(), R.id.edit_phone_flagg_id));

        wizard.findViewById(R.id.edit_phone_select_flag).performClick();
        Intent pickCountry = shadowOf(wizard).getNextStartedActivity();
        SelectCountry countries = Robolectric.buildActivity(SelectCountry.class, pickCountry).setup().get();
        ListView list = countries.findViewById(R.id.list);
        // The country list's adapter may not be set right after setup, so the test waits for it
        // before searching.
        waitFor(() -> list.getAdapter() != null);
        int belgium = 0;
        while (!"Belgium".equals(((Country) list.getAdapter().getItem(belgium)).sCountry)) belgium++;
        shadowOf(list).performItemClick(belgium);
        // Hands the country picker's result back to the wizard, which must switch the name and the
        // flag.
        shadowOf(wizard).receiveResult(pickCountry, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("Belgium", text(wizard, R.id.edit_phone_name_txt));
        assertEquals(R.drawable.belgium, flagOf(wizard.getWindow().getDecorView(), R.id.edit_phone_flagg_id));
        // A city is entered, so the stored row gets bCity 1 and city Brussels.
        setText(wizard, R.id.edit_phone_city_txt, "Brussels");

        wizard.findViewById(R.id.wizard_phone_nbr_next_btn).performClick();
        // Finishing without a number must show the number error and move back to the phone page,
        // hiding the conference page.
        wizard.findViewById(R.id.wizard_conf_nbr_finish_btn).performClick();
        assertEquals(wizard.getString(R.string.please_fill_in_mandatory_fields_phone_nbr), lastDialogMessage());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_phone_nbr).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.wizard_conf_nbr).getVisibility());
        setText(wizard, R.id.edit_phone_nbr_txt, "022001234");
        wizard.findViewById(R.id.wizard_phone_nbr_next_btn).performClick();
        wizard.findViewById(R.id.wizard_conf_nbr_finish_btn).performClick();
        assertEquals(wizard.getString(R.string.please_fill_in_mandatory_fields_conf_nbr), lastDialogMessage());
        // A conference named "Team" is inserted directly, so entering that name must be rejected
        // with the duplicate-name message and the wizard must stay open.
        app.getDatabaseHelper().AddNewICCallItem("Team", "111", "", -1, false, -1, -1);
        setText(wizard, R.id.edit_conf_name_txt, "Team");
        setText(wizard, R.id.edit_conf_icnbr_txt, "123456");
        setText(wizard, R.id.edit_conf_pin_txt, "789");
        wizard.findViewById(R.id.wizard_conf_nbr_finish_btn).performClick();
        assertEquals(wizard.getString(R.string.exist_already_conf_name, "Team"), lastDialogMessage());
        assertFalse(wizard.isFinishing());

        setText(wizard, R.id.edit_conf_name_txt, "Weekly");
        wizard.findViewById(R.id.wizard_conf_nbr_finish_btn).performClick();
        assertTrue(wizard.isFinishing());
        // The one stored number row reads country Belgium, bCity 1, city Brussels, flag belgium.
        assertEquals("Belgium|1|Brussels|belgium", storedRows(app.getDatabaseHelper()));
        // my_conf_nbr_id holds the new conference's id, which is resolved back to its name.
        assertEquals("Weekly", app.getDatabaseHelper().GetConfName(CSettingsManager.GetSetting(app, "my_conf_nbr_id", -1)));
        assertTrue(CSettingsManager.GetSetting(app, "SetupwizardShown", false));

        // Delivers the wizard's result to main, which then shows classic mode (DisplayMode 0) and
        // the new data.
        shadowOf(main).receiveResult(find(SetupWizard.class), shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        assertEquals(0, CSettingsManager.GetSetting(app, "DisplayMode", -1));
        View tab = tab(0);
        ListView confs = tab.findViewById(R.id.main_list);
        // Two conferences are expected: the directly inserted "Team" and the wizard's "Weekly".
        waitFor(() -> confs.getAdapter().getCount() == 2);
        // The header shows "country / city" for the number the wizard stored.
        assertEquals("Belgium / Brussels", ((TextView) tab.findViewById(R.id.countrytext)).getText().toString());
        assertEquals(R.drawable.belgium, flagOf(tab, R.id.main_flagg_id));
    }

    @Test
    public void modernWizardRebuildsTabsInModernLayouts() throws Exception {
        Activity wizard = firstStartToWizard("de");
        assertEquals("Germany", text(wizard, R.id.edit_phone_name_txt));
        wizard.findViewById(R.id.wizard_welcome_next_btn).performClick();
        wizard.findViewById(R.id.display_mode_modern).performClick();
        wizard.findViewById(R.id.wizard_display_mode_finish_btn).performClick();
        assertTrue(wizard.isFinishing());
        // Modern mode is stored as DisplayMode 1.
        assertEquals(1, CSettingsManager.GetSetting(app, "DisplayMode", -1));

        shadowOf(main).receiveResult(find(SetupWizard.class), shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        // Each of the three tabs must use the modern layout, which has main_list but no
        // main_toprow_id header row.
        for (int i = 0; i < 3; i++) {
            assertTrue(tab(i).findViewById(R.id.main_list) != null);
            assertNull(tab(i).findViewById(R.id.main_toprow_id));
        }
    }

    @Test
    public void cancelledWizardDoesNotOpenAgain() throws Exception {
        Activity wizard = firstStartToWizard("");
        // Without a network country nothing is prefilled (no city row either).
        assertEquals("", text(wizard, R.id.edit_phone_name_txt));
        wizard.findViewById(R.id.wizard_welcome_cancel_btn).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());

        // A second launch that starts nothing shows that neither the wizard nor consent, already
        // accepted in firstStartToWizard, opens again.
        InterCall next = Robolectric.buildActivity(InterCall.class, launchIntent()).setup().get();
        assertTrue(StartApp.waitForStarted(next, 1).isEmpty());
    }

    @Test
    public void declinedConsentClosesTheApp() throws Exception {
        firstStart("fr");
        Intent consentIntent = find(ConsentActivity.class);
        Activity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent).setup().get();
        consent.findViewById(R.id.consent_decline).performClick();
        // Declining must finish main and leave approvedPolicy unset.
        shadowOf(main).receiveResult(consentIntent, shadowOf(consent).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertFalse(CSettingsManager.GetSetting(app, "approvedPolicy", false));
    }

    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void acceptedConsentIsRememberedAndNpaGoesIntoTheAdRequest() throws Exception {
        firstStart("fr");
        accept(true);
        assertTrue(CSettingsManager.GetSetting(app, "ad_npa", false));
        // Clears the log so only the ad request from the relaunch is counted.
        ShadowLog.clear();

        // Relaunch: with consent stored, only the wizard is started and exactly one ad request is
        // logged under the "AdView" tag.
        main = Robolectric.buildActivity(InterCall.class, launchIntent()).setup().get();
        started = StartApp.waitForStarted(main, 1);
        find(SetupWizard.class);
        assertEquals(1, started.size());
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("AdView");
        assertEquals(1, ads.size());
        // The non-personalised choice must travel as "npa=1" in that request.
        assertTrue(ads.get(0).msg, ads.get(0).msg.contains("npa=1"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_view).getVisibility());

        shadowOf(main).clickMenuItem(R.id.mnuPolicy);
        Intent policy = shadowOf(main).getNextStartedActivity();
        Activity consent = Robolectric.buildActivity(ConsentActivity.class, policy).setup().get();
        // Reopening the policy from the menu must show the stored choice already ticked.
        assertTrue(((CheckBox) consent.findViewById(R.id.consent_npa)).isChecked());
    }

    private void firstStart(String networkCountry) throws Exception {
        // The ISO is set before launch so the first screens can prefill from it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(networkCountry);
        StartApp.registerService();
        main = Robolectric.buildActivity(InterCall.class, launchIntent()).setup().get();
        // A first run is expected to start two activities, the consent screen and the wizard.
        started = StartApp.waitForStarted(main, 2);
    }

    private Activity firstStartToWizard(String networkCountry) throws Exception {
        firstStart(networkCountry);
        accept(false);
        // Built from the intent InterCall actually started, so its extras reach the wizard.
        return Robolectric.buildActivity(SetupWizard.class, find(SetupWizard.class)).setup().get();
    }

    /**
     * Sets the ads checkbox, accepts, returns the result to main and asserts that approval was
     * stored.
     */
    private void accept(boolean npa) {
        Intent consentIntent = find(ConsentActivity.class);
        Activity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent).setup().get();
        ((CheckBox) consent.findViewById(R.id.consent_npa)).setChecked(npa);
        consent.findViewById(R.id.consent_accept).performClick();
        shadowOf(main).receiveResult(consentIntent, shadowOf(consent).getResultCode(), null);
        assertTrue(CSettingsManager.GetSetting(app, "approvedPolicy", false));
    }

    private Intent find(Class<?> cls) {
        return StartApp.find(started, cls);
    }

    private Intent launchIntent() {
        // The package's launcher intent, so InterCall starts as it would from the home screen.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private View tab(int position) {
        // Idles first so pending fragment transactions have attached the tabs.
        shadowOf(Looper.getMainLooper()).idle();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives each
        // page's fragment, so position 0 is the first tab.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }
}

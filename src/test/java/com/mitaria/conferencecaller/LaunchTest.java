/*
 * Robolectric test of a new user's first launch: InterCall is started from the package's launcher
 * intent and must start the consent screen and the setup wizard. The test accepts consent, hands
 * the result back to main, and checks that approval is stored, that the app keeps running and that
 * the three tabs carry their titles.
 */
package com.mitaria.conferencecaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void newUserSeesConsentThenMainScreenAndWizard() throws Exception {
        StartApp.registerService();
        // The launcher intent for the package, so startup runs as it would from the home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mitaria.conferencecaller");
        InterCall main = Robolectric.buildActivity(InterCall.class, launch).setup().get();
        // Two started activities are expected: the consent screen and the setup wizard.
        List<Intent> started = StartApp.waitForStarted(main, 2);

        Intent consentIntent = StartApp.find(started, ConsentActivity.class);
        Activity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent).setup().get();
        consent.findViewById(R.id.consent_accept).performClick();
        // Accepting must finish the consent screen before its result is handed back.
        assertTrue(consent.isFinishing());
        shadowOf(main).receiveResult(consentIntent, shadowOf(consent).getResultCode(), null);
        assertTrue(CSettingsManager.GetSetting(main, "approvedPolicy", false));
        // After approval main must keep running; a decline would finish it.
        assertFalse(main.isFinishing());

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Conferences", tabs.getTabAt(0).getText().toString());
        assertEquals("Favorites", tabs.getTabAt(1).getText().toString());
        assertEquals("Call log", tabs.getTabAt(2).getText().toString());

        // Only checks that the wizard's intent is among those started; the wizard itself is not
        // opened.
        StartApp.find(started, SetupWizard.class);
    }
}

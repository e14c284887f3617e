/*
 * Launches the app under Robolectric the way Android does on a fresh install, saves a picture of
 * each screen and prints the texts on it. The static helpers are also used by StatisticsTest and
 * ToolsTest. start() first resets process state and binds the service through registerService,
 * then builds InterCall and collects the activities it starts. It accepts the consent screen and
 * hands that screen's result back to InterCall. The wait helpers poll by idling the main looper
 * and sleeping, since some work runs on background threads. show draws the decor view to a bitmap
 * and lists visible texts through collectTexts.
 */
package com.mitaria.conferencecaller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does, under Robolectric as the host: InterCall from its launcher
 * intent on a fresh install. Writes a PNG of each screen to target/screens/ and prints its texts.
 * Not a test: run it with "mvn test -Dtest=StartApp".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must run before InterCall is built, so that no stale receivers remain and InterCall's
        // bind finds a service.
        registerService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mitaria.conferencecaller");
        InterCall main = Robolectric.buildActivity(InterCall.class, launch).setup().get();
        // Waits for two started intents; find below throws AssertionError if ConsentActivity or
        // SetupWizard is not among them.
        List<Intent> started = waitForStarted(main, 2);

        Intent consentIntent = find(started, ConsentActivity.class);
        Activity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent).setup().get();
        show("1-consent", consent);
        consent.findViewById(R.id.consent_accept).performClick();
        // Delivers the consent screen's result code to InterCall as an activity result with no
        // data intent.
        shadowOf(main).receiveResult(consentIntent, shadowOf(consent).getResultCode(), null);

        show("2-main", main);

        // The wizard was started together with consent on the fresh install, so its intent comes
        // from the same list.
        Activity wizard = Robolectric.buildActivity(SetupWizard.class, find(started, SetupWizard.class)).setup().get();
        show("3-setup-wizard", wizard);
    }

    /**
     * A fresh app process: no receivers left by earlier tests' main screens on the process-wide
     * LocalBroadcastManager, and the app's own bound service, which Android creates and Robolectric
     * needs handed in.
     */
    static ConfCallService registerService() throws ReflectiveOperationException {
        // Nulling the singleton field makes LocalBroadcastManager create a new instance on the
        // next lookup.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ConfCallService service = Robolectric.buildService(ConfCallService.class).create().get();
        // Maps the service's component name to the binder it returned, so a bindService call
        // connects to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ConfCallService.class), service.onBind(new Intent()));
        return service;
    }

    /** Activities that InterCall starts, some from its own background thread. */
    static List<Intent> waitForStarted(Activity activity, int count) throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        // At most 100 rounds of 50 ms, about 5 s; it returns whatever it has even when fewer than
        // count arrived.
        for (int i = 0; i < 100 && started.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) started.add(next);
            Thread.sleep(50);
        }
        return started;
    }

    /** Idles the main looper until the condition holds (some work runs on background threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 20 ms. The extra idle after the loop runs callbacks posted by the
        // last background step before the assert.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Unchecked cast: an id that is missing or not a TextView throws.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks a button of the dialog shown last. */
    static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the work the click handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent find(List<Intent> intents, Class<?> cls) {
        for (Intent intent : intents) {
            // Compares the explicit component's full class name; an intent without a component
            // would throw NullPointerException here.
            if (cls.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError(cls.getSimpleName() + " was not started: " + intents);
    }

    static void show(String name, Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A view that is not laid out has width or height 0, which createBitmap rejects, so both
        // are raised to at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Overwrites name.png on every run; mkdirs above creates target/screens when it is
        // missing.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + String.join(" | ", texts));
    }

    static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view cuts off its whole subtree, so its children are skipped even if
        // they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out. Buttons are included because they extend TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}

/*
 * Shows the consent text with a tappable privacy-policy link appended after one space, and
 * preloads the checkbox from the saved "ad_npa" value. The choice is written back only on Accept,
 * so Decline and back leave the stored value as it was.
 */
package com.mitaria.conferencecaller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Privacy and consent screen, started by InterCall for result (request 7). Accept saves the
 * non-personalised ads choice ("ad_npa") and returns RESULT_OK; Decline and back return
 * RESULT_CANCELED. It uses a dialog theme, so InterCall stays started underneath.
 */
public class ConsentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent);
        // The dialog-themed window ignores taps outside it, so it can only close through Accept,
        // Decline or back.
        setFinishOnTouchOutside(false);
        // The result is set to cancelled before any button can fire, so every way of finishing
        // other than Accept reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        SpannableStringBuilder oText = new SpannableStringBuilder(getString(R.string.consent_text)).append(' ');
        // The span starts after the appended space, so only the policy title is clickable, not the
        // consent sentence before it.
        int iStart = oText.length();
        oText.append(getString(R.string.tool_about_policy_txt));
        oText.setSpan(new ClickSpan(new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                // If no activity can open the link, the exception is recorded and the screen stays
                // open.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/document/privacy/pub")));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }), iStart, oText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView oTextView = findViewById(R.id.consent_text);
        oTextView.setText(oText);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickSpan, and the
        // link would do nothing.
        oTextView.setMovementMethod(LinkMovementMethod.getInstance());

        final CheckBox oNpa = findViewById(R.id.consent_npa);
        oNpa.setChecked(CSettingsManager.GetSetting(this, "ad_npa", false));

        findViewById(R.id.consent_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state is saved only here.
                CSettingsManager.SaveSetting(ConsentActivity.this, "ad_npa", oNpa.isChecked());
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.consent_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}

/*
 * Edits the three delimiter settings "DelAfterConfNbr", "DelBeforePIN" and "DelAfterPIN", showing
 * their current values (defaults "#", "*" and "#") in text fields. OK saves all three and finishes
 * with RESULT_OK, while Cancel or any other exit finishes with RESULT_CANCELED.
 */
package com.mitaria.conferencecaller;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class ToolEditDelimiters extends AppCompatActivity
{
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tool_conf_delimiters);
    // Set before any user action, so leaving without pressing OK reports a cancel to the caller.
    setResult(RESULT_CANCELED);

    // Stop user from tapping away
    try
    {
      this.setFinishOnTouchOutside(false);
    }
    catch (Exception ignored)
    {
      // Ignore. Cosmetic.
    }

    String sAfterConfCode = CSettingsManager.GetSetting(this, "DelAfterConfNbr", "#");

    EditText oText;
    oText = findViewById(R.id.txtAfterConfcode);
    if (oText != null) oText.setText(sAfterConfCode);

    String sBeforePIN = CSettingsManager.GetSetting(this, "DelBeforePIN", "*");

    oText = findViewById(R.id.txtBeforePIN);
    if (oText != null) oText.setText(sBeforePIN);

    String sAfterPIN = CSettingsManager.GetSetting(this, "DelAfterPIN", "#");

    oText = findViewById(R.id.txtAfterPIN);
    if (oText != null) oText.setText(sAfterPIN);

    Button oBtn;
    oBtn = findViewById(R.id.edit_ok);
    oBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String sAfterConfCode;
        EditText oText;

        oText = findViewById(R.id.txtAfterConfcode);
        // A missing field is saved as an empty string rather than skipped.
        if (oText != null) sAfterConfCode = oText.getText().toString();
        else sAfterConfCode = "";

        String sBeforePIN;
        oText = findViewById(R.id.txtBeforePIN);
        if (oText != null) sBeforePIN = oText.getText().toString();
        else sBeforePIN = "";

        String sAfterPIN;
        oText = findViewById(R.id.txtAfterPIN);
        if (oText != null) sAfterPIN = oText.getText().toString();
        else sAfterPIN = "";

        CSettingsManager.SaveSetting(ToolEditDelimiters.this, "DelAfterConfNbr", sAfterConfCode);
        CSettingsManager.SaveSetting(ToolEditDelimiters.this, "DelBeforePIN", sBeforePIN);
        CSettingsManager.SaveSetting(ToolEditDelimiters.this, "DelAfterPIN", sAfterPIN);

        // The result is set only after all three settings are saved.
        setResult(RESULT_OK);
        finish();
      }
    });

    oBtn = findViewById(R.id.edit_cancel);
    oBtn.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        setResult(RESULT_CANCELED);
        finish();
      }
    });

  }
}

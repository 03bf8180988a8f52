/*
 * Shows a themed password prompt. When OK is tapped, it starts MainActivity with the typed text in
 * a "password" intent extra and finishes itself, so Back from MainActivity does not return here.
 */
package com.cybevel.chiefnotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cybevel.chiefnotesfree.R;

public class PasswordActivity extends Activity {
    
    private EditText etPassword;
    private Button bOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(SettingsManager.getThemeStyle(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        etPassword = (EditText) findViewById(R.id.passwordTextEdit);
        bOk = (Button) findViewById(R.id.passwordButton);
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(PasswordActivity.this, MainActivity.class);
                // The text is passed as typed, so empty input arrives as an empty string.
                intent.putExtra("password", etPassword.getText().toString());
                finish();
                startActivity(intent);
            }
        });
    }

     @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

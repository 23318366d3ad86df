/*
 * Forwards straight to the class from LogonActivity.getLogonV2Class and finishes itself, so this
 * activity never stays on the back stack.
 */
package com.eldato.android.activity;

import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LogonActivity.getLogonV2Class());
        startActivity(intent);
        finish();
    }
}

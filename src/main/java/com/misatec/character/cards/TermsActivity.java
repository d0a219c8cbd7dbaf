/*
 * Reads the shared CHARACTER_PREF file for both the theme and the "terms" flag, and btnAccept
 * writes that flag through the same prefs field before handing control to RecoverActivity.
 */
package com.misatec.character.cards;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.character.CharacterActivity;

/**
 * Shows the terms of use. Opened by RecoverActivity while "terms" is unset, accepting stores it
 * and starts RecoverActivity again to carry the start-up route on. Once accepted, as from the
 * main menu, the terms are only shown and back closes the screen.
 */
public class TermsActivity extends CharacterActivity {
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because btnAccept writes the same file.
        prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
        theme = prefs.getInt("themeColor", 0);
        applyTheme(1);
        setContentView(R.layout.layout_terms);
        setTitle(R.string.terms_title1);
        applyTextStyle(findViewById(R.id.tv_text), 1);
        if (prefs.getBoolean("terms", false)) {
            findViewById(R.id.btn_accept).setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    public void btnAccept(View v) {
        // apply updates the in-memory value at once, so RecoverActivity sees "terms" as true even
        // before the disk write ends.
        prefs.edit().putBoolean("terms", true).apply();
        startActivity(new Intent(this, RecoverActivity.class));
        finish();
    }
}

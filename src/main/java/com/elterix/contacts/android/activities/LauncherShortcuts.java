/*
 * Answers the launcher's request to create a home-screen shortcut. When started with
 * ACTION_CREATE_SHORTCUT, it returns a result intent that names WelcomeActivity as the target,
 * with the app name and the home icon. It finishes immediately in every case, and without that
 * action no result is set.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.elterix.contacts.R;

public class LauncherShortcuts extends Activity {
    private static final String EXTRA_KEY = "com.example.android.apis.app.LauncherShortcuts";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            setupShortcut();
        }

        // Called whether or not a shortcut was built, so this activity never shows a screen of its
        // own.
        finish();
    }
    

    private void setupShortcut() {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, WelcomeActivity.class.getName());
        shortcutIntent.putExtra(EXTRA_KEY, "Elterix");

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.homeicon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // The launcher reads the shortcut's target intent, label and icon from this result.
        setResult(RESULT_OK, intent);
    }
}

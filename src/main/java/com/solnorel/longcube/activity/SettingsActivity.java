package com.solnorel.longcube.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.auth.GeneralSsoHandler;

/**
 * Terms, privacy, rating and sign-out. After sign-out it returns RESULT_OK so the caller closes,
 * and the login screen starts in a fresh task.
 */
public class SettingsActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if ("terms".equals(key)) {
            openWeb(BaseConstants.URL_STRING_TERMS_OF_SERVER);
        } else if ("privacy".equals(key)) {
            openWeb(BaseConstants.URL_STRING_PRIVACY_POLICY);
        } else if ("rate".equals(key)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BaseConstants.PLAY_STORE_MARKET)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BaseConstants.PLAY_STORE_WEB)));
            }
        } else if ("sign_out".equals(key)) {
            signOut();
        } else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return true;
    }

    private void openWeb(String url) {
        startActivity(new Intent(this, WebActivity.class).setData(Uri.parse(url)));
    }

    private void signOut() {
        // The provider is read from the account, so log out of it before the account goes.
        GeneralSsoHandler.getInstance(this).logout();
        LongCubeApplication.getAccount().removeAccount();
        setResult(RESULT_OK);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}

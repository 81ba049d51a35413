/*
 * Settings screen that shows the last linked device name, stores an auto-focus toggle, and lets
 * the user pick the app language. The device name and language come from the SharedPrefs helper,
 * while the toggle lives in the default SharedPreferences. A language change is applied here and
 * then announced by broadcast, so other components can react.
 */
package cn.com.melvonor.handle.ui.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import cn.com.melvonor.base.BaseActivity;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.app.SharedPrefs;
import cn.com.melvonor.handle.ui.dialog.SingleChoiceDialog;

import java.util.regex.Pattern;

public class SettingActivity extends BaseActivity {

    private SharedPreferences preferences;
    private TextView deviceNameView;
    private Switch autoFocusSwitch;
    private TextView languageView;

    Pattern namePattern = Pattern.compile("^[A-Z|a-z|0-9]{3,15}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before the views are wired, because both reading and saving the auto-focus
        // toggle use it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        deviceNameView = (TextView) findViewById(R.id.txt_device_name);
        autoFocusSwitch = (Switch) findViewById(R.id.switch_auto_focus);
        languageView = (TextView) findViewById(R.id.txt_language);
        // Shown as read-only text; nothing on this screen writes the device name.
        String deviceName = SharedPrefs.getString("LAST_LINK_DEVICE_NAME");
        deviceNameView.setText(deviceName);
        boolean focus = preferences.getBoolean("auto_focus_switch", false);
        // Set before the listener is attached, so restoring the saved value does not write it
        // back.
        autoFocusSwitch.setChecked(focus);

        autoFocusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // commit writes synchronously, so the value is stored by the time the callback
                // returns.
                preferences.edit().putBoolean("auto_focus_switch", isChecked).commit();
            }
        });

        // Captured once at creation; the dialog marks this value as the current choice even after
        // another language was picked during the same visit.
        final String language = SharedPrefs.getString("app_language");
        languageView.setText(getLanguageLabel(language));
        languageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogManager.showSingleChoiceDialog(getString(R.string.language_selected), languages, getLanguageLabels(), language, true, new SingleChoiceDialog.OnChoiceSelectedListener() {
                    @Override
                    public void onChoiceSelected(int pos, String key, String value) {
                        languageView.setText(getLanguageLabel(key));
                        // The language is applied first, and only then is the broadcast sent, so
                        // receivers see the new setting.
                        applyLanguage(key);
                        Intent intent = new Intent();
                        intent.setAction("APP_LANGUAGE_CHANG_BROADCAST");
                        sendBroadcast(intent);
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Base activity that keeps the UI language in step with a saved choice. On creation it builds a
 * DialogManager and registers a receiver for the "APP_LANGUAGE_CHANG_BROADCAST" action. It then
 * reads the key saved under "app_language" and applies it. The receiver relaunches the same
 * activity class, so the screen is built again under the new locale. applyLanguage derives a key
 * from the system locale when none is saved, updates the resources' configuration and writes the
 * resolved key back. The receiver is unregistered in onDestroy.
 */
package cn.com.melvonor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.app.SharedPrefs;
import cn.com.melvonor.handle.ui.dialog.DialogManager;

import java.util.Locale;

public class BaseActivity
  extends AppCompatActivity
{
  /**
   * Keys stored under "app_language"; getLanguageLabels returns their labels in this same order.
   */
  protected static final String[] languages = { "english", "simplified_chinese", "traditional_chinese" };
  private BroadcastReceiver languageReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      BaseActivity.this.recreateActivity();
    }
  };
  protected DialogManager dialogManager;
  
  /**
   * Starts this activity's own class again so its views are inflated under the locale that
   * applyLanguage set.
   */
  private void recreateActivity()
  {
    Intent intent = new Intent(this, getClass());
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }
  
  /**
   * Any other key, including null, gives an empty label.
   */
  protected String getLanguageLabel(String language)
  {
    String label = "";
    if ("simplified_chinese".equals(language)) {
      label = getString(R.string.language_simplified_chinese);
    } else if ("traditional_chinese".equals(language)) {
      label = getString(R.string.language_traditional_chinese);
    } else if ("english".equals(language)) {
      label = getString(R.string.language_english);
    }
    return label;
  }
  
  /**
   * The labels line up by index with languages, so a position chosen from the labels maps straight
   * back to its key.
   */
  protected String[] getLanguageLabels()
  {
    String[] labels = new String[languages.length];
    for (int i = 0; i < languages.length; i++)
    {
      labels[i] = getLanguageLabel(languages[i]);
    }
    return labels;
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.dialogManager = new DialogManager(getSupportFragmentManager());
    IntentFilter filter = new IntentFilter();
    filter.addAction("APP_LANGUAGE_CHANG_BROADCAST");
    registerReceiver(this.languageReceiver, filter);
    String language = SharedPrefs.getString("app_language");
    Log.d("BaseActivity", language);
    applyLanguage(language);
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
    unregisterReceiver(this.languageReceiver);
  }
  
  protected void applyLanguage(String language)
  {
    // Without a saved choice, fall back to the system locale
    if (TextUtils.isEmpty(language))
    {
      // Example: a system locale of zh_CN gives simplified_chinese, zh_TW gives
      // traditional_chinese, and fr_FR gives english.
      String systemLanguage = Locale.getDefault().getLanguage();
      String country = Locale.getDefault().getCountry();
      if (TextUtils.equals("zh", systemLanguage))
      {
        if (TextUtils.equals("CN", country)) {
          language = "simplified_chinese";
        } else {
          language = "traditional_chinese";
        }
      } else {
        language = "english";
      }
    }
    Resources resources = getResources();
    Configuration configuration = resources.getConfiguration();
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    if ("simplified_chinese".equals(language)) {
      configuration.locale = Locale.SIMPLIFIED_CHINESE;
    } else if ("traditional_chinese".equals(language)) {
      configuration.locale = Locale.TRADITIONAL_CHINESE;
    } else {
      configuration.locale = Locale.ENGLISH;
    }
    resources.updateConfiguration(configuration, displayMetrics);
    // The resolved key is saved, so the system-locale fallback is worked out once and the stored
    // key is used on later starts.
    SharedPrefs.putString("app_language", language);
  }
}

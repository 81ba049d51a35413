/*
 * Robolectric tests of the settings screen, the about and handbook web pages, adding and storing
 * devices, the device screen and the single-choice dialog. Screens are built with open(), which
 * sets up an activity from an optional intent and runs the looper. A screen started by another is
 * rebuilt from the intent the shadow recorded; that is how the tests follow settings, language
 * restarts and the add-device result. Preferences go through SharedPrefs, which the base points at
 * each test's application.
 */
package cn.com.melvonor.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;
import java.util.Locale;

import cn.com.melvonor.ble.DeviceInfo;
import cn.com.melvonor.handle.app.SharedPrefs;
import cn.com.melvonor.handle.json.JsonUtils;
import cn.com.melvonor.handle.param.DeviceStore;
import cn.com.melvonor.handle.ui.MainActivity;
import cn.com.melvonor.handle.ui.device.AddDeviceActivity;
import cn.com.melvonor.handle.ui.device.DeviceListFragment;
import cn.com.melvonor.handle.ui.device.MyDeviceActivity;
import cn.com.melvonor.handle.ui.dialog.SingleChoiceDialog;
import cn.com.melvonor.handle.ui.photo.activity.SinglePhotoActivity;
import cn.com.melvonor.handle.ui.setting.SettingActivity;

/** Settings, about, handbook, add device, my device. */
public class SettingsAndPagesTest extends HandleTestBase {

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // A null intent builds the activity from its default launch intent.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return activity;
    }

    private MainActivity openPage(int item) {
        MainActivity main = open(MainActivity.class, null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle(0);
        return main;
    }

    private SettingActivity openSettings(MainActivity main) {
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The click only records a start intent on the main screen; the settings screen is then
        // built from that intent.
        header.findViewById(R.id.img_settings).performClick();
        return open(SettingActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void settingsShowTheLastDeviceAndKeepAutoFocusForTheShutter() {
        // Linking first gives settings a last-linked device to name.
        connectHandle();
        SettingActivity settings = openSettings(open(MainActivity.class, null));
        assertEquals("Handle-1", ((TextView) settings.findViewById(R.id.txt_device_name)).getText().toString());
        Switch autoFocus = settings.findViewById(R.id.switch_auto_focus);
        assertFalse(autoFocus.isChecked());
        // The click turns auto focus on; a newly built settings screen must show it checked, so
        // the choice is stored and not only kept in the finished activity.
        autoFocus.performClick();
        settings.finish();
        assertTrue(((Switch) open(SettingActivity.class, null).findViewById(R.id.switch_auto_focus)).isChecked());
        SinglePhotoActivity single = open(SinglePhotoActivity.class, null);
        click(single, R.id.btn_shutter);
        idle(300);
        // With auto focus on, the shutter's C command ends with the parameter 1.
        assertEquals("C,1,0,0,1", body(lastPacket()));
    }

    @Test
    public void languageChoiceIsKeptAndRestartsEveryOpenScreenInIt() {
        MainActivity main = open(MainActivity.class, null);
        SettingActivity settings = openSettings(main);
        // With no stored language and the default test locale, settings shows English.
        assertEquals("English", ((TextView) settings.findViewById(R.id.txt_language)).getText().toString());
        chooseLanguage(settings, 1);
        assertEquals("simplified_chinese", SharedPrefs.getString("app_language"));
        // Choosing a language restarts both open screens; the two start intents are recorded on
        // main in either order, so they are told apart by class name.
        Intent first = shadowOf(main).getNextStartedActivity();
        Intent second = shadowOf(main).getNextStartedActivity();
        Intent restartMain = MainActivity.class.getName().equals(first.getComponent().getClassName()) ? first : second;
        Intent restartSettings = restartMain == first ? second : first;
        assertEquals(MainActivity.class.getName(), restartMain.getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), restartSettings.getComponent().getClassName());
        MainActivity restarted = open(MainActivity.class, restartMain);
        assertEquals("手柄", ((Toolbar) restarted.findViewById(R.id.toolbar)).getTitle().toString());
        // The restarted screen must run in the simplified Chinese locale, not just show its
        // strings.
        assertEquals(Locale.SIMPLIFIED_CHINESE, restarted.getResources().getConfiguration().locale);
        // Choosing position 2 of the three, from the restarted settings, must switch the main
        // screen to traditional Chinese, checked by a button label.
        chooseLanguage(open(SettingActivity.class, restartSettings), 2);
        MainActivity traditional = open(MainActivity.class, shadowOf(restarted).getNextStartedActivity());
        assertEquals("單張拍攝", ((Button) traditional.findViewById(R.id.btn_photo_home_single)).getText().toString());
    }

    private static void chooseLanguage(SettingActivity settings, int position) {
        settings.findViewById(R.id.txt_language).performClick();
        idle(0);
        // The dialog is found by its fragment tag, and its list must offer exactly three
        // languages.
        DialogFragment choice = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("cn.com.melvonor.tag_single_choice_dialog");
        ListView list = choice.getDialog().findViewById(R.id.list_single_choice);
        assertEquals(3, list.getAdapter().getCount());
        // Clicks with a null view, using the position as the item id too.
        list.performItemClick(null, position, position);
        idle(0);
    }

    /** Robolectric's WebView provider does not hand a long press on to the view's listener. */
    private static void longPress(WebView page) {
        shadowOf(page).getOnLongClickListener().onLongClick(page);
        idle(0);
    }

    @Test
    public void aboutShowsTheChosenLanguageAndLongPressSavesTheQrImage() throws Exception {
        // The about page's URL follows the stored language, so traditional_chinese loads the
        // zh/traditional page.
        SharedPrefs.putString("app_language", "traditional_chinese");
        WebView page = openPage(R.id.nav_about).findViewById(R.id.webView);
        assertEquals("file:///android_asset/zh/traditional/about/index.html", shadowOf(page).getLastLoadedUrl());
        // Runs AsyncTask work on the calling thread, so the save and its toast are done by the
        // time longPress returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The long-pressed element is reported as an image at this asset URL, so the save reads
        // that asset.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "file:///android_asset/en/about/sdd_code.png"));
        longPress(page);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast ends with the saved path; everything from its first / is taken as that path.
        File saved = new File(toast.substring(toast.indexOf('/')));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM"), saved.getParentFile());
        // The saved file must be as long as the asset, using available() on the asset stream as
        // its size.
        assertEquals(app.getAssets().open("en/about/sdd_code.png").available(), saved.length());
    }

    @Test
    public void aboutToastsWhySavingFailed() throws Exception {
        // A plain file named DCIM sits where the save folder should be, so saving the image must
        // fail.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.getParentFile().mkdirs();
        assertTrue(dcim.createNewFile());
        WebView page = openPage(R.id.nav_about).findViewById(R.id.webView);
        // With no stored language, the about page loads the English assets.
        assertEquals("file:///android_asset/en/about/index.html", shadowOf(page).getLastLoadedUrl());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "file:///android_asset/zh/simplified/about/sdd_code.png"));
        longPress(page);
        // The toast must begin with the fixed message the app shows when the save fails.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("示例微信二维码保存失败！"));
    }

    @Test
    public void handbookFollowsTheLanguageAndFallsBackToEnglish() throws Exception {
        // A language with no assets of its own, german, falls back to en.
        String[][] cases = {{"simplified_chinese", "zh/simplified"}, {"traditional_chinese", "zh/traditional"},
                {"english", "en"}, {"german", "en"}};
        for (String[] c : cases) {
            SharedPrefs.putString("app_language", c[0]);
            WebView page = openPage(R.id.nav_handbook).findViewById(R.id.webView);
            assertEquals("file:///android_asset/" + c[1] + "/book/index.html", shadowOf(page).getLastLoadedUrl());
            // Opening the asset throws if it is missing, so each loaded page must exist.
            app.getAssets().open(c[1] + "/book/index.html").close();
        }
    }

    private static DeviceInfo stored(int index) {
        return DeviceStore.getDevices().get(index);
    }

    @Test
    public void addDeviceAsksForBluetoothScansAndReturnsTheDeviceToStore() {
        // With Bluetooth off, the add screen must first ask the system to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = openPage(R.id.nav_device);
        // The request is captured from main so its result can be fed back with the same intent.
        main.startActivityForResult(new Intent(main, AddDeviceActivity.class), 1);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        AddDeviceActivity add = open(AddDeviceActivity.class, started);
        Intent enable = shadowOf(add).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Feeding RESULT_OK back for the enable request, with Bluetooth now on, starts the scan
        // and its progress dialog.
        shadowOf(add).receiveResult(enable, Activity.RESULT_OK, null);
        idle(0);
        assertTrue(latestDialog().isShowing());
        // The same device advertised twice still yields one row.
        advertise(handle("Handle-1", MAC));
        advertise(handle("Handle-1", MAC));
        ListView list = add.findViewById(R.id.list_device);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Handle-1", ((TextView) row.findViewById(R.id.txt_device_item_name)).getText().toString());
        assertEquals("-60dBm", ((TextView) row.findViewById(R.id.txt_device_item_rssi)).getText().toString());
        // After 10 s the scan has ended: its dialog is gone and no LE scan callback remains
        // registered.
        idle(10_000);
        assertFalse(latestDialog().isShowing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        ((Button) row.findViewById(R.id.btn_device_item_op)).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent result = shadowOf(add).getResultIntent();
        // Delivering the same result twice still stores one device, because DeviceStore keeps each
        // device once.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals(1, DeviceStore.getDevices().size());
        assertEquals(MAC, stored(0).getAddress());
        assertEquals("Handle-1", stored(0).getName());
    }

    @Test
    public void myDeviceShowsTheDeviceListAndStoresAnAddedDevice() {
        MyDeviceActivity activity = open(MyDeviceActivity.class, null);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(str(R.string.menu_device), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.llayout_content) instanceof DeviceListFragment);
        assertTrue(activity.findViewById(R.id.list_bounded_device).isShown());
        activity.startActivityForResult(new Intent(activity, AddDeviceActivity.class), 1);
        // The result carries the device as JSON under the device extra, and the screen must store
        // it as its first device.
        Intent result = new Intent().putExtra("device", JsonUtils.toJson(new DeviceInfo(handle("Handle-2", MAC), -50)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertEquals("Handle-2", stored(0).getName());
        // The toolbar's back button must finish the screen.
        toolbarBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageFallsBackFromTheSystemLocale() {
        Locale before = Locale.getDefault();
        // Each system locale paired with the language settings must store when none is chosen:
        // bare zh gives traditional_chinese and a German locale gives english.
        Object[][] cases = {{Locale.SIMPLIFIED_CHINESE, "simplified_chinese"}, {Locale.TRADITIONAL_CHINESE, "traditional_chinese"},
                {new Locale("zh"), "traditional_chinese"}, {Locale.GERMANY, "english"}};
        try {
            for (Object[] c : cases) {
                Locale.setDefault((Locale) c[0]);
                // Clears the stored choice so opening settings derives it from the locale.
                SharedPrefs.putString("app_language", "");
                open(SettingActivity.class, null);
                assertEquals(c[1], SharedPrefs.getString("app_language"));
            }
        } finally {
            // Restores the default locale so later tests are not affected.
            Locale.setDefault(before);
        }
    }

    @Test
    public void deviceStoreKeepsEachDeviceOnce() {
        // The first two entries share both name and address and the last shares only the address;
        // three entries remain, so a device is a repeat only when name and address both match.
        DeviceStore.addDevice(new DeviceInfo(handle("Handle-1", MAC), -40));
        DeviceStore.addDevice(new DeviceInfo(handle("Handle-1", MAC), -70));
        DeviceStore.addDevice(new DeviceInfo(handle("Handle-1", "00:11:22:33:44:66"), -40));
        DeviceStore.addDevice(new DeviceInfo(handle("Handle-9", MAC), -40));
        List<DeviceInfo> devices = DeviceStore.getDevices();
        // The first entry (RSSI -40) is kept rather than replaced by the later -70 one.
        assertEquals(3, devices.size());
        assertEquals(-40, devices.get(0).getRssi());
    }

    @Test
    public void singleChoiceNeedsCodesAndNamesOfOneLength() {
        // Null codes, null names, or code and name arrays of different lengths must throw
        // IllegalArgumentException.
        String[][][] bad = {{null, {"a"}}, {{"a"}, null}, {{"a", "b"}, {"a"}}};
        for (String[][] args : bad) {
            try {
                SingleChoiceDialog.newInstance("t", args[0], args[1], null, true, null);
                fail("accepted");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        // A null title is accepted as long as codes and names have the same length.
        assertNotNull(SingleChoiceDialog.newInstance(null, new String[]{"a"}, new String[]{"A"}, null, true, null));
    }
}

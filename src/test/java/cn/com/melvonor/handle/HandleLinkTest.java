/*
 * Robolectric tests of the link between the app and a simulated handle: scanning from the device
 * page, connecting after a confirm dialog, failing on timeout or on failed service discovery,
 * disconnecting, splitting written commands, answering battery reports and reconnecting from the
 * shutter. Most tests reach a live link through scanAndConnect, which opens the device page,
 * refreshes, advertises the handle, taps and confirms its row, and then lets HandleTestBase accept
 * the GATT connection. Assertions read what the app wrote through the base's written list and
 * packets(), and the app's state through AppContext's BleConnectionManager and SharedPrefs.
 */
package cn.com.melvonor.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.melvonor.ble.BleBroadcastAction;
import cn.com.melvonor.ble.MyBleService;
import cn.com.melvonor.ble.command.CommandSender;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.ble.command.Packet;
import cn.com.melvonor.handle.app.SharedPrefs;
import cn.com.melvonor.handle.param.BatteryHelper;
import cn.com.melvonor.handle.ui.MainActivity;
import cn.com.melvonor.handle.ui.photo.activity.SinglePhotoActivity;

/** Scan, connect, disconnect, commands, battery, reconnect prompt. */
public class HandleLinkTest extends HandleTestBase {

    /**
     * Set by openDevicePage; any test that calls refresh(), row() or leaveDevicePage() must call
     * openDevicePage first.
     */
    private MainActivity activity;
    private ListView list;

    private void openDevicePage() {
        // Builds a new MainActivity on every call, so a second call replaces both activity and
        // list with the new screen's.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_device, 0);
        idle(0);
        list = activity.findViewById(R.id.list_bounded_device);
    }

    private void refresh() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        // Advances the looper 600 ms past the refresh so work it posts with a delay up to that
        // long has run before the test advertises.
        idle(600);
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so it
        // works without layout; call it again after a state change to see the new state.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row, checks the dialog's title and message and answers it with OK. */
    private void tapRowAndConfirm(int title, int message) {
        // The click target is the row's device layout, not the row root.
        row(0).findViewById(R.id.llayout_device).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(showsText(dialog.getWindow().getDecorView(), str(title)));
        // The message is the string resource formatted with the device name, for example
        // will_connect_device_msg filled with Handle-1.
        assertEquals(str(message, "Handle-1"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private BluetoothDevice scanAndConnect() {
        openDevicePage();
        BluetoothDevice device = handle("Handle-1", MAC);
        refresh();
        advertise(device);
        // The refresh dialog stays up for about 5 s (see the first test), so this waits until that
        // scan has ended before tapping the row.
        idle(5000);
        tapRowAndConfirm(R.string.connect_device_tip, R.string.will_connect_device_msg);
        // After the confirm the connect searches for the device again; advertising after the 1000
        // ms wait is what lets it find the handle and open the GATT that acceptConnection answers.
        idle(1000);
        advertise(device);
        acceptConnection(device);
        return device;
    }

    @Test
    public void refreshScansFiveSecondsAndListsEachNamedDeviceOnce() {
        openDevicePage();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_bound_device_tip).getVisibility());
        refresh();
        Dialog hud = latestDialog();
        assertTrue(hud.isShowing());
        BluetoothDevice device = handle("Handle-1", MAC);
        advertise(device);
        // Two advertisements of the same device and one from a nameless device must still give a
        // single row, so duplicates and unnamed devices are both left out.
        advertise(device);
        advertise(handle(null, "66:77:88:99:AA:BB"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Handle-1", ((TextView) row(0).findViewById(R.id.txt_bound_device_item_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_bound_device_tip).getVisibility());
        // Counting the 600 ms already spent in refresh(), the dialog is still up 4.6 s after the
        // refresh and gone by 5.6 s, which bounds the scan length.
        idle(4000);
        assertTrue(hud.isShowing());
        idle(1000);
        assertFalse(hud.isShowing());
    }

    @Test
    public void connectAsksThenLinksAndKeepsTheDevice() {
        BluetoothDevice device = scanAndConnect();
        // Once linked, exactly one whole packet has been written, and its body (type and
        // parameters, without sequence and checksum) is H,1.
        idle(300);
        assertEquals(Arrays.asList("H,1"), Arrays.asList(body(lastPacket())));
        assertEquals(1, packets().size());
        assertTrue(app.getBleCommander().isConnectedTo(MAC));
        assertFalse(latestDialog().isShowing());
        View row = row(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_txt_link).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_link_status).getVisibility());
        // The connect stores the device's name and address under these keys; the shutter test
        // seeds the same keys to get its reconnect prompt.
        assertEquals("Handle-1", SharedPrefs.getString("LAST_LINK_DEVICE_NAME"));
        assertEquals(MAC, SharedPrefs.getString("LAST_LINK_DEVICE_MAC"));
        assertEquals(device, app.getBleCommander().getDevice());
    }

    @Test
    public void connectFailsWhenTheDeviceIsNotFoundInFiveSeconds() {
        openDevicePage();
        refresh();
        advertise(handle("Handle-1", MAC));
        idle(5000);
        tapRowAndConfirm(R.string.connect_device_tip, R.string.will_connect_device_msg);
        Dialog hud = latestDialog();
        assertTrue(hud.isShowing());
        // 1000 ms for the connect's delayed start plus a 5 s search with no advertisement leads to
        // the failure toast and snackbar.
        idle(1000 + 5000);
        assertEquals(str(R.string.connectFail), ShadowToast.getTextOfLatestToast());
        assertTrue(showsText(activity.findViewById(R.id.cdlayout_snack), str(R.string.device_connect_failure)));
        assertFalse(hud.isShowing());
        assertFalse(app.getBleCommander().isReady());
    }

    @Test
    public void refreshWhileTheLinkedHandleIsListedStartsFromAnEmptyList() {
        // connectHandle links without the device page, yet the page still lists the linked handle
        // as its one row; a refresh must clear it and show the empty-list tip again.
        connectHandle();
        openDevicePage();
        assertEquals(1, list.getChildCount());
        refresh();
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_bound_device_tip).getVisibility());
    }

    private void leaveDevicePage() {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_handle, 0);
        idle(0);
    }

    @Test
    public void leavingTheDevicePageMidConnectOrMidScanIsSafe() {
        // The first half leaves the page after confirming and the connect must still complete. The
        // second half leaves during a scan, then advertises and runs past the scan's end; this
        // passes as long as nothing throws once the page is gone.
        BluetoothDevice device = handle("Handle-1", MAC);
        openDevicePage();
        refresh();
        advertise(device);
        idle(5000);
        tapRowAndConfirm(R.string.connect_device_tip, R.string.will_connect_device_msg);
        leaveDevicePage();
        idle(1000);
        advertise(device);
        acceptConnection(device);
        assertTrue(app.getBleCommander().isConnectedTo(MAC));
        openDevicePage();
        refresh();
        leaveDevicePage();
        advertise(device);
        idle(5000);
    }

    @Test
    public void connectFailsAndClosesTheLinkWhenServiceDiscoveryFails() {
        // acceptConnection's wrapper reports this status for service discovery in place of the
        // real one.
        discoveryStatus = BluetoothGatt.GATT_FAILURE;
        scanAndConnect();
        assertEquals(str(R.string.connectFail), ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());
        // On failure the app must also close the GATT it opened.
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(app.getBleCommander().isReady());
    }

    /** The older, service-based owner of the link, started as a host would start it. */
    @Test
    public void bleServiceLinksReactsToBluetoothOffAndStops() throws Exception {
        // The service's private gattCallback is fetched by reflection and handed to connectGatt
        // directly, so the shadow GATT reports to the service rather than to BleConnectionManager.
        ServiceController<MyBleService> service = Robolectric.buildService(MyBleService.class).create();
        Field callback = MyBleService.class.getDeclaredField("gattCallback");
        callback.setAccessible(true);
        BluetoothDevice device = handle("Handle-1", MAC);
        device.connectGatt(app, false, (BluetoothGattCallback) callback.get(service.get()));
        acceptConnection(device);
        // Simulates Bluetooth being switched off; the recorded broadcasts must then include both
        // the connect-success and the disconnected status.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertTrue(actions.contains(BleBroadcastAction.STATUS_DEVICE_CONNECT_SUCCESS.toString()));
        assertTrue(actions.contains(BleBroadcastAction.STATUS_BLUETOOTH_DISCONNECTED.toString()));
        // destroy() runs the service's onDestroy at the end of the test.
        service.destroy();
    }

    @Test
    public void disconnectAsksAndDropsTheLinkMark() {
        scanAndConnect();
        // The same row tap on a linked device asks to disconnect instead of connect.
        tapRowAndConfirm(R.string.disonnect_device_tip, R.string.will_disconnect_device);
        assertFalse(app.getBleCommander().isReady());
        assertTrue(shadowOf(gatt).isClosed());
        // row(0) builds a new view, so it shows that the link mark has been cleared.
        assertEquals(View.GONE, row(0).findViewById(R.id.icon_txt_link).getVisibility());
    }

    @Test
    public void commandsAreWrittenInEighteenBytePiecesInOrder() {
        scanAndConnect();
        idle(300);
        // Drops the pieces written while connecting, so only the D command's pieces remain.
        written.clear();
        CommandSender.sendNext(CommandType.D, "150", "3", "65", "30", "2");
        idle(300);
        String text = lastPacket();
        // The packet is longer than 18 characters, so it must arrive as exactly two writes in
        // order: the first 18 characters, then the rest.
        assertTrue(text, text.length() > 18);
        assertEquals(Arrays.asList(text.substring(0, 18), text.substring(18)), written);
    }

    @Test
    public void batteryReportInPiecesIsAnsweredAndShownInTheHeader() {
        scanAndConnect();
        idle(300);
        written.clear();
        // The report goes out as two notifications split at character 10; nothing may be written
        // after the first half alone.
        String report = new Packet(CommandType.b, 7, "7500", "7900").getText();
        notifyApp(report.substring(0, 10));
        assertTrue(written.isEmpty());
        notifyApp(report.substring(10));
        // Once the rest arrives, the app answers with a B packet carrying the report's sequence 7
        // and the parameter 1.
        assertEquals(new Packet(CommandType.B, 7, "1").getText(), lastPacket());
        assertEquals(7500, BatteryHelper.getLeftBattery());
        assertEquals(7900, BatteryHelper.getRightBattery());
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.llayout_battery_img).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.txt_battery_not_connected).getVisibility());
        // By the bands in ProtocolTest, 7500 lies in level 2 (7225 to 7592) and 7900 in level 4
        // (from 7845), which select battery_lv2 and battery_lv4.
        assertEquals(R.drawable.battery_lv2, shadowOf(((ImageView) header.findViewById(R.id.img_left_battery)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.battery_lv4, shadowOf(((ImageView) header.findViewById(R.id.img_right_battery)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void batteryReportWithAWrongChecksumIsDropped() {
        scanAndConnect();
        idle(300);
        written.clear();
        // A report whose checksum does not match its content must be neither answered nor stored,
        // so the left battery stays 0.
        notifyApp("b,8,6000,6000,1**");
        assertTrue(written.isEmpty());
        assertEquals(0, BatteryHelper.getLeftBattery());
    }

    @Test
    public void shutterWithoutHandlePromptsAndReconnectsToTheLastDevice() {
        // Seeds the last-link keys that a connect normally writes, so the photo screen has a
        // device to offer.
        SharedPrefs.putString("LAST_LINK_DEVICE_NAME", "Handle-1");
        SharedPrefs.putString("LAST_LINK_DEVICE_MAC", MAC);
        SinglePhotoActivity photo = Robolectric.buildActivity(SinglePhotoActivity.class).setup().get();
        idle(0);
        click(photo, R.id.btn_shutter);
        // With no link, the shutter writes nothing and instead prompts with the last device's
        // name.
        assertTrue(written.isEmpty());
        AlertDialog prompt = (AlertDialog) latestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains("Handle-1"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Dialog hud = latestDialog();
        assertTrue(hud.isShowing());
        // The reconnect starts its search after 1 s, the same delay as the connect from the device
        // page.
        idle(1000);
        BluetoothDevice device = handle("Handle-1", MAC);
        advertise(device);
        acceptConnection(device);
        assertFalse(hud.isShowing());
        assertTrue(app.getBleCommander().isConnectedTo(MAC));
        assertTrue(showsText(photo.findViewById(R.id.cdlayout_snack), "连接成功"));
    }
}

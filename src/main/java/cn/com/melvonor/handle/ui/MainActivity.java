/*
 * Main screen with a navigation drawer that swaps fragments into one content container and tracks
 * the chosen section in selectedMenuId. That id drives the toolbar title and onPrepareOptionsMenu,
 * which shows the refresh action only in the device section; there, refresh triggers a scan on the
 * DeviceListFragment. The drawer header shows left and right battery levels when the connection
 * manager reports a connection. The levels are refreshed at creation and whenever deviceReceiver
 * sees a data packet of type b. A result for request code 1 carries a device as JSON; it is
 * stored, and the device list is reloaded if it is on screen.
 */
package cn.com.melvonor.handle.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.melvonor.ble.BleBroadcastAction;
import cn.com.melvonor.ble.DeviceInfo;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.ble.command.Packet;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.json.JsonUtils;
import cn.com.melvonor.handle.param.BatteryHelper;
import cn.com.melvonor.handle.param.DeviceStore;
import cn.com.melvonor.handle.ui.about.AboutFragment;
import cn.com.melvonor.handle.ui.book.BookFragment;
import cn.com.melvonor.handle.ui.device.DeviceListFragment;
import cn.com.melvonor.handle.ui.photo.shoot.PhotoHomeFragment;
import cn.com.melvonor.handle.ui.setting.SettingActivity;

public class MainActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Anchor for snackbars from the base class; it is assigned in onCreate after setContentView,
     * so it is null before that point.
     */
    protected CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    /**
     * Starts at 0, which matches no navigation id; onPrepareOptionsMenu then resets it to
     * nav_handle.
     */
    private int selectedMenuId;
    private TextView noBatteryText;
    private LinearLayout batteryLayout;
    private ImageView leftBatteryView, rightBatteryView;
    /**
     * Last fragment passed to showFragment; its type is checked before any DeviceListFragment
     * method is called on it.
     */
    private Fragment currentFragment;
    /**
     * Only data packets of type b trigger a battery refresh.
     * STATUS_DEVICE_DATA_AVAILABLE broadcasts are expected to carry a Packet under "EXTRA_DATA".
     * Other actions and unknown action strings are ignored.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BleBroadcastAction action = BleBroadcastAction.fromString(intent.getAction());
            if (action != null) {
                if (BleBroadcastAction.STATUS_DEVICE_DATA_AVAILABLE.equals(action)) {
                    Packet packet = (Packet) intent.getSerializableExtra("EXTRA_DATA");
                    if (CommandType.b.equals(packet.getType())) {
                        refreshBatteryStatus();
                    }
                }
            }
        }
    };


    /**
     * Hides every item so onPrepareOptionsMenu can re-show only those the current section needs;
     * an empty menu leaves nothing to do.
     */
    private void hideAllMenuItems(Menu menu) {
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    /**
     * Maps levels 0 to 4 onto the five battery drawables; any other value, for example 5 or -1,
     * leaves the view's current image unchanged.
     */
    private void setBatteryIcon(ImageView iv, int level) {
        switch (level) {
            case 0:
                iv.setImageResource(R.drawable.battery_lv0);
                break;
            case 1:
                iv.setImageResource(R.drawable.battery_lv1);
                break;
            case 2:
                iv.setImageResource(R.drawable.battery_lv2);
                break;
            case 3:
                iv.setImageResource(R.drawable.battery_lv3);
                break;
            case 4:
                iv.setImageResource(R.drawable.battery_lv4);
                break;
        }
    }


    /**
     * Each call replaces whatever fragment sits in the content container; currentFragment is
     * updated before commit so later type checks see the new fragment at once.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        currentFragment = fragment;
        transaction.replace(R.id.flayout_main_content, currentFragment);
        transaction.commit();
    }


    /**
     * 刷新电池图标状态
     */
    private void refreshBatteryStatus() {
        //如果已连接设备
        if (bleManager.ensureConnected()) {
            // Connected: the not-connected text is swapped for the two icons, with levels taken
            // from BatteryHelper; out-of-range levels keep the previous icons.
            noBatteryText.setVisibility(View.GONE);
            batteryLayout.setVisibility(View.VISIBLE);
            int leftLevel = BatteryHelper.getLeftBatteryLevel();
            int rightLevel = BatteryHelper.getRightBatteryLevel();
            setBatteryIcon(leftBatteryView, leftLevel);
            setBatteryIcon(rightBatteryView, rightLevel);
        } else {
            // Not connected: the icons are hidden and the text is shown, so exactly one of the two
            // is visible after every call.
            batteryLayout.setVisibility(View.GONE);
            noBatteryText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        selectedMenuId = item.getItemId();
        // The id is stored before the menu is invalidated, so the rebuilt menu reflects the new
        // section; for example, picking nav_device makes the refresh action appear.
        invalidateOptionsMenu();
        // Each section gets a fresh fragment; an id outside these four changes neither title nor
        // content, but the drawer still closes and the item is reported as handled.
        if (selectedMenuId == R.id.nav_device) {
            toolbar.setTitle(R.string.menu_device);
            showFragment(new DeviceListFragment());
        } else if (selectedMenuId == R.id.nav_handle) {
            toolbar.setTitle(R.string.menu_handle);
            showFragment(new PhotoHomeFragment());
        } else if (selectedMenuId == R.id.nav_handbook) {
            toolbar.setTitle(R.string.menu_handbook);
            showFragment(new BookFragment());
        } else if (selectedMenuId == R.id.nav_about) {
            toolbar.setTitle(R.string.menu_about);
            showFragment(new AboutFragment());
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    @Override
    protected BroadcastReceiver getBleReceiver() {
        return deviceReceiver;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK expects a "device" string extra holding DeviceInfo JSON;
        // all other request codes and result codes are ignored.
        switch (requestCode) {
            // 添加设备
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    DeviceInfo device = JsonUtils.fromJson(data.getStringExtra("device"), DeviceInfo.class);
                    Log.d("MainActivity","device:"+device.getName()+","+device.getAddress());
                    DeviceStore.addDevice(device);
                    // The list is reloaded only when the selected section is nav_device and the
                    // current fragment really is a DeviceListFragment.
                    if (selectedMenuId == R.id.nav_device) {
                        if (currentFragment != null && (currentFragment instanceof DeviceListFragment)) {
                            DeviceListFragment dlf = (DeviceListFragment) currentFragment;
                            dlf.refreshList();
                        }
                    }
                }

                break;
        }

    }


    /**
     * 点击手机返回键，不立即退出app
     */
    @Override
    public void onBackPressed() {
        // A back press first closes an open drawer; only a press made with the drawer closed
        // reaches the default behaviour.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run first. The base class sets bleManager and registers deviceReceiver, and
        // refreshBatteryStatus below needs bleManager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_handle);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.cdlayout_snack);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        // The battery views live in the drawer header rather than the activity layout, so they are
        // looked up through headerView; refreshBatteryStatus below needs all four.
        noBatteryText = (TextView) headerView.findViewById(R.id.txt_battery_not_connected);
        batteryLayout = (LinearLayout) headerView.findViewById(R.id.llayout_battery_img);
        leftBatteryView = (ImageView) headerView.findViewById(R.id.img_left_battery);
        rightBatteryView = (ImageView) headerView.findViewById(R.id.img_right_battery);
        //初始化电池图标，只有在连接了设备时才显示
        refreshBatteryStatus();
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the drawer to the toolbar's navigation icon, and syncState aligns that
        // icon with the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        //设置按钮
        ImageView settingsImg = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.img_settings);
        settingsImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });
        // Starts on the photo section to match the toolbar title set above; selectedMenuId is
        // still 0 here, so the first onPrepareOptionsMenu maps it to nav_handle.
        showFragment(new PhotoHomeFragment());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        // Returning true lets the menu display; onPrepareOptionsMenu then decides which items are
        // visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            // 刷新
            case R.id.action_refresh:
                // Refresh starts a scan only when the device list is the current fragment; in any
                // other section the click has no effect here.
                if (currentFragment != null && (currentFragment instanceof DeviceListFragment)) {
                    DeviceListFragment dlf = (DeviceListFragment) currentFragment;
                    dlf.startScan();
                }
                break;
        }
        // Whether or not the click was handled above, it is passed to the superclass, and that
        // result is returned.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        hideAllMenuItems(menu);
        // Only the device section shows refresh; the photo, handbook and about sections show no
        // items at all.
        if (selectedMenuId == R.id.nav_device) {
            menu.findItem(R.id.action_refresh).setVisible(true);
        } else if (selectedMenuId == R.id.nav_handle || selectedMenuId == R.id.nav_handbook
                || selectedMenuId == R.id.nav_about) {
            //do nothing
        } else {
            // Any other id, such as the initial 0, is reset to nav_handle, matching the photo
            // fragment that onCreate shows.
            selectedMenuId = R.id.nav_handle;
        }
        return super.onPrepareOptionsMenu(menu);
    }
}

/*
 * Base for the photo screens: it builds the shared layout and toolbar, and it hosts one shooting
 * fragment at a time in the content container. Subclasses give the toolbar title and install their
 * fragment after calling onCreate here, because showFragment needs the layout inflated first.
 * Subclasses keep the recording flag up to date. The back arrow reads that flag, so it can ask for
 * confirmation instead of leaving during a shoot.
 */
package cn.com.melvonor.handle.ui.photo.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.model.PhotoType;
import cn.com.melvonor.handle.ui.BaseActivity;
import cn.com.melvonor.handle.ui.dialog.ConfirmDialog;

import java.text.SimpleDateFormat;

public abstract class BasePhotoActivity extends BaseActivity {

    /**
     * Read only when the back arrow is pressed while recording; the switch on it needs a non-null
     * value, so it must be set before recording is reported.
     */
    private PhotoType photoType;
    protected CoordinatorLayout coordinatorLayout;

    public void setPhotoType(PhotoType photoType) {
        this.photoType = photoType;
    }

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Set by subclasses from their fragment's shooting callbacks; while true, the back arrow asks
     * before finishing.
     */
    protected boolean recording = false;

    protected void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace removes any fragment already in the container, so only one shooting fragment is
        // shown; commit runs the change asynchronously.
        transaction.replace(R.id.llayout_content, fragment);
        transaction.commit();
    }

    @Override
    protected CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    @Override
    protected BroadcastReceiver getBleReceiver() {
        return bleReceiver;
    }

    protected abstract int getTitleResId();

    protected void showHelpDocument() {
        // The snackbar has indefinite length, so it stays until it is dismissed or replaced.
        Snackbar.make(coordinatorLayout, "查看帮助文档", Snackbar.LENGTH_INDEFINITE).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // Kept in a field because getCoordinatorLayout and showHelpDocument both need it after
        // creation.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.cdlayout_snack);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleResId());
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recording) {
                    String tip = "";
                    // The tip text depends on which kind of shoot is running; any type not listed
                    // leaves the tip empty.
                    switch (photoType) {
                        case DELAY_PHOTO:
                            tip = BasePhotoActivity.this.getString(R.string.exist_delay_photoing_tip);
                            break;
                        case B_AUTO_PHOTO:
                            tip = BasePhotoActivity.this.getString(R.string.exist_b_auto_photoing_tip);
                            break;
                        case B_PRO_PHOTO:
                            tip = BasePhotoActivity.this.getString(R.string.exist_b_pro_photoing_tip);
                            break;
                        case BATCH_PHOTO:
                            tip = BasePhotoActivity.this.getString(R.string.exist_batch_photoing_tip);
                            break;
                        case SINGLE_PHOTO:
                            tip = BasePhotoActivity.this.getString(R.string.exist_single_delay_photoing_tip);
                            break;
                    }

                    // Only confirming finishes the activity; cancel and timeout do nothing, so the
                    // shoot goes on.
                    dialogManager.showConfirmDialog(getString(R.string.photo_tip), tip, false, 0, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onTimeout() {

                        }
                    });
                } else {
                    // With no shoot running, the back arrow closes the screen at once.
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help action shows the snackbar, and the item is still passed to the superclass, so
        // its default handling also runs.
        if (item.getItemId() == R.id.action_info) {
            showHelpDocument();
        }
        return super.onOptionsItemSelected(item);
    }


}

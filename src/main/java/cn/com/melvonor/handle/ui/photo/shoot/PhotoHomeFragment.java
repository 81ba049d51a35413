/*
 * Home page for choosing a shooting type. Four buttons each open their own shooting activity.
 * PhotoParamManager.photoing controls whether that screen resumes a stored job: DelayPhotoFragment
 * restores only when it is true. A fresh choice sets it to false. When a job is already running, a
 * sheet lets the user reopen that job, which sets the flag to true and picks the activity from the
 * stored type, or start a new one. Whenever the page resumes during a running job, a snackbar
 * offers the same way back.
 */
package cn.com.melvonor.handle.ui.photo.shoot;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.com.melvonor.base.BaseFragment;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.param.PhotoParamManager;
import cn.com.melvonor.handle.ui.MainActivity;
import cn.com.melvonor.handle.ui.dialog.SheetDialog;
import cn.com.melvonor.handle.ui.photo.activity.BPhotoActivity;
import cn.com.melvonor.handle.ui.photo.activity.BatchPhotoActivity;
import cn.com.melvonor.handle.ui.photo.activity.DelayPhotoActivity;
import cn.com.melvonor.handle.ui.photo.activity.SinglePhotoActivity;

/**
 * 拍摄第一页（类型选择页）
 */
public class PhotoHomeFragment extends BaseFragment implements View.OnClickListener {

    private Button btnSingle;
    private Button btnBatch;
    private Button btnB;
    private Button btnDelay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_home, container, false);
        btnSingle = (Button) view.findViewById(R.id.btn_photo_home_single);
        btnBatch = (Button) view.findViewById(R.id.btn_photo_home_batch);
        btnB = (Button) view.findViewById(R.id.btn_photo_home_b);
        btnDelay = (Button) view.findViewById(R.id.btn_photo_home_delay);

        btnSingle.setOnClickListener(this);
        btnBatch.setOnClickListener(this);
        btnB.setOnClickListener(this);
        btnDelay.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // Clearing the flag first means a newly chosen screen starts fresh, unless the "open
        // existing task" action sets it back to true.
        PhotoParamManager.photoing = false;
        switch (view.getId()) {
            case R.id.btn_photo_home_single:
                intent.setClass(getActivity(), SinglePhotoActivity.class);
                break;
            case R.id.btn_photo_home_batch:
                intent.setClass(getActivity(), BatchPhotoActivity.class);
                break;
            case R.id.btn_photo_home_b:
                intent.setClass(getActivity(), BPhotoActivity.class);
                break;
            case R.id.btn_photo_home_delay:
                intent.setClass(getActivity(), DelayPhotoActivity.class);
                break;
        }

        // When a job is running, the sheet decides between the two paths. Neither path starts an
        // activity until the user picks one.
        if (PhotoParamManager.isPhotoing()) {
            dialog.showSheetDialog(getString(R.string.photo_tip), getString(R.string.are_you_sure_create_new_task), true, new SheetDialog.SheetAction() {
                @Override
                public String getLabel() {
                    return getString(R.string.open_exists_task);
                }

                @Override
                public void perform() {
                    PhotoParamManager.photoing = true;
                    // The stored job type overrides the button's target. Both B types map to
                    // BPhotoActivity. Any other type falls to default and keeps the activity the
                    // pressed button chose.
                    switch (PhotoParamManager.getParam().getPhotoType()) {
                        case B_PRO_PHOTO:
                            intent.setClass(getActivity(), BPhotoActivity.class);
                            break;
                        case DELAY_PHOTO:
                            intent.setClass(getActivity(), DelayPhotoActivity.class);
                            break;
                        case B_AUTO_PHOTO:
                            intent.setClass(getActivity(), BPhotoActivity.class);
                            break;
                        default:
                            break;
                    }
                    startActivity(intent);
                }
            }, new SheetDialog.SheetAction() {
                @Override
                public String getLabel() {
                    return getString(R.string.create_new_task);
                }

                @Override
                public void perform() {
                    // Creating a new task leaves photoing false, so the opened screen ignores the
                    // stored job.
                    startActivity(intent);
                }
            });
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts the host to MainActivity for its snackbar, so this fragment must be hosted there.
        MainActivity activity = (MainActivity)getActivity();
        if (PhotoParamManager.isPhotoing()) {
            activity.showSnackbar(getString(R.string.has_working_task_tip), Snackbar.LENGTH_LONG)
                    .setAction(R.string.yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the same type-to-activity mapping as the sheet's "open existing
                            // task" action, with photoing set to true so the screen restores the
                            // job.
                            PhotoParamManager.photoing = true;
                            Intent intent = new Intent();
                            switch (PhotoParamManager.getParam().getPhotoType()) {
                                case B_PRO_PHOTO:
                                    intent.setClass(getActivity(), BPhotoActivity.class);
                                    break;
                                case DELAY_PHOTO:
                                    intent.setClass(getActivity(), DelayPhotoActivity.class);
                                    break;
                                case B_AUTO_PHOTO:
                                    intent.setClass(getActivity(), BPhotoActivity.class);
                                    break;
                                default:
                                    break;
                            }
                            startActivity(intent);
                        }
                    }).show();
        }
    }
}

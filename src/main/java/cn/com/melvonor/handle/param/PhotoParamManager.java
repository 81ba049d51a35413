/*
 * Holds the current shooting parameters in a static field and mirrors them to SharedPrefs as a
 * type name plus JSON, so a run survives an app restart. The static block restores them when the
 * class loads, and setParam replaces or clears them. isPhotoing reports whether the run's time has
 * not yet passed and clears the parameters once it has.
 */
package cn.com.melvonor.handle.param;

import android.text.TextUtils;
import android.util.Log;

import cn.com.melvonor.handle.app.SharedPrefs;
import cn.com.melvonor.handle.json.JsonUtils;
import cn.com.melvonor.handle.model.PhotoType;

import java.util.Date;

/**
 * 参数管理
 */
public class PhotoParamManager {
    private static PhotoParam currentParam;


    public static boolean photoing = false; //正在拍摄中

    //通过持久化模式意思是 app重启动后 拍摄状态不变
    static {
        // Loading this class touches SharedPrefs, so AppContext must already have been created.
        String strPhotoType = SharedPrefs.getString("PHOTO_PARAM_PHOTO_TYPE_KEY");
        if (!TextUtils.isEmpty(strPhotoType)) {
            String paramJson = SharedPrefs.getString("PHOTO_PARAM_VALUE_KEY");
            if (!TextUtils.isEmpty(paramJson)) {
                // valueOf throws IllegalArgumentException if the stored name matches no PhotoType.
                PhotoType photoType = PhotoType.valueOf(strPhotoType);
                // BATCH_PHOTO and SINGLE_PHOTO have no case, so a stored type of either kind
                // leaves currentParam null.
                switch (photoType) {
                    case DELAY_PHOTO:
                        currentParam = JsonUtils.fromJson(paramJson, DelayPhotoParam.class);
                        break;
                    case B_AUTO_PHOTO:
                        currentParam = JsonUtils.fromJson(paramJson, AutoPhotoParam.class);
                        break;
                    case B_PRO_PHOTO:
                        currentParam = JsonUtils.fromJson(paramJson, ProPhotoParam.class);
                        break;
                }
            }
        }
    }

    //设置当前的拍摄参数
    public static void setParam(PhotoParam photoParam) {
        if (photoParam == null) {
            currentParam = null;
            SharedPrefs.putString("PHOTO_PARAM_PHOTO_TYPE_KEY", "");
            SharedPrefs.putString("PHOTO_PARAM_VALUE_KEY", "");
        } else {
            currentParam = photoParam;
            // The start time is stamped before serializing so that it goes into the saved JSON,
            // which isPhotoing needs after a restart to measure elapsed time.
            currentParam.setStartTime(new Date());
            String paramJson = JsonUtils.toJson(currentParam);
            SharedPrefs.putString("PHOTO_PARAM_VALUE_KEY", paramJson);
            Log.d("PhotoParamManager", "setPhotoParam:" + paramJson);
            SharedPrefs.putString("PHOTO_PARAM_PHOTO_TYPE_KEY", currentParam.getPhotoType().toString());
        }
    }

    //  拍摄中
    public static boolean isPhotoing() {
        if (currentParam == null) {
            return false;
        }
        long pastTimeInSeconds = (new Date().getTime() - currentParam.getStartTime().getTime()) / 1000;
        Log.d("PhotoParamManager", "isPhotoing,pastTimeInSecond=" + pastTimeInSeconds + ",photoParam=" + currentParam.toString());
        switch (currentParam.getPhotoType()) {
            case DELAY_PHOTO:
                long totalTime = ((DelayPhotoParam) currentParam).getTotalDuration();
                // A negative elapsed time, meaning the start lies after now, also counts as still
                // shooting.
                if (pastTimeInSeconds < 0 || pastTimeInSeconds < totalTime) {
                    return true;
                }
                break;
            case B_AUTO_PHOTO:
                // Example: a 3600 s run checked 3000 s after its start returns true; at 3600 s it
                // falls through and is cleared.
                if (pastTimeInSeconds < ((AutoPhotoParam) currentParam).getDuration()) {
                    return true;
                }
                break;
            case B_PRO_PHOTO:
                //一天的秒数
                if (pastTimeInSeconds < 86400L) {
                    return true;
                }
                break;
        }
        // Reached when the time has run out or the type has no case; the stored parameters are
        // cleared as a side effect of this query.
        setParam(null);

        return false;
    }

    //当前拍摄的参数
    public static PhotoParam getParam() {
        return currentParam;
    }

}

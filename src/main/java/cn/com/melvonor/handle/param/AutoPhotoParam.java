/*
 * Parameters for the B_AUTO_PHOTO mode: a shooting length in hours, minutes and seconds, which
 * PhotoParamManager compares with the time elapsed since the start.
 */
package cn.com.melvonor.handle.param;

import cn.com.melvonor.handle.model.PhotoType;

public class AutoPhotoParam extends PhotoParam {
    private int hour;
    private int minute;
    private int second;

    @Override
    public PhotoType getPhotoType() {
        return PhotoType.B_AUTO_PHOTO;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * @return 拍摄时长（秒数）
     */
    public long getDuration() {
        // Computed in int, then widened to long; for example, 1 h 2 min 3 s gives 3600 + 120 + 3 =
        // 3723.
        return this.hour * 60 * 60 + this.minute * 60 + this.second;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

}

/*
 * Describes a delayed shooting run: a picture count, a start day and time, a single exposure
 * length and an interval, each split into hour, minute and second fields. The duration getters
 * fold these parts into seconds, and getTotalDuration combines them so PhotoParamManager can tell
 * whether the run is still going. The start fields are only stored and printed; no duration uses
 * them.
 */
package cn.com.melvonor.handle.param;

import cn.com.melvonor.handle.model.PhotoType;

/**
 * 延时拍摄的参数类
 */
public class DelayPhotoParam extends PhotoParam {
    /**
     * The Pic num.
     */
    private int picNum;  //拍摄张数

    /**
     * The Start time date part.
     */
    private int startDay;  //开始日期

    /**
     * The Start time hour part.
     */
    private int startHour;  //开始时间-小时

    /**
     * The Start time minute part.
     */
    private int startMinute;//开始时间-分钟

    /**
     * The start second is set through setStartSecond and printed by toString, but no duration uses
     * it.
     */
    private int startSecond;
    /**
     * The Exposure time hour part.
     */
    private int exposureHour;   //单次曝光时间-小时

    /**
     * The Exposure time minute part.
     */
    private int exposureMinute;//单次曝光时间-分钟

    /**
     * The Exposure time second part.
     */
    private int exposureSecond;//单次曝光时间-秒

    /**
     * The Interval time hour part.
     */
    private int intervalHour;  //拍摄间隔-小时

    /**
     * The Interval time minute part.
     */
    private int intervalMinute;//拍摄间隔-分钟

    /**
     * The Interval time second part.
     */
    private int intervalSecond = 10;//拍摄间隔-秒

    @Override
    public PhotoType getPhotoType() {
        return PhotoType.DELAY_PHOTO;
    }

    //Setters and getters
    public void setPicNum(int picNum) {
        // The count is not range-checked; a count of 0 makes getTotalDuration negative.
        this.picNum = picNum;
    }

    /**
     * @return 单次曝光时间 秒数
     */
    public long getExposureDuration() {
        // Example: 0 h 1 min 30 s gives 0 + 60 + 30 = 90 seconds, computed in int and widened to
        // long.
        return this.exposureHour * 60 * 60 + this.exposureMinute * 60 + this.exposureSecond;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    /**
     * @return 单次拍摄间隔时间 秒数
     */
    public long getIntervalDuration() {
        // With nothing set, the interval is 10 seconds, because intervalSecond starts at 10.
        return this.intervalHour * 60 * 60 + this.intervalMinute * 60 + this.intervalSecond;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    /**
     * @return 所有拍摄总共持续时长 秒数
     */
    public long getTotalDuration() {
        // Exposures happen picNum times but intervals only between them, picNum - 1 times: 3
        // pictures of 90 s with a 10 s interval take 3*90 + 2*10 = 290 s. With picNum 0 the result
        // is minus one interval, for example -10.
        return this.picNum * this.getExposureDuration() + (this.picNum - 1) * getIntervalDuration();
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getPicNum() {
        return picNum;
    }

    public void setExposureHour(int exposureHour) {
        this.exposureHour = exposureHour;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setExposureMinute(int exposureMinute) {
        this.exposureMinute = exposureMinute;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setExposureSecond(int exposureSecond) {
        this.exposureSecond = exposureSecond;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setIntervalHour(int intervalHour) {
        this.intervalHour = intervalHour;
    }

    public int getExposureHour() {
        return exposureHour;
    }

    public void setIntervalMinute(int intervalMinute) {
        this.intervalMinute = intervalMinute;
    }

    public int getExposureMinute() {
        return exposureMinute;
    }

    public void setIntervalSecond(int intervalSecond) {
        // Replaces the default of 10; setting 0 means the exposures add up to the whole total with
        // no gaps.
        this.intervalSecond = intervalSecond;
    }

    public int getExposureSecond() {
        return exposureSecond;
    }

    public void setStartSecond(int startSecond) {
        this.startSecond = startSecond;
    }

    public int getIntervalHour() {
        return intervalHour;
    }

    public int getIntervalMinute() {
        return intervalMinute;
    }

    public int getIntervalSecond() {
        return intervalSecond;
    }

    public int getStartSecond() {
        return startSecond;
    }

    @Override
    public String toString() {
        // The printed labels differ from the field names, for example startDay prints as
        // startTimeDatePart.
        return "DelayPhotoParam{" +
                "picNum=" + picNum +
                ", startTimeDatePart=" + startDay +
                ", startTimeHourPart=" + startHour +
                ", startTimeMinutePart=" + startMinute +
                ", exposureTimeHourPart=" + exposureHour +
                ", exposureTimeMinutePart=" + exposureMinute +
                ", exposureTimeSecondPart=" + exposureSecond +
                ", intervalTimeHourPart=" + intervalHour +
                ", intervalTimeMinutePart=" + intervalMinute +
                ", intervalTimeSecondPart=" + intervalSecond +
                "，startTimeSecondPart=" + startSecond +
                '}';
    }

}

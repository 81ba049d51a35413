/*
 * Base class for shooting-mode parameters: each subclass names its PhotoType, and startTime is
 * stamped by PhotoParamManager.setParam.
 */
package cn.com.melvonor.handle.param;

import cn.com.melvonor.handle.model.PhotoType;

import java.util.Date;

/**
 * 拍照参数 拍照模式的父类
 */
public abstract class PhotoParam {
    protected Date startTime;

    public abstract PhotoType getPhotoType();

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStartTime() {
        return startTime;
    }
}

/*
 * B_PRO_PHOTO parameters that hold only the inherited start time; PhotoParamManager treats such a
 * run as lasting one day.
 */
package cn.com.melvonor.handle.param;

import cn.com.melvonor.handle.model.PhotoType;

public class ProPhotoParam extends PhotoParam {
    @Override
    public PhotoType getPhotoType() {
        return PhotoType.B_PRO_PHOTO;
    }
}

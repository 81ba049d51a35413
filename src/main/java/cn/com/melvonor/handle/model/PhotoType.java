package cn.com.melvonor.handle.model;

/**
 * 拍照模式类型枚举
 */
public enum PhotoType {
    /**
     * Names are stored through toString and read back with valueOf, so renaming one breaks saved
     * state.
     */
    DELAY_PHOTO, //延时摄影
    B_AUTO_PHOTO,
    B_PRO_PHOTO,
    BATCH_PHOTO,//批量拍摄
    SINGLE_PHOTO //单次拍摄
}

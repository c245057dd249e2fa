/*
 * Receives a chosen image's file path, or a cancel, from CameraManager.
 */
package cn.com.talvovo.mapp.ui.camerautil;

/**
 * 图片选择结果回调
 */
public interface ImageChooserCallback {

    /**
     * @param filePath 选中图片的本地临时文件路径，由调用方使用后删除
     */
    void onImageChosen(String filePath);

    void onCancel();
}

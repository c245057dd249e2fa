/*
 * Bottom-anchored dialog offering camera, album or cancel. Each button dismisses it and hands over
 * to the CameraManager singleton, whose registered ImageChooserCallback receives the final path or
 * cancel.
 */
package cn.com.talvovo.mapp.ui.camerautil;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.base.BaseWebActivity;
import cn.com.talvovo.mapp.util.DialogHelper;

/**
 * 图片来源选择：拍照、相册或取消
 */
public class ImageChooserDialog {

    private final BaseWebActivity activity;

    public ImageChooserDialog(BaseWebActivity activity) {
        this.activity = activity;
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_image_chooser, null);
        // The callback must already be set on CameraManager, since camera and album results reach
        // it only through that object.
        final Dialog dialog = DialogHelper.createCenteredDialog(activity, activity, view, R.style.dialog, Gravity.BOTTOM);
        view.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CameraManager.getInstance().openCamera(activity);
            }
        });
        view.findViewById(R.id.btn_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CameraManager.getInstance().openAlbum(activity);
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Feeding a cancelled result through onActivityResult gives the callback onCancel
                // and clears any pending camera file, just as backing out of the camera would.
                CameraManager.getInstance().onActivityResult(0, Activity.RESULT_CANCELED, null);
            }
        });
        dialog.show();
    }
}

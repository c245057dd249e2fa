/*
 * One shared instance handles both image sources. openCamera or openAlbum starts the external
 * activity and remembers the application context. The host activity must pass its onActivityResult
 * here, which turns the outcome into a file path or a cancel for the registered
 * ImageChooserCallback. Camera shots are written straight into a file in the cache directory,
 * while album picks are copied there first.
 */
package cn.com.talvovo.mapp.ui.camerautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照及相册选图：结果（请求码 920 拍照、921 相册）复制为应用自己的临时文件后交给回调
 */
public class CameraManager {

    public static final int REQUEST_CAMERA = 920;
    public static final int REQUEST_ALBUM = 921;

    private static final CameraManager instance = new CameraManager();

    private ImageChooserCallback imageChooserCallback;
    /**
     * Always the application context, so the singleton keeps no screen alive; newTempFile and
     * copyToTempFile need it set by an open call first.
     */
    private Context context;
    private File cameraFile;

    public static CameraManager getInstance() {
        return instance;
    }

    public void setImageChooserCallback(ImageChooserCallback callback) {
        this.imageChooserCallback = callback;
    }

    public void openCamera(Activity activity) {
        context = activity.getApplicationContext();
        // The context has to be set before newTempFile, which reads its cache directory.
        cameraFile = newTempFile();
        // The authority must match a FileProvider declared for the app, or getUriForFile throws;
        // the write grant lets the camera app fill the file.
        Uri uri = FileProvider.getUriForFile(activity, "cn.com.talvovo.mapp.fileprovider", cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void openAlbum(Activity activity) {
        context = activity.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = null;
        if (resultCode == Activity.RESULT_OK) {
            // A camera result carries no data, so success is judged by the file having been
            // written; an empty or missing file counts as a cancel.
            if (requestCode == REQUEST_CAMERA && cameraFile != null && cameraFile.length() > 0) {
                path = cameraFile.getAbsolutePath();
            } else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
                path = copyToTempFile(data.getData());
            }
        }
        // Cleared on every result so a later result cannot report an earlier photo.
        cameraFile = null;
        if (imageChooserCallback != null) {
            if (path != null) {
                imageChooserCallback.onImageChosen(path);
            } else {
                imageChooserCallback.onCancel();
            }
        }
    }

    private File newTempFile() {
        File dir = new File(context.getCacheDir(), "camera");
        dir.mkdirs();
        // Named after the current time in milliseconds, such as <millis>.jpg under cache/camera.
        return new File(dir, System.currentTimeMillis() + ".jpg");
    }

    /**
     * 用户的原图不交给回调（回调会删除文件），只交出其副本
     */
    private String copyToTempFile(Uri uri) {
        File file = newTempFile();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("CameraManager", "copy image error", e);
            file.delete();
            return null;
        }
    }
}

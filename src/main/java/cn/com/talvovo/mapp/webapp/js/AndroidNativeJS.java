/*
 * Bridges the JavaScript running in the app's WebView to native Android features: storage, device
 * data, location, gestures, image picking, sharing, third-party login and HTTP requests.
 * Synchronous calls return a string, usually JSON or Base64 text. Asynchronous calls return at
 * once and later deliver their result through activity.getBridge().executeScript, calling
 * gapp.core.asyncRequestResponseCallback with the caller's request ID and a payload. Persistent
 * state lives in Hawk: credentials, gesture flags, the session token and one JSON object that
 * holds every web key/value pair. Request responses and downloaded image paths go into a static
 * in-memory cache, keyed by buildCacheKey and shared by every instance of this class.
 */
package cn.com.talvovo.mapp.webapp.js;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.com.talvovo.mapp.TalvovoApplication;
import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.util.CryptoUtils;
import cn.com.talvovo.mapp.util.DeviceUtils;
import cn.com.talvovo.mapp.util.LocationUtils;
import cn.com.talvovo.mapp.util.StatusBarUtil;
import cn.com.talvovo.mapp.util.AppUtils;
import cn.com.talvovo.mapp.base.BaseWebActivity;
import cn.com.talvovo.mapp.cache.BackgroundListenerRegistry;
import cn.com.talvovo.mapp.cache.EmptyCacheListener;
import cn.com.talvovo.mapp.data.api.ApiClient;
import cn.com.talvovo.mapp.ui.WebViewActivity;
import cn.com.talvovo.mapp.ui.WelcomeActivity;
import cn.com.talvovo.mapp.ui.camerautil.CameraManager;
import cn.com.talvovo.mapp.ui.camerautil.ImageChooserCallback;
import cn.com.talvovo.mapp.ui.camerautil.ImageChooserDialog;
import cn.com.talvovo.mapp.ui.gesture.GestureEditActivity;
import cn.com.talvovo.mapp.ui.gesture.GestureVerifyActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.google.common.base.Strings;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description:</p>
 * <p> WebApp JavaScript 与 Native之间的交互类，JS访问本类所有 @JavascriptInterface 注解的方法</p>
 */
public class AndroidNativeJS {

    /**
     * Public so other classes can log under the same tag. Some calls in this class log under
     * "AndroidNativeJS" or "GAP_LOG" instead.
     */
    public static final String LOG_TAG = "NativeJS";

    /**
     * 服务器响应状态：成功
     */
    private static final String STATUS_SUCCESS = "success";

    /**
     * 服务器响应状态：失败
     */
    private static final String STATUS_FAILED = "failed";
    /**
     * js接口处理返回消息的键
     */
    private static final String KEY_MESSAGE = "message";

    /**
     * js接口处理返回错误的键
     */
    private static final String KEY_ERROR = "error";
    /**
     * 异步请求ID
     */
    private static final String KEY_REQUEST_ID = "requestId";

    /**
     * JS与Java类型转换映射关系
     */
    private static Map<String, Class> typeClasses = new HashMap<>();
    // 基本数据类型初始化
    static {
        // Only these four JS type names map to a Java class. Any other name, such as "long" or
        // "float", looks up to null in nativeAPICheck, so a method that takes such a parameter is
        // never reported as present.
        typeClasses.put("int", int.class);
        typeClasses.put("double", double.class);
        typeClasses.put("string", String.class);
        typeClasses.put("boolean", boolean.class);
    }

    /**
     * web 应用主界面是否准备就绪
     */
    private boolean uiReady = false;


    /**
     * 内存缓存的键值对
     */
    private static final DataCache responseCache = new DataCache();
    /**
     * 缓存目录
     */
    private String cacheDirectory = null;

    /**
     * WebApp 应用的基本URL
     */
    public String baseUrl = null;

    /**
     * The activity must be assigned first, because the next two steps read the files directory and
     * a string resource through it.
     */
    public AndroidNativeJS(BaseWebActivity activity){
        this.activity = activity;
        // determineImage saves downloaded images under the "image" folder of this directory.
        cacheDirectory = this.activity.getFilesDir() + "/tempcache";
        // Sets baseUrl, which resolveUrl later builds request URLs from and may trim of a trailing
        // slash.
        initBaseUrl();
    }

    /**
     * WebApp UI入口网页对应的Activity界面
     */
    private final BaseWebActivity activity;
    /**
     * web存储数据在Hawk中使用的键
     */
    private String storeKey = "FRONT_STORE_CONTEXT_KEY";


    /**
     * 设置WebApp的垫片状态，当主界面渲染完成后，需要调用WebApp页面的此方法
     *
     * @param ready WebApp UI 是否渲染完成
     */
    @JavascriptInterface
    public void setWebAppUIReady(boolean ready) {
        // onPageLoaded is called on every call, even when ready is false.
        this.uiReady = ready;
        this.activity.onPageLoaded();
    }

    /**
     * 当前web 应用垫片是否已经准备就绪，当网页加载完成后，垫片会调用本方法通知Native组件
     *
     * @return -<code>true</code> Web应用垫片加载完成 ; -<code>false</code> 还没有加载完成
     */
    public boolean isUIReady() {
        // Has no @JavascriptInterface annotation, so only native code can read the flag that the
        // page sets.
        return uiReady;
    }

    /**
     * 设置web页面是否可以后退
     *
     * @param canGoBack 是否可以后退
     * @return 始终返回<code>true</code>
     */
    @JavascriptInterface
    public boolean setBackWebPageCanGoBack(boolean canGoBack) {
        // Only forwards the page's back-navigation state to the activity. The returned true
        // carries no outcome.
        this.activity.onWebBackHandledChanged(canGoBack);
        return true;
    }


    /**
     * 后退操作，当前直接返回成功
     *
     * @return 始终返回<code>true</code>
     */
    @JavascriptInterface
    public boolean goBack() {
        // Does nothing. Native back handling depends on the state sent through
        // setBackWebPageCanGoBack.
        return true;
    }


    /**
     * 跳转至新界面打开页面
     *
     * @param uri   要打开的浏览器地址
     * @param title 新打开页面的标题
     * @return -<code>true</code> 打开操作执行完成；
     */
    @JavascriptInterface
    public boolean openNewWindow(String uri, String title) {
        // Starting the screen is left to WebViewActivity.start. The result is true whatever
        // happens.
        WebViewActivity.start(this.activity, uri, title);
        return true;
    }

    /**
     * 检查Native java类中是否存在对应的方法。
     *
     * @param apiMethodName JavaScript中要调用的方法
     * @param typeNames     参数类型定义，例如：["string", "int"]
     * @return 如果方法存在，则返回true，否则返回false
     */
    @JavascriptInterface
    public boolean nativeAPICheck(String apiMethodName, String[] typeNames) {

        // A null typeNames array throws NullPointerException here, before the try block. Unknown
        // type names leave null entries in the array.
        Class[] classes = new Class[typeNames.length];
        for (int i = 0; i < typeNames.length; i++) {
            classes[i] = typeClasses.get(typeNames[i]);
        }

        boolean flag = false;
        try {
            // getMethod looks at public methods, including inherited ones, whether or not they
            // carry @JavascriptInterface. For example, ("showToast", ["string","int"]) resolves to
            // showToast(String, int) and gives true, while ["string","long"] finds no match and
            // gives false.
            this.getClass().getMethod(apiMethodName, classes);
            flag = true;
        } catch (Exception e) {

        }
        return flag;
    }

    /**
     * 初始化本地UI模式的环境信息
     *
     * @return 环境信息的json字符串，出错时返回错误信息
     */
    @JavascriptInterface
    public String initLocalUIModeEnv() {
        String ret = "";
        try {

            // Builds the startup settings the web app reads. Apart from the app version, resource
            // version, resource path and base URL, every value is a fixed constant.
            JSONObject result = new JSONObject();
            result.put("osName", "android");// 平台名
            result.put("version", AppUtils.getAppVersionName(this.activity)); // native 包版本
            // Falls back to WelcomeActivity.DEFAULT_VERSION when no resource version has been
            // stored in Hawk.
            result.put("resVersion", Hawk.get("HAWK_RESOURCE_VERSION", WelcomeActivity.DEFAULT_VERSION)); // 资源版本号
            result.put("majorVersion", "22"); // 主版本号
            result.put("minorVersion", "15"); // 子版本号
            result.put("environment", "test"); // 环境信息
            result.put("enableDebug", true);  // 是否启用debug模式
            result.put("useNativeToast", true); // 是否使用原生控件提示信息
            result.put("nativeResourceParentPath", TalvovoApplication.getResourcesPath());// 原生资源文件所在的上级目录
            // Holds the current baseUrl, which may already have lost its trailing slash if
            // resolveUrl has run.
            result.put("webAppContextURL", this.baseUrl);


            ret = result.toString();
        } catch (JSONException e) {
            // The caller gets the failed-status JSON in place of the settings. Its error field
            // names the method and the exception message.
            ret = buildErrorResponse("NATIVE Error: " + this.getClass().getName()
                    + ".initLocalUIModeEnv {Exception: " + e.getMessage() + "}");
        }
        return ret;
    }

    /**
     * 同步请求设备信息
     *
     * @return
     */
    @JavascriptInterface
    public String getNativeDeviceInfo() {
        // Returns the text form of whatever DeviceUtils.getDeviceInfo builds. Nothing is added
        // here.
        return DeviceUtils.getDeviceInfo().toString();
    }

    /**
     * 同步请求设备唯一ID
     *
     * @return
     */
    @JavascriptInterface
    public String getDeviceUniqueId() {
        return DeviceUtils.getDeviceUniqueId();
    }

    /**
     * 设置指纹验证，当前直接返回成功
     *
     * @param asyncReqId
     * @return
     */
    @JavascriptInterface
    public boolean setFingerprint(String asyncReqId) {
        // Does nothing with the request ID, so no asynchronous callback is ever sent for it.
        return true;
    }

    /**
     * 解除指纹绑定，当前直接返回成功
     *
     * @param userIdAndPassword json格式字符串
     * @return
     */
    @JavascriptInterface
    public boolean closeFingerprint(String userIdAndPassword) {
        return true;
    }

    /**
     * 设置手势识别
     *
     * @param asyncReqId 请求的回调API唯一ID，标识用以告知web引用结果
     */
    @JavascriptInterface
    public boolean setGesture(String asyncReqId) {
        // The presence of "gesturepass" in Hawk picks the branch. Both branches open
        // GestureEditActivity and pass asyncReqId in the extras.
        if (Hawk.contains("gesturepass")) {
            // 已设置过手势密码，先进入验证界面
            Intent intent = new Intent(this.activity, GestureEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("asyncReqId", asyncReqId);
            bundle.putBoolean("mIsResetInput", true);
            bundle.putBoolean("isOnlyForVerfy", true);
            intent.putExtras(bundle);
            // This branch uses request code 1003 and adds the mIsResetInput and isOnlyForVerfy
            // flags. The other branch uses 1001 and adds no flags.
            this.activity.startActivityForResult(intent, 1003);
        } else {
            // 还没有手势密码，需要先设置手势密码
            Intent intent = new Intent(this.activity, GestureEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("asyncReqId", asyncReqId);

            intent.putExtras(bundle);
            // Without a stored gesture password, only the request ID is passed.
            this.activity.startActivityForResult(intent, 1001);
        }
        return true;
    }

    /**
     * 关闭手势识别，删除保存的手势信息
     *
     * @return
     */
    @JavascriptInterface
    public boolean closeGesture() {
        // After both keys are removed, fetchValidationInfo reports gesture as false and setGesture
        // takes its 1001 branch.
        Hawk.delete("gesture");
        Hawk.delete("gesturepass");
        return true;
    }

    /**
     * 打开手势验证界面
     *
     * @param asyncReqId
     * @return
     */
    @JavascriptInterface
    public boolean frontNativeValidator(String asyncReqId) {
        Intent intent = new Intent(this.activity, GestureVerifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("asyncReqId", asyncReqId);
        intent.putExtras(bundle);
        // Uses request code 1002, which differs from both setGesture codes.
        this.activity.startActivityForResult(intent, 1002);
        return true;
    }



    /**
     * Listener that carries one web request ID. Every location update it receives is pushed to the
     * page under that same ID.
     */
    class LocationCallback implements AMapLocationListener {
        String callbackId = null;
        public LocationCallback(String callbackId){
            this.callbackId = callbackId;
        }
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            JSONObject result = LocationUtils.toJson(aMapLocation);
            // The JSON is Base64 encoded with NO_WRAP, so the payload holds no quotes or newlines
            // that could break the single-quoted JS literal.
            AndroidNativeJS.this.activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                    + this.callbackId + "','" + base64Encode(result.toString()) + "')");
        }
    }
    /**
     * 获取web引用当前的定位信息
     *
     * @param asyncReqId 异步请求ID，标识消息异步给web引用
     * @return
     */
    @JavascriptInterface
    public boolean getUserLocation(String asyncReqId) {

        boolean ret = false;
        try {
            // Returns false only when startLocation throws. That exception is swallowed, and the
            // page then gets no callback.
            LocationUtils.startLocation(this.activity, new LocationCallback(asyncReqId));
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 打开图片选择对话框，选中的图片压缩为jpg后以base64编码异步返回给web应用
     *
     * @param dialogType      对话框类型
     * @param compressPercent 图像压缩比例
     * @param limitFileSize   是否限制文件大小
     * @param pickerResultId  选择结果的回调ID
     * @return
     */
    @JavascriptInterface
    public boolean openFileChooser(String dialogType, final int compressPercent, boolean limitFileSize,
            final String pickerResultId) {
        // Runs once an image is chosen. It re-encodes the image as JPEG, sends it to the page as
        // Base64, and always deletes the source file afterwards.
        ImageChooserCallback imageChooserCallback = new ImageChooserCallback() {
            @Override
            public void onImageChosen(String filePath) {
                File file = new File(filePath);
                ByteArrayOutputStream bos = null;
                try {
                    Uri uri = Uri.fromFile(file);
                    if (uri != null) {
                        bos = new ByteArrayOutputStream();
                        Bitmap bitmap = AppUtils.decodeBitmapFromUri(activity, uri);
                        // compressPercent is passed as the JPEG quality, which Bitmap.compress
                        // accepts in the range 0 to 100.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, compressPercent, bos);
                        bos.flush();
                        byte[] bytes = bos.toByteArray();
                        JSONObject object = new JSONObject();
                        JSONArray array = new JSONArray();
                        JSONObject obj = new JSONObject();
                        obj.put("file", filePath);
                        obj.put("type", "image");
                        obj.put("ext", "jpg");
                        obj.put("size", bytes.length);
                        obj.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                        // The response array always holds exactly one entry. Its data field is
                        // Base64 with NO_WRAP, and size is the JPEG byte count, not the size of
                        // the original file.
                        array.put(0, obj);
                        object.put("response", array);
                        // The whole JSON object goes into the JS literal as plain text, without
                        // base64Encode.
                        activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                                + pickerResultId + "','" + object.toString() + "')");
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "io error !", e);
                    // Any failure, including a failed bitmap decode, sends the generic
                    // failed-status JSON under the same picker ID.
                    activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                            + pickerResultId + "','" + buildErrorResponse(null) + "')");
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "bos close error !", e);
                        }
                    }
                    // Runs on success and on failure alike, so the chosen file is gone once the
                    // callback returns.
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }

            // Cancelling sends nothing back, so the page gets no callback for that request ID.
            @Override
            public void onCancel() {
            }
        };
        // The callback is handed to the CameraManager singleton before the dialog opens, so it is
        // in place when a choice arrives.
        CameraManager.getInstance().setImageChooserCallback(imageChooserCallback);
        ImageChooserDialog dialog = new ImageChooserDialog(this.activity);
        dialog.show();

        return true;
    }

    /**
     * 打开系统的文件保存对话框，当前未实现，直接返回false
     *
     * @param fileName  文件名
     * @param mimeType
     * @param fileBin
     * @param pickerStr 选择结果的回调ID
     * @return
     */
    @JavascriptInterface
    public boolean openFileDialog(String fileName, int mimeType, boolean fileBin, String pickerStr) {
        // Not implemented: every call returns false and has no effect.
        return false;
    }

    /**
     * 上传多个文件，当前未实现，直接返回false
     *
     * @param queryURI
     * @param queryParam
     * @param fileNames
     * @return
     */
    @JavascriptInterface
    public boolean uploadFilesAndPost(String queryURI, String queryParam, String fileNames) {
        // Not implemented: every call returns false and has no effect.
        return false;
    }

    /**
     * 调用外部功能：微信分享、短信、邮件、拨打电话等
     *
     * @param type            操作类型，例如：WXF、WXFC、SMS、EMAIL、CALL
     * @param params          json格式的参数
     * @param browserResultId 异步回调ID
     * @return -<code>true</code> 操作执行完成；拨打电话但没有号码时返回false
     */
    @JavascriptInterface
    public boolean openExternal(String type, String params, final String browserResultId) {
        String thumbnail = "";
        String title = "";
        String text = "";
        String url = "";
        String number = "";
        try {
            // Reads only the fields that the given type uses. Fields that are not read stay "". A
            // JSON null value becomes the text "null" through String.valueOf.
            JSONObject obj = new JSONObject(params);
            if (type.equals("WXF")) {
                // 分享到微信好友
                thumbnail = String.valueOf(obj.get("thumbnail"));
                title = String.valueOf(obj.get("title"));
                text = String.valueOf(obj.get("text"));
                url = String.valueOf(obj.get("url"));
            } else if (type.equals("WXFC")) {
                // 分享到微信朋友圈
                thumbnail = String.valueOf(obj.get("thumbnail"));
                // For WXFC, the JSON "text" value becomes the share title, and the description
                // stays empty.
                title = String.valueOf(obj.get("text"));
                url = String.valueOf(obj.get("url"));
            } else if (type.equals("CALL")) {
                // call phone
                number = String.valueOf(obj.get("number"));
            } else if (type.equals("SMS") || type.equals("EMAIL")) {
                text = String.valueOf(obj.get("text"));
            } else if (type.equals("BROWSER")) {
            }
            Log.d(LOG_TAG,"thumbnail -> "+thumbnail);
            Log.d(LOG_TAG,"title -> "+title);
            Log.d(LOG_TAG,"text -> "+text);
            Log.d(LOG_TAG,"url -> "+url);
            Log.d(LOG_TAG,"number -> "+number);

        } catch (JSONException e) {
            // A malformed params string or a missing key is only logged. The method goes on with
            // whatever fields were read before the failure. For example, WXF params without "text"
            // keep thumbnail and title, while text and url stay "".
            Log.e(LOG_TAG, "JSONException !", e);
        }

        // The web share object is built for every type, but only the WXF and WXFC cases attach it.
        final UMWeb shareContent = new UMWeb(url);
        shareContent.setTitle(title);
        shareContent.setDescription(text);

        if (thumbnail != null) {
            // "local#rp" and "local#app" pick bundled mipmap images. Any other value is handed to
            // UMImage as a string.
            if ("local#rp".equals(thumbnail)) {
                Bitmap bitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.ic_share_rp);
                UMImage umImage = new UMImage(this.activity, bitmap);
                shareContent.setThumb(umImage);
            } else if ("local#app".equals(thumbnail)) {
                Bitmap bitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.app_icon);
                shareContent.setThumb(new UMImage(this.activity, bitmap));
            } else {
                shareContent.setThumb(new UMImage(this.activity, thumbnail));
            }
        }

        final UMShareListener shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                String responseMsg;

                try {
                    JSONObject responseJson = new JSONObject();
                    // A successful share sends plain JSON {"status":"success"}, not Base64, under
                    // browserResultId.
                    responseJson.put("status", "success");
                    responseMsg = responseJson.toString();
                } catch (JSONException e) {
                    responseMsg = buildErrorResponse(null);
                }

                activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                        + browserResultId + "','" + responseMsg + "')");
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                Log.e(LOG_TAG,"WX Share Error",throwable);
                String responseMsg = buildErrorResponse(null);

                activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                        + browserResultId + "','" + responseMsg + "')");
            }

            // A cancelled share reports {"status":"cancel"} under the same callback ID.
            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                // 取消分享的结果
                activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                        + browserResultId + "','{\"status\":\"cancel\"}')");
            }
        };

        // A null type has already thrown NullPointerException in the try block above, since only
        // JSONException is caught. Types with no case here fall through and return true.
        switch (type) {
            case "WXF":
                new ShareAction(this.activity).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener)
                        .withMedia(shareContent).share();
                break;
            case "WXFC":
                new ShareAction(this.activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(shareListener)
                        .withMedia(shareContent).share();
                break;
            // QQF, WEIBO and BROWSER do nothing and still return true.
            case "QQF":

                break;
            case "WEIBO":

                break;
            case "EMAIL":
                new ShareAction(this.activity).setPlatform(SHARE_MEDIA.EMAIL).setCallback(shareListener)
                        .withText(text).share();
                break;
            case "BROWSER":
                break;
            case "SMS":
                new ShareAction(this.activity).setPlatform(SHARE_MEDIA.SMS).setCallback(shareListener).withText(text)
                        .share();

                break;
            case "CALL":
                if (number != null && !"".equals(number.trim())) {
                    // ACTION_DIAL opens the dialer with the number filled in. It does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                    this.activity.startActivity(intent);

                    break;
                }
                // A missing or blank number is the only case in which openExternal returns false.
                Toast.makeText(this.activity, "未获取到要拨打的电话", Toast.LENGTH_SHORT).show();
                return false;
        }
        return true;
    }

    /**
     * 加密保存web应用中的验证信息，用于免登陆验证使用
     *
     * @param svValidationInfo json 格式信息
     * @return 保存操作是否成功
     */
    @JavascriptInterface
    public boolean saveValidationInfo(String svValidationInfo) {
        try {
            // A missing userId or passwd key makes getString throw, which leads to the catch
            // below.
            JSONObject obj = new JSONObject(svValidationInfo);
            String userId = obj.getString("userId");
            if(AppUtils.isNotBlank(userId)) {
                // fetchValidationInfo must decrypt with the same key string, or stored values can
                // no longer be read. A blank value is stored as "" without encryption.
                userId = CryptoUtils.encrypt(userId, "AES_KEY_PLACEHOLDER");
                Hawk.put("userId",userId);
            }else{
                Hawk.put("userId","");

            }

            String passwd = obj.getString("passwd");
            if(AppUtils.isNotBlank(passwd)){
                passwd = CryptoUtils.encrypt(passwd, "AES_KEY_PLACEHOLDER");
                Hawk.put("passwd",passwd);
            }else{
                Hawk.put("passwd","");

            }
        } catch (JSONException e) {
            // Both entries are cleared, even one already written in the try block. For example,
            // JSON with a userId but no passwd first stores the encrypted userId, then loses it
            // here.
            Hawk.put("userId","");
            Hawk.put("passwd","");

            // 异常信息可能包含原始的验证信息，不写入日志
            Log.d(LOG_TAG, "JSONException");
            return false;
        }

        return true;
    }

    /**
     * 清除保存的验证信息
     *
     * @return 始终返回<code>true</code>
     */
    @JavascriptInterface
    public boolean clearValidationInfo() {
        // Removes the entries outright. fetchValidationInfo then falls back to "" for both.
        Hawk.delete("userId");
        Hawk.delete("passwd");
        return true;
    }

    /**
     * 清除浏览器缓存，当前为空实现
     */
    @JavascriptInterface
    public void clearBrowserCache() {
    }

    /**
     * 获取保存的会话令牌
     *
     * @return 没有令牌时返回空字符串
     */
    @JavascriptInterface
    public String getSessionToken() {
        // The caller never gets null: a missing token comes back as "".
        String token = Hawk.get("TOKEN");
        if (token == null || "".equals(token)) {
            token = "";
        }

        return token;
    }

    @JavascriptInterface
    public String getStreamAudioVolumn() {
        // Reports the media stream's current and maximum volume levels. Any exception returns the
        // failed-status JSON with the exception message as its error.
        JSONObject result = new JSONObject();
        try {
            // 获取媒体音量
            AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            result.put("current", current);
            result.put("max", max);
        } catch (Exception e) {
            e.printStackTrace();
            return buildErrorResponse(e.getMessage());
        }
        return result.toString();
    }

    /**
     * 存储web 的键值信息
     *
     * @param key
     * @param value
     */
    @JavascriptInterface
    public void saveStoreValue(String key, String value) {
        // Read-modify-write of the single stored JSON object. Every call rewrites all stored
        // pairs.
        JSONObject store = loadStore();
        try {
            // For org.json, putting a null value removes the key, so a null value works like
            // removeStoreValue.
            store.put(key, value);
            saveStore(store);
        } catch (JSONException e) {
            Log.e("AndroidNativeJS", "saveStoreValue", e);
        }
    }

    /**
     * 获取存储的web 键值信息
     *
     * @return
     */
    @JavascriptInterface
    public String getStoreValue(String key) {
        JSONObject store = loadStore();
        // optString gives "" for a key that is absent.
        return store.optString(key);
    }

    /**
     * 移除存储的web 键值信息
     */
    @JavascriptInterface
    public void removeStoreValue(String key) {
        JSONObject store = loadStore();
        store.remove(key);
        saveStore(store);
    }

    @JavascriptInterface
    public void setStatusBarColor(final String color) {

        // WebView calls JavaScript interface methods on a background thread, so the status bar
        // change is posted to the UI thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StatusBarUtil.setStatusBarColor(AndroidNativeJS.this.activity, color);
            }
        });

    }



    @JavascriptInterface
    public void showToast(String data, int duration) {

        // Durations up to 2000 ms show one LENGTH_SHORT toast. Longer durations re-show the same
        // toast on each timer tick.
        if (duration > 2000) {
            final Toast toast = Toast.makeText(this.activity, data, Toast.LENGTH_SHORT);

            // Ticks come every 1000 ms. For duration 5000, show() runs about five times, and
            // onFinish cancels the toast at about 5 s.
            CountDownTimer countDown = new CountDownTimer(duration, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    toast.show();

                }

                //结束倒计时后,取消toast吐司
                @Override
                public void onFinish() {
                    toast.cancel();

                }
            };
            countDown.start();

        } else {
            // The duration argument has no effect on this branch.
            Toast.makeText(this.activity, data, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public String addBackForegroundListener(final String asyncReqId) {
        // Whatever registerWithKey returns goes back to the page. The listener stays registered
        // under asyncReqId until removeBackForegroundListener is called with the same ID.
        return BackgroundListenerRegistry.registerWithKey(asyncReqId, new EmptyCacheListener() {
            @Override
            public void onBackground() {
                JSONObject object = new JSONObject();
                try {
                    // The event name is the whole payload, for example {"event":"onBackground"}.
                    object.put("event", "onBackground");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The same request ID gets a Base64 callback on every transition, not just once.
                activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                        + asyncReqId + "','" + base64Encode(object.toString()) + "')");
            }

            @Override
            public void onForeground() {
                JSONObject object = new JSONObject();
                try {
                    object.put("event", "onForeground");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                        + asyncReqId + "','" + base64Encode(object.toString()) + "')");
            }
        });
    }

    @JavascriptInterface
    public void removeBackForegroundListener(String asyncReqId) {
        // The key must be the asyncReqId that was used in addBackForegroundListener.
        BackgroundListenerRegistry.unregister(asyncReqId);
    }

    @JavascriptInterface
    public boolean externalAuth(String authType, final String asyncReqId){
        // Only "WX" starts a login. Any other authType returns true, and no callback is ever sent.
        if("WX".equals(authType)){
            UMShareAPI umShareAPI = UMShareAPI.get(this.activity);
            umShareAPI.getPlatformInfo(this.activity, SHARE_MEDIA.WEIXIN.toSnsPlatform().platform, new UMAuthListener() {
                @Override public void onStart(SHARE_MEDIA share_media) {}

                @Override public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                    String str;
                    try{
                        // The fields are copied under new names, such as "name" to nickName and
                        // "refreshToken" to freshToken. If any of the six keys is missing,
                        // getString throws, and the page gets the failed-status JSON instead.
                        JSONObject output = new JSONObject(map);
                        JSONObject returnVal = new JSONObject();
                        returnVal.put("status", "success");
                        returnVal.put("unionId", output.getString("unionid"));
                        returnVal.put("openId", output.getString("openid"));
                        returnVal.put("nickName", output.getString("name"));
                        returnVal.put("headImg", output.getString("iconurl"));
                        returnVal.put("accessToken", output.getString("access_token"));
                        returnVal.put("freshToken", output.getString("refreshToken"));

                        str = returnVal.toString();
                    }catch (JSONException e){
                        str = buildErrorResponse(null);
                    }
                    // 转义后再放入JS单引号字符串，避免第三方数据（如昵称）破坏脚本
                    str = str.replace("\\", "\\\\").replace("'", "\\'");
                    // Backslashes are doubled before quotes are escaped. In that order, O'Neil
                    // becomes O\'Neil. The reverse order would double the backslash just added and
                    // leave the quote unescaped.
                    activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('" + asyncReqId + "','" + str + "')");
                }

                @Override public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    // Errors send the generic failed JSON, not the exception details.
                    activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('" + asyncReqId + "','" + buildErrorResponse(null) + "')");
                }

                @Override public void onCancel(SHARE_MEDIA share_media, int i) {
                    // Cancelling is reported to the page as {"status":"cancel"}.
                    activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('" + asyncReqId + "','{\"status\":\"cancel\"}')");
                }
            });

        }
        return true;
    }

    /**
     * 加载本地文件到web应用
     *
     * @param uri
     * @return
     */
    @JavascriptInterface
    public String loadURIContent(String uri) {
        BufferedReader reader = null;
        String result ;

        try {
            // uri is resolved against the resources directory and must stay inside it. Otherwise
            // the IOException below turns into a failed-status response.
            File baseDir = new File(TalvovoApplication.getResourcesPath());
            File file = new File(baseDir, uri);
            // The check uses canonical paths, so ".." segments and symbolic links are resolved
            // before the comparison.
            if (!isWithinDirectory(baseDir, file)) {
                throw new IOException("Path is outside of resources directory");
            }
            Log.d("GAP_LOG", "uri -> " + uri);
            Log.d("GAP_LOG", "last url -> " + file.getAbsolutePath());
            StringBuilder returnString = new StringBuilder();

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;

            while ((line = reader.readLine()) != null) {
                // Every line, the last one included, ends with "\n", so CRLF line endings come
                // back as LF only.
                returnString.append(line).append("\n");
            }

            JSONObject returnVar = new JSONObject();
            returnVar.put("content", returnString.toString());
            // Returns plain JSON with a content field, not Base64.
            result = returnVar.toString();
        } catch (Exception e) {

            // The error text includes the uri that was asked for.
            result = buildErrorResponse("NATIVE Error: " + this.getClass().getName() + ".loadURIContent{uri: "
                    + uri + ", Exception: " + e.getMessage() + "}");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException", e);
                }
            }
        }
        return result;
    }

    /**
     * 判断文件是否位于指定目录之内
     *
     * @param baseDir 基础目录
     * @param file    要检查的文件
     * @return 位于目录内时返回true
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        // An empty base path is treated as the filesystem root.
        String basePath = baseDir.getPath().isEmpty()
                ? new File(File.separator).getCanonicalPath() : baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling from matching by prefix. With base /data/res,
        // /data/res2/x fails, and so does /data/res itself, while /data/res/a.js passes.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * 请求WebAPI资源
     *
     * @param apiPath 请求的接口API路径
     * @param params  请求的参数
     * @param cacheIt    是否需要缓存请求的结果
     * @param asyncReq   是否异步请求
     * @param requestId  请求的唯一标识ID，异步请求是需要返回数据通知此ID
     * @return 回调消息
     */
    @JavascriptInterface
    public String query(String apiPath, String params, boolean cacheIt, boolean asyncReq, String requestId) {

        // 当缓存启用的过程中尝试从缓存中获取资源
        String response = "";
        // On a cache hit the Base64 response is returned at once, even when asyncReq is true. No
        // async callback then follows for requestId.
        if (cacheIt) {
            response = getCachedResponse(apiPath, params);
            // 当缓存中存在的时候，直接返回数据
            if (response != null) {
                // Cached values are stored raw and encoded only when read.
                return base64Encode(response);
            }
        }

        // 当缓存中不存在的时候，从服务器中获取
        response = queryServer(apiPath, params, cacheIt, asyncReq, requestId);

        return response;
    }

    /**
     * 请求WebAPI资源，不使用缓存
     *
     * @param queryPath  请求的接口API路径
     * @param queryParam 请求的参数
     * @param asyncReq   是否异步请求
     * @param requestId  请求的唯一标识ID，异步请求是需要返回数据通知此ID
     * @return 同步时为服务器返回数据的base64编码
     */
    @JavascriptInterface
    public String post(String queryPath, String queryParam, boolean asyncReq, String requestId) {
        // Always bypasses the cache, for reading and for writing.
        return queryServer(queryPath, queryParam, false, asyncReq, requestId);
    }

    /**
     * 确定指定请求的图片是否已缓存，若已缓存，则返回存储的路径；否则下载到本地文件并返回该文件路径
     *
     * @param imageURL  资源地址
     * @param imagePost 请求的参数
     * @return 资源存储的本地路径；下载失败时返回错误信息（不缓存）
     */
    @JavascriptInterface
    public String determineImage(String imageURL, String imagePost) {

        // The cache key also names the image file, so each URL and parameter pair maps to one path
        // under cacheDirectory/image.
        String key = buildCacheKey(imageURL, imagePost);
        String fileName = cacheDirectory + "/image/" + key + ".png";
        String resourcePath = getCachedValue(key);
        // The cache lives only in memory. After the process restarts, a missing entry triggers
        // another download that overwrites the same file name.
        if (resourcePath == null) {
            File file = new File(fileName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // A failed download returns the failed-status JSON and caches nothing, so the next
            // call tries again.
            String error = postRequestToFile(imageURL, imagePost, fileName);
            if (error != null) {
                return error;
            }

            // The cache stores the local file path, not the image bytes.
            cacheResponse(key, fileName);
            resourcePath = fileName;
        }
        return resourcePath;
    }

    /**
     * 获取解密后的保存的验证信息，此前提条件为saveValidationInfo方法已将登陆信息进行保存。
     *
     * @return 验证信息的json字符串
     */
    @JavascriptInterface
    public String fetchValidationInfo() {

        // Reads the values that saveValidationInfo stored. Blank values are returned without
        // decryption.
        JSONObject result = new JSONObject();
        String userId = Hawk.get("userId","");
        String passwd = Hawk.get("passwd","");
        // 手势解锁是否开启
        boolean gesture = Hawk.get("gesture",false);

        try {

            if(AppUtils.isNotBlank(userId)) {
                userId = CryptoUtils.decrypt(userId, "AES_KEY_PLACEHOLDER");
            }
            if(AppUtils.isNotBlank(passwd)) {
                passwd = CryptoUtils.decrypt(passwd, "AES_KEY_PLACEHOLDER");
            }
            result.put("userId", userId);
            result.put("passwd", passwd);
            // True only when both values are non-blank after decryption.
            result.put("enableAutoLogin", AppUtils.isNotBlank(userId) && AppUtils.isNotBlank(passwd));

            result.put("gesture", gesture);

            // touchId and faceId are always false.
            result.put("touchId", false);

            result.put("faceId", false);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException", e);
            return "{}";
        }

        return result.toString();
    }

    /**
     * 返回处理错误时的JSON字符串
     *
     * @return 构造的错误信息返回的json结果
     */
    public static String buildErrorResponse(String errorCode) {

        // The fallback text is returned only if building the JSON fails.
        String response = "{'status', 'failed'}";
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", STATUS_FAILED);
            obj.put(KEY_MESSAGE, "服务器未知异常，请稍后重试！");
            if (errorCode != null) {
                obj.put(KEY_ERROR, errorCode);
            }
            // For example, "timeout" gives {"status":"failed","message":<timeout
            // text>,"error":"timeout"}. A null errorCode gives only status and message.
            if ("timeout".equals(errorCode)) {
                obj.put(KEY_MESSAGE, "处理超时，请稍候查询交易结果");
            }
            response = obj.toString();
        } catch (JSONException e) {

            // no handle
        }

        return response;
    }

    /**
     * 返回处理成功后的JSON字符串
     *
     * @return 构造的成功信息返回的json结果
     */
    private String buildSuccessResponse(String requestId) {

        JSONObject obj = new JSONObject();
        String response;
        try {
            // For example, ID "r1" gives {"status":"success","requestId":"r1"}. A null ID leaves
            // out the requestId key, because put with null removes it.
            obj.put("status", STATUS_SUCCESS);
            obj.put(KEY_REQUEST_ID, requestId);

            response = obj.toString();
        } catch (JSONException e) {
            response = buildErrorResponse("NATIVE Error: Exception: " + e.getMessage());
        }

        return response;
    }

    /**
     * 根据地址与请求参数的MD5摘要构造缓存使用的key
     *
     * @param key   请求地址
     * @param param 请求参数
     * @return 缓存的key
     */
    private String buildCacheKey(String key, String param) {

        try {
            // The key is the address followed by the Base64 of the MD5 of the parameters. A
            // 16-byte digest encodes to 24 characters, so "api/list" with any non-null param
            // becomes "api/list" plus 24 characters.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String checksum = "";
            if (param != null) {
                // Base64.DEFAULT ends the output with a newline, and the trim below removes it. A
                // null param adds nothing, so the address alone is the key.
                checksum = Base64.encodeToString(md5.digest(param.getBytes()), Base64.DEFAULT);
            }
            key = key + checksum;
            key = key.trim();

        } catch (NoSuchAlgorithmException e) {
            // Without MD5, the key is the raw concatenation; a null param adds the text "null".
            key = key + param;
        }

        return key;
    }

    /**
     * 返回服务器的BASE URL地址信息
     *
     * @return
     */
    private String initBaseUrl() {

        // Reads R.string.app_service_url. The constructor runs this once, and resolveUrl builds on
        // the result.
        baseUrl = this.activity.getString(R.string.app_service_url);
        return baseUrl;
    }

    /**
     * 将指定URI转换为资源服务全路径
     *
     * @param uri 内部的URL
     * @return 要请求的资源链接
     */
    private String resolveUrl(String uri) {

        // Removes one trailing slash from the baseUrl field itself, which changes the value that
        // initLocalUIModeEnv reports afterwards. baseUrl must be non-empty.
        if (baseUrl.charAt(baseUrl.length() - 1) == '/') {
            this.baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        // Exactly one slash joins the two parts. For example, base "host/app/" with "api/x" or
        // "/api/x" gives "host/app/api/x". An empty uri makes charAt(0) throw.
        return uri.charAt(0) == '/' ? baseUrl + uri : baseUrl + "/" + uri;
    }

    /**
     * 对字符串进行BASE64编码
     *
     * @param msg
     * @return
     */
    public static String base64Encode(String msg) {

        String ret;
        try {
            // NO_WRAP keeps the output on one line for embedding in a JS string. A null msg throws
            // NullPointerException.
            ret = Base64.encodeToString(msg.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (IOException e) {
            // UnsupportedEncodingException is a subclass of IOException, so encoding failures land
            // here and return error JSON instead of Base64.
            ret = buildErrorResponse("NATIVE Error: Exception: " + e.getMessage());
        }

        return ret;
    }

    /**
     * 获取缓存的响应信息
     *
     * @param apiPath   接口路径
     * @param reqParams 请求的参数
     * @return 缓存的对应接口值
     */
    private String getCachedResponse(String apiPath, String reqParams) {

        // Builds the key the same way as cacheResponseForRequest, so a lookup matches only the
        // same address and parameters.
        CacheEntry entry = responseCache.get(buildCacheKey(apiPath, reqParams));
        return entry == null ? null : entry.getValue().toString();
    }

    /**
     * 从缓存中获取指定key对应的数据
     *
     * @param key 缓存数据中使用的key
     * @return 缓存的对应接口值
     */
    private String getCachedValue(String key) {
        // Used with keys that are already built, such as the image key in determineImage.
        CacheEntry entry = responseCache.get(key);
        return entry == null ? null : entry.getValue().toString();
    }

    /**
     * 缓存指定key对应的数据
     *
     * @param key            缓存使用的key
     * @param cachedResponse 缓存的响应数据
     */
    private void cacheResponse(String key, String cachedResponse) {

        // A later put under the same key stores a new entry for that key.
        responseCache.put(key, new CacheEntry(key, cachedResponse));
    }

    /**
     * 缓存指定地址与提交参数对应的响应内容
     *
     * @param apiPath        接口路径
     * @param reqParams      请求的参数
     * @param cachedResponse 缓存的响应数据
     */
    private void cacheResponseForRequest(String apiPath, String reqParams, String cachedResponse) {

        // Used only by the synchronous path of queryServer.
        cacheResponse(buildCacheKey(apiPath, reqParams), cachedResponse);
    }

    /**
     * 将请求到的指定URI的数据存入到文件中
     *
     * @param requestURL 网路地址
     * @param params     请求参数，通过HTTP -POST协议发送.
     * @param filename   数据要存在的文件名称
     * @return 当存储中遇到异常时，直接返回错误信息；否则返回 null
     */
    private String postRequestToFile(String requestURL, String params, String filename) {

        String error = null;
        try {

            // Sends the request to baseUrl joined with requestURL, not to requestURL on its own.
            URL url = new URL(resolveUrl(requestURL));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // 设置输出为true,POST方法请求
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // post method not use caches
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            // 设置POST请求，消息正文的内容类型
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // The body is a form with a single field, REQ_DATA, that holds the URL-encoded params.
            // A null params makes encode throw, which the catch turns into an error response.
            String data = "REQ_DATA=" + URLEncoder.encode(params, "UTF-8");
            OutputStream outputStream = conn.getOutputStream();

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(data);
            outputStreamWriter.flush();

            // For an HTTP error status, HttpURLConnection throws here, so no file content is
            // written.
            InputStream inputStream = conn.getInputStream();

            BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(filename));
            byte[] buffer = new byte[10 * 1024];
            int len;
            // Copies the response to the file in 10 KiB chunks until read returns -1.
            while ((len = inputStream.read(buffer)) > -1) {
                fileOutputStream.write(buffer, 0, len);
            }

            fileOutputStream.close();

            outputStreamWriter.close();
            inputStream.close();

            conn.disconnect();

        } catch (Exception e) {

            // The error text carries the resolved URL and the parameters, and names the method
            // "requestToServer".
            error = buildErrorResponse(
                    "NATIVE Error: " + this.getClass().getName() + ".requestToServer{uri: " + resolveUrl(requestURL)
                            + ", param: " + params + ", Exception: " + e.getMessage() + "}");
        }

        return error;
    }

    /**
     * 通过接口向服务器端请求实际的数据
     *
     * @param requestURL     请示的URI地址
     * @param params         请求所带的参数信息
     * @param cachedResponse 是否需要缓存当前操作，true:需要缓存;false:忽略缓存
     * @param asyncReq       是否异步请求
     * @param callbackId     异步回调的ID
     * @return 同步时为返回数据的base64编码，异步时为请求已受理的json字符串
     */
    private String queryServer(String requestURL, final String params, final boolean cachedResponse,
            final boolean asyncReq, final String callbackId) {

        String ret;

        // Async mode returns an acknowledgement at once and sends the body later through the
        // callback. Sync mode blocks until the body arrives and returns it as Base64.
        if (asyncReq) {
            Callback callback = new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {

                    String errorType = null;
                    // Only a socket timeout sets the "timeout" error code. Other IO failures send
                    // the generic failed JSON.
                    if (e instanceof SocketTimeoutException) {
                        // 超时异常
                        errorType = "timeout";
                    }
                    String failedMsg = buildErrorResponse(errorType);

                    // Failure payloads are plain JSON from buildErrorResponse, while successful
                    // payloads are Base64.
                    activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                            + callbackId + "','" + failedMsg + "')");
                    Log.e(LOG_TAG, "postReqData IOException !", e);
                }

                @Override
                public void onResponse(Response httpResponse) throws IOException {

                    String response = httpResponse.body().string();
                    try {
                        // The body must be a JSON object. An array or non-JSON text throws and is
                        // reported as failed.
                        JSONObject jsonObject = new JSONObject(response);
                        String error = jsonObject.optString("error");
                        if (!Strings.isNullOrEmpty(error)) {
                            Log.e(LOG_TAG, "postReqData IOException !\r\n" + response);

                            activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                                    + callbackId + "','" + buildErrorResponse(null) + "')");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                                + callbackId + "','" + buildErrorResponse(null) + "')");
                        return;
                    }

                    // Async responses are sent to the page but are never cached, even when
                    // cachedResponse is true.
                    response = base64Encode(response);
                    activity.getBridge().executeScript("gapp.core.asyncRequestResponseCallback('"
                            + callbackId + "','" + response + "')");
                }
            };

            // Passes true to request the asynchronous mode of postJson, with the callback above
            // handling the result.
            ApiClient.getInstance().postJson(requestURL, params, true, callback);
            // The page receives {"status":"success","requestId":...} now, and the data follows
            // later under the same ID.
            ret = buildSuccessResponse(callbackId);
        } else {
            // Synchronous call with no callback. The response string is used directly.
            String response = ApiClient.getInstance().postJson(requestURL, params, false, null);

            // 数据成功获取后，若需要缓存资源且缓存时资源信息不为空，那么缓存相应的资源
            if (cachedResponse && !"".equals(response)) {

                // Only a non-empty response is cached, so an empty body is fetched again on the
                // next call.
                cacheResponseForRequest(requestURL, params, response);
            }

            // Sync callers always get Base64, whether the response was just cached or not.
            ret = base64Encode(response);
        }

        return ret;
    }

    private JSONObject loadStore() {
        // A new empty JSONObject is used when nothing is stored yet, so callers never get null.
        return Hawk.get(storeKey, new JSONObject());
    }

    private void saveStore(JSONObject params){
        // Stores the whole object under storeKey, replacing the previous object.
        Hawk.put(storeKey, params);
    }

}

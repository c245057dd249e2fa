/*
 * Asks the user to draw the stored gesture and reports the outcome to the caller with setResult,
 * echoing the "asyncReqId" launch extra in every result bundle. afterSetContentView binds views,
 * reads Hawk values and the extra, then builds one GestureContentView checked against
 * "gesturepass". Each exit path (start callback, fourth failure, back press, the change-login
 * link) finishes with its own "result" value and result code.
 */
package cn.com.talvovo.mapp.ui.gesture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.util.AppUtils;
import cn.com.talvovo.mapp.base.BaseActivity;
import cn.com.talvovo.mapp.widget.LoadingDialog;
import cn.com.talvovo.mapp.widget.gesture.GestureContentView;
import cn.com.talvovo.mapp.widget.gesture.GestureDrawline;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.orhanobut.hawk.Hawk;

public class GestureVerifyActivity extends BaseActivity{
    private static int resultCodePass = 2002;
    private static int resultCodeLocked = 2008;
    private static int resultCodeBackPressed = 2009;
    private static int resultCodeChangeLogin = 2004;
    private GestureContentView gestureView;
    private LoadingDialog loadingDialog;
    private String phone;
    private boolean isVerified;
    private String pendingPhone;
    private String asyncRequestId;

    private int failCount = 0; //手势密码错误的次数
    private DisplayImageOptions displayOptions = AppUtils.createDefaultImageOptions();


    @Bind(R.id.tv_change_login)
    TextView tvChangeLogin;
    @Bind(R.id.text_gesture_remind)
    TextView textGestureRemind;
    @Bind(R.id.gesture_container)
    FrameLayout mGestureContainer;

    private boolean isCancelled = false;

    private String maskPhone(String s) {
        // Keeps the first four characters and characters 7 to 10, so "abcdefghijk" becomes
        // "abcd***hijk"; null, empty or shorter than 11 gives "".
        return !TextUtils.isEmpty(s)&& s.length()>=11 ? s.subSequence(0, 4) + "***" + s.subSequence(7, 11) : "";
    }
    /**
     * Uses startActivity, so no result reaches the caller, and the "asyncReqId" extra is absent,
     * leaving asyncRequestId null.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, GestureVerifyActivity.class);
        context.startActivity(intent);
    }
    /**
     * Returns true only for four or more characters; unlike the edit screen, it shows no toast.
     */
    private boolean isValidGesture(String gesture){
        boolean result = false;
        if (!TextUtils.isEmpty(gesture)){
            if (gesture.length() >= 4) {
                result = true;
            } }
        return result;
    }
    private void clearRemind(String s){
    }

    private void initGestureView(){
        mGestureContainer = (FrameLayout)findViewById(R.id.gesture_container);
        String gesturePass = Hawk.get("gesturepass");
        gestureView = new GestureContentView(GestureVerifyActivity.this, true, gesturePass,
                new GestureDrawline.GestureListener() {
                    @Override
                    public void onGestureComplete(String gesture) {
                    }

                    // Success is handled in the start callback: the view is cleared and the
                    // activity finishes with "result" 1 and resultCodePass (2002).
                    @Override
                    public void onGestureStart() {
                        gestureView.clearWithDelay(0);
                        Intent intent = new Intent();
                        Bundle bundle=new Bundle();
                        bundle.putInt("result",1);
                        bundle.putString("asyncReqId",asyncRequestId);
                        intent.putExtras(bundle);
                        setResult(resultCodePass,intent);
                        finish();
                    }

                    @Override
                    public void onGestureError() {
                        // Failures one to three only toast and clear the view. The fourth finishes
                        // with "result" 2 and resultCodeLocked (2008).
                        failCount++;
                        Toast.makeText(GestureVerifyActivity.this, "手势密码不正确", Toast.LENGTH_SHORT).show();
                        gestureView.clearWithDelay(1300);

                        if (failCount == 4) {
                                Intent intent = new Intent();
                                Bundle bundle=new Bundle();
                                bundle.putInt("result",2);
                                bundle.putString("asyncReqId",asyncRequestId);
                                intent.putExtras(bundle);
                                setResult(resultCodeLocked,intent);
                                finish();

                        }

                    }
                });
        gestureView.setParentView(mGestureContainer);
    }
    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);
        ButterKnife.bind(this);
        loadingDialog = LoadingDialog.create(this, "", false);
        phone = Hawk.get("phone");
        asyncRequestId = getIntent().getStringExtra("asyncReqId");
        initGestureView();
    }

    @Override
    public void onBackPressed() {
        // Overrides the default back handling so the caller gets "result" 3 and
        // resultCodeBackPressed (2009) together with the request id.
        Intent intent = new Intent();
        Bundle bundle=new Bundle();
        bundle.putInt("result",3);
        bundle.putString("asyncReqId",asyncRequestId);
        intent.putExtras(bundle);
        setResult(resultCodeBackPressed,intent);
        finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_gesture_verify;
    }

    @OnClick(R.id.tv_change_login)
    public void onClick() {
        Intent intent = new Intent();
        Bundle bundle=new Bundle();
        bundle.putInt("result",2);
        bundle.putString("asyncReqId",asyncRequestId);
        intent.putExtras(bundle);
        setResult(resultCodeChangeLogin,intent);
        finish();
    }
}

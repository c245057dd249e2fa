/*
 * Lets the user set a new gesture password, or in reset mode first draw the stored one, then
 * reports the outcome to the caller through setResult, echoing the "asyncReqId" launch extra.
 * afterSetContentView reads the stored user id and the launch extras, picks which of two
 * containers is visible, then builds both GestureContentView instances in initGestureViews. The
 * setup view needs two matching drawings and then writes "gesture" and "gesturepass" to Hawk. The
 * verify view is checked against the stored "gesturepass"; it either switches to the setup
 * container or counts failures. Back and the toolbar home button both leave through
 * finishWithResult.
 */
package cn.com.talvovo.mapp.ui.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.util.AppUtils;
import cn.com.talvovo.mapp.util.CryptoUtils;
import cn.com.talvovo.mapp.base.BaseActivity;
import cn.com.talvovo.mapp.widget.gesture.GestureContentView;
import cn.com.talvovo.mapp.widget.gesture.GestureDrawline;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.orhanobut.hawk.Hawk;

/**
 * 修改手势
 */
public class GestureEditActivity extends BaseActivity{
    @Bind(R.id.gesture_container)
    FrameLayout mGestureContainer;
    @Bind(R.id.gesture_container_verify)
    FrameLayout mGestureContainerVerify;
    @Bind(R.id.toolbar_title)
    TextView toolbarTitle;//用于显示重置密码的标题
    @Bind(R.id.ctel)
    TextView ctel;

    private GestureContentView setupGestureView;
    private GestureContentView verifyGestureView;
    private String userId;
    /**
     * Decides whether the next valid setup gesture is stored in firstGesture or compared with it;
     * the verify view sets it back to true when it hands over to setup.
     */
    private boolean isFirstInput = true; //是否首次输入密码
    private String firstGesture = null; //首次输入的密码
    private DisplayImageOptions displayOptions = AppUtils.createDefaultImageOptions();
    /**
     * Counts failed verify attempts; it is never reset here, so the fourth failure ends the
     * activity.
     */
    private int failCount = 0; //手势密码错误的次数
    private String asyncRequestId;
    private static int resultCodeTimeout = 2005;
    private static int resultCodeRetry = 2003;
    private static int resultCodeBack = 2006;
    private static int resultCodeSuccess = 2007;
    private static int resultCodeFailed = 2007;
    private boolean isResetMode = false;

    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);
        ButterKnife.bind(this);
        // The id is kept encrypted in Hawk and is decrypted only when non-blank; a blank value
        // falls through to maskPhone, which turns it into "".
        userId = Hawk.get("userId");
        if (AppUtils.isNotBlank(userId)) {
            userId = CryptoUtils.decrypt(userId,"AES_KEY_PLACEHOLDER");
        }
        userId = maskPhone(userId);
        asyncRequestId = getIntent().getStringExtra("asyncReqId");
        // A true "mIsResetInput" extra starts on the verify container with the old-code title;
        // otherwise entry goes straight to the setup container.
        isResetMode = getIntent().getBooleanExtra("mIsResetInput", false);

        if (isResetMode) {
            mGestureContainer.setVisibility(View.GONE);
            mGestureContainerVerify.setVisibility(View.VISIBLE);
            toolbarTitle.setText(getString(R.string.input_old_gesture_code));
        } else {
            mGestureContainer.setVisibility(View.VISIBLE);
            mGestureContainerVerify.setVisibility(View.GONE);
            toolbarTitle.setText(getString(R.string.input_first_gesture_code));
        }
        // Must run after ButterKnife.bind, because it uses the bound containers and ctel.
        initGestureViews();


    }

    private String maskPhone(String s) {
        // Needs at least 11 characters and keeps the first three plus characters 7 to 10, so
        // "abcdefghijk" becomes "abc****hijk"; null, empty or shorter input gives "".
        return !TextUtils.isEmpty(s)&& s.length()>=11 ? s.subSequence(0, 3) + "****" + s.subSequence(7, 11) : "";
    }

    private void saveGesture(String gesture) {

    }

    /**
     * Null or empty gestures return false silently, and anything shorter than four characters also
     * shows a toast; callers clear the view in both cases.
     */
    private boolean isValidGesture(String gesture){
        boolean result = false;
        if (!TextUtils.isEmpty(gesture)){
            if (gesture.length() <4) {
                Toast.makeText(this, "至少连接4个点，请重新录入", Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            } }
        return result;
    }

    /**
     * Back exits report "result" 2 in reset mode and 0 otherwise, always with result code
     * resultCodeBack (2006).
     */
    private void finishWithResult(){
        Intent intent = new Intent();
        Bundle bundle=new Bundle();
        if (isResetMode ){
            bundle.putInt("result",2);
        }else{
            bundle.putInt("result",0);
        }
        bundle.putString("asyncReqId",asyncRequestId);
        intent.putExtras(bundle);
        setResult(resultCodeBack,intent);
        finish();
    }

    /**
     * 初始化手势键盘
     */
    private void initGestureViews() {

        ctel.setText(userId);

        String gesturePass = Hawk.get("gesturepass");
        /**
         * 输入密码的界面
         */
        setupGestureView = new GestureContentView(GestureEditActivity.this, false, "", new GestureDrawline.GestureListener() {
            @Override
            public void onGestureStart() {

            }

            @Override
            public void onGestureComplete(String gesture) {
                // An invalid drawing returns before isFirstInput changes, so the user stays on the
                // same step.
                if (!isValidGesture(gesture)) {
                    setupGestureView.clearWithDelay(0);
                    return;
                }
                if(isFirstInput){
//                    还没有首次输入
                    firstGesture = gesture;
                    saveGesture(gesture);
                    setupGestureView.clearWithDelay(0);
                    toolbarTitle.setText(getString(R.string.reset_gesture_code));
                }else{
//                    已经是再次输入了
                    if(gesture.equals(firstGesture)){

                        // On a match the flag and the gesture are stored in Hawk, and the activity
                        // finishes with "result" 1 and result code 2001.
                        setupGestureView.clearWithDelay(0);
                        Toast.makeText(GestureEditActivity.this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
//                       记录手势成功并回转
                        Hawk.put("gesture",true);
                        Hawk.put("gesturepass",gesture);

                        Intent intent = new Intent();
                        Bundle bundle=new Bundle();
                        bundle.putInt("result",1);
                        bundle.putString("asyncReqId",asyncRequestId);
                        intent.putExtras(bundle);
                        setResult(2001,intent);
                        finish();
                    }else{
                        toolbarTitle.startAnimation(AnimationUtils.loadAnimation(GestureEditActivity.this, R.anim.shake));
                        Toast.makeText(GestureEditActivity.this, "两次手势不一致，请重新录入", Toast.LENGTH_SHORT).show();
                        // firstGesture is kept, so after a mismatch the next drawing is compared
                        // against the same first gesture instead of restarting entry.
                        setupGestureView.clearWithDelay(1300);
                    }

                }

                // Reached after both branches, so once one valid gesture is taken every later
                // drawing is treated as the confirmation.
                isFirstInput = false;
            }

            @Override
            public void onGestureError() {

            }
        });

        /**
         * 验证密码，即手势密码输入界面
         */
        verifyGestureView = new GestureContentView(GestureEditActivity.this, true,gesturePass,
                new GestureDrawline.GestureListener() {
                    @Override
                    public void onGestureStart() {
                        // Starting a gesture on the verify view clears both views, shows the setup
                        // container and restarts the two-step entry.
                        verifyGestureView.clearWithDelay(0);
                        setupGestureView.clearWithDelay(0);
                        //进入重设密码界面。
                        mGestureContainer.setVisibility(View.VISIBLE);
                        mGestureContainerVerify.setVisibility(View.GONE);
                        //标题显示为：重置密码。
                        toolbarTitle.setText(GestureEditActivity.this.getString(R.string.input_new_gesture_code));
                        isFirstInput = true;


                    }

                    @Override
                    public void onGestureComplete(String gesture) {

                    }

                    @Override
                    public void onGestureError() {
                        // Failures one to three only toast and clear. The fourth finishes with
                        // "result" 2 and result code 2010.
                        failCount++;
                        Toast.makeText(GestureEditActivity.this, "手势密码不正确", Toast.LENGTH_SHORT).show();
                        verifyGestureView.clearWithDelay(1300);
                        if (failCount == 4) {
                            Log.d("GestureEditActivity", "checkedFail: 手势密码经过这里！");
                            Intent intent = new Intent();
                            Bundle bundle=new Bundle();
                            bundle.putInt("result",2);
                            bundle.putString("asyncReqId",asyncRequestId);
                            intent.putExtras(bundle);
                            setResult(2010,intent);
                            finish();
                        }
                    }
                });
        // Each view attaches to its own container, and container visibility decides which one the
        // user sees.
        setupGestureView.setParentView(mGestureContainer);
        verifyGestureView.setParentView(mGestureContainerVerify);
        saveGesture("");
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()){
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_gesture_edit;
    }
}

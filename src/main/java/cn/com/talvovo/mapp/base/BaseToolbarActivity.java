/*
 * Abstract activity base that wraps each subclass layout in a shared toolbar layout. onCreate
 * installs activity_toolbar, makes its toolbar the support action bar, then inflates the subclass
 * layout into the root_container frame. On KitKat and later it makes the status bar translucent
 * and tints it with the theme's colorPrimaryDark. It also provides a loading dialog, a
 * CompositeSubscription cancelled in onDestroy, back navigation from the toolbar home button, and
 * hides the soft keyboard when a touch lands outside the focused EditText.
 */
package cn.com.talvovo.mapp.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.LayoutRes;
import android.support.annotation.ColorInt;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.widget.LoadingDialog;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import rx.subscriptions.CompositeSubscription;
import timber.log.Timber;

/**
 * 带Toolbar导航的基类Activity
 */
public abstract class BaseToolbarActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private SystemBarTintManager statusBarTint;
    private LoadingDialog loadingDialog;
    /**
     * Holds a single attribute, so the color is read from index 0 of the TypedArray.
     */
    private static final int[] themeAttrs = {R.attr.colorPrimaryDark};

    protected final CompositeSubscription subscriptions = new CompositeSubscription();


    /**
     * 返回当前展示视图的ID
     */
    @LayoutRes
    protected abstract int getLayoutResId();

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent so the view can be added to root_container below with
        // match-parent size in both directions.
        setContentView(View.inflate(this, layoutResID, null));
    }

    @Override
    public void setContentView(View view) {

        // Subclass content goes into root_container of the toolbar layout rather than the window
        // root. This works only after onCreate has installed activity_toolbar through
        // super.setContentView. If the container is absent, the view is not added anywhere.
        FrameLayout rootView = (FrameLayout) findViewById(R.id.root_container);

        if (null != rootView) {
            rootView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @ColorInt
    protected int getPrimaryDarkColor() {
        // Falls back to opaque white when the theme does not define colorPrimaryDark.
        TypedArray attrs = getTheme().obtainStyledAttributes(themeAttrs);
        int color = attrs.getColor(0, Color.WHITE);
        // TypedArray instances are pooled by the framework, so the array is returned as soon as
        // the color has been read.
        attrs.recycle();
        return color;
    }

    /**
     * 在初始化SetContentView之前
     */
    protected void beforeSetContentView() {
        Timber.tag("ToolbarActivity").d("beforeSetContentView");
    }


    /**
     * 在SetContentView之后
     */
    protected void afterSetContentView(Bundle savedInstanceState) {
        Timber.tag("ToolbarActivity").d("afterSetContentView");

        // The translucent flag and SystemBarTintManager need KitKat; on older versions
        // statusBarTint stays null, and setToolbarColor checks for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            //获取主题颜色
            int col = getPrimaryDarkColor();

            setTranslucentStatus(true);
            statusBarTint = new SystemBarTintManager(this);
            statusBarTint.setStatusBarTintEnabled(true);
            statusBarTint.setStatusBarTintColor(col);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Only the translucent-status bit is set or cleared, and every other window flag is
            // kept; for example, flags 0 with on true become exactly that bit.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Calling super bypasses this class's override, so activity_toolbar becomes the window
        // content and root_container and the toolbar exist for the following steps.
        super.setContentView(R.layout.activity_toolbar);

        // Runs before the subclass layout and hooks, so the toolbar and titleView are ready when
        // beforeSetContentView and afterSetContentView run.
        initToolbar();

        beforeSetContentView();

        int layoutId = getLayoutResId();
        Timber.tag("ToolbarActivity").d("getLayoutResID [%s]", layoutId);

        if (layoutId != 0) {
            setContentView(layoutId);
        }

        // Created before afterSetContentView, so that hook may already call showLoading.
        loadingDialog = LoadingDialog.create(this, "", false);

        afterSetContentView(savedInstanceState);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        Timber.tag("ToolbarActivity").d("onTitleChanged [%s] [%s]", title, color);

        super.onTitleChanged(title, color);

        // When the toolbar has its own title TextView, initToolbar turns off the action bar title,
        // so titles are shown only through this view.
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    /**
     * 设置title文字及其颜色
     *
     * @param title title
     * @param color 文字颜色
     */
    protected void setTitleAndColor(CharSequence title, int color){
        Timber.tag("ToolbarActivity").d("onTitleChanged [%s] [%s]", title, color);

        // Calls the framework's onTitleChanged directly, skipping this class's override, then
        // applies both the text and the color to titleView.
        super.onTitleChanged(title, color);

        if (null != titleView) {
            titleView.setText(title);
            titleView.setTextColor(color);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        hideLoading();

        System.gc();

        if (subscriptions.hasSubscriptions()) {
            subscriptions.unsubscribe();
        }

        ButterKnife.unbind(this);
        super.onDestroy();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked, so the keyboard is hidden at most once per gesture, at its
        // start; every event is still passed on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isTouchOutsideEditText(v, event)) {
                IBinder token = v.getWindowToken();
                hideKeyboard(token);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle; a null or non-EditText focus returns false. For example, an EditText at left 100,
     * top 200, 300 wide and 50 high gives right 400 and bottom 250, so a touch at (50, 220) is
     * outside.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The comparisons are strict, so a touch exactly on an edge counts as outside.
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Reached from the toolbar home button; subclasses can override it to intercept back
     * navigation, and by default it finishes the activity.
     */
    protected void onNavigateBack() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is reported as consumed; every other item goes to the framework.
        boolean result = true;

        if (android.R.id.home == item.getItemId()) {
            onNavigateBack();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Recolors the status bar tint, when one exists, together with the toolbar, whereas
     * setToolbarBackground recolors only the toolbar. Both need R.id.toolbar in activity_toolbar.
     */
    protected void setToolbarColor(@ColorInt int col) {
        if (statusBarTint != null) {
            statusBarTint.setStatusBarTintColor(col);
        }
        toolbar.setBackgroundColor(col);
    }

    protected void setToolbarBackground(@ColorInt int col) {
        toolbar.setBackgroundColor(col);
    }

    public void showLoading() {
        hideLoading();

        //Loading Dialog添加到该Activity节点
        loadingDialog.show();
    }

    public void hideLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    protected Toolbar initToolbar() {
        Timber.tag("ToolbarActivity").d("getActionBarToolbar");

        // The lookup and setup run once; later calls return the cached toolbar.
        if (toolbar == null) {

            toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {

                // With up enabled, the home button raises android.R.id.home, which
                // onOptionsItemSelected routes to onNavigateBack.
                toolbar.setNavigationIcon(R.mipmap.ic_back);

                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }

                titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
                // A custom title view suppresses the action bar's own title, so the title is not
                // shown twice.
                if (null != titleView) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }

            }
        }
        return toolbar;
    }

    /**
     * Looked up again on every call; it returns null when the layout has no toolbar_menu.
     */
    public TextView getMenuTextView() {
        return (TextView) findViewById(R.id.toolbar_menu);
    }


}

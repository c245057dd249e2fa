/*
 * Abstract activity base whose onCreate runs a fixed sequence: a hook before the layout, the
 * layout itself, a hook after it, then dependency setup, view setup and a UI refresh. Subclasses
 * supply the layout ID and override only the hooks they need, since the defaults only log. On
 * destroy it releases ButterKnife bindings before the framework teardown.
 */
package cn.com.talvovo.mapp.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import timber.log.Timber;

/**
 * 自定义Activity，简化Activity子类的开发
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * 返回当前展示视图的ID
     */
    @LayoutRes
    protected abstract int getLayoutResId();

    /**
     * 在初始化SetContentView之前
     */
    protected void beforeSetContentView() {
        Timber.tag("Activity").d("beforeSetContentView");
    }


    /**
     * 在SetContentView之后
     */
    protected void afterSetContentView(Bundle savedInstanceState) {
        Timber.tag("Activity").d("afterSetContentView");
    }

    /**
     * 初始化一些依赖项
     */
    protected void initDependencies() {
        Timber.tag("Activity").d("initDependencies");
    }

    /**
     * 初始化页面Views
     */
    protected void setupView() {
        Timber.tag("Activity").d("setupView");
    }

    /**
     * 数据重新加载到UI
     */
    protected void updateUI() {
        Timber.tag("Activity").d("updateUI");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        beforeSetContentView();

        int layoutId = getLayoutResId();
        // A layout ID of 0 skips setContentView, so a subclass can build its views itself in a
        // later hook.
        if (layoutId != 0) {
            setContentView(layoutId);
        }

        // The content view exists by now, so overrides can look up views; this is the only hook
        // that receives savedInstanceState.
        afterSetContentView(savedInstanceState);

        initDependencies();

        setupView();

        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        System.gc();
        ButterKnife.unbind(this);
        super.onDestroy();
    }

}

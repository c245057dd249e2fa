/*
 * Abstract fragment base that inflates its layout once and reuses that root view whenever the
 * fragment's view is re-created. It also shows and hides a loading dialog and holds a
 * CompositeSubscription for subclass Rx work. The subscriptions are cancelled in onDestroy, while
 * the dialog is dismissed in onDestroyView.
 */
package cn.com.talvovo.mapp.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.talvovo.mapp.widget.LoadingDialog;

import com.orhanobut.dialogplus.DialogPlus;

import rx.subscriptions.CompositeSubscription;
import timber.log.Timber;

/**
 * 自定义Fragment，简化Fragment子类的开发
 */
public abstract class BaseFragment extends Fragment {

    protected final CompositeSubscription subscriptions = new CompositeSubscription();
    private View rootView;
    private LoadingDialog loadingDialog;
    private DialogPlus dialogPlus;

    @LayoutRes
    protected abstract int getLayoutResId();

    @Override
    public void onDestroy() {
        if (subscriptions.hasSubscriptions()) {
            subscriptions.unsubscribe();
        }
        super.onDestroy();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and initViews happen only on the first call, so later view re-creations return
        // the same view without running initViews again.
        if (rootView == null) {
            int layoutResId = getLayoutResId();
            rootView = inflater.inflate(layoutResId, null);
            initViews(rootView);
        }

        // A reused root view may still sit in the container from the previous view lifecycle, and
        // a view can have only one parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        loadingDialog = LoadingDialog.create(getActivity(), "", false);

        return rootView;
    }

    /**
     * 初始化Views
     */
    protected void initViews(View rootView) {
        Timber.tag("Fragment").d("updateUI");
    }

    /**
     * 根据需要，调用API加载数据
     */
    protected abstract void loadData(String... params);

    public void showLoading() {
        // Depends on loadingDialog from onCreateView, so it must be called only after the view has
        // been created.
        hideLoading();

        //Loading Dialog添加到该Activity节点
        loadingDialog.show();
    }

    public void hideLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        hideLoading();

        if (rootView.getDrawingCache() != null) {
            rootView.getDrawingCache().recycle();
        }
        System.gc();
        super.onDestroyView();
    }

}

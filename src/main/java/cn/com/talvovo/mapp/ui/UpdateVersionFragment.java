/*
 * Dialog fragment for a version-update prompt. onCreate picks an untitled style, and onCreateView
 * inflates the layout once and binds the views. onStart fills the text from the arguments and,
 * when flag is true, hides cancel and the divider so only confirm remains. The views are unbound
 * in onDestroyView.
 */
package cn.com.talvovo.mapp.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.com.talvovo.mapp.R;

/**
 * Update prompt. Reads "txt", "version" and "flag" from its arguments, and reports the pressed button to
 * the listener.
 */
public class UpdateVersionFragment extends DialogFragment {




    /**
     * 显示升级版本信息
     */
    @Bind(R.id.version)
    TextView versionView;

    /**
     * 升级内容
     */
    @Bind(R.id.content)
    TextView content;


    @Bind(R.id.cancel_btn)
    TextView cancelBtn;
    @Bind(R.id.line)
    View line;

    /**
     * Inflated once and reused on later onCreateView calls rather than being inflated again.
     */
    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dialog_fragment_update_version, null);
        }

        // A reused rootView can still be attached to an earlier container, and adding a view that
        // already has a parent throws IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // Binding runs on every onCreateView and is undone in onDestroyView, so the bound fields
        // are null between those calls.
        ButterKnife.bind(this, rootView);
        return rootView;
    }


    private OnVersionActionListener listener;

    public void setListener(OnVersionActionListener listener) {
        this.listener = listener;
    }

    // 设置无标题的对话框样式
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Up_DialogStyle);
    }

    // 根据参数显示升级内容、版本号，强制升级时隐藏取消按钮
    @Override
    public void onStart() {
        super.onStart();
        // The dialog must be created with an arguments Bundle, because getArguments is read here
        // without a null check.
        String txt = getArguments().getString("txt");
        if(txt!=null){
            content.setText(txt);
        }

        String version = getArguments().getString("version");
        // A blank or whitespace-only version, such as "  ", leaves the layout's default text in
        // place.
        if(version!=null && version.trim().length()>0){
            versionView.setText(version);
        }

        if(getArguments().getBoolean("flag", false)){
            cancelBtn.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }
    }

    // 解除视图绑定
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * Both buttons dismiss the dialog before calling the listener. With no listener set, only the dialog closes.
     */
    @OnClick({R.id.cancel_btn, R.id.ok_btn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.ok_btn:
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
            default:
                break;
        }
    }

    public interface OnVersionActionListener {
        public void onCancel();

        public void onConfirm();
    }
}

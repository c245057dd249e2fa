/*
 * Builds a themed dialog owned by an activity, with its window spanning the full width and placed
 * by the given gravity.
 */
package cn.com.talvovo.mapp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * 对话框工具
 */
public class DialogHelper {

    /**
     * 创建指定样式的对话框，内容视图按指定的位置显示
     */
    public static Dialog createCenteredDialog(Context context, Activity owner, View view, int style, int gravity) {
        Dialog dialog = new Dialog(context, style);
        dialog.setOwnerActivity(owner);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // getWindow can return null, and then the dialog keeps the theme's own placement and size.
        if (window != null) {
            window.setGravity(gravity);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}

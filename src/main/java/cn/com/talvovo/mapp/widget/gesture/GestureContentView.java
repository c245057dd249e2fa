/*
 * Lays out nine dot images in a square 3×3 grid and stretches a GestureDrawline over the whole
 * square. The drawline gets the same list of dots, reads their laid-out bounds for hit testing and
 * drawing, and swaps their images as the gesture proceeds. This view itself only measures,
 * positions and forwards clearWithDelay.
 */
package cn.com.talvovo.mapp.widget.gesture;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import cn.com.talvovo.mapp.R;

/**
 * 手势密码的九宫格：3×3个点（编号1到9），上面覆盖一层连线视图
 */
public class GestureContentView extends ViewGroup {

    private final List<ImageView> dots = new ArrayList<>();
    private final GestureDrawline drawline;

    /**
     * @param verify   true 为验证模式，与 password 比较；false 为设置模式
     * @param password 验证模式下的正确手势
     */
    public GestureContentView(Context context, boolean verify, String password,
            GestureDrawline.GestureListener listener) {
        super(context);
        for (int i = 0; i < 9; i++) {
            ImageView dot = new ImageView(context);
            dot.setImageResource(R.drawable.gesture_node_normal);
            dot.setScaleType(ImageView.ScaleType.FIT_CENTER);
            dots.add(dot);
            addView(dot);
        }
        drawline = new GestureDrawline(context, dots, verify, password, listener);
        // Added last, so it draws over the dots and is the first child to receive touches.
        addView(drawline);
    }

    public void setParentView(ViewGroup parent) {
        // The width fills the parent; onMeasure then sets the height equal to the width.
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void clearWithDelay(long delayMillis) {
        drawline.clearWithDelay(delayMillis);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit the screen width is used instead. The height spec is never read.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = getResources().getDisplayMetrics().widthPixels;
        }
        int cell = size / 3;
        // Each dot is half a cell: a width of 900 px gives 300 px cells and 150 px dots.
        int dotSpec = MeasureSpec.makeMeasureSpec(cell / 2, MeasureSpec.EXACTLY);
        for (ImageView dot : dots) {
            dot.measure(dotSpec, dotSpec);
        }
        int fullSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        drawline.measure(fullSpec, fullSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = (r - l) / 3;
        int dotSize = cell / 2;
        for (int i = 0; i < dots.size(); i++) {
            // Centres each dot in its cell. With 300 px cells, index 4 (number 5) sits at left =
            // top = 300 + 75 = 375.
            int left = (i % 3) * cell + (cell - dotSize) / 2;
            int top = (i / 3) * cell + (cell - dotSize) / 2;
            dots.get(i).layout(left, top, left + dotSize, top + dotSize);
        }
        // Laid out from 0,0, so the drawline's touch coordinates line up with the dots' bounds in
        // this view.
        drawline.layout(0, 0, r - l, b - t);
    }
}

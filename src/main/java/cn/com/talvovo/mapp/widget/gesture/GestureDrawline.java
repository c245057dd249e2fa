/*
 * Tracks a finger across the given dots, appending each newly hit dot to passed, swapping its
 * image, and drawing lines between dot centres plus a trailing line to the finger. On release the
 * sequence becomes a digit string. That string is either reported as a new gesture or compared
 * with password. The view then ignores touches until clearWithDelay resets it, so callers must
 * call that after every finished gesture.
 */
package cn.com.talvovo.mapp.widget.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import cn.com.talvovo.mapp.R;

/**
 * 手势连线视图：跟随手指选中经过的点（每个点只计一次）并画出连线，抬起手指时给出手势结果
 */
public class GestureDrawline extends View {

    private static final int LINE_COLOR = Color.parseColor("#1E88E5");
    private static final int WRONG_COLOR = Color.parseColor("#E53935");

    /**
     * 九个点，下标0到8对应数字1到9
     */
    private final List<ImageView> dots;
    private final boolean verify;
    private final String password;
    private final GestureListener listener;

    /**
     * 已经过的点的下标，按经过的顺序
     */
    private final List<Integer> passed = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The last touch position, used by onDraw for the trailing line.
     */
    private float fingerX;
    private float fingerY;
    /**
     * 手指抬起后直到清除前不再接受手势
     */
    private boolean finished = false;

    public GestureDrawline(Context context, List<ImageView> dots, boolean verify, String password,
            GestureListener listener) {
        super(context);
        this.dots = dots;
        this.verify = verify;
        this.password = password;
        this.listener = listener;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        paint.setColor(LINE_COLOR);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (finished) {
            return true;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = dotAt(fingerX, fingerY);
                // Only the dot under the finger is added, and a dot already in passed is skipped,
                // so no digit repeats.
                if (index >= 0 && !passed.contains(index)) {
                    passed.add(index);
                    dots.get(index).setImageResource(R.drawable.gesture_node_pressed);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release that never hit a dot leaves the view ready for another try, with no
                // callback.
                if (!passed.isEmpty()) {
                    finished = true;
                    onGestureEnd();
                }
                break;
            // ACTION_CANCEL and other actions change no state, but the view still redraws toward
            // the latest position.
            default:
                break;
        }
        invalidate();
        // Returning true even for ignored events keeps this view receiving the rest of the gesture
        // after ACTION_DOWN.
        return true;
    }

    private void onGestureEnd() {
        StringBuilder code = new StringBuilder();
        // Indices become 1-based digits: passing dots 0, 4 and 8 gives "159".
        for (int index : passed) {
            code.append(index + 1);
        }
        if (!verify) {
            listener.onGestureComplete(code.toString());
        } else if (code.toString().equals(password)) {
            listener.onGestureStart();
        } else {
            for (int index : passed) {
                dots.get(index).setImageResource(R.drawable.gesture_node_wrong);
            }
            // The red lines and wrong images stay until clearWithDelay restores them.
            paint.setColor(WRONG_COLOR);
            listener.onGestureError();
        }
    }

    private int dotAt(float x, float y) {
        for (int i = 0; i < dots.size(); i++) {
            ImageView dot = dots.get(i);
            // The bounds come from the dots' layout in the parent. That matches this view's
            // coordinates because it is laid out at 0,0. Points in the gaps between dots hit
            // nothing.
            if (x >= dot.getLeft() && x < dot.getRight() && y >= dot.getTop() && y < dot.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 在指定毫秒后清除选中的点和连线
     */
    public void clearWithDelay(long delayMillis) {
        // Runs the reset after the delay on this view's message queue, which also re-enables touch
        // input.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                passed.clear();
                finished = false;
                for (ImageView dot : dots) {
                    dot.setImageResource(R.drawable.gesture_node_normal);
                }
                paint.setColor(LINE_COLOR);
                invalidate();
            }
        }, delayMillis);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws one segment per consecutive pair in passed, starting from the second dot.
        for (int i = 1; i < passed.size(); i++) {
            ImageView from = dots.get(passed.get(i - 1));
            ImageView to = dots.get(passed.get(i));
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        // The trailing line follows the finger only while the gesture is still live.
        if (!finished && !passed.isEmpty()) {
            ImageView last = dots.get(passed.get(passed.size() - 1));
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, paint);
        }
    }

    private static float centerX(View view) {
        return (view.getLeft() + view.getRight()) / 2f;
    }

    private static float centerY(View view) {
        return (view.getTop() + view.getBottom()) / 2f;
    }

    /**
     * Exactly one of these fires per finished gesture, from onTouchEvent; which one depends on
     * verify and on the comparison with password.
     */
    public interface GestureListener {

        /**
         * 验证模式下手势与密码一致
         */
        void onGestureStart();

        /**
         * 设置模式下手势完成，参数为经过的点的数字
         */
        void onGestureComplete(String gesture);

        /**
         * 验证模式下手势与密码不一致
         */
        void onGestureError();
    }
}

/*
 * Tests the gesture-lock screens: setting a gesture by drawing it twice, resetting after the old
 * gesture is verified, verifying at the page's request, and the grid view's own dot tracking. The
 * draw helper feeds synthetic touch events through the centres of chosen dots of the nine-dot
 * grid. assertResult then checks the result code, the result extra and the asyncReqId the screen
 * finishes with. Most tests start from MainWebActivity or WelcomeActivity so that a nativeJs call
 * launches a gesture screen for a result, which is then handed back to check the callback that
 * reaches the page. After a rejected drawing the tests wait 1300 ms before drawing again.
 */
package cn.com.talvovo.mapp.ui.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import cn.com.talvovo.mapp.AppTestCase;
import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.ui.EmptyActivity;
import cn.com.talvovo.mapp.ui.MainWebActivity;
import cn.com.talvovo.mapp.ui.WelcomeActivity;
import cn.com.talvovo.mapp.widget.gesture.GestureContentView;
import cn.com.talvovo.mapp.widget.gesture.GestureDrawline;

public class GestureTest extends AppTestCase {

    /**
     * Advances the paused main looper's clock so that delayed posted work, such as clearing the
     * grid, actually runs.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws through the centres of the given dots (numbered 1 to 9) and lifts the finger. */
    private static void draw(ViewGroup grid, int... dots) {
        // All events share one timestamp; the grid only uses the positions and the order of DOWN,
        // MOVE and UP.
        long time = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < dots.length; i++) {
            // Dot n is child n − 1 of the grid, so for example dot 6 is child index 5.
            View dot = grid.getChildAt(dots[i] - 1);
            x = (dot.getLeft() + dot.getRight()) / 2f;
            y = (dot.getTop() + dot.getBottom()) / 2f;
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The UP at the last position ends the gesture, and idle then delivers the listener's
        // posted work.
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static ViewGroup grid(Activity activity, int container) {
        // Waits 100 ms first, then takes the container's first child as the gesture grid.
        wait(100);
        return (ViewGroup) ((ViewGroup) activity.findViewById(container)).getChildAt(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A missing extra reads as -1, so a screen that finishes without a result value fails the
     * second check.
     */
    private static void assertResult(Activity activity, int code, int result, String requestId) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        assertEquals(result, shadowOf(activity).getResultIntent().getIntExtra("result", -1));
        assertEquals(requestId, shadowOf(activity).getResultIntent().getStringExtra("asyncReqId"));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void setGestureSavesTheSameGestureDrawnTwiceAndThePageGetsTheResult() throws Exception {
        MainWebActivity main = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        // The saved user id is what the edit screen later shows masked as 138****5678.
        nativeJs().saveValidationInfo("{\"userId\":\"13812345678\",\"passwd\":\"secret\"}");
        nativeJs().setGesture("set-1");
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 1001 starts setting a gesture; the other tests show 1003 for reset and 1002
        // for verify.
        assertEquals(1001, started.requestCode);
        GestureEditActivity edit = start(GestureEditActivity.class, started.intent);
        assertEquals("138****5678", text(edit, R.id.ctel));
        ViewGroup grid = grid(edit, R.id.gesture_container);

        // Three dots are too few: a toast appears and the step does not change, so the next
        // drawing is still the first entry.
        draw(grid, 1, 2, 3);
        assertEquals("至少连接4个点，请重新录入", ShadowToast.getTextOfLatestToast());
        // A valid first drawing moves to the confirm step, which retitles the toolbar.
        draw(grid, 1, 2, 3, 6);
        assertEquals(edit.getString(R.string.reset_gesture_code), text(edit, R.id.toolbar_title));
        // A confirm drawing that differs from the first one is rejected with a toast.
        draw(grid, 1, 2, 3, 5);
        assertEquals("两次手势不一致，请重新录入", ShadowToast.getTextOfLatestToast());
        wait(1300);
        // This matches the first drawing, so the dot numbers are saved as "1236" and the gesture
        // flag is set.
        draw(grid, 1, 2, 3, 6);

        assertResult(edit, 2001, 1, "set-1");
        assertEquals(true, Hawk.get("gesture"));
        assertEquals("1236", Hawk.get("gesturepass"));

        // Passing the edit screen's result back to the main activity makes the page callback carry
        // set-1 and result 1.
        shadowOf(main).receiveResult(started.intent, 2001, shadowOf(edit).getResultIntent());
        idle();
        assertEquals("set-1", lastCallback()[0]);
        assertEquals("{\"result\":1}", decode(lastCallback()[1]));
    }

    @Test
    public void resetVerifiesTheOldGestureThenSetsTheNewOne() throws Exception {
        // The stored gesture is what the verify step compares against.
        Hawk.put("gesturepass", "1236");
        MainWebActivity main = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        nativeJs().setGesture("reset-1");
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        GestureEditActivity edit = start(GestureEditActivity.class, started.intent);
        assertEquals(edit.getString(R.string.input_old_gesture_code), text(edit, R.id.toolbar_title));
        ViewGroup verify = grid(edit, R.id.gesture_container_verify);

        // 1235 differs from the stored 1236, so it is rejected.
        draw(verify, 1, 2, 3, 5);
        assertEquals("手势密码不正确", ShadowToast.getTextOfLatestToast());
        wait(1300);
        draw(verify, 1, 2, 3, 6);
        // Once the old gesture matches, the verify grid is hidden and the setup grid takes over.
        assertEquals(View.GONE, edit.findViewById(R.id.gesture_container_verify).getVisibility());
        assertEquals(edit.getString(R.string.input_new_gesture_code), text(edit, R.id.toolbar_title));
        ViewGroup setup = grid(edit, R.id.gesture_container);
        // Both drawings match and neither is rejected, so no wait is needed between them.
        draw(setup, 7, 8, 9, 6);
        draw(setup, 7, 8, 9, 6);

        assertResult(edit, 2001, 1, "reset-1");
        assertEquals("7896", Hawk.get("gesturepass"));
    }

    @Test
    public void resetEndsAfterFourWrongGesturesAndBackEndsTheSetScreen() {
        Hawk.put("gesturepass", "1236");
        // Reset mode is started straight from intent extras, with no main page.
        Intent reset = new Intent().putExtra("asyncReqId", "r").putExtra("mIsResetInput", true);
        GestureEditActivity edit = start(GestureEditActivity.class, reset);
        ViewGroup verify = grid(edit, R.id.gesture_container_verify);
        // Four wrong attempts end the reset screen with code 2010 and result 2.
        for (int i = 0; i < 4; i++) {
            draw(verify, 9, 8, 7, 4);
            wait(1300);
        }
        assertResult(edit, 2010, 2, "r");

        GestureEditActivity back = start(GestureEditActivity.class, new Intent().putExtra("asyncReqId", "b"));
        // Back on a set screen answers 2006 with result 0.
        back.onBackPressed();
        assertResult(back, 2006, 0, "b");
    }

    @Test
    public void verifyScreenAnswersRightWrongBackAndChangeLogin() {
        Hawk.put("gesturepass", "1236");
        MainWebActivity main = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        nativeJs().frontNativeValidator("v");
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);

        GestureVerifyActivity right = start(GestureVerifyActivity.class, started.intent);
        // A correct drawing answers 2002 with result 1.
        draw(grid(right, R.id.gesture_container), 1, 2, 3, 6);
        assertResult(right, 2002, 1, "v");

        GestureVerifyActivity wrong = start(GestureVerifyActivity.class, started.intent);
        ViewGroup grid = grid(wrong, R.id.gesture_container);
        for (int i = 0; i < 4; i++) {
            // Too-short drawings count as wrong attempts too; after four of them the screen
            // answers 2008 with result 2.
            draw(grid, 1, 2, 3);
            wait(1300);
        }
        assertResult(wrong, 2008, 2, "v");

        GestureVerifyActivity back = start(GestureVerifyActivity.class, started.intent);
        // Back on the verify screen answers 2009 with result 3.
        back.onBackPressed();
        assertResult(back, 2009, 3, "v");

        GestureVerifyActivity change = start(GestureVerifyActivity.class, started.intent);
        // Choosing to change the login answers 2004 with result 2.
        change.findViewById(R.id.tv_change_login).performClick();
        idle(); // Butter Knife's click debouncing re-enables clicks from the main looper
        assertResult(change, 2004, 2, "v");
    }

    @Test
    public void welcomeActivityHandsTheVerifyResultToThePage() throws Exception {
        WelcomeActivity welcome = welcomeOnMainPage();
        nativeJs().frontNativeValidator("w");
        IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);
        // WelcomeActivity forwards a verify result the same way MainWebActivity does: code 2009
        // with result 3 reaches the page's w callback.
        shadowOf(welcome).receiveResult(started.intent, 2009,
                new Intent().putExtra("result", 3).putExtra("asyncReqId", "w"));
        idle();

        assertEquals("w", lastCallback()[0]);
        assertEquals("{\"result\":3}", decode(lastCallback()[1]));
    }

    @Test
    public void gridCountsADotOnceAndClearsAfterTheDelay() {
        EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        final List<String> codes = new ArrayList<>();
        // The listener records each completed gesture's code, so the test can count completions.
        GestureContentView view = new GestureContentView(activity, false, "", new GestureDrawline.GestureListener() {
            @Override
            public void onGestureStart() {
            }

            @Override
            public void onGestureComplete(String gesture) {
                codes.add(gesture);
            }

            @Override
            public void onGestureError() {
            }
        });
        // Attaching the grid to the activity's content frame gives it a layout, so the dots have
        // positions to aim at.
        view.setParentView((FrameLayout) activity.findViewById(android.R.id.content));
        wait(100);

        // Returning to dots 1 and 2 adds nothing, so 1,2,1,2,5,9 yields 1259.
        draw(view, 1, 2, 1, 2, 5, 9);
        assertEquals("1259", codes.get(0));
        // A gesture drawn before the grid is cleared produces no completion.
        draw(view, 3, 6, 9, 8);
        assertEquals("no gesture before the grid is cleared", 1, codes.size());

        // After 499 ms dot 1 still shows the pressed drawable; at 500 ms it is back to normal, and
        // the grid accepts new gestures again.
        view.clearWithDelay(500);
        wait(499);
        assertEquals(R.drawable.gesture_node_pressed,
                shadowOf(((ImageView) view.getChildAt(0)).getDrawable()).getCreatedFromResId());
        wait(1);
        assertEquals(R.drawable.gesture_node_normal,
                shadowOf(((ImageView) view.getChildAt(0)).getDrawable()).getCreatedFromResId());
        draw(view, 3, 6, 9, 8);
        assertEquals("3698", codes.get(1));
    }
}

/*
 * Checks base activity and fragment behaviour. A WebViewActivity hides the soft keyboard when a
 * touch lands outside the focused field, and shows and hides a LoadingDialog. A BaseFragment keeps
 * its first view across detach and attach.
 */
package cn.com.talvovo.mapp.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.com.talvovo.mapp.AppTestCase;
import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.ui.EmptyActivity;
import cn.com.talvovo.mapp.ui.WebViewActivity;
import cn.com.talvovo.mapp.widget.LoadingDialog;

public class BaseClassesTest extends AppTestCase {

    /**
     * Counts initViews calls so the test can prove the view is built only once.
     */
    public static class SampleFragment extends BaseFragment {
        int initialised;

        @Override
        protected int getLayoutResId() {
            return R.layout.activity_empty;
        }

        @Override
        protected void initViews(View rootView) {
            initialised++;
        }

        @Override
        protected void loadData(String... params) {
        }
    }

    /**
     * Sends only an ACTION_DOWN at window coordinates, which is enough for the activity's touch
     * check. The result is whatever the dispatch returned.
     */
    private static boolean touch(android.app.Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void toolbarActivityHidesTheKeyboardOnATouchOutsideAndShowsLoading() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "about:blank").putExtra("title", "t")).setup().get();
        EditText field = new EditText(activity);
        ((ViewGroup) activity.findViewById(R.id.root_container)).addView(field, 0);
        // Runs the pending layout so the field has a position and size before they are read.
        idle();
        field.requestFocus();
        // Robolectric answers getCurrentFocus from its shadow
        shadowOf(activity).setCurrentFocus(field);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        int[] at = new int[2];
        field.getLocationInWindow(at);

        // A touch in the middle of the field must leave the keyboard open.
        touch(activity, at[0] + field.getWidth() / 2f, at[1] + field.getHeight() / 2f);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A touch 50 px below the field is outside it and must close the keyboard.
        touch(activity, at[0] + field.getWidth() / 2f, at[1] + field.getHeight() + 50);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        activity.showLoading();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.hideLoading();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fragmentInflatesItsViewOnceAndShowsLoading() {
        FragmentActivity host = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        SampleFragment fragment = new SampleFragment();
        // commitNow applies each transaction at once, so the view can be read right after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View first = fragment.getView();
        // Detach and attach normally rebuild a fragment's view. The same instance and a single
        // initViews call show the base class keeps and reuses it.
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();

        assertSame(first, fragment.getView());
        assertEquals(1, fragment.initialised);
        fragment.showLoading();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        fragment.hideLoading();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

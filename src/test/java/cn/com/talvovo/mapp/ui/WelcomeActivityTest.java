package cn.com.talvovo.mapp.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.talvovo.mapp.R;
import cn.com.talvovo.mapp.TalvovoApplication;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void launcherStartsThroughTheApplicationAndShowsItsLayout() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof TalvovoApplication);
        assertNotNull(activity.findViewById(R.id.welcome_root));
    }
}

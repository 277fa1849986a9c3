package br.com.jaldazo.msitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Screens that close: ActivityFinish at once, the version screen on its Close button. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFinishTest {

    @Test
    public void finishScreenClosesAtOnce() {
        assertTrue(Robolectric.buildActivity(ActivityFinish.class).setup().get().isFinishing());
    }

    @Test
    public void versionScreenShowsTheVersionAndCloseClosesIt() {
        ActivityLauncherInformation info = Robolectric.buildActivity(ActivityLauncherInformation.class).setup().get();
        assertEquals("Versão 3.306-Mobile-117.108.r2_sit6s-demo", ((TextView) info.findViewById(R.id.tvInfo)).getText().toString());
        assertFalse(info.isFinishing());
        info.findViewById(R.id.btnClose).performClick();
        assertTrue(info.isFinishing());
    }
}

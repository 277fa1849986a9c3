/*
 * Checks with Robolectric that ActivityIdle, when started with the acessibilidadeVisual extra,
 * doubles the font scale, resolves colorPrimary to opaque black and handles touches through the
 * text-to-speech reader. A first tap speaks the view's description and a second tap on the same
 * view clicks it. The @Before method clears the reader's static state so each test builds its own
 * engine. The test then fires that engine's init listener by hand, first with no language
 * available, which opens the error screen, and then with the device language available.
 */
package br.com.jaldazo.msitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Locale;

/** Visual accessibility: larger font, high contrast, one tap reads the view aloud, a double tap clicks. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAccessibilityTest {

    /** The reader is a process-wide singleton; each test starts without one, as a new process does. */
    @Before
    public void newReader() throws Exception {
        // The field is private, so reflection is needed; on a static field, set takes null as its
        // target object.
        Field instance = MyTextToSpeech.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Cleared together with the instance, so a flag left over from an earlier test cannot
        // carry into this one.
        MyTextToSpeech.initialized = false;
    }

    /**
     * A down event and an up event 20 ms later at the same point make one short tap; downAt sets
     * both event times, so the caller controls the gap between taps.
     */
    private static void touch(View view, long downAt) {
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt + 20, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void tapReadsTheViewAloudAndDoubleTapClicks() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivityIdle.class).putExtra("acessibilidadeVisual", true);
        ActivityIdle idle = Robolectric.buildActivity(ActivityIdle.class, start).setup().get();
        // A delta of 0 demands exactly 2, not a rounded value.
        assertEquals(2f, idle.getResources().getConfiguration().fontScale, 0f);
        TypedValue primary = new TypedValue();
        idle.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        // The long literal is compared against primary.data, which is an int; 0xFF000000 is black
        // with full alpha.
        assertEquals(0xFF000000, primary.data);

        // the engine lacks the device language: the screen says so
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // No locale has been made available yet, so this first init is expected to open
        // MyActivityMensagem with the not-supported text.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Intent error = shadowOf(idle).getNextStartedActivity();
        assertEquals(MyActivityMensagem.class.getName(), error.getComponent().getClassName());
        assertEquals(idle.getString(R.string.strTTSLanguageNotSupported), error.getStringExtra("message"));

        // Once the default locale is made available, a second onInit lets the reader start.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        View venda = idle.findViewById(R.id.btnVenda);
        long now = SystemClock.uptimeMillis();
        // The first tap only speaks the label, the role and the hint; the next assert checks that
        // no screen was started.
        touch(venda, now);
        assertEquals("Venda botão toque duas vezes para ativar", shadowOf(engine).getLastSpokenText());
        assertNull(shadowOf(idle).getNextStartedActivity());

        // The second tap's down comes 100 ms after the first, which is close enough to count as a
        // double tap and click Venda, starting ActivityClisitef with modalidade "0".
        touch(venda, now + 100);
        Intent sale = shadowOf(idle).getNextStartedActivity();
        assertEquals(ActivityClisitef.class.getName(), sale.getComponent().getClassName());
        assertEquals("0", sale.getStringExtra("modalidade"));
    }
}

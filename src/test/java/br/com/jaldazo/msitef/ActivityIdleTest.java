/*
 * Opens ActivityIdle with a message for the user and checks that an alert shows it. Then it
 * presses each button and menu item and checks the screen started, with its modalidade and
 * acessibilidadeVisual extras. The accessibility menu item flips the flag stored in Config, so the
 * reprint button pressed afterwards passes "1" instead of "0".
 */
package br.com.jaldazo.msitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.jaldazo.msitef.model.Config;

/** Operator home: buttons and menu items start their functions; a message from the caller shows. */
@RunWith(RobolectricTestRunner.class)
public class ActivityIdleTest {

    @Test
    public void buttonsAndMenuStartTheirFunctionsAndTheMessageShows() {
        // The message is shown only when SHOW_MSG_FOR_USER is true and MSG_FOR_USER carries the
        // text.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivityIdle.class)
                .putExtra("SHOW_MSG_FOR_USER", true).putExtra("MSG_FOR_USER", "Pinpad removido");
        ActivityIdle idle = Robolectric.buildActivity(ActivityIdle.class, start).setup().get();
        assertEquals("Pinpad removido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        idle.findViewById(R.id.btnVenda).performClick();
        assertStarts(idle, ActivityClisitef.class, "0", "0");
        idle.findViewById(R.id.btnCancelamento).performClick();
        assertStarts(idle, ActivityClisitef.class, "200", "0");
        shadowOf(idle).clickMenuItem(R.id.mnAdministrativo);
        // The administrative item starts modalidade 110 with no acessibilidadeVisual extra at all,
        // unlike the buttons.
        assertStarts(idle, ActivityClisitef.class, "110", null);
        shadowOf(idle).clickMenuItem(R.id.mnInfo);
        assertEquals(ActivityAuthInfo.class.getName(), shadowOf(idle).getNextStartedActivity().getComponent().getClassName());

        // the accessibility item toggles the stored setting, which the next function receives
        shadowOf(idle).clickMenuItem(R.id.check_accessibility);
        // The flag is read back from the stored Config, not from the screen.
        assertTrue(new Config(idle).isVisualAccessibility());
        idle.findViewById(R.id.btnReimpressao).performClick();
        assertStarts(idle, ActivityClisitef.class, "114", "1");
    }

    /**
     * getNextStartedActivity removes intents in the order they were started, so each call here
     * must follow exactly one start.
     */
    private static void assertStarts(Activity from, Class<?> screen, String modalidade, String acessibilidade) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(modalidade, next.getStringExtra("modalidade"));
        assertEquals(acessibilidade, next.getStringExtra("acessibilidadeVisual"));
    }
}

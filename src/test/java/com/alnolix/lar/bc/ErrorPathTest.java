/*
 * Checks that the pinpad refuses calls it cannot take by returning a status code at once: commands
 * before open, a second open, and display text of the wrong shape. Each test gets a fresh fixture
 * and closes it afterwards.
 */
package com.alnolix.lar.bc;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The state and input checks the pinpad makes before it queues a command. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathTest {
    /**
     * A new fixture for each test, so a pinpad opened in one test is never open in the next.
     */
    private PinpadFixture f;

    @Before
    public void setUp() {
        f = new PinpadFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    @Test
    public void commandsNeedAnOpenPinpad() {
        // Both a handler-style command and a direct table-load call give PP_NOTOPEN, because setUp
        // does not open the pinpad.
        assertEquals(Pinpad.PP_NOTOPEN, f.pinpad.getInfo("00", h -> { }));
        assertEquals(Pinpad.PP_NOTOPEN, f.pinpad.tableLoadInit("00" + PinpadFixture.TIMESTAMP));
    }

    @Test
    public void openTwiceIsRefused() throws Exception {
        f.open();
        // The fixture's open already succeeded, so this second open returns PP_ALREADYOPEN from
        // the call itself.
        assertEquals(Pinpad.PP_ALREADYOPEN, f.pinpad.open(h -> { }));
    }

    @Test
    public void displayNeedsThirtyTwoCharacters() throws Exception {
        f.open();
        // "CURTO" has 5 characters; display is refused unless it gets the full 32.
        assertEquals(Pinpad.PP_INVPARM, f.pinpad.display("CURTO", h -> { }));
    }

    @Test
    public void displayExNeedsADigitSize() throws Exception {
        f.open();
        // The input starts with the three-character field "0A5", and its A is not a digit, so the
        // whole call is refused.
        assertEquals(Pinpad.PP_INVPARM, f.pinpad.displayEx("0A5HELLO", h -> { }));
    }
}

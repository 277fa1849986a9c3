/*
 * Runs the pinpad's general commands on an opened fixture and checks what the reader shows or
 * reports. The abort tests start a card read, wait for the insert prompt, then abort it or inject
 * a late cancel answer into EventQueue, and check whether the read finishes.
 */
package com.alnolix.lar.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.bc.rua.Parameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import platform.com.ingenico.lar.bc.core.EventQueue;
import platform.com.ingenico.lar.bc.core.events.CardResponse;

/** Open, close, abort, information, display, key and event jobs over the bonded reader. */
@RunWith(RobolectricTestRunner.class)
public class PinpadServiceTest {
    private PinpadFixture f;

    @Before
    public void setUp() throws Exception {
        f = new PinpadFixture();
        f.open();
    }

    @After
    public void tearDown() {
        f.close();
    }

    @Test
    public void closeShowsTheMessageAndCloses() throws Exception {
        // The 32 characters are two 16-character lines.
        PinpadOutput out = f.run(h -> f.pinpad.close("PINPAD          FECHADO         ", h));
        assertEquals("CLO", out.getCommand());
        assertEquals(0, out.getResultCode());
        // Each 16-character line is shown padded to 21 columns, so the reader shows 42 characters.
        assertEquals("PINPAD               FECHADO              ", f.reader.display());
        // After close, commands are refused again with PP_NOTOPEN.
        assertEquals(Pinpad.PP_NOTOPEN, f.pinpad.getInfo("00", h -> { }));
    }

    @Test
    public void abortCancelsTheCardWait() throws Exception {
        f.loadTables();
        String input = PinpadFixture.getCardInput("000000001000", PinpadFixture.TIMESTAMP);
        PinpadFixture.Started read = f.start(h -> f.pinpad.getCard(input, h));
        // The prompt means the read is waiting for a card, so the abort hits a command in
        // progress.
        PinpadFixture.waitUntil(() -> f.shown.contains("2:InsertOrSwipeCard"));
        f.pinpad.abort();
        assertTrue(f.aborted);
        // Abort must also free the reader, which otherwise stays busy waiting for the card.
        PinpadFixture.waitUntil(() -> !f.reader.busy());
        // The aborted read reports no output to its handler.
        assertFalse(read.finished());
        f.reader.insert(PinpadFixture.mastercard());
        // A new read on the same pinpad works and returns 0 once a card is inserted.
        assertEquals(0, f.run(h -> f.pinpad.getCard(input, h)).getResultCode());
    }

    @Test
    public void aLateCancelAnswerLeavesTheWaitingReadGoingOn() throws Exception {
        f.loadTables();
        String input = PinpadFixture.getCardInput("000000001000", PinpadFixture.TIMESTAMP);
        PinpadFixture.Started read = f.start(h -> f.pinpad.getCard(input, h));
        PinpadFixture.waitUntil(() -> f.shown.contains("2:InsertOrSwipeCard"));
        // A cancel error for EMVStartTransaction, posted as if the reader sent it late, while no
        // cancel was requested.
        Map<Parameter, Object> late = new HashMap<>();
        late.put(Parameter.Command, "EMVStartTransaction");
        late.put(Parameter.ResponseCode, "Error");
        late.put(Parameter.ErrorCode, "CommandCancelledUponReceiptOfACancelWaitCommand");
        EventQueue.INSTANCE.post(new CardResponse(late, null, null));
        f.reader.insert(PinpadFixture.mastercard());
        // The read ignores that answer and still finishes with 0 when the card arrives.
        assertEquals(0, read.await().getResultCode());
    }

    @Test
    public void getInfo00() throws Exception {
        PinpadOutput out = f.run(h -> f.pinpad.getInfo("00", h));
        assertEquals(0, out.getResultCode());
        // Fixed-width fields: 20, 19, then "C" at 39, 19, then "@" at 59, 4, 16 and 20 characters.
        String expected = String.format("%-20s%-19s%s%-19s%s%-4s%-16s%-20s", "EXAMPLEPAY", "MOB6500;256KB", "C",
                f.reader.firmwareVersion + "." + f.reader.firmwareFlag, "@", "1.08", "4.14", f.reader.serialNumber);
        assertEquals(expected, out.getResult());
    }

    @Test
    public void displayShowsTwoLines() throws Exception {
        assertEquals(0, f.run(h -> f.pinpad.display("VALOR R$ 10,00  CONFIRME?       ", h)).getResultCode());
        // As with close, each 16-character line becomes a 21-column line on the reader.
        assertEquals("VALOR R$ 10,00       CONFIRME?            ", f.reader.display());
    }

    @Test
    public void displayExShowsEachLine() throws Exception {
        assertEquals(0, f.run(h -> f.pinpad.displayEx("018APROVADA\r\nOBRIGADO", h)).getResultCode());
        // The lines are split at CR LF, and each is padded to 21 columns.
        assertEquals(String.format("%-21s%-21s", "APROVADA", "OBRIGADO"), f.reader.display());
    }

    @Test
    public void getKeyReportsTheKeyPressed() throws Exception {
        // The key is pressed before getKey runs, and CANCEL is reported as the result code
        // PP_CANCEL.
        f.reader.press("CANCEL");
        assertEquals(Pinpad.PP_CANCEL, f.run(f.pinpad::getKey).getResultCode());
    }

    @Test
    public void checkEventSeesTheInsertedCard() throws Exception {
        f.reader.insert(PinpadFixture.mastercard());
        // The card is already in, so checkEvent "0010" reports "21" without waiting.
        PinpadOutput out = f.run(h -> f.pinpad.checkEvent("0010", h));
        assertEquals(0, out.getResultCode());
        assertEquals("21", out.getResult());
    }
}

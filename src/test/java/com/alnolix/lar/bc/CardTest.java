/*
 * Tests the BC Pinpad API directly through PinpadFixture: table loading, the card jobs getCard,
 * goOnChip, finishChip and removeCard, and resuming a get card held for expired tables. setUp
 * opens the pinpad and tearDown closes it; tests share the fixture's reader, menu answer and the
 * list of shown prompts. A job runs either through f.run, which gives its output, or through
 * f.start, whose Started handle the test checks with finished and await while it works the reader.
 * Results are compared as the fixed-width strings the API returns, often built with pad.
 */
package com.alnolix.lar.bc;

import static com.alnolix.lar.bc.PinpadFixture.pad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.device.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Table load and the card jobs: get card, go on chip, finish chip, remove card. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
    private static final String PAN = "5413330089600010";
    /**
     * The PIN block is encrypted under this key; goOnChip receives it encrypted under the master
     * key.
     */
    private static final String SESSION_KEY = "00112233445566778899AABBCCDDEEFF";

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

    private PinpadOutput getCard(String amount) throws InterruptedException {
        return f.run(h -> f.pinpad.getCard(PinpadFixture.getCardInput(amount, PinpadFixture.TIMESTAMP), h));
    }

    @Test
    public void tableLoadStoresTheTimestamp() {
        f.loadTables();
        // After a load, the stored timestamp for acquirer 00 is the loaded one.
        PinpadOutput out = f.pinpad.getTimeStamp("00");
        assertEquals(0, out.getResultCode());
        assertEquals(PinpadFixture.TIMESTAMP, out.getResult());
        // An init with the stored timestamp answers 0, where an init before any load answers 20.
        assertEquals(0, f.pinpad.tableLoadInit("00" + PinpadFixture.TIMESTAMP));
    }

    @Test
    public void getCardSelectsAmongTwoApplications() throws Exception {
        f.loadTables();
        // Menu answer 1 picks the second entry, so the second application is chosen.
        f.menuChoice = 1;
        f.reader.insert(new Card(PAN, "301231", "SILVA/JOAO", "201").caKeyIndex("F1")
                .app(PinpadFixture.MASTERCARD, "MASTERCARD", "01").app(PinpadFixture.MAESTRO, "MAESTRO", "02"));
        PinpadOutput out = getCard("000000001000");
        assertEquals(0, out.getResultCode());
        assertEquals(pad("MASTERCARD", 16, ' '), f.menu[0]);
        assertEquals(pad("MAESTRO", 16, ' '), f.menu[1]);
        // Track 2 length 32 is the 16-digit PAN, '=', expiry 301231 as 3012, service code 201 and
        // eight zeros, padded to 37.
        assertEquals("03" + "0" + "01" + "01" + "02" + "00" + pad("", 76, ' ')
                + "32" + pad(PAN + "=301220100000000", 37, ' ') + "000" + pad("", 104, ' ')
                + "16" + pad(PAN, 19, ' ') + "01" + pad("MAESTRO", 16, ' ') + "201" + pad("SILVA/JOAO", 26, ' ')
                + "301231" + "00" + pad("", 19 + 8, ' ') + "076" + "000", out.getResult());
    }

    @Test
    public void getCardReadsASwipedCard() throws Exception {
        f.loadTables();
        String pan = "4761739001010010";
        f.reader.swipe(new Card(pan, "281130", "SOUZA/MARIA", "101"));
        PinpadOutput out = getCard("000000001000");
        assertEquals(0, out.getResultCode());
        // A swipe leaves the application, expiry and trailing chip fields blank; only track 2, the
        // PAN and the name come from the stripe.
        assertEquals("00" + "0" + "  " + "00" + "  " + "00" + pad("", 76, ' ')
                + "32" + pad(pan + "=281110100000000", 37, ' ') + "000" + pad("", 104, ' ')
                + "16" + pad(pan, 19, ' ') + pad("", 2 + 16 + 3, ' ') + pad("SOUZA/MARIA", 26, ' ')
                + pad("", 6, ' ') + "00" + pad("", 19 + 8 + 3, ' ') + "000", out.getResult());
    }

    @Test
    public void getCardWithoutCaKeysInTheTables() throws Exception {
        assertEquals(20, f.pinpad.tableLoadInit("00" + PinpadFixture.TIMESTAMP));
        assertEquals(0, f.pinpad.tableLoadRec("01" + PinpadFixture.aid("01", PinpadFixture.MASTERCARD, "MASTERCARD")));
        assertEquals(0, f.pinpad.tableLoadEnd());
        f.reader.swipe(new Card("4761739001010010", "281130", "SOUZA/MARIA", "101"));
        // Tables with an application but no CA key still let a swiped card be read.
        assertEquals(0, getCard("000000001000").getResultCode());
    }

    @Test
    public void aContactlessLimitThatIsNotHexOffersNoTap() throws Exception {
        assertEquals(20, f.pinpad.tableLoadInit("00" + PinpadFixture.TIMESTAMP));
        // TCC R, zero amount not allowed, contactless mode 1, transaction limit 0000ZZZZ
        String aid = PinpadFixture.aid("01", PinpadFixture.MASTERCARD, "MASTERCARD").replace("R0000000000", "R010000ZZZZ");
        assertEquals(0, f.pinpad.tableLoadRec("01" + aid));
        assertEquals(0, f.pinpad.tableLoadEnd());
        PinpadFixture.Started read = f.start(h -> f.pinpad.getCard(PinpadFixture.getCardInput("000000001000", PinpadFixture.TIMESTAMP), h));
        // Waits for either prompt; only the insert-or-swipe one may appear, since the tap is not
        // offered for this limit.
        PinpadFixture.waitUntil(() -> f.shown.contains("2:InsertOrSwipeCard") || f.shown.contains("1:WaitChipSwipeAndTap"));
        assertTrue(f.shown.toString(), f.shown.contains("2:InsertOrSwipeCard"));
        f.reader.insert(PinpadFixture.mastercard());
        // The read still completes once a chip card is inserted.
        assertEquals(0, read.await().getResultCode());
    }

    @Test
    public void goOnChipWithPinThenFinishChip() throws Exception {
        f.loadTables();
        f.reader.injectMasterKey("00030001", PinpadFixture.MASTER_KEY);
        f.reader.insert(PinpadFixture.mastercard().pin("1234", Card.Cvm.ONLINE_PIN));
        assertEquals(0, getCard("000000015000").getResultCode());
        // The keys are pressed before goOnChip runs, so it can finish without the test keying the
        // PIN.
        f.reader.press("1", "2", "3", "4", "ENTER");
        String input = "000000015000" + "000000000000" + "0" + "0" + "1" + "1" + "00"
                + PinpadFixture.tdes(PinpadFixture.MASTER_KEY, SESSION_KEY, true)
                + "0" + "00000000" + "00" + "00000000" + "00" + "000";
        PinpadOutput goc = f.run(h -> f.pinpad.goOnChip(input, "0069F279F269F36", "000", h));
        assertEquals(0, goc.getResultCode());
        // online, online PIN; the PIN block is ISO format 0 of 1234 and the PAN under the session key
        String pinBlock = goc.getResult().substring(6, 22);
        // ISO format 0 worked through: PIN field 041234FFFFFFFFFF XOR PAN field 0000333008960001
        // (12 digits before the check digit) gives 041207CFF769FFFE.
        assertEquals("041207CFF769FFFE", PinpadFixture.tdes(SESSION_KEY, pinBlock, false));
        // The 20 zeros follow the PIN block; 020 is the byte count of the three tags, 8+22+10 = 40
        // hex characters.
        assertTrue(goc.getResult(), goc.getResult().matches("200001" + pinBlock + "0{20}"
                + "020" + "9F270180" + "9F2608[0-9A-F]{16}" + "9F36020001" + "000"));
        PinpadOutput fnc = f.run(h -> f.pinpad.finishChip("0" + "0" + "00" + "000" + "000", "0029F27", h));
        assertEquals(0, fnc.getResultCode());
        // finishChip returns the one tag asked for, 9F27, with its 4-byte length 004.
        assertEquals("0" + "004" + "9F270140" + "00" + "000", fnc.getResult());
    }

    @Test
    public void removeCardWaitsForTheCard() throws Exception {
        f.reader.insert(PinpadFixture.mastercard());
        PinpadFixture.Started rmc = f.start(h -> f.pinpad.removeCard("RETIRE O CARTAO                 ", h));
        PinpadFixture.waitUntil(() -> f.shown.contains("0:RETIRE O CARTAO                 "));
        // The job stays unfinished while the card is still in the reader.
        assertFalse(rmc.finished());
        f.reader.remove();
        assertEquals(0, rmc.await().getResultCode());
        // The message stays on the reader's display after the card is gone.
        assertEquals("RETIRE O CARTAO                 ", f.reader.display());
    }

    @Test
    public void expiredTablesAreResumedAfterLoad() throws Exception {
        f.loadTables();
        f.reader.insert(PinpadFixture.mastercard());
        String newer = "2401160800";
        // A timestamp newer than the loaded tables makes getCard end with PP_TABEXP.
        PinpadFixture.Started read = f.start(h -> f.pinpad.getCard(PinpadFixture.getCardInput("000000001000", newer), h));
        PinpadOutput out = read.await();
        assertEquals(Pinpad.PP_TABEXP, out.getResultCode());
        // Polls until the held read is there to resume; before the new load resumeGetCard answers
        // PP_TABEXP.
        PinpadFixture.waitUntil(() -> f.pinpad.resumeGetCard() == Pinpad.PP_TABEXP);
        f.loadTables(newer);
        assertEquals(0, f.pinpad.resumeGetCard());
        // Resuming gives the same Started handle a second output, now the card read with result 0.
        out = read.await();
        assertEquals(0, out.getResultCode());
        assertTrue(out.getResult(), out.getResult().startsWith("03001010100"));
    }
}

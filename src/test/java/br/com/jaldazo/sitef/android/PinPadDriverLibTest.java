/*
 * Exercises the library driver that PinPadCtrl returns for the reader's address, sending ABECS
 * frames through AbecsHost and checking the reply frames while the simulated Reader plays the card
 * and the keys. setUp switches the reader on, pairs it among other devices, builds the driver and
 * wraps it in a host; tearDown closes the pinpad with CLO after every test. Most tests open, load
 * tables (TLI, two TLR records, TLE) and then drive GCR, GOC, GKY, CAN or NAK, accepting NTM
 * notification frames that arrive before a command's reply. One test swaps in a recreated activity
 * and answers the application menu through Robolectric's dialog shadow.
 */
package br.com.jaldazo.sitef.android;

import static br.com.jaldazo.sitef.android.AbecsHost.ACK;
import static br.com.jaldazo.sitef.android.AbecsHost.frame;
import static br.com.jaldazo.sitef.android.AbecsHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.device.Card;
import com.valnetia.roamreaderunifiedapi.device.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library drivers: MOB65 readers through the BC library (as PinPadCtrl makes it), and APOS. */
@RunWith(RobolectricTestRunner.class)
public class PinPadDriverLibTest {
    private Reader reader;
    private AbecsHost host;
    /**
     * Kept so a test can change the activity and then build another driver from the same
     * configuration.
     */
    private CliSiTefI clisitef;

    @Before
    public void setUp() {
        // The reader is on at the same address that is paired and configured, so the driver built
        // below finds it.
        reader = Reader.switchOn(AbecsHost.MOB65, "MOB6500");
        AbecsHost.pair("00:11:22:33:44:55", "PAX-D180", AbecsHost.MOB65, "MOB65-0001");
        clisitef = AbecsHost.cliSiTef(AbecsHost.MOB65, "ANDROID_BT", null);
        IPinPadDriver driver = new PinPadCtrl(clisitef).criaDriver();
        // With this address and ANDROID_BT, PinPadCtrl must hand out the library driver, not the
        // plain Bluetooth one.
        assertTrue(driver instanceof PinPadDriverLibBc);
        host = new AbecsHost(driver);
    }

    @After
    public void tearDown() {
        // CLO with a blank 32-character message; its reply is read and dropped so the next test
        // starts on a closed pinpad.
        host.send(frame("CLO", AbecsHost.pad("", 32, ' ')));
        host.reply(2000);
    }

    private void openWithTables() {
        // OPN must be acknowledged before its reply frame is read.
        assertEquals(ACK, (byte) host.send(frame("OPN")));
        // SYN OPN000 ETB and the ABECS CRC of "OPN000" ETB
        assertArrayEquals(new byte[]{0x16, 'O', 'P', 'N', '0', '0', '0', 0x17, 0x77, 0x5E}, host.reply(2000));
        loadTables();
    }

    private void loadTables() {
        host.send(frame("TLI", "00" + AbecsHost.TIMESTAMP));
        // The reply status is 020, the same code tableLoadInit returns on a fresh table at the
        // library level.
        assertEquals("<SYN>TLI020<ETB>[13D9]", text(host.reply(2000)));
        host.send(frame("TLR", "01" + AbecsHost.aid()));
        // send calls flush before each multi-byte frame, so only the reply to the second record is
        // read below.
        host.send(frame("TLR", "01" + AbecsHost.capk()));
        assertEquals("<SYN>TLR000<ETB>[951C]", text(host.reply(2000)));
        host.send(frame("TLE"));
        assertEquals("<SYN>TLE000<ETB>[F692]", text(host.reply(2000)));
    }

    @Test
    public void openGetCardCloseFrames() {
        openWithTables();
        // The card is swiped before GCR is sent, so the read finds it at once.
        reader.swipe(new Card("4761739001010010", "281130", "SOUZA/MARIA", "101"));
        assertEquals(ACK, (byte) host.send(frame("GCR", AbecsHost.getCard("000000001000"))));
        byte[] gcr = host.reply(30000);
        // Only framing and CRC are checked for the whole frame; the content checks below cover
        // just its start and the track 2 field.
        assertTrue(AbecsHost.crcOk(gcr));
        assertTrue(text(gcr), text(gcr).startsWith("<SYN>GCR000342000  00  00 "));
        // Track 2 length 32 is the 16-digit PAN, '=', then 15 characters: expiry 281130 gives
        // 2811, service code 101, then eight zeros.
        assertTrue(text(gcr), text(gcr).contains(" 324761739001010010=281110100000000 "));

        assertEquals(ACK, (byte) host.send(frame("CLO", AbecsHost.pad("BEM VINDO", 32, ' '))));
        assertEquals("<SYN>CLO000<ETB>[9E03]", text(host.reply(2000)));
    }

    @Test
    public void notificationArrivesAsNtmFrame() {
        openWithTables();
        // The inserted card asks for online PIN, so a master key must be in the reader before GOC.
        reader.injectMasterKey("00030001", "0123456789ABCDEFFEDCBA9876543210");
        reader.insert(new Card("5413330089600010", "301231", "SILVA/JOAO", "201")
                .app(AbecsHost.MASTERCARD, "MASTERCARD", "01").caKeyIndex("F1").pin("1234", Card.Cvm.ONLINE_PIN));
        host.send(frame("GCR", AbecsHost.getCard("000000015000")));
        // replyAfter accepts the processing notification or none, then requires the GCR reply.
        assertTrue(replyAfter("<SYN>NTM000011PROCESSANDO<ETB>[F44F]").startsWith("<SYN>GCR000"));
        // online PIN under master key 00: the pinpad asks for the PIN and waits for it
        assertEquals(ACK, (byte) host.send(frame("GOC", "000000015000" + "000000000000" + "0" + "0" + "1" + "1" + "00"
                + AbecsHost.pad("", 32, '0') + "0" + "00000000" + "00" + "00000000" + "00" + "000", "0069F279F269F36", "000")));
        assertEquals("<SYN>NTM000016SOLICITE_A_SENHA<ETB>[B5A2]", text(host.reply(30000)));
        // No further frame within 300 ms: GOC has no reply until the PIN is keyed.
        assertNull(host.reply(300));
        reader.press("1", "2", "3", "4", "ENTER");
        // each digit keyed shows the prompt again
        assertTrue(replyAfter("<SYN>NTM000016SOLICITE_A_SENHA<ETB>[B5A2]").startsWith("<SYN>GOC000"));
    }

    /** The command's reply; a notification sent while it ran may come first, unless it came with the reply. */
    private String replyAfter(String notification) {
        // A timeout makes reply return null, which text rejects with an exception, failing the
        // test.
        String r = text(host.reply(30000));
        // Every notification before the reply must equal the expected one; the loop ends at the
        // first frame that is not NTM and returns it.
        for (; r.startsWith("<SYN>NTM"); r = text(host.reply(30000))) assertEquals(notification, r);
        return r;
    }

    @Test
    public void nakReplaysTheReplyAndCanAborts() {
        host.send(frame("OPN"));
        byte[] opn = host.reply(2000);
        // A raw NAK with no readCtrl after it must make the driver send the same reply frame
        // again, byte for byte.
        host.driver.write(new byte[]{AbecsHost.NAK});
        assertArrayEquals(opn, host.reply(2000));

        assertEquals(ACK, (byte) host.send(frame("GKY")));
        // GKY waits for a key, so nothing comes within 300 ms; CAN then aborts it and is answered
        // with EOT instead of ACK.
        assertNull(host.reply(300));
        assertEquals(AbecsHost.EOT, (byte) host.send(new byte[]{AbecsHost.CAN}));
        // After the abort the pinpad still takes commands: CLO is acknowledged and replies 000.
        assertEquals(ACK, (byte) host.send(frame("CLO", AbecsHost.pad("", 32, ' '))));
        assertEquals("<SYN>CLO000<ETB>[9E03]", text(host.reply(2000)));
    }

    @Test
    public void cardReadResumedAfterATableLoadReturnsTheCard() {
        host.send(frame("OPN"));
        host.reply(2000);
        host.send(frame("GCR", AbecsHost.getCard("000000001000")));
        // GCR before any table load replies with status 020 and holds the read for resuming.
        assertTrue(text(host.reply(30000)).startsWith("<SYN>GCR020"));
        loadTables();
        // The card is swiped only after the load, so the resumed read is what finds it.
        reader.swipe(new Card("4761739001010010", "281130", "SOUZA/MARIA", "101"));
        // GCR without parameters resumes the read that waited for the tables
        assertEquals(ACK, (byte) host.send(frame("GCR")));
        String gcr = text(host.reply(30000));
        assertTrue(gcr, gcr.startsWith("<SYN>GCR000"));
        assertTrue(gcr, gcr.contains(" 324761739001010010=281110100000000 "));
    }

    @Test
    public void readCtrlWithNothingToReadIsIncomplete() {
        host.driver.flush();
        // After flush no byte is pending, so the 300 ms read ends incomplete rather than with a
        // value or an error.
        assertFalse(host.driver.readCtrl(300).complete);
    }

    @Test
    public void aRecreatedActivityGetsTheNotificationsAndTheApplicationMenu() throws InterruptedException {
        // the host activity is recreated: the next driver is made with the new one
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        clisitef.setActivity(recreated);
        // Replacing host also makes tearDown close through the new driver.
        host = new AbecsHost(new PinPadCtrl(clisitef).criaDriver());
        openWithTables();
        // Two applications on the chip make the library ask which one to use, shown as an
        // AlertDialog.
        reader.insert(new Card("5413330089600010", "301231", "SILVA/JOAO", "201").caKeyIndex("F1")
                .app(AbecsHost.MASTERCARD + "01", "MASTERCARD", "01").app(AbecsHost.MASTERCARD + "02", "MAESTRO", "02"));
        host.send(frame("GCR", AbecsHost.getCard("000000001000")));
        assertEquals("<SYN>NTM000011PROCESSANDO<ETB>[F44F]", text(host.reply(30000)));
        AlertDialog menu = null;
        // The menu appears asynchronously, so the test polls up to 600 times 50 ms (30 s), idling
        // the main looper each time so the dialog gets shown.
        for (int i = 0; i < 600 && (menu = ShadowAlertDialog.getLatestAlertDialog()) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The dialog's context wraps the recreated activity, not the one set up first.
        assertSame(recreated, ((ContextWrapper) menu.getContext()).getBaseContext());
        // Item 1 is the second application, which the selection notification and the GCR reply
        // must then name.
        shadowOf(menu).clickOnItem(1);
        String gcr = replyAfter("<SYN>NTM000020SELECIONADO: MAESTRO<ETB>[D36E]");
        assertTrue(gcr, gcr.startsWith("<SYN>GCR000") && gcr.contains(" 01MAESTRO "));
    }
}

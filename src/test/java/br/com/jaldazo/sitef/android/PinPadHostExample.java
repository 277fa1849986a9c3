package br.com.jaldazo.sitef.android;

import com.valnetia.roamreaderunifiedapi.device.Card;
import com.valnetia.roamreaderunifiedapi.device.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The CliSiTefI library's part with a MOB65 reader (run only when named: see the README): through
 * PinPadCtrl it opens the BC library driver of the paired reader and exchanges ABECS frames with
 * it, printing each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadHostExample {
    /**
     * It only prints the exchanges and asserts nothing.
     */
    @Test
    public void mob65() {
        Reader reader = Reader.switchOn(AbecsHost.MOB65, "MOB6500");
        AbecsHost.pair(AbecsHost.MOB65, "MOB65-0001");
        PinPadCtrl pinpad = new PinPadCtrl(AbecsHost.cliSiTef(AbecsHost.MOB65, "ANDROID_BT", null));
        AbecsHost host = new AbecsHost(pinpad.criaDriver());

        // OPN first, then the tables under TIMESTAMP, and only then the card commands, since GCR
        // answers 020 without tables.
        host.exchange("OPN");
        host.exchange("GIN", "00");
        host.exchange("TLI", "00" + AbecsHost.TIMESTAMP);
        host.exchange("TLR", "01" + AbecsHost.aid());
        host.exchange("TLR", "01" + AbecsHost.capk());
        host.exchange("TLE");
        // The master key is injected before the GOC that names master key 00.
        reader.injectMasterKey("00030001", "0123456789ABCDEFFEDCBA9876543210");
        reader.insert(new Card("5413330089600010", "301231", "SILVA/JOAO", "201")
                .app(AbecsHost.MASTERCARD, "MASTERCARD", "01").caKeyIndex("F1"));
        host.exchange("GCR", AbecsHost.getCard("000000001000"));
        // amount, no cashback, not in a list, online, no PIN, 3DES master key 00 (working key); no risk management
        host.exchange("GOC", "000000001000" + "000000000000" + "0" + "1" + "0" + "1" + "00" + AbecsHost.pad("", 32, '0')
                + "0" + "00000000" + "00" + "00000000" + "00" + "000", "0069F279F269F36", "000");
        // approved online, no scripts
        host.exchange("FNC", "0" + "0" + "00" + "000" + "000", "0029F27");
        // The card is removed before RMC, since removeCard waits until the card is out.
        reader.remove();
        host.exchange("RMC", AbecsHost.pad("RETIRE O CARTAO", 32, ' '));
        host.exchange("CLO", AbecsHost.pad("BEM VINDO", 32, ' '));
    }
}

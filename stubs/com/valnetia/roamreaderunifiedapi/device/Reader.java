/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * The reader itself, as the SDK would reach it over Bluetooth: it takes one request at a time on
 * its link and answers each with progress messages and one response, from what was submitted to
 * it (applications, CA keys, data object lists, keys) and from the card a test puts in its slot,
 * swipes or taps. A test places a reader in range with switchOn, and acts as cardholder and key
 * injector through insert/remove/swipe/tap/press/injectMasterKey/injectDukptKey. A reader plugged
 * in with plugIn is reached over the audio jack and USB; over those and Bluetooth a Landi link
 * sends it raw commands through exchange.
 */
package com.valnetia.roamreaderunifiedapi.device;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CardInsertionStatus;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import java.io.File;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

public class Reader {
    /** Readers switched on and in Bluetooth range, by address. */
    private static final Map<String, Reader> IN_RANGE = new ConcurrentHashMap<>();

    /** Places a new reader (no configuration, no keys, no card) in range at the address. */
    public static Reader switchOn(String address, String model) {
        Reader reader = new Reader(address, model);
        Reader old = IN_RANGE.put(address.toUpperCase(Locale.ROOT), reader);
        if (old != null) old.link.shutdownNow();
        return reader;
    }

    public static void switchOff(String address) {
        Reader old = IN_RANGE.remove(address.toUpperCase(Locale.ROOT));
        if (old != null) old.link.shutdownNow();
    }

    public static Reader inRange(String address) {
        return IN_RANGE.get(address.toUpperCase(Locale.ROOT));
    }

    private static volatile Reader plugged;

    /** Plugs a reader into the phone's audio jack and USB port; null unplugs it. */
    public static void plugIn(Reader reader) {
        plugged = reader;
    }

    public static Reader plugged() {
        return plugged;
    }

    /** Data objects given as text in responses (the rest travel as hex). */
    private static final Set<Parameter> TEXT = EnumSet.of(Parameter.ApplicationLabel,
            Parameter.ApplicationPreferredName, Parameter.CardHolderName);
    private static final String OK = "9000";
    private static final String BAD_DATA = "8E05";
    private static final String NO_KEY = "8F0A";
    private static final String NOT_NOW = "6985";
    private static final String DENIED = "6982";
    private static final String NO_CARD = "6400";

    public final String address;
    public final String model;
    public final String serialNumber;
    public final String firmwareVersion = "4.2";
    public final String firmwareFlag = "7";
    /** How long the reader waits for a card, a key, a removal or the cardholder's PIN, in ms. */
    public volatile long waitMillis = 30000;
    /** How loud the phone must drive the audio jack (1 to 10) for this reader to hear it. */
    public volatile int jackLevel = 5;
    /** The firmware files loaded, by name, with their CRC32: from the factory, then from .uns packages. */
    public final Map<String, String> firmware = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> certificateFiles = new ConcurrentHashMap<>();
    private final AtomicInteger commands = new AtomicInteger();
    private final AtomicInteger chipInsertions = new AtomicInteger();
    private final AtomicInteger swipes = new AtomicInteger();

    private final SecureRandom random = new SecureRandom();
    private final ExecutorService link;
    private final Object lock = new Object();
    // guarded by lock: the link, and what the cardholder does
    private DeviceStatusHandler status;
    private Exchange current;
    private Card inserted;
    private Card swiped;
    private Card inField;
    private final Deque<String> keys = new ArrayDeque<>();
    private String display = "";

    // used on the link thread only: configuration, owner lock, transaction
    private final List<ApplicationIdentifier> contactAids = new ArrayList<>();
    private final List<ApplicationIdentifier> contactlessAids = new ArrayList<>();
    private final List<PublicKey> publicKeys = new ArrayList<>();
    private final Map<Command, List<Parameter>> dols = new EnumMap<>(Command.class);
    private final Map<Command, String> options = new EnumMap<>(Command.class);
    private String ownerCode;
    private String ownerKey;
    private String challenge;
    private String lockExpiry;
    private Txn txn;
    private boolean firmwareUpdateMode;

    // keys, by key locator
    private final Map<String, byte[]> masterKeys = new ConcurrentHashMap<>();
    private final Map<String, byte[]> sessionKeys = new ConcurrentHashMap<>();
    private final Map<String, String> dukptKsn = new ConcurrentHashMap<>();
    private byte[] wkpan;

    private Reader(String address, String model) {
        this.address = address;
        this.model = model;
        this.serialNumber = "SN" + address.replace(":", "").substring(Math.max(0, address.replace(":", "").length() - 8));
        this.link = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "reader-" + address);
            t.setDaemon(true);
            return t;
        });
        for (String file : new String[] {"BOOT", "APP"}) {
            CRC32 crc = new CRC32();
            crc.update((model + file + firmwareVersion).getBytes());
            firmware.put(file, String.format("%08X", crc.getValue()));
        }
    }

    // ---- what a test does with the reader ----

    public void insert(Card card) {
        synchronized (lock) {
            inserted = card;
            chipInsertions.incrementAndGet();
            lock.notifyAll();
        }
    }

    public void remove() {
        synchronized (lock) {
            inserted = null;
            lock.notifyAll();
        }
    }

    public void swipe(Card card) {
        synchronized (lock) {
            swiped = card;
            swipes.incrementAndGet();
            lock.notifyAll();
        }
    }

    /** Holds the card in the contactless field until it is read or takeAway is called. */
    public void tap(Card card) {
        synchronized (lock) {
            inField = card;
            lock.notifyAll();
        }
    }

    public void takeAway() {
        synchronized (lock) {
            inField = null;
            lock.notifyAll();
        }
    }

    /** Keys pressed on the reader keypad: digits, "ENTER", "CANCEL" or "CLEAR". */
    public void press(String... pressed) {
        synchronized (lock) {
            keys.addAll(Arrays.asList(pressed));
            lock.notifyAll();
        }
    }

    public String display() {
        synchronized (lock) {
            return display;
        }
    }

    /** Whether a request is still waiting on the link. */
    public boolean busy() {
        synchronized (lock) {
            return current != null;
        }
    }

    /** Key injection: a triple-DES master key (hex) at a key locator (8 hex digits). */
    public void injectMasterKey(String locator, String key) {
        masterKeys.put(locator.toUpperCase(Locale.ROOT), Hex.toBytes(key));
    }

    /** Key injection: a DUKPT key at a key locator, with its initial key serial number (hex). */
    public void injectDukptKey(String locator, String ksn) {
        dukptKsn.put(locator.toUpperCase(Locale.ROOT), ksn.toUpperCase(Locale.ROOT));
    }

    /** A certificate file loaded into the reader, with its version. */
    public void loadCertificateFile(String name, String version) {
        certificateFiles.put(name, version);
    }

    // ---- the link ----

    /** One request on the link; it may wait for the cardholder and be cancelled meanwhile. */
    public final class Exchange {
        final Command command;
        private final DeviceResponseHandler handler;
        private volatile boolean cancelled;

        Exchange(Command command, DeviceResponseHandler handler) {
            this.command = command;
            this.handler = handler;
        }

        void progress(ProgressMessage message, String additional) {
            handler.onProgress(message, additional);
        }

        void await(BooleanSupplier condition, long millis) throws Refusal {
            long end = System.currentTimeMillis() + millis;
            synchronized (lock) {
                while (!condition.getAsBoolean()) {
                    long left = end - System.currentTimeMillis();
                    if (cancelled) throw new Refusal(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand, null);
                    if (left <= 0) throw new Refusal(ErrorCode.TimeoutExpired, NO_CARD);
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        cancelled = true;
                    }
                }
            }
        }
    }

    /** The reader refuses a request: error code, and for raw commands the status word. */
    public static final class Refusal extends Exception {
        final ErrorCode code;
        final String status;

        Refusal(ErrorCode code, String status) {
            super(code.name());
            this.code = code;
            this.status = status;
        }
    }

    public interface Job {
        Map<Parameter, Object> run(Reader reader, Exchange exchange) throws Refusal;
    }

    /** Queues a request; the handler gets its progress and then one response, on the link thread. */
    public void post(Command command, DeviceResponseHandler handler, Job job) {
        link.execute(() -> {
            Exchange x = new Exchange(command, handler);
            commands.incrementAndGet();
            Map<Parameter, Object> response = new LinkedHashMap<>();
            if (command != null) response.put(Parameter.Command, command);
            boolean connected;
            synchronized (lock) {
                connected = status != null;
                if (connected) current = x;
            }
            try {
                if (!connected) throw new Refusal(ErrorCode.CardReaderNotConnected, null);
                Map<Parameter, Object> data = job.run(this, x);
                response.put(Parameter.ResponseCode, ResponseCode.Success);
                response.putAll(data);
            } catch (Refusal r) {
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, r.code);
                if (r.status != null) {
                    response.put(Parameter.RawResponse, "");
                    response.put(Parameter.RawResponseWithResponseCode, r.status);
                }
            }
            // the link stays busy until its answer is handed on
            handler.onResponse(response);
            synchronized (lock) {
                if (current == x) current = null;
            }
        });
    }

    /**
     * A command arriving over a Landi link: raw command bytes. Progress goes out as one byte, the
     * message's place in ProgressMessage; the answer is the data and status word of a success, or
     * the status word (if any) and E0nn of an error whose place in ErrorCode is nn.
     */
    public void exchange(byte[] command, Consumer<byte[]> progress, Consumer<byte[]> answer) {
        post(Command.RawCommand, new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> r) {
                String raw = String.valueOf(r.getOrDefault(Parameter.RawResponseWithResponseCode, ""));
                ErrorCode e = (ErrorCode) r.get(Parameter.ErrorCode);
                answer.accept(Hex.toBytes(e == null ? raw : raw + String.format("E0%02X", e.ordinal())));
            }

            @Override
            public void onProgress(ProgressMessage message, String additional) {
                progress.accept(new byte[] {(byte) message.ordinal()});
            }
        }, (r, x) -> r.raw(x, Hex.of(command)));
    }

    /** Cancels the request waiting on the link, if any. */
    public void cancel() {
        synchronized (lock) {
            if (current != null) current.cancelled = true;
            lock.notifyAll();
        }
    }

    public void connect(DeviceStatusHandler handler) {
        link.execute(() -> {
            synchronized (lock) {
                status = handler;
            }
            handler.onConnected();
        });
    }

    public void disconnect() {
        cancel();
        link.execute(() -> {
            DeviceStatusHandler old;
            synchronized (lock) {
                old = status;
                status = null;
            }
            txn = null;
            if (old != null) old.onDisconnected();
        });
    }

    // ---- configuration and status requests ----

    public Map<Parameter, Object> readVersion(Exchange x) {
        List<ReaderVersionInfo.UserFileVersion> files =
                Collections.singletonList(new ReaderVersionInfo.UserFileVersion(firmwareVersion, firmwareFlag));
        return map(Parameter.ReaderVersionInfo, new ReaderVersionInfo(model, files));
    }

    /** Terminal capabilities (9F33), four bytes of reader features, and the owner-lock state. */
    public Map<Parameter, Object> capabilities(Exchange x) {
        Map<Parameter, Object> out = map(Parameter.TerminalCapabilities, "E0F8C8" + "F000F0A0" + lockState());
        out.put(Parameter.InterfaceDeviceSerialNumber, serialNumber);
        return out;
    }

    public Map<Parameter, Object> configure(Exchange x, String setting) {
        options.put(x.command, setting);
        return map();
    }

    public Map<Parameter, Object> setDol(Exchange x, List<Parameter> dol) {
        dols.put(x.command, new ArrayList<>(dol));
        return map();
    }

    public Map<Parameter, Object> clearAids(Exchange x) {
        contactAids.clear();
        contactlessAids.clear();
        return map();
    }

    public Map<Parameter, Object> submitAids(Exchange x, Set<ApplicationIdentifier> aids, boolean contactless)
            throws Refusal {
        List<ApplicationIdentifier> list = contactless ? contactlessAids : contactAids;
        for (ApplicationIdentifier aid : aids) {
            if (!isHex(aid.getAID()) || aid.getAID().length() < 10 || aid.getAID().length() > 32)
                throw new Refusal(ErrorCode.InvalidParameters, null);
            list.removeIf(a -> a.getAID().equalsIgnoreCase(aid.getAID()));
            list.add(aid);
        }
        return map();
    }

    public Map<Parameter, Object> clearPublicKeys(Exchange x) {
        publicKeys.clear();
        return map();
    }

    public Map<Parameter, Object> submitPublicKey(Exchange x, PublicKey key) throws Refusal {
        if (!isHex(key.getRID() + key.getCAPublicKeyIndex() + key.getKey() + key.getExponentOfPublicKey()))
            throw new Refusal(ErrorCode.InvalidParameters, null);
        publicKeys.removeIf(k -> k.getRID().equalsIgnoreCase(key.getRID())
                && k.getCAPublicKeyIndex().equalsIgnoreCase(key.getCAPublicKeyIndex()));
        publicKeys.add(key);
        return map();
    }

    /** Checksums of the firmware files, or of the configuration held (applications, CA keys, data object lists, options). */
    public Map<Parameter, Object> checksum(Exchange x, FirmwareChecksumType type) {
        if (type == FirmwareChecksumType.StaticSoftware) {
            StringBuilder files = new StringBuilder();
            synchronized (firmware) {
                for (Map.Entry<String, String> f : firmware.entrySet()) {
                    files.append(files.length() > 0 ? "," : "").append("{\"name\":\"").append(f.getKey())
                            .append("\",\"Chk\":\"").append(f.getValue()).append("\"}");
                }
            }
            return map(Parameter.FirmwareChecksum, "{\"FW\":{\"details\":[" + files + "]}}");
        }
        StringBuilder all = new StringBuilder();
        for (ApplicationIdentifier a : contactAids) all.append(a.getFormattedString()).append('|');
        for (ApplicationIdentifier a : contactlessAids) all.append(a.getFormattedString()).append('|');
        for (PublicKey k : publicKeys) all.append(k.getFormattedString()).append('|');
        all.append(dols).append(options);
        String sum;
        try {
            sum = Hex.of(MessageDigest.getInstance("SHA-1").digest(all.toString().getBytes())).substring(0, 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return map(Parameter.FirmwareChecksum, "{\"CFG\":{\"Chk\":\"" + sum + "\"}}");
    }

    public Map<Parameter, Object> keyMapping(Exchange x) {
        List<KeyMappingInfo.DukptKey> list = new ArrayList<>();
        for (Map.Entry<String, String> e : dukptKsn.entrySet()) {
            int slot = Integer.parseInt(e.getKey().substring(e.getKey().length() - 4), 16);
            list.add(new KeyMappingInfo.DukptKey(String.format(Locale.ROOT, "BD%02X", slot - 1),
                    String.join(":", e.getValue().split("(?<=\\G..)"))));
        }
        return map(Parameter.KeyMappingInfo, new KeyMappingInfo(list));
    }

    public Map<Parameter, Object> certificateFilesVersion(Exchange x) {
        StringBuilder files = new StringBuilder();
        for (Map.Entry<String, String> f : certificateFiles.entrySet()) {
            files.append(files.length() > 0 ? "," : "").append("{\"name\":\"").append(f.getKey())
                    .append("\",\"version\":\"").append(f.getValue()).append("\"}");
        }
        return map(Parameter.CertificateFilesVersionInfo, "{\"CertificateFiles\":[" + files + "]}");
    }

    /** Counts since the reader was switched on: requests handled, chip cards inserted, cards swiped. */
    public Map<Parameter, Object> statistics(Exchange x) {
        Map<Parameter, Object> out = map(Parameter.SystemCountCommands, commands.get());
        out.put(Parameter.SystemCountChipInsertions, chipInsertions.get());
        out.put(Parameter.SystemCountTotalSwipes, swipes.get());
        return out;
    }

    public Map<Parameter, Object> enableFirmwareUpdate(Exchange x) {
        firmwareUpdateMode = true;
        return map();
    }

    /** In firmware update mode, loads the files of a .uns package, reporting "loaded/total" after each. */
    public Map<Parameter, Object> updateFirmware(Exchange x, String path) throws Refusal {
        if (!firmwareUpdateMode) throw new Refusal(ErrorCode.CommandNotValidAtThisPoint, null);
        firmwareUpdateMode = false;
        Map<String, String> files = UnsFile.read(path);
        if (files == null) throw new Refusal(path != null && new File(path).isFile()
                ? ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE : ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG, null);
        int loaded = 0;
        for (Map.Entry<String, String> f : files.entrySet()) {
            firmware.put(f.getKey(), f.getValue());
            x.progress(ProgressMessage.UpdatingFirmware, ++loaded + "/" + files.size());
        }
        return map();
    }

    public Map<Parameter, Object> ksn(Exchange x) throws Refusal {
        if (dukptKsn.isEmpty()) throw new Refusal(ErrorCode.ERROR_READING_KSN, null);
        return map(Parameter.KSN, dukptKsn.values().iterator().next());
    }

    public Map<Parameter, Object> writeText(Exchange x, String hex) throws Refusal {
        if (!isHex(hex) || hex.length() % 2 != 0) throw new Refusal(ErrorCode.InvalidParameters, null);
        synchronized (lock) {
            display = Hex.text(hex);
        }
        return map();
    }

    public Map<Parameter, Object> insertionStatus(Exchange x) {
        synchronized (lock) {
            return map(Parameter.CardInsertionStatus,
                    inserted != null ? CardInsertionStatus.FullyInserted : CardInsertionStatus.FullyRemoved);
        }
    }

    public Map<Parameter, Object> fieldStatus(Exchange x) {
        synchronized (lock) {
            return map(Parameter.IsCardPresentInRFField, inField != null);
        }
    }

    public Map<Parameter, Object> waitForRemoval(Exchange x, int timeoutMillis) throws Refusal {
        boolean present;
        synchronized (lock) {
            present = inserted != null;
        }
        if (present) {
            x.progress(ProgressMessage.PleaseRemoveCard, "");
            x.await(() -> inserted == null, timeoutMillis > 0 ? timeoutMillis : waitMillis);
        }
        return map();
    }

    public Map<Parameter, Object> captureKey(Exchange x, int timeoutMillis) throws Refusal {
        String key = takeKey(x, timeoutMillis);
        String name = key.equals("ENTER") ? "Enter Key" : key.equals("CANCEL") ? "Cancel Key"
                : key.equals("CLEAR") ? "Clear Key" : key + " Key";
        return map(Parameter.CaptureKeyPress, name);
    }

    public Map<Parameter, Object> waitForSwipe(Exchange x) throws Refusal {
        x.progress(ProgressMessage.WaitingforCardSwipe, "");
        x.await(() -> swiped != null, waitMillis);
        Card card;
        synchronized (lock) {
            card = swiped;
            swiped = null;
        }
        x.progress(ProgressMessage.SwipeDetected, "");
        Map<Parameter, Object> out = map(Parameter.Track1Data, Hex.ofText(card.track1()));
        out.put(Parameter.Track2Data, Hex.ofText(card.track2()));
        return out;
    }

    /** PIN entry on the keypad, for the prompt commands of KeyPadControl. */
    public Map<Parameter, Object> promptPin(Exchange x, String keyLocator) throws Refusal {
        byte[] key = pinKey(keyLocator);
        Card card;
        synchronized (lock) {
            card = inserted;
        }
        if (card == null) throw new Refusal(ErrorCode.CardNotPresentOrNotFullyInserted, null);
        String pin = enterPin(x, ProgressMessage.FirstPinEntryPrompt);
        return map(Parameter.OnlinePINBlock, Hex.of(Hex.tdes(key, Hex.pinBlock(pin, card.pan), true, false)));
    }

    public Map<Parameter, Object> loadSessionKey(Exchange x, String sessionLocator, String masterLocator,
                                                 String encryptedKey, String checkValue) throws Refusal {
        byte[] master = masterKeys.get(masterLocator.toUpperCase(Locale.ROOT));
        if (master == null) throw new Refusal(ErrorCode.MasterOrSessionKeyNotFound, NO_KEY);
        if (!isHex(encryptedKey) || (encryptedKey.length() != 32 && encryptedKey.length() != 48))
            throw new Refusal(ErrorCode.InvalidParameters, BAD_DATA);
        byte[] key = Hex.tdes(master, Hex.toBytes(encryptedKey), false, false);
        if (!checkValue.matches("0*") && !Hex.of(Hex.tdes(key, new byte[8], true, false)).startsWith(
                checkValue.substring(0, Math.min(6, checkValue.length())).toUpperCase(Locale.ROOT)))
            throw new Refusal(ErrorCode.MasterOrSessionKCVDoesnotMatch, BAD_DATA);
        sessionKeys.put(sessionLocator.toUpperCase(Locale.ROOT), key);
        return map();
    }

    // ---- raw commands: CLA FF, INS, P1, P2, length, data, 00 ----

    public Map<Parameter, Object> raw(Exchange x, String command) throws Refusal {
        String c = command.toUpperCase(Locale.ROOT);
        if (!isHex(c) || c.length() < 10 || !c.startsWith("FF")) throw new Refusal(ErrorCode.InvalidParameters, BAD_DATA);
        String head = c.substring(0, 6);
        String p2 = c.substring(6, 8);
        switch (head) {
            case "FF0101":
                return cardEvent(x, data(c, 2));
            case "FF8130":
                return tags(data(c, 4));
            case "FF8430":
                return defineWkpan(data(c, 2));
            case "FF8431":
                if (p2.equals("02")) return challenge(c);
                return p2.equals("01") ? setOwner(data(c, 4)) : setLockExpiry(data(c, 4));
            case "FF8701":
                String d = data(c, 4);
                if (d.length() != 80) throw new Refusal(ErrorCode.InvalidTransmittedDataLength, BAD_DATA);
                loadSessionKey(x, d.substring(0, 8), d.substring(16, 24), d.substring(32, 64), d.substring(64));
                return raw("");
            case "FF8705":
                return encrypt(p2, data(c, 4));
            case "FF8702":
                return injectDukpt(data(c, 2));
            default:
                throw new Refusal(ErrorCode.InstructionNotSupportedByThisReader, "6D00");
        }
    }

    /** Remote key injection: a key locator (8 hex digits) and the initial key serial number (20). */
    private Map<Parameter, Object> injectDukpt(String d) throws Refusal {
        if (d.length() != 28) throw new Refusal(ErrorCode.InvalidTransmittedDataLength, BAD_DATA);
        injectDukptKey(d.substring(0, 8), d.substring(8));
        return raw("");
    }

    /** The data of a raw command whose length field has the given number of hex digits. */
    private static String data(String c, int lengthDigits) throws Refusal {
        try {
            int n = Integer.parseInt(c.substring(8, 8 + lengthDigits), 16);
            int from = 8 + lengthDigits;
            if (c.length() != from + 2 * n + 2 || !c.endsWith("00"))
                throw new Refusal(ErrorCode.InvalidTransmittedDataLength, BAD_DATA);
            return c.substring(from, from + 2 * n);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw new Refusal(ErrorCode.InvalidTransmittedDataLength, BAD_DATA);
        }
    }

    private static Map<Parameter, Object> raw(String data) {
        Map<Parameter, Object> out = map(Parameter.RawResponse, data);
        out.put(Parameter.RawResponseWithResponseCode, data + OK);
        return out;
    }

    /** Waits (timeout in ms, 2 bytes) for a chip card ("10") or a contactless card ("12"). */
    private Map<Parameter, Object> cardEvent(Exchange x, String data) throws Refusal {
        if (data.length() != 4) throw new Refusal(ErrorCode.InvalidParameters, BAD_DATA);
        x.await(() -> inserted != null || inField != null, Integer.parseInt(data, 16));
        synchronized (lock) {
            return raw(inserted != null ? "10" : "12");
        }
    }

    /** The data objects of the current transaction with the tags asked for, as TLV. */
    private Map<Parameter, Object> tags(String tagList) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i + 2 <= tagList.length()) {
            int start = i;
            int b = Integer.parseInt(tagList.substring(i, i + 2), 16);
            i += 2;
            if ((b & 0x1F) == 0x1F) {
                do {
                    b = Integer.parseInt(tagList.substring(i, i + 2), 16);
                    i += 2;
                } while ((b & 0x80) != 0 && i + 2 <= tagList.length());
            }
            String tag = tagList.substring(start, i);
            Parameter p = Parameter.getEnum(tag);
            String value = txn == null || p == null ? null : txn.data.get(p);
            if (value != null) out.append(Hex.tlv(tag, value));
        }
        return raw(out.toString());
    }

    /**
     * Working key for PAN encryption (WKPAN). Type '2': the host gives an RSA public key (modulus,
     * then a 3-byte exponent); the reader makes a key and returns it enciphered under that RSA
     * key. Type '1': the host gives the key enciphered under master key index N ('1', N as ASCII
     * digits, key); the reader returns the SHA-1 of the key it deciphered.
     */
    private Map<Parameter, Object> defineWkpan(String data) throws Refusal {
        try {
            if (data.startsWith("32") && data.length() > 2 + 6) {
                BigInteger modulus = new BigInteger(1, Hex.toBytes(data.substring(2, data.length() - 6)));
                BigInteger exponent = new BigInteger(1, Hex.toBytes(data.substring(data.length() - 6)));
                java.security.PublicKey rsa = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
                byte[] key = new byte[16];
                random.nextBytes(key);
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, rsa);
                String out = Hex.of(cipher.doFinal(key));
                wkpan = key;
                return raw(out);
            }
            if (data.startsWith("3131") && data.length() > 4 + 32) {
                int index = Integer.parseInt(Hex.text(data.substring(4, data.length() - 32)));
                byte[] master = masterKeys.get(String.format(Locale.ROOT, "0004%04X", index + 1));
                if (master == null) throw new Refusal(ErrorCode.MasterOrSessionKeyNotFound, NO_KEY);
                byte[] key = Hex.tdes(master, Hex.toBytes(data.substring(data.length() - 32)), false, false);
                wkpan = key;
                return raw(Hex.of(MessageDigest.getInstance("SHA-1").digest(key)));
            }
        } catch (GeneralSecurityException | NumberFormatException e) {
            throw new Refusal(ErrorCode.InvalidParameters, BAD_DATA);
        }
        throw new Refusal(ErrorCode.InvalidParameters, BAD_DATA);
    }

    /** Encrypts data with the session key at a locator: locator, 4 reserved bytes, data. */
    private Map<Parameter, Object> encrypt(String mode, String data) throws Refusal {
        int m = Integer.parseInt(mode, 16);
        if (data.length() < 16 + 16 || (data.length() - 16) % 16 != 0)
            throw new Refusal(ErrorCode.InvalidTransmittedDataLength, BAD_DATA);
        if ((m & 0x02) != 0) throw new Refusal(ErrorCode.TDESDUKPTPINEncryptionORMACCalculationFailed, NO_KEY);
        byte[] key = sessionKeys.get(data.substring(0, 8));
        if (key == null) throw new Refusal(ErrorCode.MasterOrSessionKeyNotFound, NO_KEY);
        return raw(Hex.of(Hex.tdes(key, Hex.toBytes(data.substring(16)), true, (m & 0x01) != 0)));
    }

    // ---- owner lock: an owner code and key set once; an expiry the key holder sets against a challenge ----

    private String lockState() {
        if (ownerCode == null) return "07";
        return lockExpiry != null && today8().compareTo(lockExpiry) > 0 ? "1D" : "0F";
    }

    /** Owner code (3 ASCII digits), key (length as 3 ASCII digits, then key), mode (2 + mode). */
    private Map<Parameter, Object> setOwner(String data) throws Refusal {
        if (ownerCode != null) throw new Refusal(ErrorCode.CommandNotValidAtThisPoint, NOT_NOW);
        try {
            String code = Hex.text(data.substring(0, 6));
            int keyLength = Integer.parseInt(Hex.text(data.substring(6, 12)));
            String key = data.substring(12, 12 + 2 * keyLength);
            int modeStart = 12 + 2 * keyLength;
            int modeLength = Integer.parseInt(Hex.text(data.substring(modeStart, modeStart + 4)));
            if (data.length() != modeStart + 4 + 2 * modeLength || keyLength < 8 || !code.matches("\\d{3}"))
                throw new Refusal(ErrorCode.InvalidParameters, BAD_DATA);
            ownerCode = code;
            ownerKey = key;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new Refusal(ErrorCode.InvalidParameters, BAD_DATA);
        }
        return raw("");
    }

    /** A new random challenge, as text. */
    private Map<Parameter, Object> challenge(String c) throws Refusal {
        if (!c.equals("FF84310200")) throw new Refusal(ErrorCode.InvalidTransmittedDataLength, BAD_DATA);
        if (ownerCode == null) throw new Refusal(ErrorCode.CommandNotValidAtThisPoint, NOT_NOW);
        byte[] b = new byte[8];
        random.nextBytes(b);
        challenge = Hex.of(b);
        return raw(Hex.ofText(challenge));
    }

    /**
     * Owner code (3 ASCII digits), expiry date YYYYMMDD, and the key holder's answer to the last
     * challenge: the first 8 bytes of HMAC-SHA256 under the owner key of challenge, code and date.
     * A challenge answers once.
     */
    private Map<Parameter, Object> setLockExpiry(String data) throws Refusal {
        String pending = challenge;
        challenge = null;
        if (ownerCode == null || pending == null) throw new Refusal(ErrorCode.CommandNotValidAtThisPoint, NOT_NOW);
        if (data.length() != 6 + 8 + 16) throw new Refusal(ErrorCode.InvalidTransmittedDataLength, BAD_DATA);
        String code = Hex.text(data.substring(0, 6));
        String date = data.substring(6, 14);
        String expected = Hex.of(Hex.hmac(Hex.toBytes(ownerKey), pending + code + date)).substring(0, 16);
        if (!code.equals(ownerCode) || !data.substring(14).equalsIgnoreCase(expected) || !date.matches("\\d{8}"))
            throw new Refusal(ErrorCode.InvalidParameters, DENIED);
        lockExpiry = date;
        return raw("");
    }

    private static String today8() {
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
    }

    // ---- EMV transaction ----

    private static final class Txn {
        final Map<Parameter, String> data = new EnumMap<>(Parameter.class);
        final byte[] tvr = new byte[5];
        Card card;
        CardType type;
        List<Card.App> candidates;
        String cid;
    }

    public Map<Parameter, Object> transaction(Exchange x, Map<Parameter, Object> params) throws Refusal {
        if (x.command == null) throw new Refusal(ErrorCode.MISSING_MANDATORY_PARAMETERS, null);
        switch (x.command) {
            case EMVStartTransaction:
                return start(x, params);
            case EMVFinalApplicationSelection:
                return finalSelection(x, String.valueOf(params.get(Parameter.ApplicationIdentifier)));
            case EMVTransactionData:
                return transactionData(x, params);
            case EMVCompleteTransaction:
                return complete(x, params);
            case EMVTransactionStop:
                txn = null;
                return map();
            default:
                throw new Refusal(ErrorCode.InstructionNotSupportedByThisReader, null);
        }
    }

    private Map<Parameter, Object> start(Exchange x, Map<Parameter, Object> params) throws Refusal {
        if (lockState().equals("1D")) throw new Refusal(ErrorCode.CommandNotValidAtThisPoint, null);
        txn = new Txn();
        merge(params);
        long amount = number(Parameter.AmountAuthorizedNumeric, 10);
        String limit = txn.data.get(Parameter.OverallContactlessTransactionLimit);
        boolean tapAllowed = !contactlessAids.isEmpty() && limit != null && amount < Long.parseLong(limit, 16);
        x.progress(tapAllowed ? ProgressMessage.WaitChipSwipeAndTap : ProgressMessage.InsertOrSwipeCard, "");
        x.await(() -> inserted != null || swiped != null || tapAllowed && inField != null, waitMillis);
        Card card;
        synchronized (lock) {
            if (swiped != null) {
                card = swiped;
                swiped = null;
                txn.type = CardType.MagneticStripe;
            } else if (inserted != null) {
                card = inserted;
                txn.type = CardType.ContactEMV;
            } else {
                card = inField;
                inField = null;
                txn.type = CardType.ContactlessEMV;
            }
        }
        txn.card = card;
        if (txn.type == CardType.MagneticStripe) return magnetic(x, card);
        if (!card.hasChip()) throw new Refusal(ErrorCode.NonEMVCardOrCardError, null);
        if (txn.type == CardType.ContactlessEMV) return contactless(x, card, amount);
        x.progress(ProgressMessage.CardInserted, "");
        List<Card.App> candidates = new ArrayList<>();
        for (Card.App app : card.apps) if (config(contactAids, app) != null) candidates.add(app);
        if (candidates.isEmpty()) throw new Refusal(ErrorCode.NoMutuallySupportedAIDs, null);
        if (candidates.size() == 1) return select(candidates.get(0));
        candidates.sort((a, b) -> a.priority.compareTo(b.priority));
        txn.candidates = candidates;
        x.progress(ProgressMessage.ApplicationSelectionStarted, "");
        List<ApplicationIdentifier> list = new ArrayList<>();
        for (Card.App app : candidates) list.add(new ApplicationIdentifier(app.aid, app.priority, app.label));
        Map<Parameter, Object> out = map(Parameter.ResponseType, ResponseType.LIST_OF_AIDS);
        out.put(Parameter.CardType, CardType.ContactEMV);
        out.put(Parameter.ListOfApplicationIdentifiers, list);
        return out;
    }

    private Map<Parameter, Object> finalSelection(Exchange x, String aid) throws Refusal {
        if (txn == null || txn.candidates == null) throw new Refusal(ErrorCode.CommandNotValidAtThisPoint, null);
        for (Card.App app : txn.candidates) {
            if (app.aid.equalsIgnoreCase(aid)) {
                x.progress(ProgressMessage.ApplicationSelectionCompleted, x.command.name());
                txn.candidates = null;
                return select(app);
            }
        }
        throw new Refusal(ErrorCode.AIDNotInListOfMutuallySupportedAIDs, null);
    }

    private Map<Parameter, Object> magnetic(Exchange x, Card card) {
        x.progress(ProgressMessage.SwipeDetected, "");
        put(Parameter.PAN, card.pan);
        put(Parameter.Track2EquivalentData, card.track2Equivalent());
        put(Parameter.CardHolderName, Hex.ofText(card.holderName));
        put(Parameter.ApplicationExpirationDate, card.expiry);
        put(Parameter.ServiceCode, "0" + card.serviceCode);
        Map<Parameter, Object> out = values(dols.get(Command.ConfigureAmountDOLData));
        out.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
        out.put(Parameter.CardType, CardType.MagneticStripe);
        out.put(Parameter.Track1Data, Hex.ofText(card.track1()));
        out.put(Parameter.Track2Data, Hex.ofText(card.track2()));
        return out;
    }

    /** The configured application the card application falls under (longest AID prefix). */
    private static ApplicationIdentifier config(List<ApplicationIdentifier> aids, Card.App app) {
        ApplicationIdentifier best = null;
        for (ApplicationIdentifier a : aids) {
            if (app.aid.toUpperCase(Locale.ROOT).startsWith(a.getAID().toUpperCase(Locale.ROOT))
                    && (best == null || a.getAID().length() > best.getAID().length())) best = a;
        }
        return best;
    }

    /** Reads the application's records: card data, the terminal data for it, first results. */
    private void readApplication(Card.App app, ApplicationIdentifier config) {
        Card card = txn.card;
        for (Map.Entry<String, String> e : Hex.parseTlv(config.getTLVData()).entrySet()) {
            Parameter p = Parameter.getEnum(e.getKey());
            if (p != null) txn.data.put(p, e.getValue());
        }
        put(Parameter.ApplicationIdentifier, app.aid);
        put(Parameter.DedicatedFileName, app.aid);
        put(Parameter.TerminalApplicationIdentifier, config.getAID());
        put(Parameter.ApplicationLabel, Hex.ofText(app.label));
        put(Parameter.ApplicationPriorityIndicator, app.priority);
        put(Parameter.PAN, card.panBcd());
        put(Parameter.Track2EquivalentData, card.track2Equivalent());
        put(Parameter.CardHolderName, Hex.ofText(card.holderName));
        put(Parameter.ApplicationExpirationDate, card.expiry);
        put(Parameter.IssuerCountryCode, "0" + card.countryCode);
        put(Parameter.PANSequenceNumber, card.panSequence);
        put(Parameter.ServiceCode, "0" + card.serviceCode);
        put(Parameter.ApplicationInterchangeProfile, "3800");
        put(Parameter.CardholderVerificationMethodList, "000000000000000042031E031F03");
        put(Parameter.ApplicationUsageControl, "FF00");
        put(Parameter.ApplicationVersionNumber, "0002");
        put(Parameter.IssuerActionCodeDefault, "FC50BCA000");
        put(Parameter.IssuerActionCodeDenial, "0000000000");
        put(Parameter.IssuerActionCodeOnline, "FC50BCF800");
        put(Parameter.ApplicationCurrencyCode, "0" + card.currencyCode);
        put(Parameter.ApplicationCurrencyExponent, "02");
        put(Parameter.IssuerCodeTableIndex, "01");
        put(Parameter.CertificationAuthorityPublicKeyIndex, card.caKeyIndex);
        put(Parameter.InterfaceDeviceSerialNumber, Hex.ofText(serialNumber));
        String rid = app.aid.substring(0, 10);
        boolean caKey = false;
        for (PublicKey k : publicKeys) {
            caKey |= k.getRID().equalsIgnoreCase(rid) && k.getCAPublicKeyIndex().equalsIgnoreCase(card.caKeyIndex);
        }
        if (!caKey) txn.tvr[0] |= (byte) 0x80;
        String date = txn.data.get(Parameter.TransactionDate);
        if (date != null && card.expiry.compareTo(date) < 0) txn.tvr[1] |= 0x40;
        put(Parameter.TransactionStatusInformation, caKey ? "E800" : "6800");
        put(Parameter.TerminalVerificationResults, Hex.of(txn.tvr));
    }

    private Map<Parameter, Object> select(Card.App app) {
        readApplication(app, config(contactAids, app));
        Map<Parameter, Object> out = values(dols.get(Command.ConfigureAmountDOLData));
        out.put(Parameter.ResponseType, ResponseType.CONTACT_AMOUNT_DOL);
        out.put(Parameter.CardType, CardType.ContactEMV);
        return out;
    }

    /** A contactless card is read at once: it answers with its cryptogram, then leaves the field. */
    private Map<Parameter, Object> contactless(Exchange x, Card card, long amount) throws Refusal {
        x.progress(ProgressMessage.TapDetected, "");
        Card.App app = null;
        ApplicationIdentifier config = null;
        for (Card.App a : card.apps) {
            if (card.contactless && app == null && (config = config(contactlessAids, a)) != null) app = a;
        }
        if (app == null) throw new Refusal(ErrorCode.NoMutuallySupportedAIDs, null);
        if (!config.getTxnLimit().isEmpty() && amount >= Long.parseLong(config.getTxnLimit(), 16))
            throw new Refusal(ErrorCode.ContactlessNotPermitted, null);
        readApplication(app, config);
        boolean overCvmLimit = !config.getCVMLimit().isEmpty() && amount > Long.parseLong(config.getCVMLimit(), 16);
        verified(overCvmLimit ? 0x02 : 0x00, overCvmLimit ? "1E0300" : "1F0302");
        boolean online = config.getFloorLimit().isEmpty() || amount > Long.parseLong(config.getFloorLimit(), 16);
        generateAc(online ? "80" : "40");
        x.progress(ProgressMessage.CardReadOkRemoveCard, "");
        List<Parameter> dol = new ArrayList<>(dols.getOrDefault(Command.ConfigureAmountDOLData, Collections.emptyList()));
        List<Parameter> ctls = dols.get(online ? Command.ConfigureContactlessOnlineDOLData
                : Command.ConfigureContactlessResponseDOLData);
        Map<Parameter, Object> out = result(ctls);
        out.putAll(values(dol));
        out.put(Parameter.ResponseType, online ? ResponseType.CONTACTLESS_ONLINE_DOL : ResponseType.CONTACTLESS_RESPONSE_DOL);
        out.put(Parameter.CardType, CardType.ContactlessEMV);
        return out;
    }

    private Map<Parameter, Object> transactionData(Exchange x, Map<Parameter, Object> params) throws Refusal {
        if (txn == null || txn.type != CardType.ContactEMV || txn.cid != null)
            throw new Refusal(ErrorCode.CommandNotValidAtThisPoint, null);
        synchronized (lock) {
            if (inserted != txn.card) throw new Refusal(ErrorCode.CardNotPresentOrNotFullyInserted, null);
        }
        merge(params);
        Card card = txn.card;
        if (number(Parameter.AmountAuthorizedNumeric, 10) >= number(Parameter.TerminalFloorLimit, 16))
            txn.tvr[3] |= (byte) 0x80;
        if ("01".equals(txn.data.get(Parameter.CardIsInTheHotlist))) txn.tvr[0] |= 0x10;
        switch (card.cvm) {
            case ONLINE_PIN: {
                byte[] key = pinKey(String.valueOf(params.get(Parameter.OnlinePINKeyLocator)));
                String pin = enterPin(x, ProgressMessage.FirstPinEntryPrompt);
                put(Parameter.OnlinePINBlock, Hex.of(Hex.tdes(key, Hex.pinBlock(pin, card.pan), true, false)));
                txn.tvr[2] |= 0x04;
                verified(0x04, "420300");
                break;
            }
            case OFFLINE_PIN:
                offlinePin(x, card);
                break;
            case SIGNATURE:
                verified(0x02, "1E0300");
                break;
            default:
                verified(0x00, "1F0302");
        }
        put(Parameter.TerminalVerificationResults, Hex.of(txn.tvr));
        String cid = action(Parameter.TerminalActionCodeDenial, Parameter.IssuerActionCodeDenial) ? "00"
                : action(Parameter.TerminalActionCodeOnline, Parameter.IssuerActionCodeOnline) ? "80" : "40";
        generateAc(cid);
        boolean online = cid.equals("80");
        Map<Parameter, Object> out = result(dols.get(online ? Command.ConfigureOnlineDOLData : Command.ConfigureResponseDOLData));
        out.put(Parameter.ResponseType, online ? ResponseType.CONTACT_ONLINE_DOL : ResponseType.CONTACT_RESPONSE_DOL);
        out.put(Parameter.CardType, CardType.ContactEMV);
        return out;
    }

    private Map<Parameter, Object> complete(Exchange x, Map<Parameter, Object> params) throws Refusal {
        if (txn == null || !"80".equals(txn.cid)) throw new Refusal(ErrorCode.CommandNotValidAtThisPoint, null);
        if (txn.type == CardType.ContactEMV) {
            synchronized (lock) {
                if (inserted != txn.card) throw new Refusal(ErrorCode.CardNotPresentOrNotFullyInserted, null);
            }
        }
        merge(params);
        boolean approved;
        if ("01".equals(txn.data.get(Parameter.ResultofOnlineProcess))) {
            String arc = txn.data.get(Parameter.AuthorizationResponseCode);
            approved = arc != null && Arrays.asList("3030", "3130", "3131").contains(arc.toUpperCase(Locale.ROOT));
        } else {
            approved = !action(Parameter.TerminalActionCodeDefault, Parameter.IssuerActionCodeDefault);
        }
        StringBuilder scripts = new StringBuilder();
        for (Parameter script : Arrays.asList(Parameter.IssuerScript1, Parameter.IssuerScript2)) {
            String s = txn.data.get(script);
            if (s != null) {
                String id = Hex.parseTlv(s).get(Parameter.IssuerScriptIdentifier.getTagString());
                scripts.append("20").append(id != null ? id : "00000000");
            }
        }
        generateAc(approved ? "40" : "00");
        boolean contact = txn.type == CardType.ContactEMV;
        Map<Parameter, Object> out = result(dols.get(contact ? Command.ConfigureResponseDOLData
                : Command.ConfigureContactlessResponseDOLData));
        if (scripts.length() > 0) out.put(Parameter.IssuerScriptResults, scripts.toString());
        out.put(Parameter.ResponseType, contact ? ResponseType.CONTACT_RESPONSE_DOL : ResponseType.CONTACTLESS_RESPONSE_DOL);
        out.put(Parameter.CardType, txn.type);
        return out;
    }

    private void offlinePin(Exchange x, Card card) throws Refusal {
        ProgressMessage prompt = ProgressMessage.FirstPinEntryPrompt;
        while (card.pinTries > 0) {
            if (enterPin(x, prompt).equals(card.pin)) {
                card.pinTries = 3;
                x.progress(ProgressMessage.PinEntrySuccessful, "");
                verified(0x08, "410302");
                return;
            }
            card.pinTries--;
            x.progress(ProgressMessage.PinEntryFailed, "");
            prompt = card.pinTries == 1 ? ProgressMessage.LasttPinEntryPrompt : ProgressMessage.RetrytPinEntryPrompt;
        }
        txn.tvr[2] |= 0x20;
        verified(0x20, "410301");
    }

    /** CVM outcome: reader flags (bit 1 signature, 2 online PIN, 3 offline PIN, 5 PIN blocked) and 9F34. */
    private void verified(int flags, String cvmResults) {
        put(Parameter.CVMOUTresult, String.format(Locale.ROOT, "%02X", flags));
        put(Parameter.CardholderVerificationMethodResult, cvmResults);
    }

    /** Whether the TVR meets the terminal or the issuer action code of one kind. */
    private boolean action(Parameter terminal, Parameter issuer) {
        byte[] tac = Hex.toBytes(txn.data.getOrDefault(terminal, "0000000000"));
        byte[] iac = Hex.toBytes(txn.data.getOrDefault(issuer, "0000000000"));
        for (int i = 0; i < 5; i++) {
            if ((txn.tvr[i] & (tac[i] | iac[i])) != 0) return true;
        }
        return false;
    }

    /** GENERATE AC: the card counts the transaction and MACs its data with its own key. */
    private void generateAc(String cid) {
        Card card = txn.card;
        card.atc++;
        byte[] un = new byte[4];
        random.nextBytes(un);
        String atc = String.format(Locale.ROOT, "%04X", card.atc & 0xFFFF);
        put(Parameter.UnpredictableNumber, Hex.of(un));
        put(Parameter.ApplicationTransactionCounter, atc);
        put(Parameter.CryptogramInformationData, cid);
        String data = cid + get(Parameter.AmountAuthorizedNumeric) + get(Parameter.AmountOtherNumeric)
                + get(Parameter.TerminalCountryCode) + Hex.of(txn.tvr) + get(Parameter.TransactionCurrencyCode)
                + get(Parameter.TransactionDate) + get(Parameter.TransactionType) + Hex.of(un) + "3800" + atc;
        put(Parameter.ApplicationCryptogram, Hex.of(Hex.hmac(card.key, data)).substring(0, 16));
        put(Parameter.IssuerApplicationData, "06010A03" + (cid.equals("00") ? "90" : cid.equals("40") ? "60" : "A0") + "0000");
        put(Parameter.TerminalDecisionafterGenerateAC, cid.equals("80") ? "02" : cid.equals("40") ? "01" : "00");
        txn.cid = cid;
    }

    /** A transaction result: the data object list values and their TLV, with the decision items. */
    private Map<Parameter, Object> result(List<Parameter> dol) {
        Map<Parameter, Object> out = values(dol);
        StringBuilder tlv = new StringBuilder();
        if (dol != null) {
            for (Parameter p : dol) {
                String v = txn.data.get(p);
                if (v != null && !p.getTagString().isEmpty()) tlv.append(Hex.tlv(p.getTagString(), v));
            }
        }
        out.put(Parameter.EMVTLVData, tlv.toString());
        for (Parameter p : Arrays.asList(Parameter.CryptogramInformationData, Parameter.TerminalDecisionafterGenerateAC,
                Parameter.CVMOUTresult, Parameter.OnlinePINBlock)) {
            if (txn.data.containsKey(p)) out.put(p, txn.data.get(p));
        }
        return out;
    }

    private Map<Parameter, Object> values(List<Parameter> dol) {
        Map<Parameter, Object> out = map();
        if (dol == null) return out;
        for (Parameter p : dol) {
            String v = txn.data.get(p);
            if (v != null) out.put(p, TEXT.contains(p) ? Hex.text(v) : v);
        }
        return out;
    }

    /** Terminal data given with a command; text items arrive as text. */
    private void merge(Map<Parameter, Object> params) {
        for (Map.Entry<Parameter, Object> e : params.entrySet()) {
            if (e.getKey() != Parameter.Command && e.getValue() != null) {
                String v = String.valueOf(e.getValue());
                txn.data.put(e.getKey(), TEXT.contains(e.getKey()) ? Hex.ofText(v) : v);
            }
        }
    }

    private void put(Parameter p, String hex) {
        txn.data.put(p, hex);
    }

    private String get(Parameter p) {
        return txn.data.getOrDefault(p, "");
    }

    private long number(Parameter p, int radix) {
        try {
            return Long.parseLong(get(p), radix);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The key that enciphers PINs at a locator: the session key loaded under the master key there. */
    private byte[] pinKey(String locator) throws Refusal {
        String l = locator.toUpperCase(Locale.ROOT);
        if (dukptKsn.containsKey(l)) throw new Refusal(ErrorCode.TDESDUKPTPINEncryptionORMACCalculationFailed, null);
        byte[] key = sessionKeys.get(l);
        if (key == null) throw new Refusal(ErrorCode.MasterOrSessionKeyNotFound, null);
        return key;
    }

    /** The cardholder keys a PIN of 4 to 12 digits and ENTER; CANCEL aborts, CLEAR starts over. */
    private String enterPin(Exchange x, ProgressMessage prompt) throws Refusal {
        x.progress(prompt, "");
        StringBuilder pin = new StringBuilder();
        while (true) {
            String key = takeKey(x, waitMillis);
            if (key.equals("CANCEL")) throw new Refusal(ErrorCode.PIN_ENTRY_ABORTED, null);
            if (key.equals("CLEAR")) pin.setLength(0);
            else if (key.equals("ENTER") && pin.length() >= 4) return pin.toString();
            else if (key.matches("\\d") && pin.length() < 12) {
                pin.append(key);
                x.progress(ProgressMessage.PinEntryInProgress, "");
            }
        }
    }

    private String takeKey(Exchange x, long millis) throws Refusal {
        x.await(() -> !keys.isEmpty(), millis);
        synchronized (lock) {
            return keys.poll();
        }
    }

    private static boolean isHex(String s) {
        return s != null && s.matches("[0-9A-Fa-f]*");
    }

    private static Map<Parameter, Object> map() {
        return new LinkedHashMap<>();
    }

    private static Map<Parameter, Object> map(Parameter p, Object value) {
        Map<Parameter, Object> out = new LinkedHashMap<>();
        out.put(p, value);
        return out;
    }
}

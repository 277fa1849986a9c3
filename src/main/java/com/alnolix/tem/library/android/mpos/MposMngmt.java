/*
 * Drives an mPOS card reader through chains of asynchronous requests and turns each chain into one
 * blocking call. Each public operation puts a new Semaphore into resultSemaphore, builds a new
 * handler that copies that semaphore when it is constructed, asks the configuration manager for
 * the device capabilities, and then waits. The handler's onResponse sends the next request after
 * each reply and finally calls done with the result. The check and update chains find an update
 * file named after the reader serial number, parse its directory and CRC32 checksums, and compare
 * them with the checksums the reader reports. The report chain gathers version, checksum,
 * certificate, key-mapping and statistics data into one JSON object and writes it, with phone
 * details, to a state file. Handlers store their results in shared fields of this object, so those
 * fields hold whatever the most recent chain wrote.
 */
package com.alnolix.tem.library.android.mpos;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alnolix.tem.library.android.Config.Semaphore;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which manages the Mpos device and is used by the library.
 */
public class MposMngmt {
    /**
     * Name of the state file written by ReportState.
     */
    public static final String SANDBOX_STATE_FILE_NAME = "_state.json";

    /**
     * Its files directory is the root of both the update file path and the state file path.
     */
    private Context context;
    /**
     * Every request the handlers send goes through this manager, including configuration reads,
     * firmware update mode and the update itself.
     */
    private DeviceManager deviceManager;
    /**
     * The semaphore the current blocking call waits on. Each operation replaces it before building
     * its handler, because handlers copy it into their own final field when they are constructed.
     */
    private Semaphore<Integer> resultSemaphore;
    /**
     * Stored in the mobile info under TerminalId.
     */
    private String terminalId;

    /**
     * Phone details built at the start of ReportState; they are added to the report only in its
     * last step.
     */
    private JSONObject mobileInfo;
    /**
     * Result of parseUnsFile for unsFilePath; null when the file failed validation or could not be
     * read.
     */
    private JSONObject unsFileInfo;
    private JSONObject deviceStatistics;
    private JSONObject certFilesVersionInfo;
    private JSONObject keyMappingInfo;
    private JSONObject readerVersionInfo;
    /**
     * The last checksum reply from the reader, set by whichever handler received it.
     */
    private JSONObject firmwareChecksumInfo;
    /**
     * Built up by ReportHandler with one key per reply; the whole object is written to the state
     * file when the statistics arrive.
     */
    private JSONObject report;
    /**
     * Found from the reader serial number in the ReadCapabilities step and reused by later steps
     * of the same chain, including updateFirmware.
     */
    private String unsFilePath;
    /**
     * A JSON fragment made in the ReadCapabilities step and spliced into the version text in the
     * ReadVersion step.
     */
    private StringBuilder readerCapabilities;

    /**
     * The instances made in the constructor are replaced by each operation before use.
     */
    private ReportHandler reportHandler;
    FirmwareUpdateHandler firmwareUpdateHandler;
    FirmwareCheckHandler firmwareCheckHandler;

    /**
     * Key of the terminal id.
     */
    public static final String JSON_MOBILE_TID_INFO = "TerminalId";

    /**
     * Key of the OS.
     */
    public static final String JSON_MOBILE_OS_INFO = "OS";

    public static final String JSON_MOBILE_MODEL_INFO = "MobileModel";
    public static final String JSON_MOBILE_SDK_INFO = "MobileSdkVersion";
    public static final String JSON_MOBILE_MANUFACTURER_INFO = "MobileManufacturer";
    public static final String JSON_MOBILE_APP_ID_INFO = "ApplicationID";
    public static final String JSON_MOBILE_APP_VER_NAME_INFO = "ApplicationVersionName";
    public static final String JSON_MOBILE_APP_VER_CODE_INFO = "ApplicationVersionCode";

    public static final String JSON_OBJECT_MOBILE_INFO = "MobileInfo";
    public static final String JSON_OBJECT_DEVICE_STATISTICS_INFO = "DeviceStatistics";
    public static final String JSON_OBJECT_READER_VERSION_INFO = "ReaderVersionInfo";
    public static final String JSON_OBJECT_CERT_FILES_VERSION_INFO = "CertificateFilesVersionInfo";
    public static final String JSON_OBJECT_KEY_MAPPING_INFO = "KeyMappingInfo";
    public static final String JSON_OBJECT_FIRMWARE_CHECKSUM_INFO = "FirmwareChecksumInfo";

    /**
     * Used both in parsed file info, where it holds an array, and in the reader checksum reply,
     * where it holds an object with a details array.
     */
    public static final String JSON_READER_FILE_FW = "FW";
    public static final String JSON_READER_FILE_FW_DETAILS = "details";

    public static final String JSON_READER_FILE_PLATFORM = "platform";
    public static final String JSON_READER_FILE_SUBPLATFORM = "subplatform";
    /**
     * The same key names an entry in parsed file info and in reader checksum details, so
     * hasChecksumMismatch reads both sides with it.
     */
    public static final String JSON_READER_FILE_FILE_TYPE = "name";
    public static final String JSON_READER_FILE_VERSION = "version";
    public static final String JSON_READER_FILE_VERSION_FLAG = "verflag";
    public static final String JSON_READER_FILE_CUSTOMER_ID = "customer_id";
    public static final String JSON_READER_FILE_FILE_SERIAL_NUMBER = "file_sn";
    public static final String JSON_READER_FILE_FILE_LEVEL = "file_level";
    /**
     * Both sides store checksums as text under this key, and the comparison is an exact string
     * match.
     */
    public static final String JSON_READER_FILE_CHECKSUM = "Chk";
    public static final String JSON_READER_FILE_DATE = "day";
    public static final String JSON_READER_FILE_BUILD_DATE = "buildDate";
    /**
     * Class which manages this mPOS.
     * @param context Current context.
     * @param deviceManager Manager of the connected device.
     * @param terminalId Id of the terminal.
     */
    public MposMngmt(Context context, DeviceManager deviceManager, String terminalId) {
        this.context = context;
        this.deviceManager = deviceManager;
        this.terminalId = terminalId;
        // These handlers are built while resultSemaphore is still null, so each holds a null
        // semaphore.
        this.reportHandler = new ReportHandler();
        this.firmwareUpdateHandler = new FirmwareUpdateHandler();
        this.firmwareCheckHandler = new FirmwareCheckHandler();
    }

    /**
     * Cancel current ongoing operation.
     */
    public void CancelCurrentOperation() {
        // Waking the waiter with a disconnect code makes the blocked call return at once.
        // Callbacks that arrive later still call done on the same semaphore, which their handler
        // took when its operation started, so they can't end a newer operation.
        if (resultSemaphore != null) {
            // CheckForUnsUpdate returns this ordinal to its caller; UnsUpdateIsRequired returns
            // true only if it equals 1.
            resultSemaphore.done(ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED.ordinal());
        }
    }

    /**
     * Applies updates if needed.
     * @return Status of the update.
     */
    public int CheckForUnsUpdate() {
        // The semaphore must be set before the handler is built, because the handler reads it in
        // its field initializer; in the other order the handler would signal an older semaphore.
        resultSemaphore = new Semaphore<Integer>();
        firmwareUpdateHandler = new FirmwareUpdateHandler();
        // Starts the chain; the ReadCapabilities reply goes to FirmwareUpdateHandler, which goes
        // on to checksums, update mode and the update.
        deviceManager.getConfigurationManager().getDeviceCapabilities(firmwareUpdateHandler);
        // Returns 0 when no file is found, when the checksums match or when the update has
        // finished, and an ErrorCode ordinal when the reader reports an error; the wait bound is
        // 10 * 60 * 1000 = 600000.
        return resultSemaphore.waitForResult(10 * 60 * 1000).intValue();
    }

    /**
     * Collects the reader and mobile state and writes it to the state file.
     */
    public void ReportState() {
        // A fresh report on each run, so keys from an earlier run never reach the new state file.
        report = new JSONObject();
        // Built before the chain starts; the DeviceStatistics step adds it to the report.
        buildMobileInfo();
        ConfigurationManager configMngr = deviceManager.getConfigurationManager();
        // Set before the handler is built, for the same reason as in CheckForUnsUpdate.
        resultSemaphore = new Semaphore<Integer>();
        reportHandler = new ReportHandler();
        configMngr.getDeviceCapabilities(reportHandler);
        // The result value is ignored; the outcome shows only in the state file.
        resultSemaphore.waitForResult(10 * 60 * 1000);
    }

    /**
     * Checks if the uns update is required or not.
     * @return True if update is required, false otherwise.
     */
    public boolean UnsUpdateIsRequired() {
        // Set before building the handler so the handler captures this semaphore.
        resultSemaphore = new Semaphore<Integer>();
        firmwareCheckHandler = new FirmwareCheckHandler();
        deviceManager.getConfigurationManager().getDeviceCapabilities(firmwareCheckHandler);
        // A bound of 60000, a tenth of the bound the other two operations use.
        int result = resultSemaphore.waitForResult(1 * 60 * 1000).intValue();
        // The handler signals 1 only when it finds a checksum mismatch; errors, a missing file and
        // matching checksums all give 0.
        return (result == 1);
    }

    /**
     * Find where the file for uns update is located.
     * @param deviceSerialNumber Serial number of the mpos device.
     * @return Path to the uns file.
     */
    private String findUnsFile(String deviceSerialNumber) {
        // For serial "SN" the path is filesDir + /update/tms/import/reader/SN/mpos_update.uns.
        File sourceF = new File(context.getFilesDir()
                + "/update/tms/import/reader/"
                + deviceSerialNumber
                + "/mpos_update.uns");
        // Both firmware handlers treat null as "nothing to update" and finish with 0.
        if (!sourceF.exists()) {
            return null;
        }
        return sourceF.getAbsolutePath();
    }

    /**
     * Fills in fixed values for the application id, an empty version name and version code -1. A
     * JSONException is printed and leaves the object with the keys put so far.
     */
    private void buildMobileInfo() {
        mobileInfo = new JSONObject();
        try {
            mobileInfo.put(JSON_MOBILE_OS_INFO, "Android");
            mobileInfo.put(JSON_MOBILE_MODEL_INFO, Build.MODEL);
            mobileInfo.put(JSON_MOBILE_SDK_INFO, Build.VERSION.SDK_INT);
            mobileInfo.put(JSON_MOBILE_MANUFACTURER_INFO, Build.MANUFACTURER);
            mobileInfo.put(JSON_MOBILE_TID_INFO, terminalId);
            mobileInfo.put(JSON_MOBILE_APP_ID_INFO, "android.support.v4");
            mobileInfo.put(JSON_MOBILE_APP_VER_NAME_INFO, "");
            mobileInfo.put(JSON_MOBILE_APP_VER_CODE_INFO, -1);
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
    }

    /**
     * Byte at offset is the lowest. For example, bytes 01 02 00 00 give 1 + (2 << 8) = 513. The
     * masked bytes never overlap, so + gives the same result as |.
     */
    private int readLittleEndianInt(byte[] buff, int offset) {
        return (buff[offset] & 0xFF)
                + ((buff[offset + 1] & 0xFF) << 8)
                + ((buff[offset + 2] & 0xFF) << 16)
                + ((buff[offset + 3] & 0xFF) << 24);
    }

    private JSONObject parseUnsFile(String fileName) {
        // The library checks the file before any bytes are read; an invalid file gives null, just
        // as a read failure does.
        if (!RoamReaderUnifiedAPI.isValidUnsFile(fileName)) {
            return null;
        }

        int index = 0;
        RandomAccessFile raf = null;
        JSONObject fileInfo = null;
        try {
            raf = new RandomAccessFile(fileName, "r");

            // Reads the whole file into memory; all later fields are taken from this array.
            byte[] fileBytes = new byte[(int) raf.length()];
            raf.readFully(fileBytes);
            // The entry count is a little-endian int at byte 18.
            int cnt = readLittleEndianInt(fileBytes, 18);

            int[] offset = new int[cnt];
            int[] size = new int[cnt];
            // The directory table starts at byte 128 with one 0x20-byte record per entry. For
            // example, entry 2 starts at 128 + 64 = 192, so its offset is read at 192 and its size
            // at 196.
            for (int i = 0; i < cnt; i++) {
                offset[i] = readLittleEndianInt(fileBytes, 128 + (i * 0x20));
                size[i] = readLittleEndianInt(fileBytes, 128 + (i * 0x20) + 4);
            }
            // 16 bytes at byte 112, trimmed of padding.
            String buildDate = new String(fileBytes, 112, 16).trim();

            JSONArray firmware = new JSONArray();
            for (index = 0; index < cnt; index++) {
                // Each field sits at a fixed position from the entry start and is decoded with the
                // default charset.
                String platf = new String(fileBytes, offset[index], 5);
                String subplatf = new String(fileBytes, offset[index] + 6, 4);
                String name = new String(fileBytes, offset[index] + 11, 5);
                String customerId = new String(fileBytes, offset[index] + 16, 4);
                String fileLevel = new String(fileBytes, offset[index] + 21, 1);
                String fileSn = new String(fileBytes, offset[index] + 23, 3);
                String version = new String(fileBytes, offset[index] + 32, 4);
                String verFlag = new String(fileBytes, offset[index] + 37, 11).trim();
                // Keeps only the last dash-separated part, so "ab-cd-12" becomes "12". A flag made
                // only of dashes splits into an empty array, and the length check then keeps the
                // trimmed text.
                String[] temp = verFlag.split("-");
                if (temp.length >= 1) {
                    verFlag = temp[temp.length - 1];
                }
                String day = new String(fileBytes, offset[index] + 48, 16).trim();
                // CRC32 over the entry's own bytes, from its offset for size bytes.
                Checksum checksum = new CRC32();
                checksum.update(fileBytes, offset[index], size[index]);
                // Left-pads the hex to 8 characters. For example, 0x1A2B gives "1A2B", then
                // "000000001A2B", and the last 8 characters are "00001A2B".
                String cksum = "00000000" + Long.toHexString(checksum.getValue()).toUpperCase();
                cksum = cksum.substring(cksum.length() - 8, cksum.length());

                JSONObject file = new JSONObject();
                file.put(JSON_READER_FILE_PLATFORM, platf);
                file.put(JSON_READER_FILE_SUBPLATFORM, subplatf);
                file.put(JSON_READER_FILE_FILE_TYPE, name);
                file.put(JSON_READER_FILE_VERSION, version);
                file.put(JSON_READER_FILE_VERSION_FLAG, verFlag);
                file.put(JSON_READER_FILE_CUSTOMER_ID, customerId);
                file.put(JSON_READER_FILE_FILE_SERIAL_NUMBER, fileSn);
                file.put(JSON_READER_FILE_FILE_LEVEL, fileLevel);
                file.put(JSON_READER_FILE_CHECKSUM, cksum);
                file.put(JSON_READER_FILE_DATE, day);
                firmware.put(file);
            }

            fileInfo = new JSONObject();
            fileInfo.put(JSON_READER_FILE_BUILD_DATE, buildDate);
            fileInfo.put(JSON_READER_FILE_FW, firmware);
        } catch (FileNotFoundException fnfe) {
            fileInfo = null;
            fnfe.printStackTrace();
        } catch (IOException ioEx) {
            fileInfo = null;
            ioEx.printStackTrace();
        } catch (JSONException jsonEx) {
            fileInfo = null;
            jsonEx.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    fileInfo = null;
                }
            }
        }
        return fileInfo;
    }

    /**
     * Returns true as soon as one reader file's checksum differs from that of a file in the update
     * with a matching name.
     */
    private boolean hasChecksumMismatch(JSONObject unsInfo, JSONObject firmwareChecksumInfo) {
        boolean hasEntryMismatch = false;
        try {
            JSONArray firmwareChecksums = firmwareChecksumInfo.getJSONObject(JSON_READER_FILE_FW).getJSONArray(JSON_READER_FILE_FW_DETAILS);
            JSONArray unsFW = unsInfo.getJSONArray(JSON_READER_FILE_FW);

            String readerFileName;
            String readerChecksum;
            // The loop conditions stop both loops at the first mismatch.
            for (int i = 0; i < firmwareChecksums.length() && !hasEntryMismatch; i++) {
                readerFileName = firmwareChecksums.getJSONObject(i).getString(JSON_READER_FILE_FILE_TYPE);
                readerChecksum = firmwareChecksums.getJSONObject(i).getString(JSON_READER_FILE_CHECKSUM);
                for (int j = 0; j < unsFW.length() && !hasEntryMismatch; j++) {
                    String unsFileName = unsFW.getJSONObject(j).getString(JSON_READER_FILE_FILE_TYPE);
                    // Matches when the update entry's name contains the reader's name, which
                    // includes the case where they are equal.
                    if (unsFileName.contains(readerFileName) || unsFileName.contentEquals(readerFileName)) {
                        String unsChecksum = unsFW.getJSONObject(j).getString(JSON_READER_FILE_CHECKSUM);
                        // Only the first matching update entry is compared; reader files with no
                        // matching entry count as matching. Example: reader "ABC" with "00001A2B"
                        // against update "ABC01" with "00001A2C" gives true.
                        hasEntryMismatch = !readerChecksum.equals(unsChecksum);
                        break;
                    }
                }
            }
        } catch (JSONException jsonEx) {
            // On a JSON error it returns whatever was found before the error.
            jsonEx.printStackTrace();
        }

        return hasEntryMismatch;
    }

    /**
     * Chain: ReadCapabilities finds the update file, GetFirmwareChecksumInfo compares checksums,
     * and the result is sent through the semaphore as 1 or 0. Nothing is changed on the reader.
     */
    class FirmwareCheckHandler implements DeviceResponseHandler {
        /**
         * Captured once, so a late reply can only signal the operation that built this handler.
         */
        private final Semaphore<Integer> resultSemaphore = MposMngmt.this.resultSemaphore;

        @Override
        public void onProgress(ProgressMessage progressMsg, String additionalInfo) {
            Log.i(FirmwareCheckHandler.class.getSimpleName(), "\n Progress Message :" + progressMsg.toString() + " " + additionalInfo + "\n");
        }

        @Override
        public void onResponse(Map<Parameter, Object> responseData) {

            StringBuilder logMsg = new StringBuilder();

            // The command tells which step of the chain this reply belongs to.
            Command roamCmd = (Command) responseData.get(Parameter.Command);
            logMsg.append("RoamCommand: " + roamCmd.toString() + "\n");

            ResponseCode roamReaderResponseCode = (ResponseCode) responseData.get(Parameter.ResponseCode);
            logMsg.append("RoamReaderResponseCode: " + roamReaderResponseCode.toString() + "\n");

            if (roamReaderResponseCode == ResponseCode.Error) {
                ErrorCode eCode = (ErrorCode) responseData.get(Parameter.ErrorCode);
                if (eCode != null) {
                    logMsg.append("ErrorCode : " + eCode.toString() + "\n");
                }

                Object errDetail = responseData.get(Parameter.ErrorDetails);
                if (errDetail != null) {
                    logMsg.append("RoamReaderErrorDetails : " + errDetail.toString() + "\n");
                }
                Log.e(FirmwareCheckHandler.class.getSimpleName(), logMsg.toString());

                // Any reader error ends the check with 0, so UnsUpdateIsRequired returns false.
                resultSemaphore.done(0);
            } else { /* No error */
                switch (roamCmd) {
                    case ReadCapabilities:
                        // The serial number from the capabilities reply picks the update file.
                        unsFilePath = findUnsFile(responseData.get(Parameter.InterfaceDeviceSerialNumber).toString());
                        if (unsFilePath != null) {
                            // Passing this handler sends the checksum reply back to this switch.
                            deviceManager.getConfigurationManager().getFirmwareChecksumInfo(FirmwareChecksumType.StaticSoftware, this);
                        } else {
                            logMsg.append("Missing UNS info.");
                            resultSemaphore.done(0);
                        }
                        break;
                    case GetFirmwareChecksumInfo:
                        try {
                            unsFileInfo = parseUnsFile(unsFilePath);
                            firmwareChecksumInfo = new JSONObject(responseData.get(Parameter.FirmwareChecksum).toString());
                            if (unsFileInfo != null) {
                                // 1 on a mismatch and 0 otherwise; a file that cannot be parsed
                                // also gives 0.
                                resultSemaphore.done(hasChecksumMismatch(unsFileInfo, firmwareChecksumInfo) ? 1 : 0);
                            } else {
                                resultSemaphore.done(0);

                            }
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                            resultSemaphore.done(0);
                        }
                        break;
                    // Other replies are only logged and leave the semaphore untouched.
                    default:
                        break;
                }

                Log.i(FirmwareCheckHandler.class.getSimpleName(), logMsg.toString());
            }
        }
    }

    /**
     * Chain: ReadCapabilities finds the file, GetFirmwareChecksumInfo compares checksums,
     * EnableFirmwareUpdateMode starts the update, and UpdateFirmware ends with 0.
     */
    class FirmwareUpdateHandler implements DeviceResponseHandler {
        /**
         * Captured when this handler is built, as in FirmwareCheckHandler.
         */
        private final Semaphore<Integer> resultSemaphore = MposMngmt.this.resultSemaphore;

        @Override
        public void onProgress(ProgressMessage progressMsg, String additionalInfo) {
            Log.i(FirmwareUpdateHandler.class.getSimpleName(), "\n Progress Message :" + progressMsg.toString() + " " + additionalInfo + "\n");
        }

        @Override
        public void onResponse(Map<Parameter, Object> responseData) {

            StringBuilder logMsg = new StringBuilder();

            Command roamCmd = (Command) responseData.get(Parameter.Command);
            logMsg.append("RoamCommand: " + roamCmd.toString() + "\n");

            ResponseCode roamReaderResponseCode = (ResponseCode) responseData.get(Parameter.ResponseCode);
            logMsg.append("RoamReaderResponseCode: " + roamReaderResponseCode.toString() + "\n");

            if (roamReaderResponseCode == ResponseCode.Error) {
                // Used as the result when the error reply carries no ErrorCode.
                int errCode = ErrorCode.UnknownError.ordinal();
                ErrorCode eCode = (ErrorCode) responseData.get(Parameter.ErrorCode);
                if (eCode != null) {
                    logMsg.append("ErrorCode : " + eCode.toString() + "\n");
                    errCode = eCode.ordinal();
                }

                Object errDetail = responseData.get(Parameter.ErrorDetails);
                if (errDetail != null) {
                    logMsg.append("RoamReaderErrorDetails : " + errDetail.toString() + "\n");
                }
                Log.e(FirmwareUpdateHandler.class.getSimpleName(), logMsg.toString());

                // The error ordinal becomes the return value of CheckForUnsUpdate.
                resultSemaphore.done(errCode);
            } else { /* No error */
                switch (roamCmd) {
                    case ReadCapabilities:
                        unsFilePath = findUnsFile(responseData.get(Parameter.InterfaceDeviceSerialNumber).toString());
                        if (unsFilePath != null) {
                            deviceManager.getConfigurationManager().getFirmwareChecksumInfo(FirmwareChecksumType.StaticSoftware, this);
                        } else {
                            logMsg.append("Missing UNS info.");
                            resultSemaphore.done(0);
                        }
                        break;
                    case GetFirmwareChecksumInfo:
                        try {
                            unsFileInfo = parseUnsFile(unsFilePath);
                            firmwareChecksumInfo = new JSONObject(responseData.get(Parameter.FirmwareChecksum).toString());
                            // Enters update mode only when the file parsed and at least one
                            // checksum differs; otherwise the chain ends with 0.
                            if (null != unsFileInfo && hasChecksumMismatch(unsFileInfo, firmwareChecksumInfo)) {
                                deviceManager.enableFirmwareUpdateMode(this);
                            } else {
                                resultSemaphore.done(0);
                            }
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                            resultSemaphore.done(ErrorCode.UnknownError.ordinal());
                        }
                        break;
                    case EnableFirmwareUpdateMode:
                        logMsg.append("Updating Firmware\n");
                        // Sends the same file path found in the ReadCapabilities step.
                        deviceManager.updateFirmware(unsFilePath, this);
                        break;
                    case UpdateFirmware:
                        logMsg.append("RoamReaderResponseCode : " + roamReaderResponseCode.toString() + "\n");
                        // The same 0 as "no update needed", so callers can't tell the two cases
                        // apart by the result.
                        resultSemaphore.done(0);
                        break;
                    default:
                        break;
                }

                Log.i(FirmwareUpdateHandler.class.getSimpleName(), logMsg.toString());
            }
        }
    }

    /**
     * Chain: ReadCapabilities, ReadVersion, GetFirmwareChecksumInfo, ReadCertificateFilesVersion,
     * ReadKeyMappingInfo, DeviceStatistics. Each reply adds its data to the report and sends the
     * next request; the last step writes the file and releases the waiter.
     */
    class ReportHandler implements DeviceResponseHandler {
        /**
         * Captured when this handler is built, as in the firmware handlers.
         */
        private final Semaphore<Integer> resultSemaphore = MposMngmt.this.resultSemaphore;

        private void writeTextFile(String filePath, String content) {
            File textFile;
            try {
                textFile = new File(filePath);

                // Parent folders are created only when the file does not exist yet.
                if (!textFile.exists()) {
                    textFile.getParentFile().mkdirs();
                    textFile.createNewFile();
                }
                // Opened with append false, so the file is overwritten; content is encoded with
                // the default charset.
                try (FileOutputStream fileOut = new FileOutputStream(textFile, false)) {
                    fileOut.write(content.getBytes());
                    fileOut.flush();
                }

            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        /**
         * Builds the JSON text by hand and skips null values. Every value is quoted as a string,
         * with JSONObject.quote escaping quotes and other special characters inside it.
         */
        private String toJsonString(Map<Parameter, Object> responseData) {
            StringBuilder sBuilder = new StringBuilder();

            sBuilder.append("{\n");
            for (Map.Entry<Parameter, Object> entry : responseData.entrySet()) {
                if (entry.getValue() != null) {
                    sBuilder.append("\"" + entry.getKey().toString() + "\": " + JSONObject.quote(entry.getValue().toString()) + ",\n");
                }
            }
            // Drop the trailing comma after the last entry
            int i = sBuilder.lastIndexOf(",");
            sBuilder.replace(i, i + 1, "");
            sBuilder.append("}\n");

            return sBuilder.toString();
        }

        /**
         * Progress messages are ignored in the report chain.
         */
        @Override
        public void onProgress(ProgressMessage progressMsg, String additionalInfo) {

        }

        @Override
        public void onResponse(Map<Parameter, Object> responseData) {
            StringBuilder logMsg = new StringBuilder();

            Command roamCmd = (Command) responseData.get(Parameter.Command);

            ResponseCode roamReaderResponseCode = (ResponseCode) responseData.get(Parameter.ResponseCode);

            if (roamReaderResponseCode == ResponseCode.Error) {
                ErrorCode eCode = (ErrorCode) responseData.get(Parameter.ErrorCode);
                if (eCode != null) {
                    logMsg.append("ErrorCode : " + eCode.toString() + "\n");
                }

                Object errDetail = responseData.get(Parameter.ErrorDetails);
                if (errDetail != null) {
                    logMsg.append("RoamReaderErrorDetails : " + errDetail.toString() + "\n");
                }
                Log.e(ReportHandler.class.getSimpleName(), logMsg.toString());

                // A reader error at any step ends the chain with 0 before the state file is
                // written.
                resultSemaphore.done(0);
            } else {
                switch (roamCmd) {

                    case ReadCapabilities:
                        readerCapabilities = new StringBuilder();
                        // The fragment starts with a comma and ends with a closing brace so that
                        // it can replace the final brace of the version JSON.
                        readerCapabilities.append(",\"TerminalCapabilities\": \"" + responseData.get(Parameter.TerminalCapabilities) + "\",\n");
                        readerCapabilities.append("\"InterfaceDeviceSerialNumber\": \"" + responseData.get(Parameter.InterfaceDeviceSerialNumber) + "\"\n }");
                        // The version request is sent only after readerCapabilities is set, and
                        // the ReadVersion step depends on that.
                        deviceManager.getConfigurationManager().readVersion(this);
                        break;
                    case ReadVersion:
                        // Prefers the detailed version info and falls back to the plain version.
                        if (responseData.containsKey(Parameter.ReaderVersionInfo)) {
                            logMsg.append(responseData.get(Parameter.ReaderVersionInfo).toString());
                        } else {
                            logMsg.append(responseData.get(Parameter.ReaderVersion).toString());
                        }
                        int i = logMsg.lastIndexOf("}");
                        // Splices the fragment in place of the last brace. For example, {"a":"1"}
                        // becomes {"a":"1","TerminalCapabilities":
                        // "...","InterfaceDeviceSerialNumber": "..."} with the last brace coming
                        // from the fragment.
                        logMsg.replace(i, i + 1, readerCapabilities.toString());

                        try {
                            readerVersionInfo = new JSONObject(logMsg.toString());
                            // Replaces the user_file_version array with its first element.
                            JSONArray userApplications = readerVersionInfo.getJSONArray("user_file_version");
                            readerVersionInfo.remove("user_file_version");
                            readerVersionInfo.put("user_file_version", userApplications.getJSONObject(0));
                            report.put(JSON_OBJECT_READER_VERSION_INFO, readerVersionInfo);
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }
                        //Read static checksums
                        deviceManager.getConfigurationManager().getFirmwareChecksumInfo(FirmwareChecksumType.StaticSoftware, this);

                        break;

                    case GetFirmwareChecksumInfo:
                        try {
                            firmwareChecksumInfo = new JSONObject(responseData.get(Parameter.FirmwareChecksum).toString());

                            report.put(JSON_OBJECT_FIRMWARE_CHECKSUM_INFO, firmwareChecksumInfo);
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }

                        // Requested even if the checksum JSON failed, so the chain keeps going and
                        // the report only lacks that key.
                        deviceManager.getConfigurationManager().readCertificateFilesVersion(this);

                        break;
                    case ReadCertificateFilesVersion:
                        try {
                            certFilesVersionInfo = new JSONObject(responseData.get(Parameter.CertificateFilesVersionInfo).toString());
                            report.put(JSON_OBJECT_CERT_FILES_VERSION_INFO, certFilesVersionInfo);
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }

                        // The next step runs even when the certificate reply failed to parse.
                        deviceManager.getConfigurationManager().readKeyMappingInfo(this);
                        break;
                    case ReadKeyMappingInfo:
                        try {
                            keyMappingInfo = new JSONObject(responseData.get(Parameter.KeyMappingInfo).toString());
                            report.put(JSON_OBJECT_KEY_MAPPING_INFO, keyMappingInfo);
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }

                        deviceManager.getDeviceStatistics(this);
                        break;
                    case DeviceStatistics:
                        try {
                            // toJsonString turns every statistic into a string value.
                            deviceStatistics = new JSONObject(toJsonString(responseData));
                            report.put(JSON_OBJECT_DEVICE_STATISTICS_INFO, deviceStatistics);
                            // Mobile info is added here, so the written file has both blocks only
                            // when the chain reaches this step.
                            report.put(JSON_OBJECT_MOBILE_INFO, mobileInfo);

                            // The state file is written to filesDir +
                            // /update/tms/config/_state.json and replaces any earlier copy.
                            writeTextFile(context.getFilesDir().getAbsolutePath() + "/update/tms/config/" + SANDBOX_STATE_FILE_NAME, report.toString());
                            // Signalled only after the file is written, so ReportState returns
                            // after the state file is on disk.
                            resultSemaphore.done(0);
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

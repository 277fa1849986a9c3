/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * What a reader reports of its hardware and of the files loaded in it.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.List;

public class ReaderVersionInfo {
    private final String hardwareType;
    private final List<UserFileVersion> userFileVersions;

    public ReaderVersionInfo(String hardwareType, List<UserFileVersion> userFileVersions) {
        this.hardwareType = hardwareType;
        this.userFileVersions = userFileVersions;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public List<UserFileVersion> getUserFileVersions() {
        return userFileVersions;
    }

    @Override
    public String toString() {
        return "{\"HardwareType\":\"" + hardwareType + "\",\"user_file_version\":" + userFileVersions + "}";
    }

    /** Version of one file: its version number and its flag (release level). */
    public static class UserFileVersion {
        private final String version;
        private final String verFlag;

        public UserFileVersion(String version, String verFlag) {
            this.version = version;
            this.verFlag = verFlag;
        }

        public String getVersion() {
            return version;
        }

        public String getVerFlag() {
            return verFlag;
        }

        @Override
        public String toString() {
            return "{\"Version\":\"" + version + "\",\"VerFlag\":\"" + verFlag + "\"}";
        }
    }
}

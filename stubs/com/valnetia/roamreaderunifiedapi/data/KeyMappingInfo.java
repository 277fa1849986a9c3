/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * The keys held in a reader; for each DUKPT key its name and current key serial number.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.List;

public class KeyMappingInfo {
    private final List<DukptKey> dukptKeyList;

    public KeyMappingInfo(List<DukptKey> dukptKeyList) {
        this.dukptKeyList = dukptKeyList;
    }

    public List<DukptKey> getDukptKeyList() {
        return dukptKeyList;
    }

    @Override
    public String toString() {
        return "{\"DukptKeyList\":" + dukptKeyList + "}";
    }

    public static class DukptKey {
        private final String keyName;
        private final String ksn;

        /** ksn: bytes in hex separated by ':'. */
        public DukptKey(String keyName, String ksn) {
            this.keyName = keyName;
            this.ksn = ksn;
        }

        public String getKeyName() {
            return keyName;
        }

        public String getKsn() {
            return ksn;
        }

        @Override
        public String toString() {
            return "{\"KeyName\":\"" + keyName + "\",\"KSN\":\"" + ksn + "\"}";
        }
    }
}

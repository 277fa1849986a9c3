/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * An EMV application: as configured in the reader (RID + PIX with versions, limits and the
 * terminal TLV data for it), or as found on a card (AID, priority and label).
 */
package com.valnetia.roamreaderunifiedapi.data;

public class ApplicationIdentifier {
    private String aid = "";
    private String rid = "";
    private String pix = "";
    private String terminalApplicationVersion = "";
    private String lowestSupportedICCApplicationVersion = "";
    private String priorityIndex = "";
    private String applicationSelectionFlags = "";
    private String applicationLabel = "";
    private String floorLimit = "";
    private String cvmLimit = "";
    private String txnLimit = "";
    private String termCaps = "";
    private String tlvData = "";

    /** An application found on a card. */
    public ApplicationIdentifier(String aid, String priorityIndex, String applicationLabel) {
        this.aid = aid;
        this.priorityIndex = priorityIndex;
        this.applicationLabel = applicationLabel;
    }

    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
                                 String lowestSupportedICCApplicationVersion, String priorityIndex,
                                 String applicationSelectionFlags) {
        this.rid = rid;
        this.pix = pix;
        this.aid = rid + pix;
        this.terminalApplicationVersion = terminalApplicationVersion;
        this.lowestSupportedICCApplicationVersion = lowestSupportedICCApplicationVersion;
        this.priorityIndex = priorityIndex;
        this.applicationSelectionFlags = applicationSelectionFlags;
    }

    /** A contact application with the terminal data objects for it. */
    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
                                 String lowestSupportedICCApplicationVersion, String priorityIndex,
                                 String applicationSelectionFlags, String tlvData) {
        this(rid, pix, terminalApplicationVersion, lowestSupportedICCApplicationVersion, priorityIndex,
                applicationSelectionFlags);
        this.tlvData = tlvData;
    }

    /** A contactless application with its limits (hex amounts) and terminal capabilities. */
    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
                                 String lowestSupportedICCApplicationVersion, String priorityIndex,
                                 String applicationSelectionFlags, String floorLimit, String cvmLimit,
                                 String txnLimit, String termCaps, String tlvData) {
        this(rid, pix, terminalApplicationVersion, lowestSupportedICCApplicationVersion, priorityIndex,
                applicationSelectionFlags, tlvData);
        this.floorLimit = floorLimit;
        this.cvmLimit = cvmLimit;
        this.txnLimit = txnLimit;
        this.termCaps = termCaps;
    }

    public String getAID() {
        return aid;
    }

    public String getRID() {
        return rid;
    }

    public String getPIX() {
        return pix;
    }

    public String getTerminalApplicationVersion() {
        return terminalApplicationVersion;
    }

    public String getLowestSupportedICCApplicationVersion() {
        return lowestSupportedICCApplicationVersion;
    }

    public String getPriorityIndex() {
        return priorityIndex;
    }

    public String getApplicationSelectionFlags() {
        return applicationSelectionFlags;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public String getFloorLimit() {
        return floorLimit;
    }

    public String getCVMLimit() {
        return cvmLimit;
    }

    public String getTxnLimit() {
        return txnLimit;
    }

    public String getTermCaps() {
        return termCaps;
    }

    public String getTLVData() {
        return tlvData;
    }

    public String getFormattedString() {
        return "AID=" + aid + " label=" + applicationLabel + " priority=" + priorityIndex
                + " versions=" + terminalApplicationVersion + "/" + lowestSupportedICCApplicationVersion
                + " flags=" + applicationSelectionFlags + " limits=" + floorLimit + "/" + cvmLimit + "/" + txnLimit
                + " caps=" + termCaps + " tlv=" + tlvData;
    }

    @Override
    public String toString() {
        return getFormattedString();
    }
}

/*
 * Maps single-character state codes to named transaction states. TRN_EMPTY, with the empty code,
 * is both a real state and the fallback for unknown codes.
 */
package br.com.jaldazo.msitef.model;

public enum TransactionState {

    TRN_PROCESSING("0"),
    TRN_TBC("1"),
    TRN_NOT_CONFIRMED("2"),
    TRN_CONFIRMED("3"),
    TRN_EMPTY("");

    private String stateTrn;

    private TransactionState(String stateTrn) {
        this.stateTrn = stateTrn;
    }

    public String getStringValue() {
        return this.stateTrn;
    }

    /**
     * Linear scan over all values. A null or unmatched code returns TRN_EMPTY, because
     * equals(null) is false.
     */
    public static TransactionState fromString(String state) {
        for (TransactionState trnState : TransactionState.values()) {
            if (trnState.getStringValue().equals(state)) {
                return trnState;
            }
        }
        return TRN_EMPTY;
    }

}

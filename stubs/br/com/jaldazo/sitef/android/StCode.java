/*
 * Stand-in for the CliSiTefI library's pinpad host side (the part of the library that loads the
 * pinpad drivers of this package and drives them).
 * The pinpad statuses: every code the BC library returns, with the values of Pinpad's companion
 * (the key codes are GKY's statuses).
 */
package br.com.jaldazo.sitef.android;

import com.alnolix.lar.bc.Pinpad;

enum StCode {
    ST_OK(Pinpad.PP_OK), PP_PROCESSING(Pinpad.PP_PROCESSING), PP_NOTIFY(Pinpad.PP_NOTIFY),
    PP_F1(Pinpad.PP_F1), PP_F2(Pinpad.PP_F2), PP_F3(Pinpad.PP_F3), PP_F4(Pinpad.PP_F4),
    PP_BACKSP(Pinpad.PP_BACKSP), PP_INVCALL(Pinpad.PP_INVCALL), PP_INVPARM(Pinpad.PP_INVPARM),
    PP_TIMEOUT(Pinpad.PP_TIMEOUT), PP_CANCEL(Pinpad.PP_CANCEL), PP_ALREADYOPEN(Pinpad.PP_ALREADYOPEN),
    PP_NOTOPEN(Pinpad.PP_NOTOPEN), PP_EXECERR(Pinpad.PP_EXECERR), PP_INVMODEL(Pinpad.PP_INVMODEL),
    PP_NOFUNC(Pinpad.PP_NOFUNC), PP_TABEXP(Pinpad.PP_TABEXP), PP_TABERR(Pinpad.PP_TABERR),
    PP_NOAPPLIC(Pinpad.PP_NOAPPLIC), PP_PORTERR(Pinpad.PP_PORTERR), PP_COMMERR(Pinpad.PP_COMMERR),
    PP_UNKNOWNSTAT(Pinpad.PP_UNKNOWNSTAT), PP_RSPERR(Pinpad.PP_RSPERR), PP_COMMTOUT(Pinpad.PP_COMMTOUT),
    PP_INTERR(Pinpad.PP_INTERR), PP_MCDATAERR(Pinpad.PP_MCDATAERR), PP_ERRPIN(Pinpad.PP_ERRPIN),
    PP_NOCARD(Pinpad.PP_NOCARD), PP_PINBUSY(Pinpad.PP_PINBUSY), PP_SAMERR(Pinpad.PP_SAMERR),
    PP_NOSAM(Pinpad.PP_NOSAM), PP_SAMINV(Pinpad.PP_SAMINV), PP_DUMBCARD(Pinpad.PP_DUMBCARD),
    PP_ERRCARD(Pinpad.PP_ERRCARD), PP_CARDINV(Pinpad.PP_CARDINV), PP_CARDBLOCKED(Pinpad.PP_CARDBLOCKED),
    PP_CARDNAUTH(Pinpad.PP_CARDNAUTH), PP_CARDEXPIRED(Pinpad.PP_CARDEXPIRED),
    PP_CARDERRSTRUCT(Pinpad.PP_CARDERRSTRUCT), PP_CARDINVALIDAT(Pinpad.PP_CARDINVALIDAT),
    PP_CARDPROBLEMS(Pinpad.PP_CARDPROBLEMS), PP_CARDINVDATA(Pinpad.PP_CARDINVDATA),
    PP_CARDAPPNAV(Pinpad.PP_CARDAPPNAV), PP_CARDAPPNAUT(Pinpad.PP_CARDAPPNAUT),
    PP_NOBALANCE(Pinpad.PP_NOBALANCE), PP_LIMITEXC(Pinpad.PP_LIMITEXC),
    PP_CARDNOTEFFECT(Pinpad.PP_CARDNOTEFFECT), PP_VCINVCURR(Pinpad.PP_VCINVCURR),
    PP_ERRFALBACK(Pinpad.PP_ERRFALBACK), PP_CTLSSMULTIPLE(Pinpad.PP_CTLSSMULTIPLE),
    PP_ERRCTLSS(Pinpad.PP_ERRCTLSS), PP_CTLSSINVALIDAT(Pinpad.PP_CTLSSINVALIDAT),
    PP_CTLSSPROBLEMS(Pinpad.PP_CTLSSPROBLEMS), PP_CTLSSAPPNAV(Pinpad.PP_CTLSSAPPNAV),
    PP_CTLSSAPPNAUT(Pinpad.PP_CTLSSAPPNAUT), PP_CTLSSEXTCVM(Pinpad.PP_CTLSSEXTCVM),
    PP_CTLSFALLBACK(Pinpad.PP_CTLSFALLBACK), PP_LOCKED(Pinpad.PP_LOCKED);

    private final int code;

    StCode(int code) {
        this.code = code;
    }

    int code() {
        return code;
    }

    /** The status of a code; an unknown code throws, as valueOf(String) does for an unknown name. */
    static StCode valueOf(int code) {
        for (StCode st : values()) {
            if (st.code == code)
                return st;
        }
        throw new IllegalArgumentException("status desconhecido: " + code);
    }
}

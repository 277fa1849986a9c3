/*
 * Banner kinds, each carrying a numeric id returned by toInteger and a display string returned by
 * toString.
 */
package br.com.jaldazo.msitef;

public enum BannersType {

    EMPTY_TYPE_BANNER(0,     "EMPTY_BANNER"),
    DEFAULT_TYPE_BANNER(3,    "DEFAULT_TYPE_BANNER"),
    VISA_TYPE_BANNER(1,    "VISA_TYPE_BANNER"),
    MASTER_TYPE_BANNER(2, "MASTER_TYPE_BANNER");
    private String strBannerType;
    private Integer idBannerType;
    BannersType(Integer idBannerType, String strBannerType){
       this.idBannerType = idBannerType;
       this.strBannerType = strBannerType;
    }//BannersType

    @Override
    public String toString(){
        return this.strBannerType;
    }

    public Integer toInteger(){
        return this.idBannerType;
    }

    /**
     * Maps 0 to DEFAULT_TYPE_BANNER, 1 to VISA_TYPE_BANNER and 2 to MASTER_TYPE_BANNER; any other
     * value returns null, so callers must handle null.
     */
    public static BannersType valueOf(int value) {
        switch (value) {
            case 0:
                return DEFAULT_TYPE_BANNER;
            case 1:
                return VISA_TYPE_BANNER;
            case 2:
                return MASTER_TYPE_BANNER;
            default:
                return null;
        }//switch
    }//valueOf

}/*fim Enum*/

/*
 * Stand-in for the CliSiTefI library's pinpad host side (the part of the library that loads the
 * pinpad drivers of this package and drives them).
 * A pinpad library with the PP_* calls (command-at-a-time, start then poll for the long ones);
 * each returns a status code (StCode).
 */
package br.com.jaldazo.sitef.android;

interface IPPCompLib {
    int PP_Open();
    int PP_Close(String psIdleMsg);
    int PP_Abort();
    int PP_GetInfo(String psInput, StringBuffer psOutput);
    int PP_Display(String psMsg);
    int PP_DisplayEx(String psMsg);
    int PP_StartGetKey();
    int PP_GetKey();
    int PP_StartGetPIN(String psInput);
    int PP_GetPIN(StringBuffer psOutput, StringBuffer pbPPAbortFromGetPIN);
    int PP_StartCheckEvent(String piEvents);
    int PP_CheckEvent(StringBuffer psOutput);
    int PP_StartRemoveCard(String psMsg);
    int PP_RemoveCard(StringBuffer pbPPAbortFromRemoveCard);
    int PP_StartGetCard(String piType);
    int PP_GetCard(StringBuffer psTrack, StringBuffer psOutput);
    int PP_ResumeGetCard();
    int PP_StartGoOnChip(String pcStatus, String pcMndTags, String pcOptTags);
    int PP_GoOnChip(StringBuffer psTrack, StringBuffer TLVs);
    int PP_FinishChip(String pcResult, String pcScriptResult, StringBuffer TLVs);
    int PP_CheckFinishChip(StringBuffer psTrack, StringBuffer TLVs);
    int PP_ChangeParameter(String pcSessionToken);
    int PP_EncryptBuffer(String pcSessionToken, StringBuffer encryptedData);
    int PP_DefineWKPAN(String pcPAN, StringBuffer sha1);
    int PP_TableLoadInit(String type);
    int PP_TableLoadRec(String records);
    int PP_TableLoadEnd();
    int PP_GetTimeStamp(String pcKeyType, StringBuffer datetime);
    int PP_GetDUKPT(String pcKeyIndex, StringBuffer outputData);
    int PP_StartGenericCmd(String cmd);
    int PP_GenericCmd(StringBuffer apResponse, StringBuffer apBuffer);
    int PP_StartChipDirect(String apInputBuffer);
    int PP_ChipDirect(StringBuffer apOutputBuffer);
}

/*
 * Connects the PPComp command frames handled by PinPadDriverLib to the calls of an IPPCompLib.
 * startCmd, called from write, parses the frame's arguments and runs the matching PP_ call.
 * Commands that return a null output are only started there; readSyn then polls them through
 * checkBlockingCmd until the status is no longer PP_PROCESSING. setPpCompLib has to be called
 * before any command or abort, because the field starts as null and is used without a check.
 */
package br.com.jaldazo.sitef.android;

import com.alnolix.lar.bc.Pinpad;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

abstract class PinPadDriverLibBc extends PinPadDriverLib {
  static final String LOGTAG = "PPDriverLib/Bc";

  // variáveis da biblioteca compartilhada
  private IPPCompLib ppCompLib = null;

  void setPpCompLib(IPPCompLib ppCompLib) {
    this.ppCompLib = ppCompLib;
  }

  // overrides
  @Override
  public PinPadDriverFeatures getFeatures() {
    return new PinPadDriverFeatures(AbecsSupportLevel.ABECS_SUPPORT_0_NONE, true);
  }

  @Override
  int abortCmd() {
    return ppCompLib.PP_Abort();
  }

  /**
   * Splits a run of length-prefixed fields. Each field is three ASCII decimal digits giving a
   * length, followed by that many characters, so "003ABC002XY" yields ABC and XY. An empty string
   * yields an empty array, and a non-numeric or overshooting length throws a runtime exception.
   */
  private static String[] extraiParametros(String arg) {
    final List<String> result = new ArrayList<String>();

    // tamanho dos argumentos
    for (int i = 0; i < arg.length();) {
      int tamanho = Integer.parseInt(arg.substring(i, i += 3));

      // extrair até o próximo parâmetro
      result.add(arg.substring(i, i += tamanho));
    }

    return result.toArray(new String[0]);
  }

  @Override
  CmdResult startCmd(String ppCompCmd, byte[] inputData) {
    String ppArgument[];
    // Skips the first four bytes, which are a leading byte and the three-letter command name read
    // in write, and drops the last three bytes. A 13-byte frame therefore gives six argument
    // characters.
    ppArgument = extraiParametros(new String(inputData, 4, inputData.length - 7, StandardCharsets.ISO_8859_1));

    // executar chamada
    StringBuffer ppOutput = new StringBuffer();
    int rc;

    if (ppCompCmd.equals("OPN")) {
      rc = ppCompLib.PP_Open();
    } else if (ppCompCmd.equals("CLO")) {
      rc = ppCompLib.PP_Close(ppArgument[0]);
    } else if (ppCompCmd.equals("DSP")) {
      rc = ppCompLib.PP_Display(ppArgument[0]);
    } else if (ppCompCmd.equals("DEX")) {
      rc = ppCompLib.PP_DisplayEx(ppArgument[0]);
    } else if (ppCompCmd.equals("GKY")) {
      rc = ppCompLib.PP_StartGetKey();
      // A null output makes CmdResult carry no payload, so on ST_OK write stores a bare ACK.
      // readSyn then finds nothing to read and polls checkBlockingCmd for the result. The same
      // applies to the other started commands below.
      ppOutput = null;
    } else if (ppCompCmd.equals("GPN")) {
      rc = ppCompLib.PP_StartGetPIN(ppArgument[0]);
      ppOutput = null;
    } else if (ppCompCmd.equals("RMC")) {
      rc = ppCompLib.PP_StartRemoveCard(ppArgument[0]);
      ppOutput = null;
    } else if (ppCompCmd.equals("GEN")) {
      rc = ppCompLib.PP_StartGenericCmd(ppArgument[0]);
      ppOutput = null;
    } else if (ppCompCmd.equals("CKE")) {
      rc = ppCompLib.PP_StartCheckEvent(ppArgument[0]);
      ppOutput = null;
    } else if (ppCompCmd.equals("GCR")) {
      // With no arguments, the card read is resumed instead of started anew.
      if (ppArgument.length == 0) {
        rc = ppCompLib.PP_ResumeGetCard();
      } else {
        rc = ppCompLib.PP_StartGetCard(ppArgument[0]);
      }
      ppOutput = null;
    } else if (ppCompCmd.equals("GOC")) {
      rc = ppCompLib.PP_StartGoOnChip(ppArgument[0], ppArgument[1], ppArgument[2]);
      ppOutput = null;
    } else if (ppCompCmd.equals("FNC")) {
      rc = ppCompLib.PP_FinishChip(ppArgument[0], ppArgument[1], ppOutput);
      // Dropping an empty output keeps a successful finish to a bare ACK, because an empty but
      // non-null buffer would still produce a full response frame.
      if (rc == 0 && ppOutput.length() == 0) {
        ppOutput = null;
      }
    } else if (ppCompCmd.equals("CHP")) {
      rc = ppCompLib.PP_StartChipDirect(ppArgument[0]);
      ppOutput = null;
    } else if (ppCompCmd.equals("CNG")) {
      rc = ppCompLib.PP_ChangeParameter(ppArgument[0]);
    } else if (ppCompCmd.equals("GIN")) {
      rc = ppCompLib.PP_GetInfo(ppArgument[0], ppOutput);
    } else if (ppCompCmd.equals("ENB")) {
      rc = ppCompLib.PP_EncryptBuffer(ppArgument[0], ppOutput);
    } else if (ppCompCmd.equals("TLI")) {
      rc = ppCompLib.PP_TableLoadInit(ppArgument[0]);
    } else if (ppCompCmd.equals("TLR")) {
      rc = ppCompLib.PP_TableLoadRec(ppArgument[0]);
    } else if (ppCompCmd.equals("TLE")) {
      rc = ppCompLib.PP_TableLoadEnd();
    } else if (ppCompCmd.equals("GDU")) {
      rc = ppCompLib.PP_GetDUKPT(ppArgument[0], ppOutput);
    } else if (ppCompCmd.equals("GTS")) {
      rc = ppCompLib.PP_GetTimeStamp(ppArgument[0], ppOutput);
    } else if (ppCompCmd.equals("DWK")) {
      rc = ppCompLib.PP_DefineWKPAN(ppArgument[0], ppOutput);
    } else {
      // write catches this Error and turns it into PP_EXECERR.
      throw new Error(LOGTAG + ": Unknown PP command: " + ppCompCmd);
    }

    // On ST_OK or PP_NOTIFY, a non-empty output gets a three-digit length prefix, so "ABCDE"
    // becomes "005ABCDE".
    return new CmdResult(StCode.valueOf(rc), ppOutput, true);
  }

  @Override
  CmdResult checkBlockingCmd(String ppCompCmd, StringBuffer message) {
    // comando ainda está sendo executado
    int rc;
    StringBuffer ppOutput = new StringBuffer();
    long tm = System.currentTimeMillis();

    // Retries while the library reports PP_PROCESSING, until 200 ms have passed. readSyn's own
    // loop applies the caller's timeout around these bursts.
    do {
      // repetir enquanto o comando estiver em processamento, por até 200 ms
      if (ppCompCmd.equals("GCR")) {
        rc = ppCompLib.PP_GetCard(ppOutput, message);
      } else if (ppCompCmd.equals("GPN")) {
        rc = ppCompLib.PP_GetPIN(ppOutput, message);
      } else if (ppCompCmd.equals("RMC")) {
        rc = ppCompLib.PP_RemoveCard(message);
        // RMC and GKY return no data, so the buffer stays empty and the result carries only the
        // status.
        ppOutput.setLength(0);
      } else if (ppCompCmd.equals("GOC")) {
        rc = ppCompLib.PP_GoOnChip(ppOutput, message);
      } else if (ppCompCmd.equals("FNC")) {
        rc = ppCompLib.PP_CheckFinishChip(ppOutput, message);
      } else if (ppCompCmd.equals("GKY")) {
        rc = ppCompLib.PP_GetKey();
        ppOutput.setLength(0);
      } else if (ppCompCmd.equals("CKE")) {
        rc = ppCompLib.PP_CheckEvent(ppOutput);
      } else if (ppCompCmd.equals("CHP")) {
        rc = ppCompLib.PP_ChipDirect(ppOutput);
      } else if (ppCompCmd.equals("GEN")) {
        rc = ppCompLib.PP_GenericCmd(ppOutput, message);
      } else {
        // Unlike the Error in startCmd, readSyn does not catch this one, so it reaches readSyn's
        // caller.
        throw new Error("Unknown PP command: " + ppCompCmd);
      }
    } while (rc == Pinpad.PP_PROCESSING && System.currentTimeMillis() < tm + 200);
    return new CmdResult(StCode.valueOf(rc), ppOutput, true);
  }

  public static boolean isImplemented() {
    return true;
  }

  @Override
  public String getCurrentBcVersion() {
    return null;
  }

  @Override
  public void setCurrentBcVersion(String currentBcVersion) {
  }
}

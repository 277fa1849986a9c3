package br.com.jaldazo.sitef.android;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * Adapts a command-at-a-time library to a byte-stream driver: write() runs a command and stores a
 * framed reply in ppCompResult, which readCtrl, readSyn and readData then consume in that order.
 */
abstract class PinPadDriverLib implements IPinPadDriver {
  static final String LOGTAG = "PPDriverLib";
  private Queue<String> notifyQueue = new LinkedList<String>();
  private final PPBuffer ppCompResult = new PPBuffer();
  private String ppCompCmd;
  // The library's notifications (PPMessageHandler) go to readSyn as NTM frames.
  final PPMessageHandler ppMessageHandler = this::forceNotify;

  public PinPadDriverLib() {
  }

  // innerclass
  static class CmdResult {
    private StCode ppStatus;
    private byte ppOutput[];

    private void init(StCode ppStatus, byte[] ppOutput) {
      this.ppOutput = ppOutput;
      this.ppStatus = ppStatus;
    }

    /**
     * Construtor que guarda o array de bytes passado.
     *
     * @param ppStatus Status retornado pelo comando.
     * @param ppOutput Array de bytes não é clonado.
     */
    public CmdResult(StCode ppStatus, byte[] ppOutput) {
      init(ppStatus, ppOutput);
    }

    /**
     * Seta o buffer contendo a extensão do comando.
     *
     * @param ppStatus Status retornado pelo comando.
     * @param buffer Conteúdo adicional.
     * @param prependSize Se verdadeiro e o buffer não estiver vazio, um tamanho
     * de 3 caracteres será escrito no início.
     */
    public CmdResult(StCode ppStatus, StringBuffer buffer, boolean prependSize) {
      byte ppOutput[] = null;

      // Output is kept only for ST_OK and PP_NOTIFY; any other status yields a null output, so
      // setResult sends just command and status.
      if (buffer != null && (ppStatus == StCode.ST_OK || ppStatus == StCode.PP_NOTIFY)) {
        int start = 0;
        if (prependSize && buffer.length() > 0) {
          // enviar tamanho do buffer como parte do resultado
          // formato é AAAnn... (AAA tamanho em ascii, nn... dados)
          ppOutput = new byte[buffer.length() + 3];
          // Example: a 12-char buffer gives "012" followed by the 12 data bytes; lengths over 999
          // would produce more than three digits, and only the first three are copied.
          byte tamanho[] = String.format("%03d", buffer.length()).getBytes();
          ppOutput[0] = tamanho[0];
          ppOutput[1] = tamanho[1];
          ppOutput[2] = tamanho[2];

          start += 3;
        } else {
          ppOutput = new byte[buffer.length()];
        }

        // Copies buffer.length() bytes, which assumes each char encodes to one ISO-8859-1 byte.
        System.arraycopy(buffer.toString().getBytes(StandardCharsets.ISO_8859_1), 0, ppOutput, start, buffer.length());
      }

      init(ppStatus, ppOutput);
    }

    public CmdResult(StCode ppStatus) {
      init(ppStatus, null);
    }

    /**
     * Caso seja necessário, copiar o array de bytes.
     *
     * @return array de bytes de saída, sem cópia
     */
    public byte[] getPpOutput() {
      return ppOutput;
    }

    public String getPpOutputString() {
      return ppOutput == null ? null : new String(ppOutput, StandardCharsets.ISO_8859_1);
    }

    public StCode getPpStatus() {
      return ppStatus;
    }
  }

  /**
   * Classe interna que serve de buffer para retornar dados à Sitef.
   *
   */
  private final class PPBuffer {
    private byte[] Buffer;
    private int ReadPos;

    PPBuffer() {
      clear();
    }

    void clear() {
      Buffer = new byte[0];
      ReadPos = 0;
    }

    /**
     * Volta a posição de leitura para o início, pulando um ACK inicial.
     */
    void reset() {
      // 0x06 is the ACK added by setResult with withAck; skipping it lets a resend after NAK start
      // again at the SYN frame.
      if (Buffer.length > 0 && Buffer[0] == 0x06) {
        ReadPos = 1;
      } else {
        ReadPos = 0;
      }
    }

    public int length() {
      return Buffer.length - ReadPos;
    }

    public void setByteResult(Byte rc) {
      ReadPos = 0;
      if (rc == null) {
        Buffer = new byte[0];
      } else {
        Buffer = new byte[]{rc};
      }
    }

    /**
     * Layout is 3 command bytes, 3 ASCII status digits, then output; cmd must have at least 3
     * chars.
     */
    private byte[] adicionaCmdEStatus(String cmd, StCode rc, byte[] output) {
      byte response[] = new byte[6 + output.length];
      byte buf[];
      int i;

      // colocar comando
      buf = cmd.getBytes(StandardCharsets.ISO_8859_1);
      for (i = 0; i < 3; ++i) {
        response[i] = buf[i];
      }

      // colocar status
      buf = String.format(Locale.ENGLISH, "%03d", rc.code()).getBytes(StandardCharsets.ISO_8859_1);
      for (i = 0; i < 3; ++i) {
        response[i + 3] = buf[i];
      }

      // copiar output completo
      System.arraycopy(output, 0, response, 6, output.length);

      return response;
    }

    private byte[] escapaCtrl(byte[] response) {
      // Worst case every byte is escaped and doubles, so twice the input length always fits.
      byte escaped[] = new byte[response.length * 2 + 6];
      int posEscaped = 0;

      // The byte widens to a signed int, so only the three positive values 0x13, 0x16 and 0x17
      // match.
      for (int i : response) {
        if (i == 0x13 || i == 0x16 || i == 0x17) {
          // byte de controle: prefixar com 0x13 e deslocar o valor
          escaped[posEscaped++] = 0x13;
          // Example: 0x16 becomes 0x13 0x36.
          i += 0x20;
        }

        escaped[posEscaped++] = (byte) i;
      }

      return Arrays.copyOfRange(escaped, 0, posEscaped);
    }

    public void setResult(String cmd, StCode rc, byte[] output, boolean withAck) {
      // caso especial: nome do comando + status + parâmetros
      ReadPos = 0;

      // A null command yields a lone NAK.
      if (cmd == null) {
        // situação de erro
        Buffer = new byte[]{0x15};
        return;
      }

      if (output == null) {
        if (rc == StCode.ST_OK) {
          if (withAck) {
            // quando comando rodou ok e não possui retorno,
            // retornar apenas ACK
            Buffer = new byte[]{0x06};
          } else {
            Buffer = new byte[0]; // nada
          }
          return;
        } else {
          output = new byte[0];
        }
      }

      // Notifications go out as command "NTM" with status ST_OK.
      if (rc == StCode.PP_NOTIFY) {
        rc = StCode.ST_OK;
        cmd = "NTM";
      }

      // anexar nome do comando e status
      byte[] escaped;
      int crc;

      byte[] response = adicionaCmdEStatus(cmd, rc, output);
      escaped = escapaCtrl(response);
      // The CRC covers the unescaped bytes, while the frame carries the escaped ones.
      crc = PinPadCtrl.crc16(response, 0, response.length, true);

      // Frame is optional ACK, SYN, escaped data, ETX and two CRC bytes, high byte first.
      Buffer = new byte[escaped.length + (withAck ? 5 : 4)];
      int posEscaped = 0;

      if (withAck) {
        Buffer[posEscaped++] = 0x06; // ACK
      }

      Buffer[posEscaped++] = 0x16; // SYN
      System.arraycopy(escaped, 0, Buffer, posEscaped, escaped.length);
      posEscaped += escaped.length;
      Buffer[posEscaped] = 0x17;    // ETX
      Buffer[posEscaped + 1] = (byte) ((crc >> 8) & 0xFF);
      Buffer[posEscaped + 2] = (byte) ((crc) & 0xFF);
    }

    public Byte readFirst() {
      Byte rc = null;

      if (ReadPos < Buffer.length) {
        rc = Buffer[ReadPos]; // ACK ou EOT

        switch (rc) {
          case 0x06:
          case 0x15:
          case 0x04:  // cancel
          case 0x16:
            break;

          default:
            // não deveria chegar aqui
            Log.e(LOGTAG, "Unexpected byte: " + rc.toString());
        }
        ReadPos++;
      }

      return rc;
    }

    /**
     * Fails and leaves the position unchanged if the new position falls outside the buffer.
     */
    public boolean rewind(int i) {
      int newPosition = (ReadPos - i);
      if (newPosition < 0 || newPosition >= Buffer.length) {
        return false;
      }
      ReadPos = newPosition;
      return true;
    }

    public byte[] read() {
      byte[] dataBytes = Arrays.copyOfRange(Buffer, ReadPos, Buffer.length);

      ReadPos = Buffer.length;

      return dataBytes;
    }
  }
  // fim innerclass

  abstract CmdResult startCmd(String ppCompCmd, byte[] inputData);

  abstract CmdResult checkBlockingCmd(String ppCompCmd, StringBuffer message);

  abstract int abortCmd();

  // IPinPadDriver methods
  @Override
  public void flush() {
    ppCompResult.clear();
  }

  @Override
  public boolean start() {
    return true;
  }

  @Override
  public void terminate() {
  }

  @Override
  public int write(byte[] bytesArray) {
    int length = bytesArray.length;
    // A single byte is a control: 0x18 aborts the running command, 0x15 asks for the last reply to
    // be replayed.
    if (bytesArray.length == 1) {
      if (bytesArray[0] == 0x18) {
        // Aborta comando PpComp
        int status = abortCmd();

        // On abort failure the command is dropped and -1 returned, yet EOT is still queued for
        // readCtrl.
        if (status != 0) {
          Log.e(LOGTAG, "PP_Abort error: " + status);
          ppCompCmd = null;
          length = -1;
        }

        ppCompResult.setByteResult((byte) 0x04);
      } else if (bytesArray[0] == 0x15) {
        ppCompResult.reset();
      }
    } else if (bytesArray.length >= 7) {
      // resetar resultado anterior
      ppCompCmd = new String(bytesArray, 1, 3, StandardCharsets.ISO_8859_1);
      CliSiTefI.log(LOGTAG, "cmd [" + ppCompCmd + "]");

      // Notifications left from an earlier command are discarded before the new one starts.
      synchronized (notifyQueue) {
        notifyQueue.clear();
      }

      CmdResult result;
      try {
        result = startCmd(ppCompCmd, bytesArray);
      } catch (Throwable t) {
        PinPadCtrl.traceException("PPEnvia", t);
        PinPadCtrl.trace("Ocorreu excecao na biblioteca do pinpad, vamos forcar status 16.", null);
        result = new CmdResult(StCode.PP_EXECERR);
      }
      // colocar resultado para leitura posterior
      ppCompResult.setResult(ppCompCmd, result.getPpStatus(), result.getPpOutput(), true);
    } else {
      throw new Error("Invalid PPComp input (" + bytesArray.length + ").");
    }

    return length;
  }

  @Override
  public PinPadDriverReadResult<Byte> readCtrl(int timeout) {
    PinPadDriverReadResult<Byte> result = new PinPadDriverReadResult<Byte>();
    result.error = true;
    result.complete = false;
    result.data = null;

    // An empty buffer gives null: the read stays incomplete.
    Byte btRc = ppCompResult.readFirst();
    // verificar result code: ACK, NAK ou EOT
    if (btRc != null && (btRc == 0x06 || btRc == 0x15 || btRc == 0x04)) {
      result.error = false;
      result.complete = true;
      result.data = btRc;
    }

    return result;
  }

  @Override
  public PinPadDriverReadResult<Byte> readSyn(int timeout) {
    PinPadDriverReadResult<Byte> result = new PinPadDriverReadResult<Byte>();
    result.error = true;
    result.complete = false;
    result.data = null;

    // An empty buffer means the command still runs: poll notifications first, then the blocking
    // check, until a final status or the timeout.
    if (ppCompResult.length() == 0) {
      long tm = System.currentTimeMillis();
      // comando ainda está sendo executado
      for (;;) {
        // aguardar comando acabar ou inserção de notificação
        StringBuffer buffer = new StringBuffer();
        CmdResult cmdRc = null;
        boolean isNotify;

        synchronized (notifyQueue) {
          isNotify = !notifyQueue.isEmpty();
          if (isNotify) {
            buffer.setLength(0);
            buffer.append(notifyQueue.remove());
          }
        }

        if (!isNotify) {
          cmdRc = checkBlockingCmd(ppCompCmd, buffer);
        } else {
          // tratar instruções notify
          cmdRc = new CmdResult(StCode.PP_NOTIFY, buffer, true);
        }

        result.error = false;

        // Framed without ACK, since readSyn then expects SYN first.
        if (cmdRc.getPpStatus() != StCode.PP_PROCESSING) {
          if (cmdRc.getPpStatus() == StCode.PP_NOTIFY) {
            ppCompResult.setResult("NTM", StCode.ST_OK, cmdRc.getPpOutput(), false);
            result.complete = true;
            break;
          }

          ppCompResult.setResult(ppCompCmd, cmdRc.getPpStatus(), cmdRc.getPpOutput(), false);
          result.complete = true;
          break;
        }

        result.complete = false;

        // A timeout of -1 waits forever; otherwise the loop ends after timeout milliseconds with
        // complete false.
        if (timeout == -1) {
          // aguardar indefinidamente
        } else {
          if ((System.currentTimeMillis() - tm) >= timeout) {
            break;
          }
        }
      }
    }

    Byte btRc = ppCompResult.readFirst();
    // verificar result code
    if (btRc != null && btRc == 0x16) {
      // a resposta deve ser seguida de um SYN
      result.error = false;
      result.complete = true;
      result.data = btRc;
    }

    return result;
  }

  @Override
  public PinPadDriverReadResult<byte[]> readData(int timeout) {
    PinPadDriverReadResult<byte[]> result = new PinPadDriverReadResult<byte[]>();
    result.error = false;
    result.complete = false;
    result.data = null;

    if (ppCompResult.length() == 0) {
      throw new Error("Invalid PIN pad response length");
    } else {
      // rebobinar o caracter lido
      result.complete = ppCompResult.rewind(1);
      result.error = !result.complete;

      if (result.complete) {
        result.data = ppCompResult.read();
      }
    }

    return result;
  }

  /**
   * Cleans a message to one trimmed ASCII line of at most 32 chars and queues it for readSyn.
   */
  private void forceNotify(String msg) {
    // limite máximo de mensagem é 32
    msg = msg.replace('\r', ' ');
    msg = msg.replace('\n', ' ');
    msg = msg.replace('\t', ' ');
    msg = msg.trim();
    msg = msg.replaceAll("[^\\p{ASCII}]", "_"); // substituir caracteres nao ascii

    if (msg.length() > 32) {
      msg = msg.substring(0, 32);
    }

    synchronized (notifyQueue) {
      notifyQueue.add(msg);
    }
  }
}

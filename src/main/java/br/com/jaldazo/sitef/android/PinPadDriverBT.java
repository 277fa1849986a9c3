/*
 * Connects to a paired Bluetooth pin pad over an RFCOMM socket and moves bytes to and from it for
 * the pin pad controller. findDevice picks the device from the bonded list. Connect opens the
 * socket, falls back to a reflected socket if that fails, and registers a disconnect receiver.
 * Every I/O method first calls ensureConnection, which reconnects when the connected flag is down.
 * readSyn and readData share readBuf and readBufLength, so bytes left over after one frame stay at
 * the front of the buffer for the next read. write, flush and a readCtrl that gets a control byte
 * reset the count to zero.
 */
package br.com.jaldazo.sitef.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Implementacao de driver Bluetooth
 * 
 */
final class PinPadDriverBT extends PinPadDriverExternal {
    private final static String LOGTAG = "PPBT";

    // Varivel para guardar o device que for encontrado
    BluetoothDevice btDevice;

    private final Context context;
    private final BluetoothAdapter btAdapter;
    /**
     * Null until a connection attempt; after Connect it holds the service-record wrapper or its
     * fallback, or null when both attempts failed.
     */
    private BluetoothSocketWrapper socket;
    private final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");	
    /**
     * Set true only at the end of a successful Connect; lowered by Disconnect and by an ACL
     * disconnect broadcast.
     */
    private boolean connected;
    /**
     * Recomputed by each Connect: true when the device name starts with MOBIPIN, and only then
     * does write reconnect and retry once after a failure.
     */
    private boolean enableRecovery;

    // Buffer para leitura de dados
    private final byte[] readBuf;
    // Quantidade de dados atualmente em readBuf
    private int readBufLength;
    /**
     * Wrap the socket streams; replaced on every Connect and closed and nulled by Disconnect.
     */
    private DataInputStream in = null;
    private DataOutputStream out = null;

    /**
     * Compares without regard to case, as a prefix or as a substring. A device that returns a null
     * name matches none.
     */
    static private boolean estaEntreAfixosSuportados(BluetoothDevice device, String[] fixos, boolean isPrefixo) {
        if (device.getName() == null)
            return false;
        // Both sides are upper-cased, so an entry PP matches a name beginning pp-, and the first
        // matching entry ends the loop.
        for (String fixo : fixos) {
            boolean achou = false;
            if (isPrefixo) {
                achou = device.getName().toUpperCase().startsWith(fixo.toUpperCase());
            }
            else {
                achou = device.getName().toUpperCase().contains(fixo.toUpperCase());
            }
            if (achou) {
               return true; 
            }
        }
        return false;
    }

    static private boolean estaEntreInfixosSuportados(BluetoothDevice device, String[] infixos) {
        return estaEntreAfixosSuportados(device, infixos, false);
    }

    static private boolean estaEntrePrefixosSuportados(BluetoothDevice device, String[] prefixos) {
        return estaEntreAfixosSuportados(device, prefixos, true);
    }

    /**
     * Prefix entries as short as MP or PP accept any name starting with those two letters, and the
     * single infix entry is accepted anywhere in the name.
     */
    static boolean deviceIsTipoBluetooth(BluetoothDevice device) {
        String[] prefixos = { "PAX", "CIELO", "INGENICO", "ICMP", "MOBIPIN" ,"MP", "PP", "MOBILE", "MREDE"};
        String[] infixos = { "ME30S" };
        return (estaEntrePrefixosSuportados(device, prefixos) || estaEntreInfixosSuportados(device, infixos));
    }

    /**
     * findDevice checks this list only for pin pad types 1 and 5.
     */
    static boolean deviceIsTipoBluetoothLib(BluetoothDevice device) {
        String[] prefixos = { "MOB65" };
        return estaEntrePrefixosSuportados(device, prefixos);
    }

    /**
     * Construtor
     * 
     * @param _context
     *            contexto
     * @param _pinpad
     *            referencia para o objeto interface de pinpad
     * @param _btAdapter
     *            adaptador bluetooth
     */
    public PinPadDriverBT(Context _context, PinPadCtrl _pinpad, BluetoothAdapter _btAdapter) {
        // readBuf has a fixed size of 0x1040 bytes, and readData reports an error once it fills
        // without a complete frame.
        super(_context, _pinpad);
        context = _context;
        btAdapter = _btAdapter;
        connected = false;
        enableRecovery = false;
        readBuf = new byte[0x1040];
        readBufLength = 0;
        btDevice = null;
    }

  /*
   * Retorna um pinpad pareado, ou null se nao houver nenhum pinpad pareado
   */
  public BluetoothDevice findDevice () {
    // Cleared first, so a null return means no device was picked in this call, including when the
    // adapter stays disabled or nothing is paired.
    btDevice = null;
    Set<BluetoothDevice> pairedDevices;

    // caso desativado, ativa o bluetooth no dispositivo
    if (!btAdapter.isEnabled())
    {
      pinpad.sendMessage(1);
      btAdapter.enable();
      // Waits in steps of 250 ms, for at most 10 s, until the adapter reports enabled (it stays
      // off when enabling fails or is refused); messages 1 and 2 to pinpad mark the start and end
      // of the wait.
      final long limite = SystemClock.elapsedRealtime() + 10000;
      while (!btAdapter.isEnabled() && SystemClock.elapsedRealtime() < limite)
        SystemClock.sleep(250);
      pinpad.sendMessage(2);
    }
    else
      btAdapter.cancelDiscovery();
    // se habilitado
    if (btAdapter.isEnabled())
    {
      // cria uma lista com os dispositivos pareados
      pairedDevices = btAdapter.getBondedDevices();
      // se existe algum
      if (pairedDevices.size() > 0)
      {
        String endFiltro = pinpad.getEndereco();
        String prefNome = pinpad.getPrefixoNomeBluetooth();
        // percorre a lista
        for (final BluetoothDevice device : pairedDevices) {
          // Filter priority: an address match first, then a name prefix, then the known name lists
          // chosen by the pin pad type. Names and the prefix are compared without regard to case.
          if ((endFiltro != null) && (endFiltro.length() > 0))
            { if (device.getAddress().equalsIgnoreCase(endFiltro)) btDevice = device;}
          else if ((prefNome != null) && (prefNome.length() > 0))
            { if (device.getName() != null && device.getName().toUpperCase().startsWith(prefNome.toUpperCase())) btDevice = device; }
          else
          {
            // Type 1 checks both name lists, type 2 only the general list and type 5 only the
            // library list; with no filters set, any other type selects nothing.
            if ( ((pinpad.getTipoPinPad() == 2) ||
                  (pinpad.getTipoPinPad() == 1)) &&
                 PinPadDriverBT.deviceIsTipoBluetooth(device)){
              btDevice = device;
            }

            if ( ((pinpad.getTipoPinPad() == 5) ||
                  (pinpad.getTipoPinPad() == 1)) &&
                 PinPadDriverBT.deviceIsTipoBluetoothLib(device)) {
              btDevice = device;
            }
          }

          // The first match ends the loop, so when several paired devices match, the one returned
          // depends on the iteration order of the bonded set.
          if (btDevice != null) {
            pinpad.trace(LOGTAG, "Selecionado: [" + device.getName() + "]");
            break;
          }

          pinpad.trace(LOGTAG, "Ignorando [" + device.getName() + "]");
        }
      }
    }
    return btDevice;
  }

  /**
   * Always tears down the previous connection first; a null device means search with findDevice,
   * and the chosen device replaces btDevice. It returns only once the streams are open and the
   * receiver is registered, and throws otherwise, leaving connected false after the initial
   * Disconnect.
   */
  private void Connect(BluetoothDevice device) throws Exception {
    Disconnect();
    btDevice = device;
    if (device == null)
      btDevice = findDevice();
    if (btDevice != null)
    {
      pinpad.trace(LOGTAG, "Tentando [" + btDevice.getName() + "]");
      if (btDevice.getName().toUpperCase().startsWith("INGENICO") || btDevice.getName().toUpperCase().startsWith("CIELO"))
      {
        // Names matching either of the two prefixes tested here get a 1 s pause before the socket
        // is created.
        SystemClock.sleep(1000);
      }
      enableRecovery = btDevice.getName().toUpperCase().startsWith("MOBIPIN");
			// The first attempt uses a service-record RFCOMM socket for SERIAL_PORT_UUID.
			socket = new PinPadDriverBT.NativeBluetoothSocket(btDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID));
      try {
				socket.connect();
      } catch(Exception e1) {
        try {
					// The fallback targets the same remote device but opens a reflected channel-1
					// socket after a 500 ms pause; building it can itself throw FallbackException,
					// which lands in the same catch.
					socket = new PinPadDriverBT.FallbackBluetoothSocket(socket.getUnderlyingSocket());
					Thread.sleep(500);
					socket.connect();
        } catch(Exception e2) {
          pinpad.traceException(LOGTAG, e2);
          // Closes both the fallback socket and the original one under it.
          try { socket.close(); } catch (Exception e3) {}
          try { socket.getUnderlyingSocket().close(); } catch (Exception e3) {}
          socket = null;
        }
      }
      try
      {
        // socket is null here only when both attempts failed, which falls through to the exception
        // below; a failure opening the streams is traced and also ends in that exception.
        if (socket != null) {
          in = new DataInputStream(socket.getInputStream());
          out = new DataOutputStream(socket.getOutputStream());
          pinpad.trace(LOGTAG, "Encontrado " + socket.getRemoteDeviceName() + " [" + socket.getRemoteDeviceAddress() + "]");

          connected = true;
          context.registerReceiver(mReceiver, new IntentFilter(
              BluetoothDevice.ACTION_ACL_DISCONNECTED));
          context.registerReceiver(mReceiver, new IntentFilter(
              BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
          return;
        }
      } catch (Exception e1) {
        pinpad.traceException(LOGTAG, e1);
      }
    }
    throw new Exception("Nao encontrado pinpad BT compativel");
  }

  // Encerra a conexao
  private void Disconnect() {
    // Unregistering throws when no receiver is registered, as on the first Connect; that exception
    // is ignored.
    try {
      context.unregisterReceiver(mReceiver);
    } catch (Exception e) {
      // catch any weird exceptions
    }

    try {
      if (in != null) {
        in.close();
        in = null;
      }
      if (out != null) {
        out.close();
        out = null;
      }
      if (socket != null) {
        try {
          socket.close();
        } catch (Exception e) {}
				socket = null;
      }
    } catch (Exception e) {
      pinpad.traceException(LOGTAG, e);
    }

    // Reached on every path, so connected is false after any Disconnect, even if closing failed.
    connected = false;
  }

  @Override
  protected String getCurrentDeviceUniqueId() {
	// The id joins address and name with a semicolon; the base class uses it as the key for the
	// cached version, and a null id (no device chosen yet) skips caching.
	if (btDevice != null)
		return btDevice.getAddress() + ";" + btDevice.getName();
	
	return null;
  }

	/**
	 * Both overloads go through Connect, but an automatic reconnect from ensureConnection always
	 * searches again with findDevice, even after a device was given explicitly.
	 */
	public void connectDevice() throws Exception {
		Connect(null);
	}

	public void connectDevice(BluetoothDevice device) throws Exception {
		Connect(device);
	}

  /**
   * The intent's device is not checked, so an ACL disconnect of any device lowers connected and
   * sends message 7; the next I/O call then reconnects through ensureConnection.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        pinpad.trace(LOGTAG, "Evento Driver " + action);
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
            BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
          connected = false;
          pinpad.sendMessage(7);
        }
      }
    };

	/**
	 * Makes at most one Connect attempt; a failure is only traced, so callers just see false.
	 */
	private boolean ensureConnection() {
    if (!connected) {
      try {
        Connect(null);
      } catch (Exception e1) {
        pinpad.traceException(LOGTAG, e1);
      }
    }
    return connected;
  }

	// Override de IPinPadDriver
	@Override
  public boolean start() {
    return ensureConnection();
  }

  @Override
  public void terminate() {
    pinpad.trace(LOGTAG, "Finalizando");
    Disconnect();
  }

  @Override
  public void flush() {
    // Drained bytes overwrite readBuf and are discarded together with anything already buffered,
    // and readBufLength ends at zero even when reading fails.
    if (!ensureConnection())
      return;
    try {
      while (in.available() > 0) {
        in.read(readBuf);
      }
    } catch (Exception e) {
      pinpad.traceException(e);
    }
    readBufLength = 0;
  }

  @Override
  public int write(final byte[] buffer) {
    // Returns -1 when no connection can be made, buffer.length when the first write or the retry
    // succeeds, and 0 otherwise.
    int writtenBytes = 0;
    if (!ensureConnection())
      return -1;
    try {
      out.write(buffer, 0, buffer.length);
      out.flush();
      pinpad.trace(LOGTAG, "Escreveu " + buffer.length);
      writtenBytes += buffer.length;
      // A successful write drops any buffered reply bytes, so the next read starts from new data.
      readBufLength = 0;
    } catch (Exception e) {
      pinpad.traceException(e);
      try {
    	  // Without recovery, rethrowing jumps to the inner catch, which traces the exception
    	  // again and returns 0; with recovery, one reconnect and one retry are made.
    	  if (!enableRecovery)
    		  throw e;
    	  Connect(null);
        if (!connected)
          throw e;
        out.write(buffer, 0, buffer.length);
        out.flush();
        pinpad.trace(LOGTAG, "Reescreveu " + buffer.length);
        writtenBytes += buffer.length;
        readBufLength = 0;
      } catch (Exception e2) {
        pinpad.traceException(e2);
      }
    }
    return writtenBytes;
  }

  @Override
  public PinPadDriverReadResult<Byte> readCtrl(int timeout) {
    pinpad.trace(LOGTAG, "Lendo ACK/NAK/EOT");
    PinPadDriverReadResult<Byte> result = new PinPadDriverReadResult<Byte>();
    result.error = false;
    result.complete = false;
    result.data = null;
    if (!ensureConnection()) {
      result.error = true;
      return result;
    }
    // Any negative timeout becomes 2000 ms.
    if ((timeout < 0) || (timeout == -1)) {
      pinpad.trace(LOGTAG, "Erro interno: timeout obrigatorio, assumindo 2000.");
      timeout = 2000;
    }
    final long beginTimeMillis = System.currentTimeMillis();
    try {
      while(true) {
        // Polls available() without sleeping; bytes other than EOT, ACK and NAK are read and
        // dropped, and buffered frame bytes stay until a control byte arrives.
        if (in.available() > 0) {
          final byte ch = in.readByte();
          // EOT, ACK ou NAK
          if ((ch == 4) ||
              (ch == 6) ||
              (ch == 21)) {
            result.complete = true;
            result.data = ch;
            pinpad.trace(LOGTAG, "Leu ACK/NAK/EOT (" + ch + ")");
            readBufLength = 0;
            break;
          }
        }
        final long elapsedTimeMillis = System.currentTimeMillis() - beginTimeMillis;
        if (elapsedTimeMillis > timeout) {
          result.error = true;
          pinpad.trace(LOGTAG, "Timeout ACK/NAK/EOT");
          break;
        }
      }
    } catch (Exception e) {
      pinpad.traceException(LOGTAG, e);
      result.error = true;
    }
    return result;
  }

  @Override
  public PinPadDriverReadResult<Byte> readSyn(int timeout) {
    pinpad.trace(LOGTAG, "Lendo SYN");
    PinPadDriverReadResult<Byte> result = new PinPadDriverReadResult<Byte>();
    result.error = false;
    result.complete = false;
    result.data = null;
    if (!ensureConnection()) {
      result.error = true;
      return result;
    }
    final long beginTimeMillis = System.currentTimeMillis();
    try {
      while(true) {
        // 22: SYN
        int syn = PinPadCtrl.obtemIndiceCaractere(readBuf, 0, readBufLength, 22);
        if (syn >= 0) {
          if (syn > 0) {
            System.arraycopy(readBuf, syn, readBuf, 0, readBufLength - syn);
            readBufLength -= syn;
          }
          result.error = false;
          result.complete = true;
          result.data = (byte) 22;
          break;
        } else if (in.available() > 0) {
          // Each read fills readBuf from index 0, replacing its previous contents, which held no
          // SYN.
          int bytesRead = in.read(readBuf);
          if (bytesRead <= 0)
            throw new IOException("Invalid state - DataInputStream.read() should not have"+
                                  " returned end-of-file after DataInputStream.available() > 0");
          readBufLength = bytesRead;
        } else {
          // With -1 the call returns as soon as no SYN is buffered and nothing more is available,
          // with complete and error both false.
          if (timeout == -1) {
            // Retorna resultado parcial
            break;
          } else {
            final long elapsedTimeMillis = System.currentTimeMillis() - beginTimeMillis;
            if (elapsedTimeMillis > timeout) {
              result.error = true;
              pinpad.trace(LOGTAG, "Timeout SYN");
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      pinpad.traceException(e);
      result.error = true;
    }
    return result;
  }

  @Override
  public PinPadDriverReadResult<byte[]> readData(int timeout) {
    pinpad.trace(LOGTAG, "Lendo");
    PinPadDriverReadResult<byte[]> result = new PinPadDriverReadResult<byte[]>();
    result.error = false;
    result.complete = false;
    result.data = null;
    if (!ensureConnection()) {
      result.error = true;
      return result;
    }
    // Any negative timeout becomes 10000 ms.
    if ((timeout < 0) || (timeout == -1)) {
      pinpad.trace(LOGTAG, "Erro interno: timeout obrigatorio, assumindo 10000.");
      timeout = 10000;
    }
    final long beginTimeMillis = System.currentTimeMillis();
    try {
      while(true) {
        // 22: SYN, 23: fim do frame
        int syn = PinPadCtrl.obtemIndiceCaractere(readBuf, 0, readBufLength - 3, 22);
        int etx = PinPadCtrl.obtemIndiceCaractere(readBuf, 0, readBufLength - 2, 23);
        boolean frameCompleto = (syn >= 0) && (etx > syn);
        if (frameCompleto) {
          result.complete = true;
          // Example: a SYN at 2 and a 23 at 9 give a 10-byte result, indexes 2 through 11, and the
          // next SYN is searched from 12; one found at 15 in a 20-byte buffer moves bytes 15 to 19
          // to the front, leaving 5.
          result.data = Arrays.copyOfRange(readBuf, syn, etx + 2 + 1);
          etx += 3;
          // The search for a following SYN starts after the frame's last byte (a CRC byte may
          // equal SYN); any bytes before the next SYN are dropped, and the SYN itself is kept at
          // index 0 for the next read.
          syn = PinPadCtrl.obtemIndiceCaractere(readBuf, etx, readBufLength, 22);
          if (syn >= 0) {
            // Sobraram bytes, ja remove o frame lido e deixa o SYN para o proximo comando, se houver
            System.arraycopy(readBuf, syn, readBuf, 0, readBufLength - syn);
            readBufLength -= syn;
          } else {
            // Nao houve SYN, pode limpar o buffer
            readBufLength = 0;
          }
          break;
        } else if (readBuf.length <= readBufLength) {
          result.error = true;
          break;
        } else if (in.available() > 0) {
          // Reads append after the bytes already held, limited to the room left in readBuf.
          int bytesRead = in.read(readBuf, readBufLength, readBuf.length - readBufLength);
          if (bytesRead <= 0)
            throw new IOException("Invalid state - DataInputStream.read() should not have"+
                                  " returned end-of-file after DataInputStream.available() > 0");
          readBufLength += bytesRead;
        } else {
          final long elapsedTimeMillis = System.currentTimeMillis() - beginTimeMillis;
          if (elapsedTimeMillis > timeout) {
            result.error = true;
            pinpad.trace(LOGTAG, "Timeout");
            break;
          }
        }
      }
    } catch (Exception e) {
      pinpad.traceException(e);
      result.error = true;
    }
    return result;
  }
	
	/**
	 * Lets Connect treat the service-record socket and the reflected fallback alike;
	 * getUnderlyingSocket exposes the service-record socket so it can be closed after a fallback
	 * failure.
	 */
	public interface BluetoothSocketWrapper {

		InputStream getInputStream() throws IOException;

		OutputStream getOutputStream() throws IOException;

		String getRemoteDeviceName();

		void connect() throws IOException;

		String getRemoteDeviceAddress();

		void close() throws IOException;

		BluetoothSocket getUnderlyingSocket();

	}

	/**
	 * Forwards every call to the wrapped BluetoothSocket.
	 */
	public static class NativeBluetoothSocket implements BluetoothSocketWrapper {

		private final BluetoothSocket socket;

		public NativeBluetoothSocket(BluetoothSocket socket) {
			this.socket = socket;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return socket.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		public String getRemoteDeviceName() {
			return socket.getRemoteDevice().getName();
		}

		@Override
		public void connect() throws IOException {
			socket.connect();
		}

		@Override
		public String getRemoteDeviceAddress() {
			return socket.getRemoteDevice().getAddress();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}

		@Override
		public BluetoothSocket getUnderlyingSocket() {
			return socket;
		}

	}

	/**
	 * Streams, connect and close go to a socket made by reflectively calling createRfcommSocket
	 * with channel 1 on the wrapped socket's remote device. Name, address and getUnderlyingSocket
	 * still come from the wrapped socket, which this close leaves open.
	 */
	public static class FallbackBluetoothSocket extends NativeBluetoothSocket {

		private final BluetoothSocket fallbackSocket;

		public FallbackBluetoothSocket(BluetoothSocket socket) throws FallbackException {
			super(socket);
			try {
				Class<?> clazz = socket.getRemoteDevice().getClass();
				Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

				Method m = clazz.getMethod("createRfcommSocket", paramTypes);
				Object[] params = new Object[]{Integer.valueOf(1)};

				fallbackSocket = (BluetoothSocket) m.invoke(socket.getRemoteDevice(), params);
			} catch (Exception e) {
				throw new FallbackException(e);
			}
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return fallbackSocket.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return fallbackSocket.getOutputStream();
		}

		@Override
		public void connect() throws IOException {
			fallbackSocket.connect();
		}

		@Override
		public void close() throws IOException {
			fallbackSocket.close();
		}

	}

	/**
	 * Wraps any failure of the reflective socket creation.
	 */
	public static class FallbackException extends Exception {

		private static final long serialVersionUID = 1L;

		public FallbackException(Exception e) {
			super(e);
		}

	}	
}

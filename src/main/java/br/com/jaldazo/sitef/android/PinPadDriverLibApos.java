/*
 * Serves as an IPinPadDriver whose constructor always fails, so no instance can be created.
 * isImplemented returns false, which callers can check before constructing one. The interface
 * methods return fixed values such as false, zero, null or empty read results.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.util.Log;

class PinPadDriverLibApos implements IPinPadDriver {
  /**
   * Logs an error and then throws a RuntimeException every time, so none of the instance methods
   * below can run.
   */
  public PinPadDriverLibApos(Activity activity, PPMessageHandler ppMessageHandler, boolean initialLog) {
    Log.e("PinPadDriverLibApos", "Not implemented.");
    throw new RuntimeException("PinPadDriverLibApos not implemented.");
  }

  @Override
  public PinPadDriverFeatures getFeatures() {
    return new PinPadDriverFeatures(AbecsSupportLevel.ABECS_SUPPORT_0_NONE, true);
  }

  /**
   * It is static, so it still works even though construction always fails.
   */
  public static boolean isImplemented() {
    return false;
  }

  @Override
  public void flush() {
  }

  @Override
  public boolean start() {
    return false;
  }

  @Override
  public int write(byte[] data) {
    return 0;
  }

  @Override
  public PinPadDriverReadResult<Byte> readCtrl(int timeoutVal) {
    return new PinPadDriverReadResult<Byte>();
  }

  @Override
  public PinPadDriverReadResult<byte[]> readData(int timeoutVal) {
    return new PinPadDriverReadResult<byte[]>();
  }

  @Override
  public PinPadDriverReadResult<Byte> readSyn(final int timeout) {
    return new PinPadDriverReadResult<Byte>();
  }

  @Override
  public void terminate() {
  }

  @Override
  public String getCurrentBcVersion() {
    return null;
  }

  @Override
  public void setCurrentBcVersion(String currentBcVersion) {
  }
}

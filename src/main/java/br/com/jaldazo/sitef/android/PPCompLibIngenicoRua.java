/*
 * Adapts the IPPCompLib pinpad calls onto one process-wide Pinpad object, whose operations report
 * their results asynchronously through a PinpadOutputHandler. Blocking calls go through
 * execBlockingFunc: it gives the library a fresh handler and waits up to 40 seconds on that
 * handler's semaphore for the result. Start/poll pairs go through execStartFunc and execFunc. The
 * start call stores its handler in startFuncOutputHandler, and each later poll returns whatever
 * result that handler has received, or PP_PROCESSING. A poll must follow a start with the same
 * command name. The static Activity and message handler let the Pinpad callbacks show
 * notifications and menus for the most recently built instance.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.util.Log;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class PPCompLibIngenicoRua implements IPPCompLib {
	private static final String LOGTAG= "PPCompLibIngenicoRua";
	/**
	 * Shared by every instance and null until the first constructor builds it. Every PP_ method
	 * dereferences it.
	 */
	private static Pinpad ppcomp= null;
	// The latest instance's Activity and message handler: the static Pinpad's callbacks use these.
	private static volatile Activity activity;
	private static volatile PPMessageHandler ppMessageHandler;
	/**
	 * Filled lazily by the PP_GetInfo fallback with 13 characters of the "00" reply. It stays null
	 * when that query fails, so the next fallback tries again.
	 */
	private String getInfoVersaoAplicacaoBasica= null;
	/**
	 * Handler of the latest Start call. Each Start replaces it, so one instance tracks only one
	 * pending start/poll operation. It is null until the first Start.
	 */
	MyPinpadOutputHandler startFuncOutputHandler; // Not thread-safe.

	/**
	 * Wraps one library call so the exec helpers can supply the handler. execBlockingFunc waits
	 * for a callback only when exec returns 0; any other value is returned as is.
	 */
	private interface Func {
		int exec(PinpadOutputHandler handler);
	}
	
	/**
	 * Captures one PinpadOutput. The semaphore starts with zero permits, so a waiter blocks until
	 * onPinpadResult releases it.
	 */
	private class MyPinpadOutputHandler implements PinpadOutputHandler {
		private final String startCmd;
		private final Semaphore semaphore;
		private volatile PinpadOutput pinpadOutput;

		/**
		 * startCmd is the command name that polls are checked against. It is null for blocking
		 * calls, which skips that check.
		 */
		MyPinpadOutputHandler(String cmd) {
			this.startCmd= cmd;
			this.semaphore= new Semaphore(0);
		}
		
		MyPinpadOutputHandler() {
			this(null);
		}
		
		@Override
		public synchronized void onPinpadResult(PinpadOutput po) {
			Log.d(LOGTAG, "onPinpadResult "+po);
			this.pinpadOutput= po;
			this.semaphore.release();
		}
		
		/**
		 * The tryAcquire outcome is ignored. After a wake-up, timeout or interrupt, the outcome
		 * depends only on whether an output has been stored. On no output it returns PP_COMMERR
		 * and leaves result untouched. The result is appended whatever the result code is.
		 */
		private int waitForPinpadOutput(StringBuffer result) {
			try {
				Log.d(LOGTAG, "Wait for onPinpadResult.");
				this.semaphore.tryAcquire(40000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Log.d(LOGTAG, "onPinpadResult semaphore interrupted.");
			}
			if (this.pinpadOutput != null) {
				if (result != null) {
					result.append(this.pinpadOutput.getResult());
				}
				return this.pinpadOutput.getResultCode();
			} else {
				Log.d(LOGTAG, "onPinpadResult timed out.");
				return Pinpad.PP_COMMERR;
			}
		}

		/**
		 * Non-blocking. The field is read once into a local, so the check and the append use the
		 * same output even if a callback replaces it meanwhile. Example: after PP_StartGetKey
		 * ("GKY"), a PP_GetPIN poll ("GPN") gets PP_INVCALL.
		 */
		public int checkForStartFuncPinpadOutput(String cmd, StringBuffer result, StringBuffer stat) {
			if (this.startCmd != null && !this.startCmd.equals(cmd)) {
				return Pinpad.PP_INVCALL;
			} 
			PinpadOutput pinpadOutputSaved= this.pinpadOutput;
			if (pinpadOutputSaved != null) {
				if (result != null) {
					// A callback for a different command is only logged; its result is still
					// appended and its code returned.
					if (this.startCmd != null && !this.startCmd.equals(pinpadOutputSaved.getCommand())) {
						Log.e(LOGTAG, "onPinpadResult returned wrong command (expected:"+this.startCmd+" received:"+this.pinpadOutput.getCommand()+")");
					}
					result.append(pinpadOutputSaved.getResult());
				}
				return pinpadOutputSaved.getResultCode();
			}  else {
				// Returned on every poll until the library calls onPinpadResult.
				return Pinpad.PP_PROCESSING;
			}
		}
	}
	
	public PPCompLibIngenicoRua(Activity hostActivity, BluetoothDevice CBPeripheral, final PPMessageHandler hostMessageHandler) {
		// An Activity is required because the menu callback builds dialogs on it.
		if (hostActivity == null) {
			throw new NullPointerException("CliSiTef/PPCompLib: no Activity set (application must call CliSiTef/CliSiTefI.setActivity()).");
		}
		// Both statics are overwritten on every construction. Callbacks for operations started
		// through an older instance still go to the newest Activity and message handler.
		activity= hostActivity;
		ppMessageHandler= hostMessageHandler;
		// The Pinpad is static and built only once per process. Later instances reuse it, and the
		// device passed to them is ignored; its callbacks use the latest Activity and message handler.
		if (ppcomp == null) {
			Map ppcompArguments= new HashMap();
			// The application context is passed, so the static Pinpad's arguments hold no
			// particular Activity.
			ppcompArguments.put("context", activity.getApplicationContext());
			ppcompArguments.put("CBPeripheral", CBPeripheral);
			ppcomp= Pinpad.Companion.build(ppcompArguments, new PinpadCallbacks() {
				@Override
				public int onShowMessage(int messageId, String message) {
					Log.d(LOGTAG, "onShowMessage "+messageId+", ["+message+"]");
					switch (messageId) {
					case PinpadCallbacks.PROCESSING:
						if (message != null && message.equals("CardInserted")) {
							ppMessageHandler.handleNotifyMessage("PROCESSANDO");
						}
						break;
					case PinpadCallbacks.SELECTED_S:
						if (message != null) {
							ppMessageHandler.handleNotifyMessage(message);
						}
						break;
					case PinpadCallbacks.REMOVE_CARD:
						ppMessageHandler.handleNotifyMessage("REMOVA O CARTAO");
						break;
					}
					return 0;
				}

				@Override
				public int onShowPinEntry(int messageId, String message, long amount) {
					Log.d(LOGTAG, "onShowPinEntry "+messageId+", ["+message+"], amount:"+amount);
					switch (messageId) {
					case PinpadCallbacks.WRONG_PIN_S:
						ppMessageHandler.handleNotifyMessage("SENHA INVALIDA");
						break;
					case PinpadCallbacks.PIN_LAST_TRY:
						ppMessageHandler.handleNotifyMessage("PROXIMO ERRO BLOQUEIA SENHA");
						break;
					case PinpadCallbacks.PIN_STARTING:
						ppMessageHandler.handleNotifyMessage("SOLICITE"+'\u00b7'+"A"+'\u00b7'+"SENHA");
						break;
					}
					return 0;
				}

				@Override
				public void onShowMenu(int titleId, final String optTitle, final String[] items, final MenuResult menuResult) {
					Log.d(LOGTAG, "onShowMenu "+titleId+", "+optTitle+", "+(items != null ? items.length : "null"));
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder= new AlertDialog.Builder(activity);
							builder.setTitle((optTitle == null) ? "SELECIONE:" : optTitle);
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									Log.d(LOGTAG, "selected: "+item+"."+items[item]);
									if (menuResult != null) {
										menuResult.setResult(0, item);
									}
								}
							});
							AlertDialog alert= builder.create();
							alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									if (menuResult != null) {
                                        menuResult.setResult(Pinpad.PP_CANCEL, 0);
                                    }
								}
							});
							alert.show();
						}
					});
				}

				@Override
				public void onAbort() {}
			});
		}
	}

	private int execBlockingFunc(Func func) {
		return this.execBlockingFunc(null, func);
	}

	/**
	 * Blocks the calling thread for up to 40 seconds. Example: open returns 0 and the callback
	 * then carries code 5, so 5 is returned. If open itself returns nonzero, that code is returned
	 * with no wait.
	 */
	private int execBlockingFunc(StringBuffer result, Func func) {
		MyPinpadOutputHandler handler= new MyPinpadOutputHandler();
		int status= func.exec(handler);
		if (status == 0) {
			status= handler.waitForPinpadOutput(result);
		}
		return status;
	}

	/**
	 * The field is assigned before exec runs, so a callback that fires during exec still reaches
	 * the stored handler.
	 */
	private int execStartFunc(String cmd, Func func) {
		return func.exec(this.startFuncOutputHandler= new MyPinpadOutputHandler(cmd));
	}

	/**
	 * Needs a prior Start on this instance, since startFuncOutputHandler is dereferenced directly.
	 */
	private int execFunc(String cmd, StringBuffer result, StringBuffer stat) {
		return this.startFuncOutputHandler.checkForStartFuncPinpadOutput(cmd, result, stat);
	}

	private int execFunc(String cmd, StringBuffer result) {
		return this.execFunc(cmd, result, null);
	}

	private int execFunc(String cmd) {
		return this.execFunc(cmd, null, null);
	}

	@Override
	public int PP_Open() {
		return this.execBlockingFunc(new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.open(handler); } });
	}

	@Override
	public int PP_Close(final String psIdleMsg) {
		return this.execBlockingFunc(new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.close(psIdleMsg, handler); } });
	}

	@Override
	public int PP_Abort() {
		// Returns 0 whatever abort does. startFuncOutputHandler is left in place, so a later poll
		// still reads that handler.
		ppcomp.abort();
		return 0;
	}

	@Override
	public int PP_GetInfo(final String psInput, StringBuffer psOutput) {
		final int info= this.execBlockingFunc(psOutput, new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.getInfo(psInput, handler); } });
		if (info != Pinpad.PP_OK && info != Pinpad.PP_NOTOPEN && !psInput.equals("00") && psInput.matches("\\d\\d")) {
			Log.d(LOGTAG, "Contornando GetInfo de rede ("+psInput+").");
			if (this.getInfoVersaoAplicacaoBasica == null) {
				StringBuffer ppgi00= new StringBuffer();
				// The recursive "00" query cannot re-enter the fallback, because "00" is excluded.
				// It takes the 13 characters at offsets 64 to 76 of that reply.
				if (this.PP_GetInfo("00", ppgi00) == 0) {
					this.getInfoVersaoAplicacaoBasica= ppgi00.substring(64, 64+13);
					Log.d(LOGTAG, "GetInfo VersaoAplicacaoBasica=["+this.getInfoVersaoAplicacaoBasica+"]");
				}
			}
			// "0" is used when the cached value is unavailable; it is then padded to 13
			// characters.
			String versaoBasica= this.getInfoVersaoAplicacaoBasica != null ? this.getInfoVersaoAplicacaoBasica : "0";
			if (psInput.equals("01")) {
				// Every branch yields 42 characters, for example 20+13+7+2 here and 8+12+13+7+2 in
				// the next branch.
				psOutput.append(String.format("%-20s%-13s%-7s%-2s", "AMERICAN EXPRESS", versaoBasica, "1.06a03", "00"));
			} else if (psInput.equals("02")) {
				psOutput.append(String.format("%-8s%-12s%-13s%-7s%-2s", "REDECARD", "0", versaoBasica, "1.06a02", "00"));
			} else if (psInput.equals("03")) {
				StringBuffer ppgdp= new StringBuffer();
				// A DUKPT query with key index "301" sets one flag character: "T" when it returns
				// 0, otherwise a space.
				int sr= this.PP_GetDUKPT("301", ppgdp);
				psOutput.append(String.format("%-20s%-13s%-6s%s%-2s", "CIELO", versaoBasica, "107b01", sr == 0 ? "T" : " ", "00"));
			} else {
				psOutput.append(String.format("%-20s%-13s%-7s%-2s", "ADQ"+psInput, versaoBasica, "1.08", "00"));
			}
			return 0;
		}
		return info;
	}

	@Override
	public int PP_Display(final String psMsg) {
		return this.execBlockingFunc(new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.display(psMsg, handler); } });
	}

	@Override
	public int PP_DisplayEx(final String psMsg) {
		return this.execBlockingFunc(new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.displayEx(psMsg, handler); } });
	}

	@Override
	public int PP_StartGetKey() {
		return this.execStartFunc("GKY", new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.getKey(handler); } });
	}

	@Override
	public int PP_GetKey() {
		return this.execFunc("GKY");
	}

	@Override
	public int PP_StartGetPIN(final String psInput) {
		return this.execStartFunc("GPN", new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.getPIN(psInput, handler); } });
	}

	@Override
	public int PP_GetPIN(StringBuffer psOutput, StringBuffer pbPPAbortFromGetPIN) {
		return this.execFunc("GPN", psOutput, pbPPAbortFromGetPIN);
	}

	@Override
	public int PP_StartCheckEvent(String piEvents) {
		// Inputs shorter than 3 characters get PP_INVPARM. Only "100" and "1000" are passed
		// unchanged; any other input has its first two digits forced to 0. Example: "1110" becomes
		// "0010", so keys and magstripe are dropped, and the change is logged and traced.
		if (piEvents == null || piEvents.length() < 3) {
			Log.d(LOGTAG, "Invalid input for PP_StartCheckEvent: ["+piEvents+"]");
			return Pinpad.PP_INVPARM;
		}
		String newPiEvents= piEvents;		
		if (!piEvents.equals("100") && !piEvents.equals("1000")) { // Keyboard-only inputs are kept as they are
			newPiEvents= "00"+piEvents.substring(2);
			if (piEvents.charAt(0) == '1') { // 1 digit = keyboard
				Log.d(LOGTAG, "CheckEvent: keyboard and card readers cannot be monitored together (will ignore keys).");
			}
			if (piEvents.charAt(1) == '1') { // 2 digit = mag stripe
				Log.d(LOGTAG, "CheckEvent: magstripe requested but not supported (will be ignored).");
			}
		}
		if (!piEvents.equals(newPiEvents)) {
			Log.d(LOGTAG, "CheckEvent: input changed from ["+piEvents+"] to ["+newPiEvents+"].");
			CliSiTefI.trace("Entrada CKE alterada por limitacao do terminal.", newPiEvents);

		}
		final String pietmp= newPiEvents; // Needed for closure.
		return this.execStartFunc("CKE", new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.checkEvent(pietmp, handler); } });
	}

	@Override
	public int PP_CheckEvent(StringBuffer psOutput) {
		return this.execFunc("CKE", psOutput);
	}

	@Override
	public int PP_StartRemoveCard(final String psMsg) {
		return this.execStartFunc("RMC", new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.removeCard(psMsg, handler); } });
	}

	@Override
	public int PP_RemoveCard(StringBuffer pbPPAbortFromRemoveCard) {
		return this.execFunc("RMC", null, pbPPAbortFromRemoveCard);
	}

	@Override
	public int PP_StartGetCard(final String piType) {
		return this.execStartFunc("GCR", new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.getCard(piType, handler); } });
	}

	@Override
	public int PP_GetCard(StringBuffer psTrack, StringBuffer psOutput) {
		return this.execFunc("GCR", psTrack, psOutput);
	}

	/**
	 * Needs a prior PP_StartGetCard. Until the resumed read reports back, PP_GetCard polls return
	 * PP_PROCESSING.
	 */
	@Override
	public int PP_ResumeGetCard() {
		// The resumed read reports to the first GCR's handler: drop its earlier result (20).
		this.startFuncOutputHandler.pinpadOutput= null;
		return ppcomp.resumeGetCard();
	}

	@Override
	public int PP_StartGoOnChip(final String pcStatus, final String pcMndTags, final String pcOptTags) {
		return this.execStartFunc("GOC", new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.goOnChip(pcStatus, pcMndTags, pcOptTags, handler); } });
	}

	@Override
	public int PP_GoOnChip(StringBuffer psTrack, StringBuffer TLVs) {
		return this.execFunc("GOC", psTrack, TLVs);
	}

	@Override
	public int PP_FinishChip(final String pcResult, final String pcScriptResult, StringBuffer TLVs) {
		// Blocks like the other execBlockingFunc calls and appends the callback's result to TLVs.
		return this.execBlockingFunc(TLVs, new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.finishChip(pcResult, pcScriptResult, handler); } });
	}

	@Override
	public int PP_CheckFinishChip(StringBuffer psTrack, StringBuffer TLVs) {
		// PP_FinishChip already completes synchronously here, so there is nothing to poll and this
		// always returns PP_NOFUNC.
		return Pinpad.PP_NOFUNC;
	}

	@Override
	public int PP_ChangeParameter(final String pcSessionToken) {
		return this.execBlockingFunc(new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.changeParameter(pcSessionToken, handler); } });
	}

	@Override
	public int PP_EncryptBuffer(final String pcSessionToken, StringBuffer encryptedData) {
		return this.execBlockingFunc(encryptedData, new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.encryptBuffer(pcSessionToken, handler); } });
	}

	@Override
	public int PP_DefineWKPAN(final String pcPAN, StringBuffer sha1) {
		return this.execBlockingFunc(sha1, new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.defineWKPAN(pcPAN, handler); } });
	}

	@Override
	public int PP_TableLoadInit(String type) {
		// The table-load calls go straight to the library with no handler. Their return value is
		// the final status.
		return ppcomp.tableLoadInit(type);
	}

	@Override
	public int PP_TableLoadRec(String records) {
		return ppcomp.tableLoadRec(records);
	}

	@Override
	public int PP_TableLoadEnd() {
		return ppcomp.tableLoadEnd();
	}

	@Override
	public int PP_GetTimeStamp(String pcKeyType, StringBuffer datetime) {
		// Synchronous call. datetime is appended only when the result code is 0.
		PinpadOutput ret= ppcomp.getTimeStamp(pcKeyType);
		if (ret.getResultCode() == 0) {
			datetime.append(ret.getResult());
		}
		return ret.getResultCode();
	}

	@Override
	public int PP_GetDUKPT(final String pcKeyIndex, StringBuffer outputData) {
		return this.execBlockingFunc(outputData, new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.getDUKPT(pcKeyIndex, handler); } });
	}

	@Override
	public int PP_StartGenericCmd(final String cmd) {
		// The start/poll pair is tracked under "GEN". The poll passes apResponse as the buffer
		// that receives the result.
		return this.execStartFunc("GEN", new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.genericCmd(cmd, handler); } });
	}

	@Override
	public int PP_GenericCmd(StringBuffer apResponse, StringBuffer apBuffer) {
		return this.execFunc("GEN", apResponse, apBuffer);
	}

	@Override
	public int PP_StartChipDirect(final String apInputBuffer) {
		// The start/poll pair is tracked under "CHP". PP_ChipDirect appends the stored result to
		// apOutputBuffer.
		return this.execStartFunc("CHP", new Func() { public int exec(PinpadOutputHandler handler) { return ppcomp.chipDirect(apInputBuffer, handler); } });
	}

	@Override
	public int PP_ChipDirect(final StringBuffer apOutputBuffer) {
		return this.execFunc("CHP", apOutputBuffer);
	}
}

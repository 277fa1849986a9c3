/*
 * Adapts the Landi vendor communication managers to the program's CommunicationAdapterInterface.
 * open obtains a channel-specific manager, opens it and stores it in the shared
 * communicationManager field, and execute, close, the cancel methods, firmware update and key
 * injection all work through that field. Most work is posted to Runner, so outcomes arrive through
 * callbacks rather than return values. The inner callback classes turn vendor events (numeric
 * codes and raw bytes) into Command, ErrorCode and ProgressMessage events. A USB_TLV connection is
 * closed and reopened as USB_HID before a firmware update or key injection; afterwards USB_TLV is
 * reopened after every injection, but after an update only when the download fails.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import android.content.Context;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.rkmssrc.RKMSInjection;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBHIDConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.List;

public class LandiCommunicationAdapter implements CommunicationAdapterInterface {

	/**
	 * Runs firmware downloads over USB_HID, and is what cancelFirmwareUpdate cancels for every
	 * channel other than Bluetooth.
	 */
	private download downloader = new download();
	private Context context;
	/**
	 * Manager for the current connection, replaced by each open and set to null by close;
	 * getCurrentChannel reads its channel and answers AUDIOJACK while it is null.
	 */
	private CommunicationManagerBase communicationManager;
	private static final String TAG = LandiCommunicationAdapter.class.getSimpleName();

	/**
	 * The context is kept for CommunicationManagerBase.getInstance, which open and both
	 * calibration methods call.
	 */
	public LandiCommunicationAdapter(Context context) {
		this.context = context;
	}

	@Override
	public boolean cancelExecute() {
		// The return value only tells whether a manager existed to cancel on, not whether an
		// exchange was actually running.
		if (communicationManager != null) {
			communicationManager.cancelExchange();
			return true;
		}

		return false;
	}

	@Override
	public void cancelFirmwareUpdate() {
		// Only Bluetooth cancels through the manager; every other channel, including a null
		// manager (which getCurrentChannel reports as AUDIOJACK), cancels through the shared
		// downloader.
		if(this.getCurrentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
			if(communicationManager != null) {
				communicationManager.cancelDownload();
			}
		} else {
			downloader.cancelDownload();
		}
	}

	@Override
	public void cancelOpen() {
		if (communicationManager != null) {
			communicationManager.breakOpenProcess();
		}
	}

	@Override
	public void close(final String message, final ConnectionCallback connectionCallback) {
		// Teardown runs on Runner, and onClose is called at the end even when no manager was open.
		Runner.getInstance().run(new Runnable() {
			@Override
			public void run() {
				if (communicationManager != null) {
					communicationManager.closeDevice();
					// The audio jack's manager is kept for the block below, which releases its
					// audio resource and then drops it.
					if (getCurrentChannel() != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
						communicationManager = null;
					}
				}

				// If the manager was set to null above, getCurrentChannel falls back to AUDIOJACK,
				// so it is the inner null check that keeps other channels out of this block.
				if (getCurrentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
					if (communicationManager != null) {
						try {
							((AudioJackManager) communicationManager).closeAudioResource();
						} catch (Exception e) {
							LogUtils.write(TAG, e);
						}

						communicationManager = null;
					}
				}
				
				if (connectionCallback != null) {
					connectionCallback.onClose(message);
				}
			}
		});
	}

	@Override
	public void execute(final Command command, final String commandHex, final int timeout, final CommandCallback commandCallback) {
		Runner.getInstance().run(new Runnable() {
			@Override
			public void run() {
				// The connection is checked on the Runner thread when the command runs, so a
				// command queued behind a close reports CardReaderNotConnected.
				if (communicationManager != null && communicationManager.isConnected()) {
					
					// Spaces are stripped before parsing, so "A0 01" is parsed as "A001"; a null
					// or empty result reports InvalidParameters and nothing is sent.
					List<Byte> commandList = ByteUtils.hexString2ByteArrayList(commandHex.replaceAll(" ", ""));
					if (commandList == null || commandList.size() <= 0) {
						commandCallback.onError(command, ErrorCode.InvalidParameters, "", null);
						return;
					}
					
					LogUtils.write(TAG, "Sent command");
					// exchangeData only returns a start status; the response, progress, send
					// confirmation and timeout arrive later through LandiCommandCallback.
					int result = communicationManager.exchangeData(commandList, timeout, new LandiCommandCallback(command, commandHex, commandCallback));

					// 0 means the exchange was accepted and -2 is reported as
					// CardReaderNotConnected; any other value is treated as busy, reporting
					// DeviceBusy progress and then a CardReaderBusy error.
					switch (result) {
						case 0:
							break;
						case -2:
							commandCallback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
							break;
						default:
							commandCallback.onProgress(command, ProgressMessage.DeviceBusy, null);
							commandCallback.onError(command, ErrorCode.CardReaderBusy, "", null);
							break;
					}
				} else {
					commandCallback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
				}
			}
		});
	}

	@Override
	public CommunicationType getActiveCommunicationType() {
		// UNKNOWN is returned when no manager exists or it is disconnected, even though
		// getCurrentChannel would report AUDIOJACK in that case.
		if (communicationManager != null && communicationManager.isConnected()) {
			return LandiHelper.getCommunicationType(communicationManager.getDeviceCommunicationChannel());
		}

		return CommunicationType.UNKNOWN;
	}

	@Override
	public boolean isConnected() {
		return communicationManager != null && communicationManager.isConnected();
	}

	@Override
	public void open(final DeviceConnectionInfo connectionInfo, final ConnectionCallback connectionCallback) {
		Runner.getInstance().run(new Runnable() {
			@Override
			public void run() {
				// getInstance replaces the shared manager before the open is tried, so a failed
				// open still leaves this new manager in the field.
				CommunicationManagerBase.DeviceCommunicationChannel channel = LandiHelper.getDeviceCommunicationChannel(connectionInfo.getCommunicationChannel());
				communicationManager = CommunicationManagerBase.getInstance(channel, context);
				LandiDeviceStatus deviceStatus;
				Device device = connectionInfo.getDevice();
				CalibrationParameters params = connectionInfo.getCalibrationParameters();
				// A missing device gives a null identifier to openDevice.
				String identifier = device != null ? device.getIdentifier() : null;

				// The cast holds only because the channel was checked as BLUETOOTH; the timeout
				// limits how long the Bluetooth open may run.
				if (channel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
					((BluetoothManager)communicationManager).setOpeningBreakTimeout(connectionInfo.getBluetoothConnectionTimeout());
				}

				// Stored calibration parameters are passed to openDevice when present; both
				// overloads open in duplex mode.
				if (params != null) {
					deviceStatus = LandiDeviceStatus.getEnum(communicationManager.openDevice(identifier, params.getParams(), new LandiConnectionCallback(connectionCallback), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
				} else {
					deviceStatus = LandiDeviceStatus.getEnum(communicationManager.openDevice(identifier, new LandiConnectionCallback(connectionCallback), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
				}

				LogUtils.write(TAG, "openDevice::deviceStatus::" + deviceStatus.toString());

				// Only OPEN_DEVICE_SUCCESS counts as success; every other mapped status goes to
				// onOpenError, while errors after the open arrive through LandiConnectionCallback.
				switch (deviceStatus) {
					case OPEN_DEVICE_SUCCESS:
						if (connectionCallback != null) connectionCallback.onOpenSuccess();
						break;
					default:
						if (connectionCallback != null) connectionCallback.onOpenError(deviceStatus);
						break;
				}
			}
		});
	}

	@Override
	public void startCalibration(final CalibrationListener listener) {
		// Calibration always uses the audio jack manager taken from getInstance rather than the
		// shared field, and starts on the caller's thread with an empty identifier.
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
		CalibrateParamCallbackAdapter adapter = new CalibrateParamCallbackAdapter(listener);
		manager.calibrateCommParameter("", adapter);
	}

	@Override
	public void stopCalibration() {
		// Stops calibration on the audio jack manager that getInstance returns, independent of any
		// open connection.
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
		manager.stopCalibrate();
	}

	@Override
	public void triggerRki(final String identifier, final DeviceConnectionInfo connectionInfo, final CommandCallback commandCallback) {
		// A prior open is required; without a manager the caller gets ReaderNotInitialized and
		// nothing runs.
		if (communicationManager != null) {
			LogUtils.write(TAG, "Triggering RKI via " + getActiveCommunicationType());

			// Over USB_TLV the connection is closed and reopened as USB_HID first, and the
			// injection starts only from onOpenSuccess; the channel is read there, so it reflects
			// the manager that the reconnect left in place.
			if (getCurrentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
				LogUtils.write(TAG, "Closing USB_TLV connection");
				communicationManager.closeDevice();

				LogUtils.write(TAG, "Opening USB_HID connection");
				USBHIDConnectionBehavior usbHidConnectionBehavior = new USBHIDConnectionBehavior();
				usbHidConnectionBehavior.connect(this, connectionInfo, new ConnectionCallback() {
					@Override
					public void onClose(String message) {
						LogUtils.write(TAG, "triggerRki()::onClose");
					}

					@Override
					public void onOpenError(LandiDeviceStatus deviceStatus) {
						LogUtils.write(TAG, "triggerRki()::onOpenError");
						commandCallback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
					}

					@Override
					public void onOpenSuccess() {
						LogUtils.write(TAG, "triggerRki()::onOpenSuccess::Starting RKI");
						runRkiInjection(identifier, getCurrentChannel(), connectionInfo, commandCallback);
					}
				});
			} else {
				runRkiInjection(identifier, getCurrentChannel(), connectionInfo, commandCallback);
			}
		} else {
			commandCallback.onError(Command.TriggerRki, ErrorCode.ReaderNotInitialized, null, null);
		}
	}

	@Override
	public void updateFirmware(final String identifier, final DeviceConnectionInfo connectionInfo, final CommandCallback commandCallback, final ConnectionCallback connectionCallback) {
		if (communicationManager != null) {
			LogUtils.write(TAG, "Updating firmware via " + getActiveCommunicationType());

			// The USB_TLV path uses LandiUsbDownloadCallback so a failed download reopens USB_TLV,
			// while the other channels use the plain LandiDownloadCallback.
			if (getCurrentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
				LogUtils.write(TAG, "Closing USB_TLV connection");
				communicationManager.closeDevice();

				LogUtils.write(TAG, "Opening USB_HID connection");
				USBHIDConnectionBehavior usbHidConnectionBehavior = new USBHIDConnectionBehavior();
				usbHidConnectionBehavior.connect(this, connectionInfo, new ConnectionCallback() {
					@Override
					public void onClose(String message) {
						LogUtils.write(TAG, "updateFirmware()::onClose");
					}

					@Override
					public void onOpenError(LandiDeviceStatus deviceStatus) {
						LogUtils.write(TAG, "updateFirmware()::onOpenError");
						commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
					}

					@Override
					public void onOpenSuccess() {
						LogUtils.write(TAG, "updateFirmware()::onOpenSuccess::Starting firmware update");
						downloadFirmware(getCurrentChannel(), identifier, new LandiUsbDownloadCallback(identifier, connectionInfo, commandCallback, connectionCallback));
					}
				});
			} else {
				downloadFirmware(getCurrentChannel(), identifier, new LandiDownloadCallback(commandCallback, connectionCallback));
			}
		} else {
			commandCallback.onError(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized, null, null);
		}
	}

	private CommunicationManagerBase.DeviceCommunicationChannel getCurrentChannel() {
		// close, cancelFirmwareUpdate and LandiConnectionCallback rely on this AUDIOJACK default
		// when no manager is held.
		return communicationManager != null ? communicationManager.getDeviceCommunicationChannel() : CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
	}

	private void downloadFirmware(final CommunicationManagerBase.DeviceCommunicationChannel channel, final String identifier, final LandiDownloadCallback callback) {
		Runner.getInstance().run(new Runnable() {
			@Override
			public void run() {
				// USB_HID downloads go through the standalone downloader, which is given the
				// manager; every other channel asks the manager to download by itself.
				if (channel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
					downloader.downLoad(communicationManager, identifier, callback, true);
				} else {
					communicationManager.downLoad(identifier, callback);
				}
			}
		});
	}

	private void runRkiInjection(final String identifier, final CommunicationManagerBase.DeviceCommunicationChannel channel, final DeviceConnectionInfo connectionInfo, final CommandCallback commandCallback) {
		// The injector is created on the caller's thread, but the injection job runs on Runner and
		// its single result byte decides the outcome.
		final RKMSInjection injector = new RKMSInjection();

		Runner.getInstance().run(new Runnable() {
			@Override
			public void run() {
				// A result of 0 means success; any other value is reported in hex, for example 5
				// gives "0x05 " with a trailing space.
				final Byte result = injector.InjectionJob(communicationManager, identifier, null);

				// After an injection over USB_HID the reader is reopened via USB_TLV
				if (channel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
					LogUtils.write(TAG, "Closing USB_HID connection");
					communicationManager.closeDevice();

					LogUtils.write(TAG, "Opening USB_TLV connection");
					USBTLVConnectionBehavior usbTlvConnectionBehavior = new USBTLVConnectionBehavior();
					usbTlvConnectionBehavior.connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
						@Override
						public void onClose(String message) {
							LogUtils.write(TAG, "triggerRki()::onClose");
						}

						@Override
						public void onOpenError(LandiDeviceStatus deviceStatus) {
							LogUtils.write(TAG, "triggerRki()::onOpenError::Finished RKI, reopen in TLV error");
							commandCallback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
						}

						@Override
						public void onOpenSuccess() {
							LogUtils.write(TAG, "triggerRki()::onOpenSuccess::Finished RKI, reopen in TLV success");
							// Over USB_HID the outcome is reported only once USB_TLV reopens; if
							// the reopen fails, the caller gets CardReaderNotConnected whatever
							// the injection returned.
							if (result == 0) {
								commandCallback.onSuccess(Command.TriggerRki, null);
							} else {
								LogUtils.write(TAG, "RKI failed with error::" + String.format("0x%02X ", result));
								commandCallback.onError(Command.TriggerRki, ErrorCode.TriggerRkiFailed, String.format("0x%02X ", result), null);
							}
						}
					});
				} else if (result == 0) {
					commandCallback.onSuccess(Command.TriggerRki, null);
				} else {
					LogUtils.write(TAG, "RKI failed with error::" + String.format("0x%02X ", result));
					commandCallback.onError(Command.TriggerRki, ErrorCode.TriggerRkiFailed, String.format("0x%02X ", result), null);
				}
			}
		});
	}

	/**
	 * Forwards vendor calibration events to the listener, wrapping the returned CommParameter in
	 * CalibrationParameters, the type open later hands to openDevice.
	 */
	private class CalibrateParamCallbackAdapter implements CalibrateParamCallback {

		private final CalibrationListener listener;

		CalibrateParamCallbackAdapter(CalibrationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onComplete(int numResult, CommParameter commParameter) {
			CalibrationResult result = mapCalibrationResult(numResult);
			listener.onComplete(result, new CalibrationParameters(commParameter));
		}

		@Override
		public void onInformation(String message) {
			listener.onInformation(message);
		}

		@Override
		public void onProgress(double percentage) {
			listener.onProgress(percentage);
		}

		private CalibrationResult mapCalibrationResult(int numResult) {

			CalibrationResult result;

			// 0 maps to Succeeded, -2 to Interrupted, and -1 or any other value to Failed.
			switch (numResult) {
				case -1:
					result = CalibrationResult.Failed;
					break;

				case -2:
					result = CalibrationResult.Interrupted;
					break;

				case 0:
					result = CalibrationResult.Succeeded;
					break;
				default:
					result = CalibrationResult.Failed;
			}

			return result;
		}
	}

	/**
	 * One instance is created per exchange, so every vendor event is reported against the command
	 * and hex string that started it.
	 */
	private class LandiCommandCallback implements CommunicationCallBack {
		private final Command command;
		private final String commandHex;
		private final CommandCallback commandCallback;

		public LandiCommandCallback(Command command, String commandHex, CommandCallback commandCallback) {
			this.command = command;
			this.commandHex = commandHex;
			this.commandCallback = commandCallback;
		}

		@Override
		public void onError(int msgInt, String msg) {
			LogUtils.write(TAG, "LandiCommandCallback::onError::msgInt::" + msgInt + "::msg::" + msg);
			// A cancel-exchange result produces no callback at all; the disconnect-like codes
			// collapse into CardReaderNotConnected, and any other code is passed through with the
			// vendor message.
			ErrorCode errorCode = ErrorCode.getEnum(msgInt);
			
			if (ErrorCode.CANCEL_EXCHANGE_SUCCESS == errorCode) {
				return;
			} else if (ErrorCode.BLUETOOTH_CHANNEL_DISCONNECTED == errorCode ||
					ErrorCode.AUDIO_STREAM_INTERRUPTED == errorCode ||
					ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED == errorCode ||
					ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION == errorCode ||
					ErrorCode.DEVICE_NOT_DETECTED == errorCode ||
					ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE == errorCode && msg.equals("usb device unpluged")) {
				// Because && binds tighter than ||, the "usb device unpluged" message check
				// applies only to DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE, not to the other codes.
				errorCode = ErrorCode.CardReaderNotConnected;
			}

			commandCallback.onError(command, errorCode, msg, null);
		}

		@Override
		public void onProgress(byte[] data) {
			// Progress bytes are hex-encoded and mapped to a ProgressMessage, and the raw hex is
			// passed along as detail.
			String message = ByteUtils.byteArray2HexString(data);
			ProgressMessage msg = LandiHelper.getProgressMessage(message);
			LogUtils.write(TAG, "LandiCommandCallback::onProgress::" + message + "::" + msg);
			commandCallback.onProgress(command, msg, message);
		}

		@Override
		public void onReceive(byte[] data) {
			LogUtils.write(TAG, "LandiCommandCallback::onReceive::command::" + command + "::data::" + ByteUtils.byteArray2HexString(data));
			
			// The four LED sequence commands skip response parsing, and their raw bytes are
			// forwarded as success.
			if (command == Command.InternalUseOnly_StartLedSequence ||
				command == Command.InternalUseOnly_RestartLedSequence ||
				command == Command.InternalUseOnly_CancelLedSequence ||
				command == Command.InternalUseOnly_ConfirmLedSequence) {
				commandCallback.onSuccess(command, data);
				return;
			}

			try {
				LandiResponse landiResponse = new LandiResponse(data);
				ErrorCode errorCode = landiResponse.getErrorCode();
				ResponseCode responseCode = landiResponse.responseCode();

				// Success passes the data bytes on and Suspended calls onSuspended; any other
				// response code produces no callback.
				switch (responseCode) {
					case Success:
						commandCallback.onSuccess(command, landiResponse.getDataBytes());
						break;
					case Error:
						// these error codes are still reported as success
						if (errorCode == ErrorCode.CardNotYetValid ||
								errorCode == ErrorCode.RSAKeyNotFound ||
								errorCode == ErrorCode.CardExpired) {
							commandCallback.onSuccess(command, landiResponse.getDataBytes());
						} else {
							commandCallback.onError(command, landiResponse.getErrorCode(), "Error Message: " + landiResponse.getResponseCode(), landiResponse.getDataBytes());
						}
						break;
					case Suspended:
						commandCallback.onSuspended(command);
						break;
					default:
						break;
				}
			} catch (Exception ex) {
				LogUtils.write(TAG, ex);
				commandCallback.onError(command, ErrorCode.InvalidCommandResponse, "received empty response", null);
			}
		}

		@Override
		public void onSendOK() {
			LogUtils.write(TAG, "LandiCommandCallback::onSendOK");
			// Reports the hex string exactly as the caller passed it, spaces included, not the
			// stripped form that was sent.
			commandCallback.onCommandSent(command, commandHex);
		}

		@Override
		public void onTimeout() {
			LogUtils.write(TAG, "LandiCommandCallback::onTimeout");
			commandCallback.onCommandTimeout(command, "Timeout exceeded");
		}
	}

	/**
	 * Passed to openDevice, so it receives the vendor events of the connection itself rather than
	 * of individual commands.
	 */
	private class LandiConnectionCallback implements CommunicationCallBack {
		private ConnectionCallback connectionCallback;

		public LandiConnectionCallback(ConnectionCallback connectionCallback) {
			this.connectionCallback = connectionCallback;
		}

		@Override
		public void onError(int msgInt, String msg) {
			LogUtils.write(TAG, "LandiConnectionCallback::onError::" + ErrorCode.getEnum(msgInt) + "::message::" + msg);

			// On Bluetooth only error code 20 closes the connection; on any other channel every
			// error does, through close, which ends in onClose with the vendor message.
			if (msgInt != 20 && getCurrentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
				return;
			}

			close(msg, connectionCallback);
		}

		@Override
		public void onProgress(byte[] data) {
			String message = ByteUtils.byteArray2HexString(data);
			LogUtils.write(TAG, "LandiConnectionCallback::onProgress::" + message);
		}

		@Override
		public void onReceive(byte[] data) {
			// Connection-level responses are only logged, and parse failures are swallowed after
			// logging.
			try {
				LandiResponse landiResponse = new LandiResponse(data);
				if (landiResponse.responseCode() == ResponseCode.Success) {
					LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::" + landiResponse.getData());
				} else {
					LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::" + landiResponse.getResponseCode());
				}
			} catch (Exception ex) {
				LogUtils.write(TAG, ex);
			}
		}

		@Override
		public void onSendOK() {
			LogUtils.write(TAG, "LandiConnectionCallback::onSendOK::");
		}

		@Override
		public void onTimeout() {
			LogUtils.write(TAG, "LandiConnectionCallback::onTimeout::");
		}
	}

	/**
	 * Shared by both download paths; the fields are protected so LandiUsbDownloadCallback's reopen
	 * handler can report through the same callbacks.
	 */
	private class LandiDownloadCallback implements DownloadCallback {
		protected CommandCallback commandCallback;
		protected ConnectionCallback connectionCallback;

		public LandiDownloadCallback(CommandCallback commandCallback, ConnectionCallback connectionCallback) {
			this.commandCallback = commandCallback;
			this.connectionCallback = connectionCallback;
		}

		@Override
		public void onDownloadComplete() {
			LogUtils.writeInfo(TAG, "LandiDownloadCallback::onDownloadComplete");
			// Completion reports success and then calls onClose with null; neither callback is
			// null-checked.
			commandCallback.onSuccess(Command.UpdateFirmware, null);
			connectionCallback.onClose(null);
		}

		@Override
		public void onDownloadError(int msgInt) {
			LogUtils.writeError(TAG, "LandiDownloadCallback::onDownloadError::" + msgInt);
			ErrorCode errorCode;

			// Codes -1 through -15 map to specific download errors, and any other value maps to
			// DOWNLOAD_ERROR_UNKNOWN_ERROR.
			switch (msgInt) {
				case -14:
					errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
					break;
				case -13:
					errorCode = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
					break;
				case -12:
					errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
					break;
				case -11:
					errorCode = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
					// A Bluetooth disconnect during download also calls onClose, before onError is
					// reported below.
					connectionCallback.onClose(null);
					break;
				case -10:
					errorCode = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
					break;
				case -9:
					errorCode = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
					break;
				case -8:
					errorCode = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
					break;
				case -7:
					errorCode = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
					break;
				case -6:
					errorCode = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
					break;
				case -5:
					errorCode = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
					break;
				case -4:
					errorCode = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
					break;
				case -3:
					errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
					break;
				case -2:
					errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
					break;
				case -1:
					errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
					break;
				case -15:
					errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
					break;
				default:
					errorCode = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
					break;
			}

			commandCallback.onError(Command.UpdateFirmware, errorCode, null, null);
		}

		@Override
		public void onDownloadProgress(int childThreadCompleteCount, int childThreadTotalCount) {
			LogUtils.write(TAG, "LandiDownloadCallback::onDownloadProgress::" + childThreadCompleteCount + "/" + childThreadTotalCount);
			// Progress is passed as "done/total", for example 3 of 10 parts gives "3/10".
			commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, childThreadCompleteCount + "/" + childThreadTotalCount);
		}
	}

	/**
	 * Adds reopening of USB_TLV after a failed USB_HID download; a successful download is only
	 * logged here and does not reopen USB_TLV.
	 */
	private class LandiUsbDownloadCallback extends LandiDownloadCallback {

		private final DeviceConnectionInfo connectionInfo;

		public LandiUsbDownloadCallback(String identifier, DeviceConnectionInfo connectionInfo, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
			super(commandCallback, connectionCallback);
			this.connectionInfo = connectionInfo;
		}

		@Override
		public void onDownloadComplete() {
			LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadComplete");
			super.onDownloadComplete();
		}

		@Override
		public void onDownloadError(int msgInt) {
			LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadError::" + msgInt);
			// The USB_HID connection is closed and USB_TLV reopened before the mapped error is
			// reported through super, so a failed reopen adds a separate CardReaderNotConnected
			// error.
			communicationManager.closeDevice();

			// Reopen the reader via USB_TLV after a failed USB_HID download
			USBTLVConnectionBehavior usbTlvConnectionBehavior = new USBTLVConnectionBehavior();
			usbTlvConnectionBehavior.connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
				@Override
				public void onClose(String message) {
					LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadError()::onClose reopen in TLV close");
				}

				@Override
				public void onOpenError(LandiDeviceStatus deviceStatus) {
					LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadError()::onOpenError reopen in TLV error");
					commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
				}

				@Override
				public void onOpenSuccess() {
					LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadError()::onOpenSuccess reopen in TLV success");
				}
			});

			// For -11 the parent also calls onClose, after the reopen here has been requested.
			super.onDownloadError(msgInt);
		}

		@Override
		public void onDownloadProgress(int childThreadCompleteCount, int childThreadTotalCount) {
			LogUtils.write(TAG, "LandiUSBDownloadCallback::onDownloadProgress::" + childThreadCompleteCount + "/" + childThreadTotalCount);
			super.onDownloadProgress(childThreadCompleteCount, childThreadTotalCount);
		}
	}
}

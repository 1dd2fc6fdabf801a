/*
 * Drives a USB output device through 8-byte feature reports. On permission it checks the interface
 * layout, reads the device revision and runs a two-pass AES challenge-response that sets
 * firmwareVersion and certVersion. Those two values, together with revNo and legacyTable, choose
 * how later 0x19 commands pack strength, frequency, pulse width and direction. Output is sent
 * either directly or by one pattern worker thread at a time. The workers loop while `running` is
 * true and serialise their sends on the static threadLock. A polling thread sends 0x18 keep-alives
 * and can ramp strength up step by step, while a watchdog thread compares lastPollTime against a
 * firmware-dependent limit.
 */
package com.syvimex.oha_api.oMass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.API.AppConfig;
import com.syvimex.oha_api.API.PollingService;
import com.syvimex.oha_api.API.StatusListener;
import com.syvimex.oha_api.API.ValueListener;
import com.syvimex.oha_api.LogUtil;
import com.syvimex.oha_api.usb.UsbHostCtrl;
import com.syvimex.oha_api.usb.UsbListener;
import com.syvimex.oha_api.utility.DroidShellCtrl;
import com.syvimex.oha_api.utility.UsbEventCounter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class OmassCtrl {
    
    /**
     * Static and copied from MassConfig when the class loads, so every instance shares the same
     * verbose-logging switch.
     */
    private static boolean debugLog;
    /**
     * Static, so a tag passed to any constructor replaces the tag for all instances, including
     * ones already created.
     */
    private static String logTag;

    private Object stateLock = null;

    private static int maxVoltage = 120;
    /**
     * Public and static, so setting it switches every instance at once. It selects the legacy
     * tables in sendOmassCmd and mapStrengthIndex, makes sendOutputCmd overwrite
     * MassTables.sizeLevels, and makes setVoltageScale ignore its input.
     */
    public static boolean legacyTable = false;
    /**
     * Static lock shared by all instances. It is held by certification, by each direct-output run,
     * by each pattern send and for the whole run of UserDefinePatternTask, so only one of these
     * talks to a device at a time.
     */
    private static Object threadLock = new Object();
    /**
     * Held around each write-then-read pair, for example in readCustomerInfoRaw, so no other
     * thread's feature report can land between the request and its reply. It is also held around
     * the plain setFeatureReport path of the command builders.
     */
    public static Object commLock    = new Object();
    /**
     * Set after a connection is opened and set back to null on the status-code callback. While it
     * is null, sendCmd1905 and sendOmassCmd drop their command without raising an error.
     */
    private UsbDeviceConnection deviceConnection = null;

    /**
     * Both values are filled by checkUsbInterface before a connection is opened.
     */
    private UsbInterface usbIf;
    private UsbEndpoint mintEP0;
    /**
     * Holds the last certification failure so that the toast runnable posted later can read its
     * message.
     */
    protected Exception lastException;

    static {
        // Runs once per class load, before any constructor, so both values start from MassConfig
        // until a constructor overrides logTag.
        debugLog = MassConfig.debugEnabled;
        logTag = MassConfig.ossEndpoint;
    }

    /**
     * Strength level used when directMode is false. Patterns turn it into a table index with
     * mapStrengthIndex, while direct output passes it straight to sendOmassCmd as a table index.
     */
    private int oMassStrength;
    /**
     * Step count sent in direct mode 2. It is derived from the voltage by mapVoltageToStep in
     * setOutputParams, or set as-is by setStrengthCount.
     */
    private int oMassStrengthCount;
    /**
     * Target voltage. Opmode 3 sends it, the direct slow ramp climbs toward it, and
     * UserPatternVer2Task uses it as its base.
     */
    private int oMassStrengthVoltage;
    private int oMassDirection;
    private int frequency;
    private int modeFrequency;
    private int pulseWidth;
    /**
     * Percentage that sendCmd1905 applies to strength unless no_vStep is set. As a byte it only
     * holds -128..127. setVoltageScale writes it, and a detach resets it to 100.
     */
    private byte powerPercent;
    /**
     * Modes 0 and 2 send output directly, while 1 and 3 run a pattern. Modes 2 and 3 also set
     * directMode, as sendOutputCmd and setOpMode show.
     */
    public int opMode;
    private boolean directMode;
    /**
     * Chooses the pattern in dispatchPattern: 0 press, 1 knead, 2 pound, 0xFF user script, 0xFE
     * user script version 2.
     */
    private int patternType;
    private String userPattern;
    /**
     * Public flag set by startOutput and setSlowSetMode. It decides whether polling keeps the
     * output alive with 0x18 reports, possibly ramping first, or resends it.
     */
    public boolean patternEnabled;
    /**
     * slowSetOn marks a ramp in progress and slowSetLevel is its current position. The position
     * counts levels in non-direct mode and volts in direct mode.
     */
    private boolean slowSetOn;
    private int slowSetLevel;
    private int oMassStep;
    /**
     * Revision taken from the device descriptor: -1 until checkTensConnection finds 1, 2 or 3. Any
     * value of 1 or more selects the two-byte-per-field layout in sendOmassCmd and the 1905 path
     * in DirectOutputTask.
     */
    private int revNo;
    private ArrayList<UsbMassCallback> outputListeners;
    /**
     * Callbacks run in order by usbEventListener.onConnect.
     */
    private ArrayList<OperationCallback> pollingCallbacks = null;

    private Intent serviceIntent = null;
    private ServiceConnection serviceConnection = null;
    /**
     * When set, setFeatureReport calls poll() after every report whose first byte is not 0x18, and
     * readFeatureBytes calls it after every read.
     */
    private PollingService.LocalBinder pollingListener = null;
    private PollingService pollingService = null;
    private boolean running = false;
    private byte[] _deviceDesc;

    /**
     * Set to -1 at the start of certification and parsed from the device's "OK" reply. It switches
     * the width/direction packing at 1.06, the voltage table at 1.1 and the watchdog timing at
     * 0.95.
     */
    public float firmwareVersion;
    public String customerIdShort;
    public String customerIdFull;
    public String deviceTag;
    /**
     * -1 means detached and 2 means attached but not yet opened. 3 is set by the permission-style
     * callback before it opens and certifies. 1 means certification finished.
     */
    private int usbStatus;
    /**
     * patternThread holds the single output worker: each starter interrupts the previous one
     * before replacing it. outputThread holds the DelayedStopTask started by startOutput.
     */
    private Thread patternThread, outputThread;
    
    /**
     * Default no-op sink, so notifyOLaser does nothing visible unless this field is replaced.
     */
    private ValueListener statusLogger = new ValueListener() {
        @Override
        public void onValue(String omassCtrl, int deviceId, String value) {
        }
    };
    
    private Context context;
    private String certVersion;
    private UsbHostCtrl usbConnector;
    private int deviceIndex;
    /**
     * Four 16-byte values. Pass 1 of certification compares the decrypted challenge against them,
     * and the index of the match (0 to 3) becomes resModelId.
     */
    protected static final byte[] modelSignature1 = new byte[] {111, 84, 72, 69, 84, 69, 78, 83, 70, 82, 69, 69, 48, 48, 48, 49};
    protected static final byte[] modelSignature2 = new byte[] {111, 84, 72, 69, 84, 69, 78, 83, 80, 65, 73, 68, 48, 48, 48, 49};
    protected static final byte[] modelSignature3 = new byte[] {111, 84, 72, 69, 84, 69, 78, 83, 80, 65, 73, 68, 48, 48, 48, 50};
    protected static final byte[] modelSignature4 = new byte[] {111, 84, 72, 69, 84, 69, 78, 83, 80, 65, 73, 68, 48, 48, 48, 51};
    /**
     * Created by the constructor's thread. It is used to post the certification-failure toast to
     * that thread's looper.
     */
    private Handler mainHandler;
    /**
     * Encrypted with the per-model key in pass 1. The first 16 bytes of the result become the
     * second block of the 32-byte ciphertext.
     */
    private static final byte[] paddingBlock = new byte[] {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    /**
     * Used instead of setFeatureReport whenever a command builder gets send=true. The default
     * writer returns 0 and sends nothing until setFeatureWriter replaces it.
     */
    private ByteWriter featureWriter;

    public OmassCtrl(Context context) {
        this(context, null);
    }
    
    public OmassCtrl(Context context, String logTag) {
        this(context, logTag, -1);
    }
    
    /**
     * Sets the defaults, loads the native library that provides f1, f2 and f3, then connects. A
     * deviceIndex of -1 matches any of the vendor/product pairs in MassTables, while any other
     * value looks for vendor 8949 at that index. The library must be loaded before connectUsb,
     * because certification can start from the USB listener and calls the native functions.
     */
    public OmassCtrl(Context context, String logTag, int deviceIndex)
    {
    	this.pollingCallbacks = new ArrayList<OperationCallback>();
    	this.oMassStrength = 0;
        this.outputListeners = new ArrayList<UsbMassCallback>();
        this.oMassStrengthCount = 0;
        this.oMassStrengthVoltage = 0;
        this.oMassDirection = 0;
        this.frequency = 0;
        this.modeFrequency = 0;
        this.pulseWidth = 0;
        // Starting at 100 means sendCmd1905 leaves strength unscaled until setVoltageScale runs:
        // for example 40 * 100 / 100 = 40.
        this.powerPercent = 100;
        this.opMode = 0;
        this.directMode = false;
        this.patternType = 0;
        this.userPattern = "";
        this.patternEnabled = false;
        this.slowSetOn = false;
        this.slowSetLevel = 0;
        this.oMassStep = 5;
        this.certVersion = "N/A";
        this.firmwareVersion = 0;
        this.customerIdShort = "";
        this.customerIdFull = "";
        this.deviceTag = "";
        this.usbStatus = -1;
        // No-op default. Calls with send=true return 0 and transmit nothing until setFeatureWriter
        // installs a real writer.
        this.featureWriter = new ByteWriter() {
			
			@Override
			public int writeBytes(int deviceId, byte[] data) {
				return 0;
			}
		};
      
        this.context = context;
        // The field itself is declared near the polling tasks. This no-op default keeps the
        // watchdog from hitting null when it reports.
        this.errorReporter = new ResultCallback() {

            @Override
            public void onUploadResult(int deviceId, String action, String message, boolean processed, boolean siteAuth, boolean timeSet) {
            }
        };
        this.deviceIndex = deviceIndex;
        // Handler() binds to the looper of the current thread, so the constructor must run on a
        // thread that has one, or Android throws RuntimeException.
        this.mainHandler = new Handler();
        this.stateLock = new Object();
        // Overwrites the static tag, which changes the log tag of every other instance as well.
        if (logTag != null) {
            OmassCtrl.logTag = logTag;
        }

        // MassConfig.busy chooses between loading through DroidShellCtrl and the standard
        // System.loadLibrary. Either way the library is named "OmassCtrl".
        if(MassConfig.busy) {
        DroidShellCtrl shellCtrl = new DroidShellCtrl(context);
        shellCtrl.loadLibrary("OmassCtrl");
        } else {
            System.loadLibrary("OmassCtrl");
        }

        // Runs last so that the listener it installs sees fully initialised listeners, locks and
        // handler.
        this.connectUsb(deviceIndex, null);
    }



    /**
     * Turns vendor id, product id and parsed firmware version into a name. Vendor 8949 with
     * product 2048 gives "oThermo" and product 29033 gives "OHA_Omass". For product 29032, version
     * 0.11 gives "oLaserTGI", other versions below 0.9 give "oLaser", 0.9 up to 1.0 gives
     * "oMassOld", 1.0 up to 1.02 gives "oMass" and the rest give "?". Other ids give null.
     */
    private String modelNameFor(UsbDevice dev, String certVersion) {
        int vid = dev.getVendorId();
        int pid = dev.getProductId();
        // certVersion must parse as a float. A non-numeric string such as "N/A" makes
        // Float.parseFloat throw NumberFormatException.
        float fwVer = Float.parseFloat(certVersion);
        String modelName = null;

        if(vid == 8949)
        {
            if(pid == 2048) {
                modelName = "oThermo";
            }
            else {
                switch (pid) {
                    case 29032:
                        if (fwVer < 0.9) {
                            if (fwVer == 0.11f)
                                modelName = "oLaserTGI";
                            else
                                modelName = "oLaser";
                        } else {
                            if (fwVer < 1.0f) {
                                modelName = "oMassOld";
                            } else if (fwVer < 1.02f)
                                modelName = "oMass";
                            else
                                modelName = "?";
                        }
                        break;
                    case 29033:
                        modelName = "OHA_Omass";
                        break;
                }
            }
        }
        return modelName;
    }

    /**
     * Builds two uppercase hex digits per byte, so {0x19, 0x05} becomes "1905". A null array gives
     * an empty string and an empty array gives "".
     */
    public static String toHex(byte[] src) {
        if (src == null)
            return "";
        StringBuffer str = new StringBuffer(2 * src.length);
        for (int i = 0; i < src.length; i++) {
        	appendHexByte(str, src[i]);
        }
        return str.toString();
    }

    /**
     * Same as sendCmd1905 with no_vStep=false, so powerPercent always scales the strength.
     */
    private void sendCmd1905Basic(int deviceId, int strength_value, int strength_idx,
                                  int frequencyValue, int width_value, int direction, boolean send)
            throws Exception {
        sendCmd1905(deviceId, strength_value, strength_idx, frequencyValue, width_value, direction, false, send);
    }

    /**
     * Builds the 0x19 0x05 command: strength, strength index, frequency low then high, and
     * width/direction in a layout that depends on firmware. With send=true the bytes go to
     * featureWriter. Otherwise they go through setFeatureReport under commLock. Nothing is sent
     * while deviceConnection is null.
     */
    private void sendCmd1905(int deviceId, int strength_value, int strength_idx,
                             int frequencyValue, int width_value, int direction, boolean no_vStep, boolean send)
            throws Exception {
        // Negative strengths are clamped to 0 before scaling. There is no upper clamp, and the
        // byte cast wraps values above 127.
        if (strength_value < 0)
            strength_value = 0;
        byte strength = (byte) strength_value;
        try {
            if(no_vStep) {
                strength = (byte) strength_value;
            } else {
                // Example: strength 40 with powerPercent 80 gives 40 * 0.8 = 32. Direct-mode
                // callers pass no_vStep=true so the raw step count is sent unchanged.
                strength = (byte) ((float) strength_value * ((float) this.powerPercent / 100.0f));
            }

            if (debugLog)
                Log.i(logTag, "sendCmd1905 (" + strength + "," + strength_value + "," + this.powerPercent + "," + direction +")");

            // The frequency is split into two bytes and sent low byte first. For example 1000 =
            // 0x03E8 gives msg[4]=0xE8 and msg[5]=0x03. Bits above 16 are dropped.
            byte frequency0 = (byte) (frequencyValue >> 8);
            byte frequency1 = (byte) (frequencyValue & 0x00ff);
            if (debugLog)
                Log.i(logTag, "sendCmd1905 (" + frequencyValue + "," + frequency0 + "," + frequency1 +")");

            // Only the low 8 bits of the width are kept, so the 0x100 bit that setPolarity toggles
            // never reaches this command.
            int width_value_no_pol = width_value & 0x000000ff;
            if (debugLog)
                Log.i(logTag, "sendCmd1905 (" + width_value + "," + width_value_no_pol + ")");

            byte width = 0;
            if (this.firmwareVersion < 1.06f) {
                width = (byte) width_value_no_pol;
            } else {
                // From firmware 1.06 the direction moves into the width byte starting at bit 6.
                // For example direction 1 with width 16 gives 64 + 16 = 80.
                width = (byte) ((direction << 6) + width_value_no_pol);
            }

            if (debugLog)
                Log.i(logTag, "sendCmd1905 width_value,direction(" + width + "," + direction + "," + width_value_no_pol + "," + (direction << 6) + ")");

            byte msg[] =
                    new byte[]{(byte) 0x19, (byte) 0x05, (byte) strength
                            , (byte) strength_idx, (byte) frequency1, (byte) frequency0, (byte) width, (byte) direction};
            // Older firmware reads width and direction as separate bytes 6 and 7. Newer firmware
            // expects byte 6 = 0 and the packed value in byte 7.
            if(this.firmwareVersion < 1.06f)
            {
                msg[6] = (byte)width;
                msg[7] = (byte)direction;
            }
            else {
                msg[6] = (byte)0;
                msg[7] = (byte)width;
            }
            // Locks the instance so deviceConnection cannot change between the null check and the
            // write. The command is dropped without error while it is null.
            synchronized (this) {
                if (deviceConnection != null) {
                    if(send)
                        this.featureWriter.writeBytes(deviceId, msg);
                    else {
                        synchronized (OmassCtrl.commLock) {
                            setFeatureReport(deviceId, msg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Release builds pass the exception to the caller. Other builds print it and return as
            // if the send had worked.
            if(AppConfig.releaseBuild)
                throw e;
            else
                e.printStackTrace();
        }
    }

    /**
     * Sends the 0x19 0x00 command using table values looked up by index. Legacy tables and
     * revision-0 devices use one byte each for strength and frequency. Devices with revNo of 1 or
     * more use two bytes each plus a 16-bit pulse width. With polarity false the payload is all
     * zeros, which stops the output.
     */
    private void sendOmassCmd(int deviceId, int strength_idx, int freq_idx,
                              int pulseWidth, boolean polarity, boolean send) throws Exception {
        if(ApiConfig.debugLog)
            Log.i(logTag, "sendOmassCmd, rev = " + this.revNo + "strength_idx="+strength_idx);
        byte strength_value, frequency_value;
        byte strength_high, frequency_high;
        if(legacyTable)
        {
            // Index 0 always maps to strength 0. Index n reads levelCodes[n-1], so index 1 gives
            // levelCodes[0].
            strength_value = strength_idx > 0 ? (byte) MassTables.levelCodes[strength_idx - 1] : 0;
            frequency_value = (byte) MassTables.delayValues[freq_idx];
            strength_high = 0;
            frequency_high = 0;
        }
        else if (revNo >= 1) {
            // two table entries per index: high byte first, then low byte
            strength_high = (byte) MassTables.sequenceCodes[strength_idx * 2];
            // For example strength_idx 3 reads sequenceCodes[6] and [7]. The lookups run before
            // the polarity test, so even a stop command throws ArrayIndexOutOfBoundsException when
            // an index is past a table.
            strength_value = (byte) MassTables.sequenceCodes[strength_idx * 2 + 1];
            frequency_high = (byte) MassTables.commandBytes[freq_idx * 2];
            frequency_value = (byte) MassTables.commandBytes[freq_idx * 2 + 1];
        } else {
            strength_value = (byte) MassTables.sizeSteps[strength_idx];
            frequency_value = (byte) MassTables.delayValues[freq_idx];
            strength_high = 0;
            frequency_high = 0;
        }

        if(ApiConfig.debugLog)
            Log.i(logTag, "OmassCtrl.sendOmassCmd: strength_value=" + strength_value
                + ";strength_idx=" + strength_idx);

        // The pulse width is split low byte then high byte. For example 0x110 (16 with the
        // setPolarity bit set) gives width1=0x10 and width2=0x01. Only the revision 1 and later
        // layout sends these bytes.
        byte width1 = (byte) (pulseWidth & 0x000000ff);
        byte width2 = (byte) (pulseWidth >> 8);
        byte[] msg = new byte[8];
        synchronized (this) {
            if (deviceConnection != null) {
                msg[0] = (byte) 0x19;
                msg[1] = (byte) 0x00;
                // Bytes 2 to 7 carry strength low/high, frequency low/high and width low/high. The
                // table values come low byte first even though they are read high byte first.
                if (revNo >= 1) {
                    if (!polarity) {
                        msg[2] = (byte) 0;
                        msg[3] = (byte) 0x00;
                        msg[4] = (byte) 0;
                        msg[5] = (byte) 0;
                        if (ApiConfig.debugLog)
                            Log.v(logTag, "TENS Stop");
                        msg[6] = (byte) 0x00;
                        msg[7] = (byte) 0x00;
                    } else {
                        msg[2] = (byte) strength_value;
                        msg[3] = (byte) strength_high;
                        msg[4] = (byte) frequency_value;
                        msg[5] = (byte) frequency_high;
                        msg[6] = (byte) width1;
                        msg[7] = (byte) width2;
                    }
                } else {
                    // Revision 0 uses only bytes 2 and 3 for strength and frequency. The stop
                    // branch zeroes them, and bytes 4 to 7 are always zero.
                    if (!polarity) {
                        msg[2] = (byte) 0x00;
                        msg[3] = (byte) 0x00;
                        if (ApiConfig.debugLog)
                            Log.i(logTag, "OmassCtrl.sendOmassCmd: TENS Stop");
                    } else {
                        msg[2] = (byte) strength_value;
                        msg[3] = (byte) frequency_value;
                    }
                    msg[4] = (byte) 0x00;
                    msg[5] = (byte) 0x00;
                    msg[6] = (byte) 0x00;
                    msg[7] = (byte) 0x00;
                }
                // With send=true the command goes to featureWriter, otherwise it goes through
                // setFeatureReport under commLock, in the same way as sendCmd1905.
                if(send)
                    this.featureWriter.writeBytes(deviceId, msg);
                else {
                    synchronized (OmassCtrl.commLock) {
                        setFeatureReport(deviceId, msg);
                    }
                }
            }
        }
    }

    /**
     * Interrupts any running worker and starts a UserPatternVer2Task. The task is kept in
     * userPatternVer2 so setOutputParams and the slow ramp can read its period and width and call
     * updateParams. strCount here is a voltage, not a table index, because dispatchPattern passes
     * the raw strength for this pattern type.
     */
    private void startUserPatternVer2(int deviceId, int strCount, String strPatternScript, boolean send) {
        if (ApiConfig.debugLog)
            Log.i(logTag, " sendPoundPattern_start _strCount(" + strCount + ")");
        if (this.patternThread != null && this.patternThread.isAlive()) {
            LogUtil.info("OmassCtrl.sendUserDefinePatternVer2 threadPatternOutput.interrupt");
            this.patternThread.interrupt();
        }

        this.userPatternVer2 = new UserPatternVer2Task(deviceId, strCount, strPatternScript, send);
        this.patternThread = new Thread(this.userPatternVer2);
        this.patternThread.start();
    }

    /**
     * Resets the status to detached and the revision to unknown, picks or builds the UsbHostCtrl,
     * and installs the listener that drives attach, permission, certification and detach handling.
     * A caller-supplied usbHostCtrl is used as given.
     */
    private void connectUsb(int deviceIndex, UsbHostCtrl usbHostCtrl) {
        this.usbStatus = -1;
        this.revNo = -1;

        if (usbHostCtrl == null) {
            if (deviceIndex == -1) {
                try {
                    this.usbConnector = new UsbHostCtrl(context, MassTables.vendorIds, MassTables.productIds, OmassCtrl.logTag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A concrete index searches only vendor 8949 at that device index, not the
                // MassTables id lists.
                this.usbConnector = new UsbHostCtrl(context, 8949, deviceIndex, OmassCtrl.logTag);

            }
        } else {
            this.usbConnector = usbHostCtrl;
        }

        // The callbacks below run on whatever thread UsbHostCtrl uses. They share usbStatus,
        // deviceConnection and running with the API methods without locking.
        this.usbConnector.setListener(new UsbListener() {
            @Override
            public void onStatusCode(int deviceId) {

                if (patternThread != null) {
                    LogUtil.info("OmassCtrl.onUsbDetached threadPatternOutput.interrupt");
                    patternThread.interrupt();
                }
                if (outputThread != null)
                    outputThread.interrupt();

                Log.w(ApiConfig.authorName, "OmassCtrl.onUsbDetached");
                usbStatus = -1;
                powerPercent = 100;

                for (int i = 0; i < outputListeners.size(); i++)
                    outputListeners.get(i).onStateChanged(deviceId);

                // Passing false only interrupts and clears the threads. The device id is used only
                // when a new thread has to be created.
                runPollingThread(false, deviceId, false);
                runPollingCheck(false, deviceId, false);

                running = false;
                deviceConnection = null;

                UsbEventCounter.onUsbPlugOut();
            }

            // From the detached state (-1) this records the attachment (2) and tells listeners. In
            // state 3 it reopens the connection and re-reads the revision without certifying
            // again. States 1 and 2 are ignored.
            @Override
            public void onDeviceConnected(UsbDevice device) {
                Log.w(ApiConfig.authorName, "OmassCtrl.onUsbAttached usbStatus:" + usbStatus);

                if (usbStatus == -1) {
                    if (debugLog) Log.i(logTag, "OmassCtrl.onUsbAttached cp 0");
                    usbStatus = 2;

                    for (int i = 0; i < outputListeners.size(); i++)
                        outputListeners.get(i).onDeviceAttached(device);
                } else if (usbStatus == 3) {
                    if (debugLog) Log.i(logTag, "OmassCtrl.onUsbAttached cp 1");

                    try {
                        // Interface validation has to pass before openConnection. A failure skips
                        // the open, and the exception is only printed.
                        checkUsbInterface(device);

                        usbConnector.openConnection(device, 0);

                        deviceConnection = usbConnector.getConnection(device);

                        checkTensConnection(deviceConnection);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Forwards raw endpoint data to every listener in registration order.
            @Override
            public void onDataReceived(UsbDevice device, UsbInterface usbInterface, UsbEndpoint usbEndpoint, byte[] message) {
                for (int i = 0; i < outputListeners.size(); i++)
                    outputListeners.get(i).onTransfer(device, usbInterface, usbEndpoint, message);
            }

            @Override
            public void onPermissionResult(boolean permitted) {
                for (int i = 0; i < outputListeners.size(); i++)
                    outputListeners.get(i).onReadyChanged(permitted);
            }

            // Sets state 3, checks the interface, opens the connection, reads the revision and
            // certifies the device. The order matters: certification reads and writes through the
            // connection just opened, and usbCertification needs revNo set.
            @Override
            public void onDeviceDisconnected(UsbDevice device) {
                 if (debugLog) Log.i(logTag, "OmassCtrl.onUsbPermissionGranted");

                UsbEventCounter.onUsbPlugIn();
                usbStatus = 3;

                try {
                    checkUsbInterface(device);
                    usbConnector.openConnection(device, 0);
                    deviceConnection = usbConnector.getConnection(device);
                    checkTensConnection(deviceConnection);
                    // Any failure is recorded in lastException, and each listener gets
                    // onDeviceEvent with the exception text. usbStatus stays 3, so a later
                    // onDeviceConnected reopens without certifying.
                    usbCertification(device);
                } catch (Exception ex) {
                    lastException = ex;
                    ex.printStackTrace();

                    for (int i = 0; i < outputListeners.size(); i++)
                        outputListeners.get(i).onDeviceEvent(device, "USB certification fail(" + ex.toString() + ")");

                    if (ApiConfig.debugLog) {
                        // A Toast has to be shown on a looper thread, so it is posted to
                        // mainHandler. It reads lastException when it runs, which may already hold
                        // a newer failure.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, String.format("OmassCtrl.onUsbPermissionGranted:(%s)", lastException.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Requires exactly one interface with exactly one interrupt endpoint and throws a descriptive
     * Exception otherwise. On success usbIf and mintEP0 are left pointing at them.
     */
    private void checkUsbInterface(UsbDevice device) throws  Exception {
        int intfCount = device.getInterfaceCount();
        if(intfCount != 1)
            throw new Exception(String.format("Interface count(%d) must be 1", intfCount));

        usbIf = device.getInterface(0);
        int epCount = usbIf.getEndpointCount();
        if(epCount != 1)
            throw new Exception(String.format("EndPoint count(%d) for interface#0 must be 1", epCount));

        mintEP0 = usbIf.getEndpoint(0);
        if(mintEP0.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
            throw new Exception("EndPoint 0 type must be \"Interrupt\"");
    }

    /**
     * Reads the raw descriptors and takes bytes 12 and 13 as a little-endian number. For example
     * 0x02, 0x00 gives 2. Only 1, 2 and 3 are accepted. Any other value leaves revNo at the -1 set
     * by connectUsb, so the legacy command layout is used.
     */
    @SuppressLint("NewApi")
    private void checkTensConnection(UsbDeviceConnection _deviceConnection) {
        this._deviceDesc = _deviceConnection.getRawDescriptors();
        if (ApiConfig.debugLog)
            Log.i(logTag, "Device Descriptor = " + toHex(this._deviceDesc));
        this._deviceDesc = _deviceConnection.getRawDescriptors();

        // bcdDevice of the device descriptor
        int revNo = (this._deviceDesc[12] & 0x00ff) + ((this._deviceDesc[13]  & 0x00ff) * 256);
        switch (revNo) {
            case 1:
                this.revNo = 1;
                break;
            case 2:
                this.revNo = 2;

                break;
            case 3:
                this.revNo = 3;
                break;
            default:
                break;
        }
        if (ApiConfig.debugLog)
            Log.i(logTag, "checkTENSConnection, revNo=" + this.revNo);
    }

    /**
     * Masking with 0x0F after the shift removes sign extension. For example (byte)0xE8 >> 4 is -2,
     * and -2 & 0x0F = 14, which gives "E8".
     */
    private static void appendHexByte(StringBuffer str, byte b) {
        str.append("0123456789ABCDEF".charAt(b >> 4 & 0x000F));
        str.append("0123456789ABCDEF".charAt(b & 0x000F));
    }


    /**
     * Cipher.getInstance("AES") uses the provider's default mode and padding, so the output length
     * depends on that default. The certification code uses only the first 16 bytes of each result.
     */
    public static byte[] aesEncrypt(byte[] _key, byte[] data) throws  InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeySpec skeySpec = new SecretKeySpec(_key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }

    /**
     * Interrupts any running worker and starts a UserDefinePatternTask. strCount is an index into
     * MassTables.sizeLevels, as produced by mapStrengthIndex in dispatchPattern.
     */
    private void startUserDefinePattern(int deviceId, int strCount, String strPatternScript, boolean send) {
        if (ApiConfig.debugLog)
            Log.i(logTag, " sendPoundPattern_start(" + strCount + ")");

        if (this.patternThread != null && this.patternThread.isAlive()) {
            LogUtil.info("OmassCtrl.sendUserDefinePattern threadPatternOutput.interrupt");
            this.patternThread.interrupt();
        }

        this.patternThread = new Thread(new UserDefinePatternTask(deviceId, strCount, strPatternScript, send));
        this.patternThread.start();
    }


    /**
     * Holds both the instance monitor and the static threadLock, so no command or pattern send
     * overlaps the handshake. Up to 3 outer attempts each run pass 1 (challenge, decryption, model
     * match) and pass 2 (answer, version read). Pass 1 failing three times propagates an
     * exception, and so do three failed outer attempts.
     */
    private synchronized void usbCertification(UsbDevice device) throws Exception {
        LogUtil.info("OmassCtrl.USB_Certification start, before synchronized");
        synchronized (threadLock) {
            byte[] _commandClear = new byte[8];
            byte[] _commandEnc1 = new byte[8];
            byte[] _commandEnc2 = new byte[8];

            // Starts from "N/A" and -1 so a failed handshake does not leave the previous device's
            // version behind.
            certVersion = "N/A";
            LogUtil.info("OmassCtrl.USB_Certification MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
            this.firmwareVersion = -1.0f;
            // With MassConfig.enabled false the handshake is skipped entirely and the device is
            // still marked certified below, with certVersion "N/A".
            if (MassConfig.enabled) {
                byte[] msgDec = null;
                byte modelId = 0;
                int resModelId = -1;
                int loopCnt2 = 0;
                int loopCnt1 = 0;
                boolean loopRes2 = false;
                // loopCnt1 is incremented on every test. Success in attempt k breaks with loopCnt1
                // = k. Three failures leave it at 4, which trips the check after the loop.
                while (loopCnt1++ < 3) {
                    // Loop1: read the device challenge, decrypt it and identify the model
                    while (loopCnt2 < 3) {
                        try {
                            // 0x19 0x01 with zero payload asks the device for a challenge. The
                            // next three 8-byte reads are expected in order.
                            _commandClear[0] = (byte) 0x19;
                            _commandClear[1] = (byte) 0x01;
                            _commandClear[2] = (byte) 0x00;
                            _commandClear[3] = (byte) 0x00;
                            _commandClear[4] = (byte) 0x00;
                            _commandClear[5] = (byte) 0x00;
                            _commandClear[6] = (byte) 0x00;
                            _commandClear[7] = (byte) 0x00;

                            setDeviceFeature(device, _commandClear);

                            // The first two reads are the two 8-byte halves of the ciphertext. The
                            // first byte of the third read is the model id that selects the key.
                            _commandEnc1 = readFeatureBytes8(device);
                            _commandEnc2 = readFeatureBytes8(device);

                            modelId = readFeatureBytes8(device)[0x00];

                            // Native key lookup by model id. Pass 2 uses the separate f3 key for
                            // the same id.
                            byte[] keyByte = f1(modelId);
                            byte[] textHead = new byte[16];
                            byte[] textEnc = new byte[32];
                            if (debugLog)
                                Log.i(logTag, "_keyByte length: " + keyByte.length);

                            // Joins the two 8-byte halves into one 16-byte block: bytes 0 to 7
                            // from the first read and 8 to 15 from the second.
                            for (int i = 0; i < 16; i++) {
                                if (i < 8)
                                    textHead[i] = _commandEnc1[i];
                                else
                                    textHead[i] = _commandEnc2[i - 8];
                            }

                            // encrypted padding block completes the ciphertext for decryption
                            byte[] encTail = aesEncrypt(keyByte, paddingBlock);
                            if (debugLog)
                                Log.v(logTag, "_encTail: " + toHex(encTail) + ", length: " + encTail.length);

                            // The ciphertext is the 16-byte challenge followed by the first 16
                            // bytes of the encrypted fixed block, 32 bytes in all.
                            for (int i = 0; i < 32; i++) {
                                if (i < 16)
                                    textEnc[i] = textHead[i];
                                else
                                    textEnc[i] = encTail[i - 16];
                            }

                            // Bad padding or a wrong key throws here. The catch below retries, up
                            // to 3 tries.
                            msgDec = aesDecrypt(keyByte, textEnc);
                            if (debugLog)
                                Log.v(logTag, "_textEnc: " + toHex(textEnc) + ", _textDec: " + new String(msgDec) + "\nlength: " + msgDec.length);

                            // Only a 16-byte plaintext can match the 16-byte signatures. Any other
                            // length counts as a failed try.
                            if (msgDec.length != 16)
                                throw new Exception("USB certification fail(_textDec length mis-match)");

                            if (debugLog)
                                Log.v(logTag, "Recevie Text: " + toHex(msgDec));

                            // With MassConfig.paused false the signature match is skipped and
                            // resModelId becomes -2, which is passed to f2 but not used in that
                            // branch of pass 2.
                            if (!MassConfig.paused) {
                                resModelId = -2;
                            } else if (Arrays.equals(msgDec, modelSignature1)) {
                                if (debugLog)
                                    Log.v(logTag, "MODEL0");
                                resModelId = 0;
                            } else if (Arrays.equals(msgDec, modelSignature2)) {
                                if (debugLog)
                                    Log.v(logTag, "MODEL1");
                                resModelId = 1;
                            } else if (Arrays.equals(msgDec, modelSignature3)) {
                                if (debugLog)
                                    Log.v(logTag, "MODEL2");
                                resModelId = 2;
                            } else if (Arrays.equals(msgDec, modelSignature4)) {
                                if (debugLog)
                                    Log.v(logTag, "MODEL3");
                                resModelId = 3;
                            } else {
                                // An unknown plaintext counts like any other failure and uses up
                                // one of the 3 tries.
                                throw new Exception("Certification pass1 Error!! Unknown model(" + msgDec + ")");
                            }
                            // Leaves the pass 1 loop with loopCnt2 below 3, which the check after
                            // it reads as success.
                            break;
                        } catch (Exception ex) {
                            if(ApiConfig.debugLog) {
                                LogUtil.warn("Warning, certification pass1 error!!Retry again("+ loopCnt2 + ")");
                                ex.printStackTrace();
                            }
                        }
                        // Counts failed tries only. Three failures leave loopCnt2 at 3, which
                        // makes the throw below leave the method.
                        loopCnt2++;
                    }

                    try {
                        // Caught by the catch below, which rethrows because loopCnt2 is still 3,
                        // so pass 1 exhaustion is not retried by the outer loop.
                        if(loopCnt2 == 3)
                            throw new Exception(String.format("USB certification fail in Loop1(Retry count out:%d)", 3));

                        if (debugLog)
                            Log.i(logTag, "Loop1 pass !!");

                        // Loop2: send the encrypted answer and read the firmware version
                        byte[] _key = f3(modelId);
                        // f2 gets the matched signature index (0 to 3), or -2 when matching was
                        // skipped.
                        byte[] _iv = f2(resModelId);
                        byte[] msgEnc;

                        // paused false encrypts the decrypted challenge back; paused true encrypts
                        // the native f2 value instead.
                        if(!MassConfig.paused)
                            msgEnc = aesEncrypt(_key, msgDec);
                        else
                            msgEnc = aesEncrypt(_key, _iv);

                        // Pass 2 reuses loopCnt2 with a post-increment test, so three failed tries
                        // leave it at 4. On the next outer attempt the pass 1 loop condition (< 3)
                        // is already false, so pass 1 is skipped and pass 2 reuses the previous
                        // modelId and msgDec.
                        loopCnt2 = 0;
                        while (loopCnt2++ < 3) {
                            try {
                                // Splits the first 16 bytes of the answer into two 8-byte reports.
                                for (int i = 0; i < 16; ++i) {
                                    if (i < 8)
                                        _commandEnc1[i] = (byte) msgEnc[i];
                                    else
                                        _commandEnc2[i - 8] = (byte) msgEnc[i];
                                }

                                // Bytes 2 to 7 of _commandClear are still zero from pass 1, so
                                // this is 0x19 0x02 followed by six zeros.
                                _commandClear[0] = (byte) 0x19;
                                _commandClear[1] = (byte) 0x02;

                                // The header must come before the two answer halves. The device
                                // reads them as one three-report message.
                                setDeviceFeature(device, _commandClear);
                                setDeviceFeature(device, _commandEnc1);
                                setDeviceFeature(device, _commandEnc2);

                                // 0x19 0x03 asks for the verdict, which the next 8-byte read
                                // returns.
                                _commandClear[0] = (byte) 0x19;
                                _commandClear[1] = (byte) 0x03;
                                setDeviceFeature(device, _commandClear);
                                _commandEnc1 = readFeatureBytes8(device);

                                if (debugLog)
                                    Log.i(logTag, "USB_Certification=>Loop2, message=" + toHex(_commandEnc1));
                                String resStr = new String(_commandEnc1);

                                // A reply starting with "OK" carries the version in bytes 5 to 7.
                                // For example, if those bytes are "105", first=1, certVersion
                                // becomes "1.05" and firmwareVersion 1.05. Bytes 2 to 4 are not
                                // read.
                                if (resStr.indexOf("OK") == 0) {
                                    int first = Integer.parseInt(resStr.substring(5, 6));
                                    certVersion = String.format("%d.%s", first, resStr.substring(6, 8));
                                    this.firmwareVersion = Float.parseFloat(certVersion);
                                    if (debugLog)
                                        Log.i(logTag, String.format("Loop2 pass(%d)", loopCnt2));
                                    loopRes2 = true;
                                    break;
                                } else {
                                    if (debugLog)
                                        Log.w(logTag, String.format("Loop2 fail(%d, %s)", loopCnt2, resStr));
                                }
                            }
                            catch(Exception ex) {
                                if(debugLog)
                                    Log.w(logTag, String.format("Loop2(%d) exception happen, msg(%s)", loopCnt2, ex.getMessage()));
                            }
                        }
                        // Only a successful pass 2 leaves the outer loop. Otherwise the next outer
                        // attempt runs.
                        if(loopRes2) {
                            if(debugLog)
                                Log.v(logTag, "Loop2 pass !!");
                            break;
                        }
                    } catch (Exception ex) {
                        // A pass 2 failure is not thrown, so only pass 1 exhaustion escapes from
                        // here.
                        if(loopCnt2 == 3)
                            throw ex;

                        Log.e(logTag, "Certification fail, retry is needed: loop#=(" + loopCnt1 + ")");
                    }
                }

                // Three outer attempts without a pass 2 success end here with an exception, and
                // usbStatus stays unchanged.
                if(loopCnt1 > 3 ) {
                    throw new Exception(String.format("USB certification fail in Loop2(Retry count out:%d)",3));
                }
            }

            {
                // Marks the device certified. Every listener's onDeviceError is then called with
                // the model name from modelNameFor, which may be null for unknown ids.
                this.usbStatus = 1;


                String modName = modelNameFor(device, certVersion);
                for (int i = 0; i < outputListeners.size(); i++) {
                    outputListeners.get(i).onDeviceError(device, modName);
                }

                UsbEventCounter.onUsbCertOk();
                LogUtil.info("OmassCtrl.USB_Certification end");
            }
        }

    }

    /**
     * Mirrors aesEncrypt with the same default transformation. The handshake relies on
     * BadPaddingException or a length mismatch to detect a wrong key.
     */
    public static byte[] aesDecrypt(byte[] key, byte[] text) throws  NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException
    {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(text);
    }

    /**
     * Native lookups from the library loaded in the constructor. f1 and f3 take the model id byte
     * and f2 takes the matched signature index. They are called only from usbCertification.
     */
    private static native byte[] f1(byte p0);

    private static native byte[] f2(int p0);

    private static native byte[] f3(byte p0);

    /**
     * Reads one 8-byte feature report from the given device's connection through readCertBytes.
     */
    private byte[] readFeatureBytes8(UsbDevice device) {
        return readCertBytes(device.getDeviceId());
    }

    /**
     * Routes by opMode: 0 and 2 send a single direct output, 1 and 3 start the selected pattern.
     * Both direct modes set directMode first, which changes the strength unit and the command
     * format. Other opMode values send nothing.
     */
    private void sendOutputCmd(int deviceId, int strength, boolean send) {
    	// Replaces the shared MassTables.sizeLevels reference for the whole process. Setting
    	// legacyTable back to false does not restore it.
    	if(legacyTable)
    		MassTables.sizeLevels = MassTables.levelCodes;

        switch(opMode) {
            case 0:
                directMode = false;
                break;
            case 1:
                if(debugLog)
                    Log.i(logTag, String.format("OmassCtrl.sendOutputCmd, sendPatternOutput(%d)", strength));
                dispatchPattern(deviceId, strength, send);
                return;
            case 2:
                if(debugLog)
                    Log.i(logTag, String.format("OmassCtrl.sendOutputCmd, OpModeDirectV(%d)", strength));
                directMode = true;
                break;
            case 3:
                if(debugLog)
                    Log.i(logTag, String.format("OmassCtrl.sendOutputCmd, sendPatternOutput(%d)", strength));
                directMode = true;
                dispatchPattern(deviceId, strength, send);
                return;
            default:
                return;
        }
        sendDirectOutput2(deviceId, strength, send);
    }

    /**
     * Picks the strength unit that matches the mode. Non-direct modes use the level oMassStrength,
     * opMode 3 uses the voltage oMassStrengthVoltage, and other direct modes use the step count
     * oMassStrengthCount. For example opMode 2 at 40 V on firmware 1.1 sends count 10.
     */
    private void sendOutputByMode(int deviceId, boolean send) {
        int strength = directMode ? opMode == 3 ? oMassStrengthVoltage : oMassStrengthCount : oMassStrength;
        sendOutputCmd(deviceId, strength, send);
    }

    /**
     * Runs only while `running`. It replaces any worker with a DirectOutputTask, so a pattern
     * stops the moment a direct value is sent. Direct mode uses modeFrequency and skips
     * powerPercent scaling (outputOn true). Non-direct mode uses frequency as a table index.
     */
    private void sendDirectOutput2(int deviceId, int strength, boolean send) {
        if(!this.running)
        {
            LogUtil.info("sendDirectOutput return !=running");
            return;
        }

        if (this.patternThread != null && this.patternThread.isAlive()) {
            LogUtil.info("OmassCtrl.sendDirectOutput threadPatternOutput.interrupt");
            this.patternThread.interrupt();
        }

        if (directMode) {
            if (ApiConfig.debugLog)
                Log.i(ApiConfig.waveformName, String.format("threadPatternOutput sendDirectOutput mMode1905(str:freq:width)=(%d:%d:%d)",
                        strength, this.modeFrequency, this.pulseWidth));

            patternThread = new Thread(new DirectOutputTask(deviceId, strength, this.modeFrequency, this.pulseWidth, true, true, send));
        } else {
            if (ApiConfig.debugLog)
                Log.i(ApiConfig.waveformName, String.format("threadPatternOutput sendDirectOutput(str:freq:width)=(%d:%d:%d)",
                        strength, this.frequency, this.pulseWidth));

            patternThread = new Thread(new DirectOutputTask(deviceId, strength, this.frequency, this.pulseWidth, true, false, send));
        }

        patternThread.start();
    }

    /**
     * Non-direct strength levels become table indexes through mapStrengthIndex, while direct mode
     * starts the built-in patterns at index 0. Type 0xFE receives the raw strength instead,
     * because UserPatternVer2Task works in volts.
     */
    private void dispatchPattern(int deviceId, int strength, boolean send) {
        final int strCount;
        if(!directMode) {
            strCount = mapStrengthIndex(strength);
        } else {
            strCount = 0;
        }

        switch(patternType) {
            case 0x00:
                startPressPattern(deviceId, strCount, send);
                break;
            case 0x01:
                startKneadPattern(deviceId, strCount, send);
                break;
            case 0x02:
                startPoundPattern(deviceId, strCount, send);
                break;
            case 0xFF:
                startUserDefinePattern(deviceId, strCount, userPattern, send);
                break;
            case 0xFE:
                startUserPatternVer2(deviceId, strength, userPattern, send);
                break;
            default:

                break;
        }
    }

    /**
     * Interrupts the current worker and starts a PressPatternTask. Keeping it in pressPattern lets
     * the polling ramp read its frequency and change its strength.
     */
    private void startPressPattern(int deviceId, int strCount, boolean send) {
        if (this.patternThread != null && this.patternThread.isAlive()) {
            LogUtil.info("OmassCtrl.sendPressPattern threadPatternOutput.interrupt");
            this.patternThread.interrupt();
        }

        this.pressPattern = new PressPatternTask(deviceId, strCount, send);
        this.patternThread = new Thread(this.pressPattern);
        this.patternThread.start();
    }

    /**
     * Same as the press starter, but for KneadPatternTask, which is kept in kneadPattern for the
     * polling ramp.
     */
    private void startKneadPattern(int deviceId, int strCount, boolean send) {
        if (this.patternThread != null && this.patternThread.isAlive()) {
            LogUtil.info("OmassCtrl.sendKneadPattern threadPatternOutput.interrupt");
            this.patternThread.interrupt();
        }

        this.kneadPattern = new KneadPatternTask(deviceId, strCount, send);
        this.patternThread = new Thread(this.kneadPattern);
        this.patternThread.start();
    }

    /**
     * Sends the 0x18 keep-alive straight through setFeatureReport, so it needs an open connection
     * even when other commands use featureWriter. Its 0x18 first byte means pollingListener.poll()
     * is not called.
     */
    private int sendPolling(int deviceId) {
    	LogUtil.info("OmassCtrl.sendPolling() cp2");
    	int result;
    	byte[] sendMsg = new byte[]{(byte) 0x18, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    	result = setFeatureReport(deviceId, sendMsg);
    	return result;
    }

    /**
     * Same as the other starters, with PoundPatternTask stored in poundPattern.
     */
    private void startPoundPattern(int deviceId, int strCount, boolean send) {
        if (debugLog)
            Log.i(logTag, " sendPoundPattern_start(" + strCount + ")");

        if (this.patternThread != null && this.patternThread.isAlive()) {
            LogUtil.info("OmassCtrl.sendPoundPattern threadPatternOutput.interrupt");
            this.patternThread.interrupt();
        }

        this.poundPattern = new PoundPatternTask(deviceId, strCount, send);
        this.patternThread = new Thread(this.poundPattern);
        this.patternThread.start();
    }

    /**
     * Parses the reply and returns byte 0; raw is passed as false.
     */
    public int readCustomerInfo(int deviceId) throws Exception {
    	return readCustomerInfoRaw(deviceId, false);   
    }        
    
    /**
     * Sends 0x19 0x04 and reads the 8-byte reply inside commLock so the two stay paired.
     * customerIdShort uses unpadded hex, so bytes 0x0A and 0x03 give "a3". customerIdFull pads
     * bytes 3 to 6, inserts a literal 0 and then byte 7, so 12 34 56 78 9A gives "1234567809a".
     * Any failure, including a short reply, becomes a generic "not ready" Exception. The return
     * value is byte 0 read as unsigned (0 to 255).
     */
    public int readCustomerInfoRaw(int deviceId, boolean raw) throws Exception {
        int result;
        byte[] res = new byte[]{};
        byte[] getMsg = new byte[8];
        getMsg[0x00] = 0x19;
        getMsg[0x01] = 0x04;
        getMsg[4] = 0;
        getMsg[5] = 0;
        getMsg[6] = 0;
        getMsg[7] = 0;
        try {
            synchronized (commLock) {
                setFeatureReport(deviceId, getMsg);
                res = readCertBytes(deviceId);

        		customerIdShort = String.format("%x%x", res[1], res[2]);
        		customerIdFull  = String.format("%02x%02x%02x%02x0%02x", res[3], res[4], res[5], res[6], res[7]);
              }
        } catch (Exception ex) {
            throw new Exception("getCustomerId error! oMassCtrl is not ready");
        }
        result = res[0] & 0xff;
        
        return result;
    } 
    
    /**
     * Looks up the connection by device id and throws when it is null. Otherwise it sends the
     * report on index 0 and calls pollingListener.poll() for any report not starting with 0x18,
     * then returns the sender's result. Checked exceptions leave through sneakyThrow, so callers
     * see them even though this method declares none.
     */
    public int setFeatureReport(int deviceId, byte[] bytes) {
        try {
            LogUtil.info("OmassCtrl.setFeature(" + deviceId + ", " + toHex(bytes) + ")");
            if (usbConnector.getConnectionById(deviceId) == null) {
                if (ApiConfig.debugLog)
                    Log.e(logTag, "OmassCtrl.setFeature Error!!, mConnection is null!!");
                throw new Exception("setFeature Error!! mConnection is null");
            }
            try {
                int res = usbConnector.sendCommand(usbConnector.getConnectionById(deviceId), 0, bytes);
                LogUtil.info("OmassCtrl.setFeature END(" + deviceId + ", " + toHex(bytes) + ")");

                if(pollingListener != null)
                {
                    if(!(bytes[0] == 0x18))
                        pollingListener.poll();
                }
                return res;
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    
    /**
     * Shortcut that resolves the UsbDevice to its id for setFeatureReport.
     */
    public int setDeviceFeature(UsbDevice device, byte[] bytes) {
        return setFeatureReport(device.getDeviceId(), bytes);
    }
    
    public void releaseUsb()
    {
    	usbConnector.start();
    }
    
    /**
     * Only stores the width and logs. Nothing is sent, so the value takes effect at the next send;
     * setPulseWidthAndRun sends right away.
     */
    public void setPulseWidth(int deviceId, int pulseWidth)
    {
        this.pulseWidth = pulseWidth;
        if (debugLog)
            Log.i(logTag, "OmassCtrl.setPulseWidth(" + pulseWidth + ")");


        if(running && !slowSetOn && opMode == 0){
            if (debugLog)
                Log.i(logTag, "OmassCtrl.setPulseWidth(" + pulseWidth +")done");
        }
        else {
            if (debugLog)
                Log.i(logTag, "OmassCtrl.setPulseWidth(" + pulseWidth +")fail ...!running || slowseton");
        }
    }

    /**
     * Only w2 is stored, truncated to a byte. Values of 128 and above therefore wrap negative.
     * With legacyTable the call does nothing.
     */
    public void setVoltageScale(int deviceId, int scaleValue, int w1, int w2) {
    	if(legacyTable)
    		return;
        this.powerPercent = (byte)w2;
    }


    /**
     * Stores voltage, direction, mode frequency and width, and derives the step count. Modes 0 and
     * 2 resend through sendOutputByMode. Modes 1 and 3 send one 1905 command with the version-2
     * pattern's current offset, period and width, then call updateParams so the pattern's running
     * gap ends early and it continues from the new voltage. Nothing is sent while stopped or while
     * a slow ramp is running.
     */
    public void setOutputParams(int deviceId, int strengthVoltage, int frequency,
                                int pulseWidth, int direction, boolean send) {
        this.oMassStrengthVoltage = strengthVoltage;
        this.oMassStrengthCount = mapVoltageToStep(strengthVoltage);
        this.oMassDirection = direction;
        // For example a count of 10 gives a step of 2.
        this.oMassStep = oMassStrengthCount / 5; 

        if (debugLog)
            Log.i(logTag, "OmassCtrl.setStrength _strVoltage(" + strengthVoltage + ")");
        if (debugLog)
            Log.i(logTag, "OmassCtrl.setFrequency value(" + frequency + ")");
        this.modeFrequency = frequency;
        this.pulseWidth = pulseWidth;
        if (debugLog)
            Log.i(logTag, "OmassCtrl.setPulseWidth(" + pulseWidth + ")");
        if (debugLog)
            Log.i(logTag, "OmassCtrl.mnoMassDirection(" + this.oMassDirection + ")");

        if (this.running && !this.slowSetOn) {
            if (this.opMode == 0 || this.opMode == 2) {
				
            	sendOutputByMode(deviceId, send);
            } else {
                try
                {
                    // no_vStep=true sends count + offset unscaled. The pattern task must already
                    // exist: a null userPatternVer2 throws NullPointerException, which the catch
                    // below prints.
                    sendCmd1905(
                    		deviceId,
                            this.oMassStrengthCount + this.userPatternVer2.value,
                            0,
                            this.userPatternVer2.period,
                            this.userPatternVer2.width,
                            this.oMassDirection,
                            true,
                            send
                    );
                    // Passes the voltage, not the count, as the new base, because
                    // UserPatternVer2Task maps voltage to steps itself.
                    this.userPatternVer2.updateParams(
                    		this.oMassStrengthVoltage,
                    		this.userPatternVer2.width,
                    		this.userPatternVer2.period);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * A value of -1 for strength, frequency or width keeps the stored value. Sets patternEnabled
     * from use1905, marks running and sends once for the current mode. It then starts a
     * DelayedStopTask that zeroes the output after durationMs. Unlike startOutputPolling it starts
     * no polling threads.
     */
    public void startOutput(int deviceId, int strength, int frequency, int pulseWidth, boolean use1905, int durationMs, boolean send) {
        if (ApiConfig.debugLog)
            Log.i(ApiConfig.waveformName, String.format("omass usb startOutput, isRunning=" + running));
        if (strength != -1)
            this.oMassStrength = strength;
        if (frequency != -1)
            this.frequency = frequency;
        if (pulseWidth != -1)
            this.pulseWidth = pulseWidth;
        this.patternEnabled = use1905;
        
    	if (!this.running)
    	    this.running = true;


        // running must be true before this call, or sendDirectOutput2 returns without sending.
        sendOutputByMode(deviceId, send);

        // The previous DelayedStopTask is not interrupted here, so overlapping calls can each stop
        // the output when their own delay runs out.
        this.outputThread = new Thread(new DelayedStopTask(deviceId, durationMs, send));
        this.outputThread.start();
    }

    /**
     * Stores the level and resends only while running and not ramping. During a ramp the polling
     * thread climbs toward the new value instead.
     */
    public void setStrength(int deviceId, int strength, boolean send) {
            this.oMassStrength = strength;
            if (debugLog) Log.i(logTag, "OmassCtrl.setStrength(" + strength + ")");

            if (this.running && !this.slowSetOn) {
                sendOutputByMode(deviceId, send);
           }
    }

    
    /**
     * Stores polarity in bit 0x100 of pulseWidth: true clears it and false sets it. For example
     * width 16 with false becomes 272. sendOmassCmd sends that bit as the high width byte, while
     * sendCmd1905 masks it away.
     */
    public void setPolarity(int deviceId, boolean polarity, boolean send) {
        this.pulseWidth = polarity ? this.pulseWidth & 0xff : this.pulseWidth | 0x100;
        if (this.running) {
            sendOutputByMode(deviceId, send);
        }
    }
   
    
    /**
     * No duplicate check. A listener added twice is notified twice, in list order, from the USB
     * callback threads.
     */
    public void addOutputListener(UsbMassCallback lsn) {
        this.outputListeners.add(lsn);
    }

    public void setErrorReporter(ResultCallback errorReporter2) {
        this.errorReporter = errorReporter2;
    }
    
    /**
     * With send=true every command builder writes through this writer instead of the USB
     * connection.
     */
    public void setFeatureWriter(ByteWriter writer) {
    	this.featureWriter = writer;
    }

    /**
     * Step count of the latest ramp position computed in usbEventListener.onStatus.
     */
    int strengthCountCurrent = 1;

    /**
     * Does one polling step per onStatus call, the same choices PollingTask makes in a loop:
     * keep-alive, one ramp step, or resend. onConnect runs the registered polling callbacks and
     * onClose broadcasts a keep-alive.
     */
    private StatusListener usbEventListener = new StatusListener() {

        @Override
        public void onConnect() {
            for (int i = 0; i < pollingCallbacks.size(); i++)
                pollingCallbacks.get(i).execute();
        }

        @Override
        public void onStatus(int deviceId) {
            if(patternEnabled == true) {
                if(slowSetOn == false) {
                    try {
                        // No ramp is active, so only the 0x18 keep-alive goes out.
                        sendPolling(deviceId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                	
                	if(!directMode)
                	{
                		if(debugLog)
                            Log.i(logTag, "runPolling._isSlowSetOn=" + slowSetLevel + ", oMassStrength=" + oMassStrength);
                        // Sends the current level, then moves up one. For example toward
                        // oMassStrength 3 from 0 the calls send 0, 1, 2 and 3, and the call that
                        // sends 3 clears slowSetOn.
                        sendOutputCmd(deviceId, slowSetLevel, false);
                        if(slowSetLevel < oMassStrength) {
                            slowSetLevel += 1;
                        } else {
                            slowSetOn = false;
                        }
                    } else {
                        int initValue = 5;
                        // Checked before stepping, so reaching the target ends the ramp on the
                        // following call. For example toward 40 V the calls send 5, 10, up to 40
                        // (8 sends), and the ninth call stops.
                        if(slowSetLevel >= oMassStrengthVoltage) {
                            slowSetOn = false;
                            return;
                        }
                        slowSetLevel += initValue;
                        strengthCountCurrent = mapVoltageToStep(slowSetLevel);
                        if (debugLog)
                            Log.i(logTag, "runPolling._isSlowSetOn=" + (slowSetLevel) + ",nstrCount:"+ strengthCountCurrent + ", oMassStrengthCount=" + oMassStrengthCount);

                        if(opMode == 3)
                        {
                            try
                            {
                                // Holds threadLock so the ramp command cannot interleave with a
                                // pattern's own step.
                                synchronized (OmassCtrl.threadLock) {
                                    sendCmd1905(deviceId, strengthCountCurrent, 0, userPatternVer2.period, userPatternVer2.width, 0, true, false);
                                }
                                // Moves the version-2 pattern's base to the ramp voltage and cuts
                                // its current gap short.
                                userPatternVer2.updateParams(slowSetLevel, userPatternVer2.width, userPatternVer2.period);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        else {
                            sendOutputCmd(deviceId, strengthCountCurrent, false);
                        }
                    }
                }
            } else {
                // Without patternEnabled any ramp is cancelled. Direct mode sends only a
                // keep-alive and other modes resend the full strength.
                slowSetOn = false;
                if(directMode)
                {
                    if (debugLog)
                        Log.i(logTag, "runPolling.sendOutputCmd(_deviceId, oMassStrengthCount);1905 ");
                    synchronized (OmassCtrl.threadLock) {
                        try {
                            sendPolling(deviceId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else {
                    if (debugLog)
                        Log.i(logTag, "runPolling.sendOutputCmd(_deviceId, oMassStrength); ");
                    sendOutputCmd(deviceId, oMassStrength, false);
                }
            }
        }

        @Override
        public void onClose() {

            // Broadcasts the keep-alive and also refreshes lastPollTime for the watchdog.
            sendKeepAlive();
        }
    };
    
    
    private Thread pollingCheckThread = null;    
    /**
     * Only sendKeepAlive and the watchdog itself update this value. sendPolling does not, so the
     * watchdog's first check after start-up always sees an old value.
     */
    long lastPollTime = 0;

    
    private Thread pollingThread = null;
    boolean stopRequested = false;
    /**
     * true by default. startOutputPolling and stopOutput start or stop the polling threads when
     * either directMode or this flag is true.
     */
    boolean autoStart = true;
	/**
	 * Shared stop flag for pattern loops. Each worker sets it true and then false as it starts;
	 * stopOutput sets it true so loops exit at their next check.
	 */
	private boolean patternStopRequested = false;
    private int activeThreadCount = 0;
	/**
	 * Each holds the most recently started task of its type. They are null until that pattern has
	 * run once, and PollingTask reads them during a pattern ramp.
	 */
	PressPatternTask pressPattern = null;
	KneadPatternTask kneadPattern = null;
	UserPatternVer2Task userPatternVer2 = null;
	/**
	 * Enables the ramp branch of PollingTask. In DirectOutputTask it also drops direct values
	 * above oMassStrengthCount while patternEnabled is set.
	 */
	public boolean supportsSlowUp = true;
	PoundPatternTask poundPattern = null;
  
    /**
     * Does nothing unless AppConfig.syncEnabled. A watchdog thread is created lazily and only for
     * a real device id, so starting with id -1 and no existing thread throws NullPointerException.
     * Stopping interrupts the thread and drops the reference, so the next start creates a fresh
     * thread, because a Thread can be started only once.
     */
    public void runPollingCheck(boolean _isStart, int _deviceId, boolean send) {
        if(!AppConfig.syncEnabled)
            return;

    	LogUtil.info("runoMassThreadPollingChk, _isStart=" + _isStart + ", _devId=" + _deviceId);

    	if(pollingCheckThread == null && _deviceId != -1)
            pollingCheckThread = new Thread(new PollingWatchdogTask(_deviceId, send));
        
        if (_isStart) {
        	if(!pollingCheckThread.isAlive()) {
            	LogUtil.info("_pollingT_Chk.start(), _isSlowSetOn=" + slowSetOn);
	            pollingCheckThread.start();
        	}
        }
        else {
            if(pollingCheckThread!=null && pollingCheckThread.isAlive()) {
                pollingCheckThread.interrupt();
                pollingCheckThread = null;
            }
        }
    }
   
    public String readCustomerIdString(int deviceId) throws Exception {
        return readDeviceIdHex(deviceId, false);
    }

    /**
     * Sends the same 0x19 0x04 request as readCustomerInfoRaw and updates the same customer id
     * fields. It returns all 8 reply bytes as hex, so bytes 01 02 ... 08 give "0102030405060708".
     */
    public String readDeviceIdHex(int deviceId, boolean calledBySync) throws Exception {
        String result;

        byte[] res = new byte[]{};
        byte[] getMsg = new byte[8];
        getMsg[0x00] = 0x19;
        getMsg[0x01] = 0x04;
        getMsg[4] = 0;
        getMsg[5] = 0;
        getMsg[6] = 0;
        getMsg[7] = 0;
        try {
            synchronized (commLock) {
                setFeatureReport(deviceId, getMsg);
                res = readCertBytes(deviceId);
        		customerIdShort = String.format("%x%x", res[1], res[2]);
        		customerIdFull  = String.format("%02x%02x%02x%02x0%02x", res[3], res[4], res[5], res[6], res[7]);
            }
        } catch (Exception ex) {
            throw new Exception("getCustomerId error! oMassCtrl is not ready");
        }
        result = String.format("%02x%02x%02x%02x%02x%02x%02x%02x",res[0], res[1], res[2], res[3], res[4], res[5], res[6], res[7]);
        return result;
    }
    
    /**
     * Stops both polling threads (device id 0 is ignored on the stop path) and then stops the USB
     * connector. The running flag is not changed.
     */
    public void shutdownOutput() {
    	if(!this.autoStart && ApiConfig.debugLog)
    		Log.d("debug", "stop:stopPolling");
        this.runPollingThread(false, 0, false);
        this.runPollingCheck(false, 0, false);
        
        usbConnector.stop();
    }
    
    /**
     * Sends a 1905 command with the stored direction and powerPercent scaling. The pattern tasks
     * call it with all zeros to switch output off between phases.
     */
    public void setOutputParamsDefaultDir(int deviceId, int strength, 
            int strengthIdx, int frequency, int width, 
            boolean send) throws Exception
    {
    	sendCmd1905Basic(
    			deviceId, strength, strengthIdx, frequency, width, this.oMassDirection, send
    	);
    }

    /**
     * Stores a step count directly, without mapVoltageToStep, and resends only in modes 0 and 2
     * when no ramp is running.
     */
    public void setStrengthCount(int deviceId, int strCount, boolean send) {
        this.oMassStrengthCount = strCount;
        this.oMassStep = oMassStrengthCount / 5;

        if (debugLog) Log.i(logTag, "OmassCtrl.setStrength count(" + strCount + ")");
        
        if (this.running && (opMode == 0 || opMode == 2)) {
            if(!slowSetOn)
                sendOutputByMode(deviceId, send);        
        }
    }    
       
    /**
     * While running, a ramp already in progress makes this a no-op. Otherwise both branches copy
     * val into patternEnabled and slowSetOn, and only enabling resets slowSetLevel to 0, so the
     * ramp starts from the bottom.
     */
    public void setSlowSetMode(boolean val) {
        if(running) {
        	if(slowSetOn)
            	return;
        	
        	patternEnabled = val;
            slowSetOn = patternEnabled;
            
            if(!patternEnabled)
            	return;
        }
        else {
            patternEnabled = val;
            
            slowSetOn = patternEnabled;
            
            if(!patternEnabled)
            	return;
        }
        slowSetLevel = 0;
    }
    
    /**
     * Does nothing unless AppConfig.pollEnabled. A new PollingTask thread is made when none exists
     * or the old one has terminated, and never for id -1. Stopping interrupts it and always resets
     * slowSetLevel to 0, so the next start ramps from the bottom.
     */
    public void runPollingThread(boolean on, int deviceId, boolean send) {
        if(!AppConfig.pollEnabled)
            return;

    	LogUtil.info("runoMassThreadPolling, _isStart=" + on + ", _devId=" + deviceId);

    	if((pollingThread == null || pollingThread.getState() == Thread.State.TERMINATED) && deviceId != -1)
            pollingThread = new Thread(new PollingTask(deviceId, send));
        
        if (on) {
        	if(!pollingThread.isAlive()) {
            	LogUtil.info("_pollingT.start(), _isSlowSetOn=" + slowSetOn);
	            pollingThread.start();
        	}
        }
        else {
            if(pollingThread!=null && pollingThread.isAlive()) {
                pollingThread.interrupt();
                pollingThread = null;
            }
            slowSetLevel = 0;
        }
    }
    
    
    /**
     * Reads a feature report of length i from the device's connection, throwing when there is
     * none, and calls pollingListener.poll() after every successful read.
     */
    public byte[] readFeatureBytes(int deviceId, int i) {
        try {
            UsbDeviceConnection connection = usbConnector.getConnectionById(deviceId);
            if (connection == null) {
                throw new Exception("getFeature fail!! Connection is null");
            }

            try {
                byte[] result = usbConnector.getFeature(connection, 0, i);
                if (pollingListener != null) {
                     pollingListener.poll();
                }
                return result;
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Converts volts to device steps with a 5 V bucket table that depends on firmware. On firmware
     * 1.1 and later, 40 V gives 10 steps, 17 V or less gives 1, and above 117 V gives 107. Earlier
     * firmware, including -1 before certification, uses the second table: 40 V gives 16, 12 V or
     * less gives 1, and above 97 V gives 67.
     */
    int mapVoltageToStep(int voltage) {
        int nstrCount = 1;

        if (this.debugLog) Log.i(logTag, "OmassCtrl.SetVoltageCount _ffwVersion=(" + this.firmwareVersion + ")");
        if (this.firmwareVersion >= 1.1f) {
            if (voltage > 17) {
                if (voltage > 17 && voltage <= 22)
                    return 2;
                else if (voltage > 22 && voltage <= 27)
                    return 4;
                else if (voltage > 27 && voltage <= 32)
                    return 5;
                else if (voltage > 32 && voltage <= 37)
                    return 7;
                else if (voltage > 37 && voltage <= 42)
                    return 10;
                else if (voltage > 42 && voltage <= 47)
                    return 12;
                else if (voltage > 47 && voltage <= 52)
                    return 15;
                else if (voltage > 52 && voltage <= 57)
                    return 18;
                else if (voltage > 57 && voltage <= 62)
                    return 21;
                else if (voltage > 62 && voltage <= 67)
                    return 24;
                else if (voltage > 67 && voltage <= 72)
                    return 27;
                else if (voltage > 72 && voltage <= 77)
                    return 30;
                else if (voltage > 77 && voltage <= 82)
                    return 33;
                else if (voltage > 82 && voltage <= 87)
                    return 37;
                else if (voltage > 87 && voltage <= 92)
                    return 40;
                else if (voltage > 92 && voltage <= 97)
                    return 44;
                else if (voltage > 97 && voltage <= 102)
                    return 47;
                else if (voltage > 102 && voltage <= 107)
                    return 50;
                else if (voltage > 107 && voltage <= 112)
                    return 54;
                else if (voltage > 112 && voltage <= 117)
                    return 59;
                else if (voltage > 117)
                    return 107;
                else
                    return 8;
            }
        } else if (voltage > 12) {
            // Older-firmware table starting at 12 V. Each 5 V bucket climbs faster at first than
            // in the table above: 13 to 17 V gives 2 and 18 to 22 V gives 4.
            if (voltage > 12 && voltage <= 17)
                return 2;
            else if (voltage > 17 && voltage <= 22)
                return 4;
            else if (voltage > 22 && voltage <= 27)
                return 7;
            else if (voltage > 27 && voltage <= 32)
                return 10;
            else if (voltage > 32 && voltage <= 37)
                return 13;
            else if (voltage > 37 && voltage <= 42)
                return 16;
            else if (voltage > 42 && voltage <= 47)
                return 20;
            else if (voltage > 47 && voltage <= 52)
                return 23;
            else if (voltage > 52 && voltage <= 57)
                return 27;
            else if (voltage > 57 && voltage <= 62)
                return 31;
            else if (voltage > 62 && voltage <= 67)
                return 35;
            else if (voltage > 67 && voltage <= 72)
                return 38;
            else if (voltage > 72 && voltage <= 77)
                return 41;
            else if (voltage > 77 && voltage <= 82)
                return 46;
            else if (voltage > 82 && voltage <= 87)
                return 50;
            else if (voltage > 87 && voltage <= 92)
                return 56;
            else if (voltage > 92 && voltage <= 97)
                return 61;
            else if (voltage > 97)
                return 67;
            else
                return 8;
        }
        return nstrCount;
    }


    /**
     * Forwards to usbConnector.onResume(), the same call as onResume below.
     */
    public void shutdownUsb() {
        usbConnector.onResume();
    }
    
    /**
     * Stores the frequency, which acts as a table index in non-direct commands. It resends while
     * running and not ramping.
     */
    public void setFrequency(int deviceId, int frequency, boolean send) {
        if (debugLog)	Log.i(logTag, "OmassCtrl.setFrequency(" + frequency + ")");
        this.frequency = frequency;
    	if (this.running && !this.slowSetOn) {
            sendOutputByMode(deviceId, send);
       }
    }
    
   
    
    /**
     * Sets oMassStep, falling back to 5 when the count is below 5. Only when stopped does it mark
     * running, send once and start the polling thread; the watchdog is not started.
     */
    public void startOutput1905(int deviceId, boolean send) {
        if (ApiConfig.debugLog)
            Log.i(ApiConfig.waveformName, String.format("omass usb startOutput1905"));
        oMassStep = oMassStrengthCount / 5;

        if(oMassStep == 0) {
            oMassStep = 5;
        }

        if (!this.running) {
            this.running = true;
            sendOutputByMode(deviceId, send);
            runPollingThread(true, deviceId, send);
        }
    }

    public void onResume() {
    	if(debugLog)
        	Log.i(logTag, "OmassCtrl.onResume before release(" + System.currentTimeMillis() + ")");
    	
    	usbConnector.onResume();
    }

    /**
     * Stops the USB watcher until onResume.
     */
    public void onPause() {
        // Asks the connector to stop watching for devices; running and the worker threads are left
        // as they are.
        usbConnector.requestStop();
    }
    
    /**
     * Modes 0 and 1 clear directMode and 2 and 3 set it. Any other value stores the mode but
     * leaves directMode unchanged, and sendOutputCmd then sends nothing.
     */
    public void setOpMode(int op)
    {
    	this.opMode = op;
    	
        switch(this.opMode)
    	{
        case 0:
        case 1:
        	this.directMode = false;
        	break;
        case 2:
        case 3:
        	this.directMode = true;
        	break;
    	}
    }
        
    /**
     * Stores the frequency used in direct mode and resends only in modes 0 and 2, while running
     * and not ramping.
     */
    public void setModeFrequency(int deviceId, int value, boolean send) {
        if (debugLog)	Log.i(logTag, "OmassCtrl.setFrequency value(" + value + ")");
        this.modeFrequency = value;
        if(this.running && !this.slowSetOn && (this.opMode == 0 || this.opMode == 2))
            sendOutputByMode(deviceId, send);
    }

    /**
     * Calling it again while running does nothing. Otherwise it marks running and, when directMode
     * or autoStart is set, sends the current output and starts the polling and watchdog threads.
     */
    public void startOutputPolling(int deviceId, boolean send) {
        if (ApiConfig.debugLog)
            Log.i(ApiConfig.waveformName, String.format("omass usb startOutput"));
        if (running) {
        	if(ApiConfig.debugLog)
        		Log.i(ApiConfig.waveformName, String.format("omass usb startOutput is running return;"));
        	return;
        }
        running = true;
        // running is set before the send because sendDirectOutput2 returns early when it is false.
        if(directMode || autoStart) {
            sendOutputByMode(deviceId, send);
            runPollingThread(true, deviceId, send);
            runPollingCheck(true, deviceId, send);
        }
    }
    
    public void releaseInterface() {
    	usbConnector.onDestroy();
    }
    
    public void setPatternType(int patternNo) {
    	patternType = patternNo;
   }

    /**
     * Like setPulseWidth but resends right away when running and not ramping.
     */
    public void setPulseWidthAndRun(int deviceId, int pulseWidth, boolean send) {
        this.pulseWidth = pulseWidth;
        if (debugLog)
            Log.i(logTag, "OmassCtrl.setPulseWidth(" + pulseWidth + ")");

        if(running && !slowSetOn) {
            sendOutputByMode(deviceId, send);
            
            if (debugLog)
                Log.i(logTag, "OmassCtrl.setPulseWidth(" + pulseWidth +")done");
        }
        else {
            if (debugLog)
                Log.i(logTag, "OmassCtrl.setPulseWidth(" + pulseWidth +")fail ...!running || slowseton");
        }
    }    
    
    /**
     * Does nothing unless running. The pending delayed stop is interrupted first, and running is
     * cleared so worker loops exit. Then the polling threads stop and a zero-output command is
     * sent. Direct modes wait briefly for the worker; pattern modes raise the stop flag and
     * interrupt it.
     */
    public void stopOutput(int deviceId, boolean send) {
        LogUtil.info("OmassCtrl.stopOutput strt");
    	if(this.running)
    	{            
            // Interrupting does not cancel the DelayedStopTask. It wakes early and still sends its
            // own stop.
            if(this.outputThread != null) {
                this.outputThread.interrupt();
                this.outputThread = null;
            }
        	this.running = false;        
                     
            if(directMode || autoStart) {
                runPollingThread(false, deviceId, false);
                runPollingCheck(false, deviceId, false);
            }

        	switch(this.opMode)
        	{
        		case 0:
        		case 2:
        		{
                    if(this.patternThread!=null) {

                        // Spins up to 100 isAlive checks without sleeping and then interrupts
                        // whatever is still running.
                        int maxCount = 100;
                        int currCnt = 0;
                        while (patternThread.isAlive()) {
                            if (currCnt++ >= maxCount)
                                break;

                            if (ApiConfig.debugLog)
                                Log.i(ApiConfig.waveformName, String.format("threadPatternOutput.isAlive()=(%d)", currCnt));
                        }
                        LogUtil.info("OmassCtrl.stopOutput threadPatternOutput.interrupt cp0");
                        this.patternThread.interrupt();
                        this.patternThread = null;
                    }

					if (ApiConfig.debugLog)
						Log.d("debug", "stopOutput:OpModeDirect start");
					
					try	{
						// frequency is used as a table index here, and the lookup runs even for a
						// stop, so an index past the table throws. The catch below prints it and
						// nothing is sent.
						sendOmassCmd(deviceId, 0, this.frequency, this.pulseWidth, false, send);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					if(ApiConfig.debugLog) Log.d("debug", "stopOutput:OpModeDirect done");
                    break;
        		}
        		case 1:
        		case 3:
                {
					if (ApiConfig.debugLog)
						Log.d("debug", "stopOutput:OpModePattern start");
					if (patternThread != null) {
						// Raising the flag makes a pattern that is between sleeps exit at its next
						// loop check. The interrupt ends a sleep that is in progress.
						patternStopRequested = true;
                        LogUtil.info("OmassCtrl.stopOutput threadPatternOutput.interrupt cp1");
						patternThread.interrupt();
					}
					
					try {
						// polarity=false makes sendOmassCmd send an all-zero payload, so the
						// strength passed only has to be a valid table index.
						sendOmassCmd(deviceId, oMassStrength, this.frequency, this.pulseWidth, false, send);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if(ApiConfig.debugLog) Log.d("debug", "stopOutput:OpModePattern done");

                    break;
        		}
        	}
    	}
        LogUtil.info("OmassCtrl.stopOutput end");
    }
    
    /**
     * Turns a user level into a strength-table index. With the legacy table, levels 2 to 19 map to
     * level - 1 (for example 5 gives 4). Otherwise levels 1 to 12 map to indexes that skip 4, 8
     * and 12 (for example 4 gives 5, 7 gives 9 and 12 gives 15). Any other level, including 0 and
     * negatives, gives index 0.
     */
    int mapStrengthIndex(int level) {
    	int strength_idx = 0;

        if(legacyTable) {
            switch (level) {
                case 2:
                    strength_idx = 1;
                    break;
                case 3:
                    strength_idx = 2;
                    break;
                case 4:
                    strength_idx = 3;
                    break;
                case 5:
                    strength_idx = 4;
                    break;
                case 6:
                    strength_idx = 5;
                    break;
                case 7:
                    strength_idx = 6;
                    break;
                case 8:
                    strength_idx = 7;
                    break;
                case 9:
                    strength_idx = 8;
                    break;
                case 10:
                    strength_idx = 9;
                    break;
                case 11:
                    strength_idx = 10;
                    break;
                case 12:
                    strength_idx = 11;
                    break;
                case 13:
                    strength_idx = 12;
                    break;
                case 14:
                    strength_idx = 13;
                    break;
                case 15:
                    strength_idx = 14;
                    break;
                case 16:
                    strength_idx = 15;
                    break;
                case 17:
                    strength_idx = 16;
                    break;
                case 18:
                    strength_idx = 17;
                    break;
                case 19:
                    strength_idx = 18;
                    break;

                default:
                    break;
            }
        } else {
            switch (level) {
                case 1:
                    strength_idx = 1;
                    break;
                case 2:
                    strength_idx = 2;
                    break;
                case 3:
                    strength_idx = 3;
                    break;
                case 4:
                    strength_idx = 5;
                    break;
                case 5:
                    strength_idx = 6;
                    break;
                case 6:
                    strength_idx = 7;
                    break;
                case 7:
                    strength_idx = 9;
                    break;
                case 8:
                    strength_idx = 10;
                    break;
                case 9:
                    strength_idx = 11;
                    break;
                case 10:
                    strength_idx = 13;
                    break;
                case 11:
                    strength_idx = 14;
                    break;
                case 12:
                    strength_idx = 15;
                    break;

                default:
                    break;
            }
        }
    	return strength_idx;
    }
    
    
    /**
     * Destroys the connector and interrupts every worker and polling thread. running is not
     * cleared, so the pattern loops stop through the interrupt rather than through the flag.
     */
    public void onDestroy() {
    	LogUtil.info("OmassCtrl.onDestroy()");
    	usbConnector.onDestroy();
    	if(patternThread != null) {
            LogUtil.info("OmassCtrl.onDestroy threadPatternOutput.interrupt");
    		patternThread.interrupt();
    	}
    	if(outputThread != null) {
            outputThread.interrupt();
    	}
		if(pollingThread != null && pollingThread.isAlive()) {
            pollingThread.interrupt();
            pollingThread = null;
    	}
		if(pollingCheckThread != null && pollingCheckThread.isAlive()) {
            pollingCheckThread.interrupt();
            pollingCheckThread = null;
    	}
    }
    
    protected void finalize() throws Throwable {
        super.finalize();
    }



    public boolean isRunning() {
        return running;
    }
    

    /**
     * Reads an 8-byte feature report, the size every command reply in this class uses.
     */
    public byte[] readCertBytes(int deviceId) {
        return readFeatureBytes(deviceId, 8);
    }
    
    public String getCertVersion() {
    	return certVersion;
    }

    /**
     * Forwards to usbConnector.detachDevice for the given id.
     */
    public void releaseInterface(int deviceId) {
    	usbConnector.detachDevice(deviceId);
    }
    
    /**
     * Reads a table entry by step index. An index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public float getVoltageValue(int voltageStep) {
        return MassTables.scaleFactors[voltageStep];
    }

    /**
     * Stamps lastPollTime before sending so the watchdog sees a fresh time. It then broadcasts the
     * 0x18 report to every open connection rather than to one device id.
     */
    public void sendKeepAlive() {
        lastPollTime = System.currentTimeMillis();
        byte[] sendMsg = new byte[]{(byte) 0x18, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        usbConnector.sendToConnections(0, sendMsg);
    }
    
    public void notifyOLaser(int deviceId) {
        // Passes placeholder text to statusLogger, which is a no-op unless the field is replaced.
        statusLogger.onValue("oLaser", deviceId, "Strength:??,Freq:??");
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as an unchecked type, so the cast compiles and the
        // original throwable, checked or not, propagates unchanged. The RuntimeException return
        // type lets callers write `throw sneakyThrow(t)` to end a code path.
        throw (T) thrown;
    }


    /**
     * Sends a single output value on its own thread under threadLock. Devices with revNo of 1 or
     * more get a 1905 command, and older revisions get the table-based sendOmassCmd. outputOn is
     * passed to sendCmd1905 as no_vStep, not as a polarity.
     */
    private class DirectOutputTask implements Runnable {
        int deviceId = -1;
        int strength = 0, frequency = 0, pulseWidth = 0;
        boolean use1905 = false, outputOn = false;
        private boolean directSend;

        public DirectOutputTask(int _deviceId, int _nbStrength, int _noMassFrequency,int _nMassPatternPulsewidth, boolean _use1905, boolean polarity, boolean send ) {
            deviceId = _deviceId;
            strength = _nbStrength;
            frequency = _noMassFrequency;
            pulseWidth = _nMassPatternPulsewidth;
            use1905 = _use1905;
            outputOn = polarity;
            this.directSend = send;
        }

        @Override
        public void run() {
        	// Setting the shared stop flag makes a pattern loop that is still running exit at its
        	// next check, even before it sees an interrupt.
        	patternStopRequested = true;

            LogUtil.info("OmassCtrl.runnablesendDirectOutput start, before synchronized");
            synchronized (OmassCtrl.threadLock) {
                LogUtil.info("OmassCtrl.runnablesendDirectOutput cp1 revNo=" + revNo + ";" + running);
                // Checked again inside the lock, because stopOutput may have cleared running while
                // this thread waited.
                if (running) {
                	if(directMode) {
	                	// During a pattern ramp, a value above the current count is dropped. For
	                	// example a request for 20 steps while oMassStrengthCount is 10 sends
	                	// nothing.
	                	if(supportsSlowUp && patternEnabled && strength > oMassStrengthCount)
                        {
                            LogUtil.info("OmassCtrl.runnablesendDirectOutput skip strCount>=oMassStrengthCount");
                            return;
                        }

                		try {
	                        if(revNo >= 1) {
                                if(use1905) {
                                    try {
	                                    sendCmd1905(deviceId, strength, 0, frequency, pulseWidth, oMassDirection, outputOn, this.directSend);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        // Sends zero output. It is reached only when use1905 is
                                        // false, and sendDirectOutput2 always passes true.
                                        setOutputParamsDefaultDir(deviceId, 0, 0, 0, 0, this.directSend);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
	                        }
	                        else {
	                            try {
	                                sendOmassCmd(deviceId, strength, frequency, pulseWidth, use1905, this.directSend);
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                            }
	                        }
	                    } catch (Exception ex) {
	                        ex.printStackTrace();
	                    }
                    } else {
                        try {
                            // Non-direct output always uses the table path, with use1905 as the
                            // polarity, so true turns output on and false stops it.
                            sendOmassCmd(deviceId, strength, frequency, pulseWidth, use1905, this.directSend);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
               }
            }
            
            LogUtil.info("OmassCtrl.runnablesendDirectOutput end");
        }
    }

    // stops the output after the given time by switching to direct mode at strength 0
    private class DelayedStopTask implements Runnable {
        /**
         * Milliseconds to wait before zeroing the output; the device id and send flag are reused
         * for the stop command.
         */
        int delayMs = 0;
        int deviceId = -1;
        private boolean sendFlag;

        public DelayedStopTask(int _deviceId, int _delayMs, boolean send) {
            delayMs = _delayMs;
            deviceId = _deviceId;
            sendFlag = send;
        }

        @Override
        public void run() {
            // Raises the stop flag right away, so a pattern started before startOutput ends at its
            // next check rather than when the delay runs out.
            patternStopRequested = true;
            try {
                // An interrupt is caught here and only printed, so the stop below still runs at
                // once; interrupting cannot cancel the stop.
                Thread.sleep(delayMs);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            try {
                oMassStrength = 0;
                // Switches back to opMode 0 (not direct) so later sends use the non-pattern path
                // and the stored strength of 0.
                setOpMode(0);
                sendOmassCmd(deviceId, oMassStrength, frequency, pulseWidth, false, sendFlag);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Plays a script of ":"-separated steps "zone-Udelta-on-off". For example "1E-U5-2.0-0.5"
     * means frequency 0x1E, strength base+5 for 2.0 s, then off for 0.5 s. It holds threadLock for
     * its whole run, so other senders that need the lock wait until it stops.
     */
    private class UserDefinePatternTask implements Runnable {
        private int deviceId = -1;
        private long lastTime=0l, elapsed=0l;

        String script;
        private int patternIndex;
        private boolean sendFlag = false;


        public UserDefinePatternTask(int _deviceId, int _nbStrCount, String strPatternScript, boolean send) {
            deviceId = _deviceId;
            patternIndex = _nbStrCount;
            script = strPatternScript;
            this.sendFlag = send;
        }

        @Override
        public void run() {
        	OmassCtrl.this.patternStopRequested = true;
        	LogUtil.info("OmassCtrl.runnableUserDefinePattern start, before synchronized");
			synchronized (OmassCtrl.threadLock) {
				LogUtil.info("OmassCtrl.runnableUserDefinePattern cp1");
				int _strCount = MassTables.sizeLevels[patternIndex];
				OmassCtrl.this.patternStopRequested = false;
				try {
                    String[] patternArr = script.split(":");
                    int arrCnt = patternArr.length;
					// The loop repeats the whole script while running and re-checks the stop flag
					// only between full passes.
					while (running) {
						if (OmassCtrl.this.patternStopRequested)
							break;

                        for(int i=0; i<arrCnt; i++) {
                            // Each step starts again from the table base, so offsets do not add
                            // up. For example base 20 with U5 sends 25 and a later D3 sends 17.
                            int setStr = (byte) MassTables.sizeLevels[patternIndex];
                            String[] strTmp = patternArr[i].split("-");
                            // The zone is parsed as hex and sent as the frequency, so "1E" gives
                            // 30.
                            int nZone = Integer.parseInt(strTmp[0], 16);
                            int base = 0;
                            int delta = 0;
                            int delta2 = 0;
                            // "U" adds and "D" subtracts. Any other prefix leaves a delta of 0,
                            // and a missing part throws, which ends the task through the generic
                            // catch.
                            if (strTmp[1].indexOf("U") == 0)
                                delta = Integer.parseInt(strTmp[1].substring(1, strTmp[1].length()));
                            else if (strTmp[1].indexOf("D") == 0)
                                delta = 0 - Integer.parseInt(strTmp[1].substring(1, strTmp[1].length()));

                            if(delta > 0) {
                            	delta2 = setStr + delta;
                            	// Raises that would reach 100 are capped at base + 2: base 98 with
                            	// U5 sends 100, but base 60 with U50 sends 62. Decreases are
                            	// clamped at 0.
                            	if(delta2 >= 100)
                            		setStr += 2;
                            	else
                            		setStr = delta2;
                            }
                            else {
                            	setStr += delta;
                            	if(setStr <= 0)
                                    setStr = 0;
                            }

                            double dTime = Double.parseDouble(strTmp[2]);
                            double dTime2 = Double.parseDouble(strTmp[3]);

                            lastTime = System.currentTimeMillis();
                            setOutputParamsDefaultDir(deviceId, setStr, base, nZone, 16, this.sendFlag);
                            elapsed = System.currentTimeMillis() - lastTime;
                            // Sleeps the rest of the on time after the send. If the send took
                            // longer than the on time, the negative value makes Thread.sleep throw
                            // IllegalArgumentException and the task ends.
                            Thread.sleep((int) (dTime * 1000 - elapsed));
                            // An off time of 0 or less skips the zero-output phase, so consecutive
                            // steps run back to back.
                            if (dTime2 > 0) {
                                lastTime = System.currentTimeMillis();
                                setOutputParamsDefaultDir(deviceId, 0, 0, 0, 0, this.sendFlag);
                                elapsed = System.currentTimeMillis() - lastTime;
                                Thread.sleep((int) (dTime2 * 1000 - elapsed));
                            }
                        }
                    }
				} catch (InterruptedException ex) {
                	ex.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

            LogUtil.info("OmassCtrl.runnableUserDefinePattern end");
        }
    }
    
	/**
	 * Plays a ";"-separated script whose entries look like
	 * "Period=20ms,Width=200us,V=+5v,s,OpTime=2s,GapTime=1s". The offset is in volts and is added
	 * to a voltage base, then converted to steps. It takes threadLock only around each send, so
	 * the polling ramp and setOutputParams can update it between steps.
	 */
	private class UserPatternVer2Task implements Runnable {
        private int deviceId = -1;

        /**
         * Public so setOutputParams and the ramp can resend the current step. They hold the most
         * recently parsed entry's period, width and offset.
         */
        public int period, width, value = 0;
        public boolean hasRepeat, interruptGap;
        private long  sentTime, runTime = 0l;

        String script;
        private int strCount;
        private boolean isSend;

        public UserPatternVer2Task(int _deviceId, int _nbStrCount, String strPatternScript, boolean send) {
            deviceId = _deviceId;
            this.hasRepeat = false;
            this.interruptGap = false;
            strCount = _nbStrCount;
            script = strPatternScript;
            this.isSend = send;
        }

        /**
         * Called from other threads to set a new voltage base. Setting interruptGap makes the
         * current gap wait end at its next 100 ms check.
         */
        public void updateParams(int strCount, int width, int period) {
        	this.strCount = strCount;
            this.width = width;
            this.period = period;
            this.interruptGap = true;
        }

        @Override
        public void run() {

			OmassCtrl.this.patternStopRequested = true;
			LogUtil.info("OmassCtrl.runnableUserDefinePatternVer2 start, before synchronized");

			LogUtil.info("OmassCtrl.runnableUserDefinePatternVer2 cp1 strCount:"+strCount+",oMassStrengthVoltage="+oMassStrengthVoltage);
			int _strCount = this.strCount;

			OmassCtrl.this.patternStopRequested = false;
			try {
                String[] patternArr = this.script.split(";");
                int arrCnt = patternArr.length;
				// The whole script repeats while running, and the stop flag is checked only
				// between full passes.
				while (running) {
					if (OmassCtrl.this.patternStopRequested)
						break;

					LogUtil.info("OmassCtrl.runnableUserDefinePatternVer2  strPatternScript:"+this.script);
                    for(int i=0; i<arrCnt; i++) {
                    	// Each entry starts from the base, so offsets never add up across entries.
                    	int strCountN = this.strCount;
                        String[] strTmp = patternArr[i].split(",");
                        // The period is parsed as a decimal and truncated, so "Period=12.5ms"
                        // gives 12.
                        int nZone = (int)Double.parseDouble(strTmp[0].replace("Period=", "").replace("ms", ""));
                        this.period = nZone;
                        
                        int width = Integer.parseInt(strTmp[1].replace("Width=", "").replace("us", ""), 10);
                        this.width = width;
                        
                        this.value = 0;
                        String strValTmp = strTmp[2];
                        // Accepts "V=+n", "V=-n", "+n" and "-n", with or without a trailing v.
                        // Anything else leaves the offset at 0.
                        if(strValTmp.indexOf("V=+")==0)
                        	this.value = Integer.parseInt(strValTmp.substring(3,strValTmp.length()).replace("v",""));
                        else if(strValTmp.indexOf("V=-")==0)
                        	this.value = 0 - Integer.parseInt(strValTmp.substring(3,strValTmp.length()).replace("v",""));
                        else if(strValTmp.indexOf("+")==0)
                        	this.value = Integer.parseInt(strValTmp.substring(1,strValTmp.length()).replace("v",""));
                        else if(strValTmp.indexOf("-")==0)
                        	this.value = 0 - Integer.parseInt(strValTmp.substring(1,strValTmp.length()).replace("v",""));

                        // Like the version-1 script, an increase that would reach 100 is capped at
                        // base + 2 (60 + 50 gives 62), and decreases are clamped at 0.
                        if(this.value > 0) {
                        	if(strCountN + this.value >= 100)
                        		strCountN += 2;
                        	else
                        		strCountN = strCountN + this.value;
                        } else {
                        	if(strCountN + this.value <= 0)
                        		strCountN=0;
                        	else
                        		strCountN = strCountN + this.value;
                        }
                        
                        int direction;
                        String strNsTmp = strTmp[3];
                        // "s" (either case) selects direction 1 and anything else selects 0.
                        if (strNsTmp.equalsIgnoreCase("x"))
                            direction = 0;
                        else if (strNsTmp.equalsIgnoreCase("s"))
                            direction = 1;
                        else
                            direction = 0;

                        double dTime = Double.parseDouble(strTmp[4].replace("OpTime=", "").replace("s",""));
                        double dTime2 = Double.parseDouble(strTmp[5].replace("GapTime=", "").replace("s",""));
                        
                        // Turns volts into steps, for example 35 V base + 5 V on firmware 1.1
                        // gives 40 V, which is 10 steps.
                        int _strCountTmp = mapVoltageToStep(strCountN);
                        synchronized (OmassCtrl.threadLock) {
							// While a slow ramp runs, the ramp's voltage replaces the pattern's
							// value. A level of 0 is bumped to 1, which maps to 1 step.
							if(supportsSlowUp && slowSetOn ) {
	                        	int oldSlow = slowSetLevel;
	                        	int oldVal = oMassStrengthVoltage;
	    				   
	                        	if(slowSetLevel == 0)
	                            	slowSetLevel = 1;
	    				   
	                           	_strCountTmp = mapVoltageToStep(slowSetLevel);
							}
							LogUtil.info("OmassCtrl.sendCmd1905  strPatternScript: sent cp1");

							this.sentTime = System.currentTimeMillis();
							try {
								// Uses the Basic variant, so powerPercent scaling applies to the
								// step count.
								sendCmd1905Basic(this.deviceId, _strCountTmp, 0, this.period, this.width, direction, this.isSend);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							LogUtil.info("OmassCtrl.sendCmd1905  strPatternScript: cp2");
						}
                        // Sleeps the rest of OpTime after the send and skips the sleep when the
                        // send already took longer.
                        if(dTime > 0) {
                            this.runTime = System.currentTimeMillis() - this.sentTime;
                            long sleepTime = (long)(dTime * 1000) - this.runTime;

                            if(sleepTime <= 0) {
                            } else {
                                Thread.sleep(sleepTime);
                            }
                        }
                        LogUtil.info("OmassCtrl.sendCmd1905  strPatternScript: cp2_1:dRunTime="+dTime);

                        if (dTime2 > 0) {
                        	// Cleared before the gap so that only an updateParams call made during
                        	// this gap shortens it.
                        	this.interruptGap = false;

							synchronized (OmassCtrl.threadLock) {
								LogUtil.info("OmassCtrl.sendCmd1905  strPatternScript: sent cp3");
								this.sentTime = System.currentTimeMillis();
								try {
									setOutputParamsDefaultDir(this.deviceId, 0, 0, 0, 0, this.isSend);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								LogUtil.info("OmassCtrl.sendCmd1905  strPatternScript: cp4");
							}

							this.runTime = System.currentTimeMillis()
									- this.sentTime;
							// The gap is timed from just before the zero-output send, so the time
							// that send took is subtracted.
							long gapTime = (long) (dTime2 * 1000) - this.runTime;
							// sleep the gap in 100 ms steps so updateParams() can cut it short
							int intervalMs = 100;
							// Waits in 100 ms slices and sleeps about 100 ms less than gapTime.
							// For example a gapTime of 250 sleeps 100 then 50 and exits. A slice
							// after interruptGap is set pushes intervalMs past gapTime, which ends
							// the wait.
							while (intervalMs <= gapTime) {
								long gtime = gapTime - intervalMs;
								if(gtime < 100) {
									Thread.sleep(gtime);
								} else {
									Thread.sleep(100);
								}
								if(this.interruptGap) {
									intervalMs = (int)gapTime;
								}
                                intervalMs += 100;
							}
                            LogUtil.info("OmassCtrl.sendCmd1905  strPatternScript: cp4_1: dGapTime="+dTime2+", nGapTime="+gapTime);
                        }
                    }
                }
			} catch (InterruptedException ex) {
            	ex.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		
            LogUtil.info("OmassCtrl.runnableUserDefinePatternVer2 end");
        }
    }
    
  
    /**
     * Repeats 10 s on at frequency 200, 1.5 s off, 10 s at 100, 1.5 s off, 10 s at 667 and 1.5 s
     * off, which is 34.5 s a cycle, always with width 16. pulseValue is public so the polling ramp
     * can resend the current frequency.
     */
    private class PoundPatternTask implements Runnable {
        int deviceId = -1;
        public   int strengthIndex = 0;
        public   int pulseValue = 0;
        
        int strengthValue = 0;
        private boolean sendFlag = false;
        
        public PoundPatternTask(int _deviceId, int _strengthIdx, boolean send) {
            deviceId = _deviceId;
            strengthIndex = _strengthIdx;
            this.sendFlag = send;
        }

        /**
         * Called by the polling ramp. The new strength takes effect at the next "on" step of the
         * cycle, and levels outside the mapping fall back to index 0.
         */
        public void updateStrength(int strength) {
        	strengthIndex = mapStrengthIndex(strength);
        	strengthValue = (byte) MassTables.sizeLevels[strengthIndex];
        }
        
        
        @Override
        public void run() {
        	
        	OmassCtrl.this.patternStopRequested = true;
            // The byte cast keeps the value in the same -128..127 range that sendCmd1905 later
            // sends.
            strengthValue = (byte) MassTables.sizeLevels[strengthIndex];
        	OmassCtrl.this.patternStopRequested = false;

            if (OmassCtrl.debugLog) Log.i(logTag, "sendCmd1905 runnablePoundPattern_begin("+ strengthIndex + "," + strengthValue + ")");
            
            try {
				while (running) {
					if (OmassCtrl.this.patternStopRequested)
						break;
					this.pulseValue = 200;
					// The lock is held only around each send, so ramp commands can come between
					// steps. An interrupt during any sleep ends the task.
					synchronized (OmassCtrl.threadLock) {
						setOutputParamsDefaultDir(this.deviceId, strengthValue, 0, this.pulseValue, 16, sendFlag);
					}
					Thread.sleep(10000);

					this.pulseValue = 0;
					synchronized (OmassCtrl.threadLock) {
						setOutputParamsDefaultDir(deviceId, 0, 0, 0, 0, sendFlag);
					}
					Thread.sleep(1500);


					this.pulseValue = 100;
					synchronized (OmassCtrl.threadLock) {
						setOutputParamsDefaultDir(deviceId, strengthValue, 0, this.pulseValue, 16, sendFlag);
					}
					Thread.sleep(10000);

					this.pulseValue = 0;
					synchronized (OmassCtrl.threadLock) {
						setOutputParamsDefaultDir(deviceId, 0, 0, 0, 0, sendFlag);
					}
					Thread.sleep(1500);


					this.pulseValue = 667;
					synchronized (OmassCtrl.threadLock) {
						setOutputParamsDefaultDir(deviceId, strengthValue, 0,   this.pulseValue, 16, sendFlag);
					}
					Thread.sleep(10000);

					this.pulseValue = 0;
					synchronized (OmassCtrl.threadLock) {
						setOutputParamsDefaultDir(deviceId, 0, 0, 0, 0, sendFlag);
					}
					Thread.sleep(1500);

				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

             if (OmassCtrl.debugLog) Log.i(logTag, " runnablePoundPattern_end(" + strengthIndex + ")");
        }
    }

    /**
     * Alternates strengthValue and strengthValue - 1 every 3.5 s at frequency 10 and width 16,
     * with no off phase. pulse is public for the polling ramp.
     */
    private class KneadPatternTask implements Runnable {
        private int deviceId = -1;
        private boolean sendFlag = false;
        private int strengthIdx = 0;
        public   int pulse = 0;
        
        int strengthValue = 0;
        public KneadPatternTask(int _deviceId, int _strengthIdx, boolean send) {
            deviceId = _deviceId;
            strengthIdx = _strengthIdx;
            sendFlag = send;
        }

        /**
         * Called by the polling ramp, which passes level + 1. The next step of the loop uses the
         * new value.
         */
        public void updateStrengthIdx(int level) {
        	strengthIdx = mapStrengthIndex(level);
        	strengthValue = (byte) MassTables.sizeLevels[strengthIdx];
        }
        
        @Override
        public void run() {
        	OmassCtrl.this.patternStopRequested = true;
            strengthValue = MassTables.sizeLevels[strengthIdx];
            OmassCtrl.this.patternStopRequested = false;
            
            try {
				while (running) {
					if (OmassCtrl.this.patternStopRequested)
						break;
					pulse = 10;
					synchronized (threadLock) {
						setOutputParamsDefaultDir(deviceId, strengthValue, 0,     pulse, 16, sendFlag);
					}
					Thread.sleep(3500);
	
					synchronized (threadLock) { 
						setOutputParamsDefaultDir(deviceId, strengthValue-1, 0, pulse, 16, sendFlag);
					}
					Thread.sleep(3500);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

            // Runs however the loop ends, whether the flag, running or an interrupt stopped it.
            activeThreadCount--;
        }
    }

    /**
     * Repeats 4.5 s at frequency 30, 1.5 s off, 4.5 s at 50 and 1.5 s off, 12 s a cycle. Each send
     * passes 135 as the strength index byte.
     */
    private class PressPatternTask implements Runnable {
        private int deviceId = -1;
        public int pulse = 0;
        
        int strengthValue = 0;
        
        private int strengthIdx;
        private boolean sendFlag = false;
        
        public PressPatternTask(int _deviceId, int _strengthIdx, boolean send) {
            deviceId = _deviceId;
            strengthIdx = _strengthIdx;
            sendFlag = send;
        }

        /**
         * Called by the polling ramp with level + 1. The new strength takes effect at the next
         * "on" step.
         */
        public void updateStrengthIdx(int level) {
        	strengthIdx = mapStrengthIndex(level);
        	strengthValue = (byte) MassTables.sizeLevels[strengthIdx];
        	LogUtil.info("OmassCtrl.runnablePressPattern SetParm strIdx="+strengthIdx+";mstrengthValue="+strengthValue);
        }
        
        @Override
        public void run() {
        	OmassCtrl.this.patternStopRequested = true;
        	LogUtil.info("OmassCtrl.runnablePressPattern start");
            // The starting strength comes from the index chosen when the task was made. An index
            // past sizeLevels throws before the loop starts.
            strengthValue = (byte) MassTables.sizeLevels[strengthIdx];
            OmassCtrl.this.patternStopRequested = false;
      
            try {
				while (running) {
					if (OmassCtrl.this.patternStopRequested)
						break;
					
					
					this.pulse = 30;
					synchronized (threadLock) {
						setOutputParamsDefaultDir(deviceId, strengthValue, 135, pulse, 16, sendFlag);
					}
					Thread.sleep(4500);

					this.pulse = 0;
					synchronized (threadLock) {
						setOutputParamsDefaultDir(deviceId, 0, 0, 0, 0, sendFlag);
					}
					Thread.sleep(1500);

					this.pulse = 50;
					synchronized (threadLock) {
						setOutputParamsDefaultDir(deviceId, strengthValue, 135, pulse, 16, sendFlag);
					}
					Thread.sleep(4500);

					this.pulse = 0;
					synchronized (threadLock) { 
						setOutputParamsDefaultDir(deviceId, 0, 0, 0, 0, sendFlag);
					}
					Thread.sleep(1500);
				}
			} catch (InterruptedException ex) {
					ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
            LogUtil.info("OmassCtrl.runnablePressPattern end");
        }
    }



    public void setUserPattern(String pattern) {
        // Read only when a user pattern is next dispatched. A pattern already running keeps its
        // own copy of the script.
        userPattern = pattern;
    }


    public void setUsbEnabled(boolean enable) {
        usbConnector.notifyDeviceState(enable);
    }

    /**
     * Receives the watchdog's "A_EX" reports. The constructor installs a no-op default.
     */
    private ResultCallback errorReporter;

	
	/**
	 * Keeps the device polled and performs the slow ramp. With slow-up enabled it loops while
	 * running: keep-alives every 5 s, or one ramp step every 800 ms. Without slow-up, direct mode
	 * sends keep-alives every 10 s and other modes resend the output once and end.
	 */
	private class PollingTask implements Runnable {
		int deviceId = -1;
		private boolean sendFlag = false;
		    	
		public PollingTask(int _deviceId, boolean send) {
			deviceId = _deviceId;
			sendFlag = send;
		}
		  	
		@Override
		public void run() {
			LogUtil.info("OmassCtrl.runnablePolling.run(), bIsSupportSlowUp="+supportsSlowUp);
			try {
 	            if(supportsSlowUp) {
                    // The ramp starts at 0 levels, or at 5 V in direct mode.
                    slowSetLevel = 0;
                    if(directMode)
                        slowSetLevel = 5;

					while (running) {						
						if(deviceId == -1)
                            break;

						if(patternEnabled) {
							LogUtil.info("OmassCtrl.runnablePolling.run()_1");
							if(!slowSetOn) {
								LogUtil.info("OmassCtrl.runnablePolling.run()_3");						
								// Sleeps before each keep-alive, so the first 0x18 goes out 5 s
								// after start.
								Thread.sleep(5000);
				            	synchronized (threadLock) {
			                        LogUtil.info("OmassCtrl.runnablePolling.run()_3_1");
			                        try {
                                        sendPolling(deviceId);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
								}
							}
							else {
								LogUtil.info("OmassCtrl.runnablePolling.run()_2");								
								if(directMode) {
									// Adds 5 V per 800 ms step, for example 5, 10, up to 40 toward
									// a 40 V target (8 steps, about 6.4 s). Later passes then send
									// keep-alives.
									if(slowSetLevel < oMassStrengthVoltage)
                                    {
                                        slowSetLevel += 5;
                                        int nstrCount = mapVoltageToStep(slowSetLevel);

                                        if (debugLog) Log.i(logTag, "runPolling._isSlowSetOn="+(slowSetLevel)+",nstrCount:"+ nstrCount + ", oMassStrengthCount=" + oMassStrengthCount);

                                        if(opMode == 3) {
                                            try
                                            {
                                                synchronized (OmassCtrl.threadLock) {
                                                    sendCmd1905(deviceId, nstrCount, 0, userPatternVer2.period, userPatternVer2.width, 0, true, sendFlag);
                                                }
                                                userPatternVer2.updateParams(slowSetLevel, userPatternVer2.width, userPatternVer2.period);
                                            }
                                            catch (Exception ex)
                                            {
                                                ex.printStackTrace();
                                            }
                                        }
                                        else {
                                            sendOutputCmd(deviceId, nstrCount, sendFlag);
                                        }
                                    }
									else
									{
										slowSetOn = false;
									}
								}
								else {
									if (debugLog) Log.i(logTag, "runPolling._isSlowSetOn=" + (slowSetLevel) + ", oMassStrength=" + oMassStrength);
									// Mode 0 sends the level as is. Other non-direct modes go
									// through the pattern branch.
									if(opMode == 0) {
										sendOutputCmd(deviceId, slowSetLevel, sendFlag);
									}
									else
									{
										// A level past the table ends the ramp and also returns
										// from run, which ends this polling thread, so keep-alives
										// stop too.
										if(slowSetLevel >= MassTables.sizeLevels.length)
										{
											slowSetOn = false;
											return;
										}
										else
										{
											// Resends the table strength at the running pattern's
											// current frequency, then moves that pattern to level
											// + 1. The matching task field must be non-null; a
											// null one outside the inner try ends this thread
											// through the outer catch.
											byte strength = (byte) MassTables.sizeLevels[slowSetLevel];
											switch(patternType)
											{
											case 0:
                                                try {
                                                    synchronized (OmassCtrl.threadLock) {
                                                        // The press pattern uses the stored direction, while
                                                        // knead and pound send direction 0.
                                                        sendCmd1905(deviceId, strength, 0, pressPattern.pulse, 16, oMassDirection, false, sendFlag);
                                                    }
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                    if(debugLog)
                                                        Log.i(logTag, "runPolling._error" + e1.toString());
                                                }
												pressPattern.updateStrengthIdx(slowSetLevel+1);
												break;	
											case 1:
                                                try {
                                                    synchronized (OmassCtrl.threadLock) {
                                                        sendCmd1905(deviceId, strength, 0, kneadPattern.pulse, 16, 0, false, sendFlag);
                                                    }
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                    if(debugLog)
                                                        Log.i(logTag, "runPolling._error" + e1.toString());
                                                }
												kneadPattern.updateStrengthIdx(slowSetLevel+1);
												break;
											case 2:
                                                try {
                                                    synchronized (OmassCtrl.threadLock) {
                                                        sendCmd1905(deviceId, strength, 0, poundPattern.pulseValue, 16, 0, false, sendFlag);
                                                    }
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                    if(debugLog)
                                                        Log.i(logTag, "runPolling._error" + e1.toString());
                                                }
												poundPattern.updateStrength(slowSetLevel+1);
												break;
											}
										}
									}

									if (debugLog) Log.i(logTag, "runPolling._isSlowSetOn="+(slowSetLevel)+", oMassStrength=" + oMassStrength);

									// The direct ramp sends the level itself, so it ends on the chosen
									// one; a pattern ramp sends level + 1.
									if (slowSetLevel < (oMassStrength - (opMode == 0 ? 0 : 1)))
									{
										slowSetLevel += 1;
									} else {
										slowSetOn = false;
									}
								}

								// 800 ms between ramp steps. An interrupt during this or any other
								// sleep ends the thread.
								Thread.sleep(800);
							}
						}
						else {
							// Without patternEnabled no ramp runs and a keep-alive is sent every 5
							// s.
							Thread.sleep(5000);
                            LogUtil.info("OmassCtrl.runnablePolling.run()_4");
	            			synchronized (threadLock) {
                                LogUtil.info("OmassCtrl.runnablePolling.run()_4_1");
                                try {
                                    sendPolling(deviceId);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
	        				}
						}

						if(debugLog) Log.i(logTag, "runPolling.sendOutputCmd(runoMassThreadPolling); ");
					}
	            }
	            else {
	            	if(directMode) {
						// Waits 10 s before the first keep-alive and then sends one every 10 s.
						Thread.sleep(10000);
						while (running) {
							if(deviceId == -1)
								break;

	            			synchronized (threadLock) {
                                try {
                                    sendPolling(deviceId);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
	    				    }
                            if(debugLog)
                                Log.i(logTag, "runPolling.sendOutputCmd(runoMassThreadPolling); ");

							Thread.sleep(10000);
						}	
					}
	            	else {
	            		if (debugLog) Log.i(logTag, "runPolling.sendOutputCmd(_deviceId, oMassStrength); ");
	            		// Resends the output once, after which run returns and the thread ends.
	            		sendOutputCmd(deviceId, oMassStrength, sendFlag);	       	            		
	            	}
	            }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
		}
	}
	  
	  
	/**
	 * Checks that keep-alives stay frequent. Firmware before 0.95 checks every 500 ms with a 1000
	 * ms limit, and later firmware checks every 2000 ms with a 6000 ms limit. A missed limit
	 * reports through errorReporter, resets lastPollTime and sends a 0x18 report.
	 */
	private class PollingWatchdogTask implements Runnable {
	    int deviceId = -1;
		private boolean sendFlag = false;
						
	    public PollingWatchdogTask(int _deviceId, boolean send)	{
	       	deviceId = _deviceId;
	       	sendFlag = send;
	    }
	  	    
		@Override
		public void run() {	 
	    	try {
                int maxDelay, tryCnt;
                if (firmwareVersion < 0.95f) {
                    maxDelay = 1000;
                    tryCnt = 500;
                } else {
                    maxDelay = 6000;
                    tryCnt = 2000;
                }

	    	    // An interrupt only cuts the current sleep short, because it is caught and
	    	    // printed. The loop ends only when running becomes false.
	    	    while(running && deviceId != -1) {
                    long eTime = System.currentTimeMillis();
                    try {
                        Thread.sleep(tryCnt);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The time is measured before the sleep and compared in either direction. For
                    // example on firmware 1.05 with lastPollTime at 0 ms, a check at 7000 ms is
                    // over 6000, so it reports and re-polls.
                    long tTime = eTime - lastPollTime;
                    if (Math.abs(tTime) > maxDelay) {
                       try {
                            errorReporter.onUploadResult(deviceId, "A_EX", "RunnablePollingChk fail" + lastPollTime + "," + eTime, true, false, false);

                            // Resetting lastPollTime here stops the same gap from being reported
                            // again on the next check.
                            lastPollTime = eTime;
                            sendPolling(deviceId);
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
					    }
					}
				}
			} catch(Exception ex) {
                ex.printStackTrace();
			}
        }
	}
	
}

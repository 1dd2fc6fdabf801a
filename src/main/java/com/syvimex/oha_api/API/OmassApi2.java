/*
 * Wraps one OmassCtrl instance and turns short underscore-separated text commands, plus a
 * colon-separated olaser command set, into calls on it. The constructor wires the controller's
 * USB, write and error callbacks back into this object's replaceable listener fields, so listeners
 * swapped in later through the setters still receive them. runUrlCmd picks a branch by command
 * prefix, checks part counts and value ranges, throws on bad input, and calls onFlag on the API
 * listener when output starts or stops. USB state, device errors and device events arrive through
 * the inner UsbMassCallback and go to the API listener. The model name from a device error is kept
 * until the next state change reports it and clears it.
 */
package com.syvimex.oha_api.API;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.syvimex.oha_api.LogUtil;
import com.syvimex.oha_api.oMass.ByteWriter;
import com.syvimex.oha_api.oMass.MassTables;
import com.syvimex.oha_api.oMass.OmassCtrl;
import com.syvimex.oha_api.oMass.ResultCallback;
import com.syvimex.oha_api.oMass.UsbMassCallback;

import java.util.Locale;

public class OmassApi2 extends ParamDispatcher {
    /**
     * Tag passed to every Log call in this class; nothing here assigns it after its declaration,
     * so it stays empty.
     */
    private String logTag = "";
    /**
     * Gates the Log calls inside the USB callbacks and sendPolling; nothing here sets it, so those
     * logs stay off.
     */
    private boolean debug = false;
    private OmassCtrl omassCtrl;
    /**
     * Model name from the last onDeviceError; the next onStateChanged reports it and then clears
     * it, and onReadyChanged(false) sends it with onPair.
     */
    private String modelName = "";
    /**
     * Set by the olaser 'time' command and passed to notifyOLaser on the next poweroff; it is 0
     * until then.
     */
    private int delayTime = 0 ;
    private Context context;


    /**
     * The default writer and listeners are no-ops, so callbacks that fire before a setter is
     * called do nothing instead of hitting null. The constructor's wrappers read these fields at
     * call time.
     */
    private ByteWriter transferListener = new ByteWriter() {
        @Override
        public int writeBytes(int deviceNo, byte[] data) {
            return 0;
        }
    };

    private ResultCallback eventListener = new ResultCallback() {
        @Override
        public void onUploadResult(int i, String s, String s1, boolean b, boolean b1, boolean b2) {
        }
    };

    /**
     * Last device passed to onDeviceAttached or onDeviceError.
     */
    private UsbDevice usbDevice = null;


    /**
     * Receives controller USB events, forwards each one to apiListener and keeps usbDevice and
     * modelName up to date along the way.
     */
    private UsbMassCallback usbListener = new UsbMassCallback() {
        @Override
        public void onStateChanged(int i) {
            // The try keeps an exception thrown by the API listener from escaping into the
            // controller's callback. modelName is cleared only when onText returns normally.
            try {
                apiListener.onText(i, modelName);

                modelName = "";
            } catch (Exception e) {
                if (debug) {
                    Log.e(logTag, "OmassApi.UsbDetach() Exception: '" + e.toString() + "'");
                }

                e.printStackTrace();
            }

        }

        @Override
        public void onDeviceAttached(UsbDevice usbDevice) {
            if (debug) {
                Log.i(logTag, "OmassApi.attached()");
            }

            OmassApi2.this.usbDevice = usbDevice;

        }

        @Override
        public void onTransfer(UsbDevice usbDevice, UsbInterface usbInterface, UsbEndpoint usbEndpoint, byte[] bytes) {
            OmassApi2.this.apiListener.onUsbData(usbDevice, usbInterface, usbEndpoint, bytes);
        }

        @Override
        public void onDeviceError(UsbDevice usbDevice, String s) {
            // The name is stored before onError, so a following onStateChanged or
            // onReadyChanged(false) can report it.
            modelName = s;
            OmassApi2.this.usbDevice = usbDevice;
            apiListener.onError(usbDevice.getDeviceId(), s);
            if (debug) {
                Log.i(logTag, "OmassApi.UsbCertificationOK: ModelName=" + s);
            }
        }

        @Override
        public void onReadyChanged(boolean b) {
            // Only the false state is reported; true is ignored.
            if (!b) {
                apiListener.onPair(modelName, "USB Host API is not support in the device!!");
            }
        }

        @Override
        public void onDeviceEvent(UsbDevice usbDevice, String s) {
            apiListener.onNotify(usbDevice.getDeviceId(), s);
        }
    };
    /**
     * Receives the notice (code 3) and settings (code 4) requests from runUrlCmd, both with a null
     * array.
     */
    private ListListener responseListener = new ListListener() {
        @Override
        public void onList(int i, String[] strings) {
        }
    };
    /**
     * When true (the default), pattern and custPat commands return true without acting, and opmode
     * values 1 and 3 change nothing.
     */
    public boolean skipPatternCmds = true;
    /**
     * Default no-op sink for forwarded USB events and for the onFlag running/stopped reports.
     */
    private UsbEventListener apiListener = new UsbEventListener() {
        @Override
        public void onText(int i, String s) {
        }

        @Override
        public void onBytes(int i, byte[] bytes) {
        }

        @Override
        public void onUsbData(UsbDevice usbDevice, UsbInterface usbInterface, UsbEndpoint usbEndpoint, byte[] bytes) {
        }

        @Override
        public void onPair(String s, String s1) {
        }

        @Override
        public void onFlag(boolean b) {
        }

        @Override
        public void onError(int i, String s) {
        }

        @Override
        public void onNotify(int i, String s) {
        }
    };


    /**
     * Throws unless the underscore-split part count equals the expected count. The count includes
     * the command name, so 'str_5' has 2 parts.
     */
    private void checkParamCount(String cmd, int expectParams, int actualParams) throws Exception
    {
        if (actualParams != expectParams)
        {
            throw new Exception("oMass API exception!!"+"Parameter number is not correct."+String.format("Cmd='%s'"+", (Expect/Read):(_expSize/%d)", cmd, actualParams));
        }
    }

    /**
     * Same check, but either of two counts is accepted.
     */
    private void checkParamCountAny(String cmd, int actualParams, int expectParamsA, int expectParamsB) throws
            Exception
    {
        if (actualParams != expectParamsA && actualParams != expectParamsB)
        {
            throw new Exception("oMass API exception!!"+"Parameter number is not correct."+String.format("Cmd='%s'"+", (Expect/Read):(_expSize/%d)", cmd, actualParams));
        }
    }

    /**
     * Tries a plain int first and falls back to parseRoundedInt, so '7' gives 7 and '2.6' gives 3.
     * Unparsable text gives -1, which every range check below rejects because none accepts a
     * negative.
     */
    static int parseIntSafe(String intStr)
    {
        try
        {
            return Integer.parseInt(intStr);
        }
        catch (Exception E2 )
        {
            System.out.println("GetInt"+E2.toString() );//!!Warning : User can't parse parameters of string from URL!
            return parseRoundedInt(intStr);
        }
    }

    /**
     * Returns -1 when the text is not a float; otherwise it adds 0.5 and casts to int.
     */
    static int parseRoundedInt(String floatStr)
    {
        float floatValue;
        try
        {
            floatValue = Float.parseFloat(floatStr);
        }
        catch (Exception E3)
        {
            System.out.println("GetFloat"+E3.toString());//!!Warning : User can't parse parameters of string from URL!
            return -1;
        }
        // The cast truncates toward zero: '2.4' becomes 2.9 and gives 2, '2.6' becomes 3.1 and
        // gives 3, and '-2.6' becomes -2.1 and gives -2.
        int roundedValue = (int)(floatValue+0.5);
        return roundedValue;
    }




    public OmassApi2(Context context) {
        this.context = context;
        this.omassCtrl = new OmassCtrl(this.context);
        this.omassCtrl.addOutputListener(this.usbListener);
        // The writer and error reporter are anonymous wrappers that read transferListener and
        // eventListener on every call, which is why setTransferListener and setEventListener still
        // take effect after construction.
        this.omassCtrl.setFeatureWriter(new ByteWriter() {
            public int writeBytes(int deviceNo, byte[] data) throws Exception {
                return OmassApi2.this.transferListener.writeBytes(deviceNo, data);
            }
        });
        this.omassCtrl.setErrorReporter(new ResultCallback() {
            public void onUploadResult(int code, String deviceName, String deviceType, boolean isInUse, boolean isPeerDev, boolean isProduct) {
                OmassApi2.this.eventListener.onUploadResult(code, deviceName, deviceType, isInUse, isPeerDev, isProduct);
            }
        });
        this.omassCtrl.releaseUsb();
    }

    /**
     * Hands the command code and bytes to the controller's setFeatureReport and returns its result
     * unchanged.
     */
    public int transfer(int command, byte[] data) {
        return this.omassCtrl.setFeatureReport(command, data);
    }

    /**
     * Makes the same onResume call as reset.
     */
    public void connect() {
        this.omassCtrl.onResume();
    }
    /**
     * Handles 'olaser:<action>[:<value>]' commands; input whose first part is not 'olaser', or
     * whose action is unknown, is ignored.
     */
    public void runLaserCmd(int sn, String url,boolean alwaysRestartPattern) {
        // If there is no second part, params[1] throws ArrayIndexOutOfBoundsException, and a
        // non-number after 'time' throws NumberFormatException.
        String[] params = url.split(":");

        if (params[0].compareTo("olaser") == 0) {
            if (params[1].compareTo("poweron") == 0) {
                // Power-on forces opmode 0, strength and frequency of 15 and slow mode off before
                // polling starts, then reports running.
                this.omassCtrl.setOpMode(0);
                this.omassCtrl.setStrength(sn, 15,alwaysRestartPattern);
                this.omassCtrl.setFrequency(sn, 15,alwaysRestartPattern);
                this.omassCtrl.setSlowSetMode(false);

                omassCtrl.startOutputPolling(sn, alwaysRestartPattern);
                this.apiListener.onFlag(true);
            } else if (params[1].compareTo("poweroff") == 0) {
                omassCtrl.stopOutput(sn, alwaysRestartPattern);
                // Unlike pause, poweroff also passes the stored delay to notifyOLaser.
                omassCtrl.notifyOLaser(this.delayTime);
                this.apiListener.onFlag(false);
            } else if (params[1].compareTo("pause") == 0) {
                omassCtrl.stopOutput(sn, alwaysRestartPattern);
                this.apiListener.onFlag(false);
            } else if (params[1].compareTo("time") == 0) {
                this.delayTime = Integer.parseInt(params[2]);
            }

        }
    }
    public void setResponseListener(ListListener listener) {
        this.responseListener = listener;
    }

    public void setApiListener(UsbEventListener listener) {
        this.apiListener = listener;
    }

    public void setEventListener(ResultCallback listener) {
        this.eventListener = listener;
    }

    public void setTransferListener(ByteWriter listener) {
        this.transferListener = listener;
    }

    /**
     * Shorthand for runUrlCmd with alwaysRestartPattern false.
     */
    public boolean runUrl(int sn, String url) throws Exception {
        return this.runUrlCmd(sn, url, false);
    }

    public byte[] readData(int sn, int size) {
        return this.omassCtrl.readFeatureBytes(sn, size);
    }

    public OmassCtrl getOmassCtrl() {
        return omassCtrl;
    }

    public String findPage(int index) throws Exception
    {
        return omassCtrl.readCustomerIdString(index);
    }

    /**
     * Longer prefixes such as start1905, str1905, freq1905 and width1905 are tested before their
     * shorter forms, so reordering branches would send commands to the wrong handler. Returns
     * false only for an unknown two-part start mode or a wrong adjustParam part count. Other
     * invalid input throws, and everything else returns true, including a command that matches no
     * prefix.
     */
    public boolean runUrlCmd(int sn, String url, boolean alwaysRestartPattern) throws Exception {
        if(ApiConfig.debugLog) Log.d(this.logTag, "OmassApi runUrlCmd start:" + url);
        String patterns = url;
        url = "omass://" + url;
        String[] params = patterns.split("_" );
        int paraSize = params.length;
        if ( patterns.startsWith("start1905") )
        {
            if (paraSize == 1)
            {
                omassCtrl.startOutput1905( sn, alwaysRestartPattern);
            }

            // onFlag(true) fires even when extra parts keep startOutput1905 from running.
            apiListener.onFlag(true);
        }
        else if ( patterns.startsWith("start") )
        {
            if(ApiConfig.debugLog) Log.i(logTag, "OmassApi runUrlCmd startsWith " + patterns);
            if ( paraSize == 1 )
            {
                this.omassCtrl.setSlowSetMode(true);
                omassCtrl.startOutputPolling( sn, alwaysRestartPattern);
            }
            else if ( paraSize == 2 )
            {
                String mode = params[1];
                if ( mode.indexOf("slowUp") == 0)
                {
                    this.omassCtrl.setSlowSetMode(true);
                }
                else if ( mode.indexOf("direct") == 0)
                {
                    this.omassCtrl.setOpMode(0);
                    this.omassCtrl.setSlowSetMode(false);
                }
                else return false;

                omassCtrl.startOutputPolling( sn, alwaysRestartPattern);

            }
            else if ( paraSize == 3 )
            {
                String mode = params[1];
                int patternNo = parseIntSafe(params[2]);
                // parseIntSafe returns -1 for unparsable text, so this rejects non-numbers as well
                // as negatives.
                if ( patternNo < 0 ) throw new Exception("Omass API error! illegal parameter is found(" +url+")");

                if ( mode.indexOf("slowUp") == 0)
                {
                    this.omassCtrl.setSlowSetMode(true);
                    omassCtrl.startOutputPolling( sn, alwaysRestartPattern);
                }
                else if ( mode.indexOf("directNew") == 0)
                {
                    this.omassCtrl.setSlowSetMode(false);
                    omassCtrl.startOutputPolling( sn, alwaysRestartPattern);
                }
                else if ( mode.indexOf("direct") == 0)
                {
                    this.omassCtrl.setSlowSetMode(false);
                    // Pattern 1 just polls; any other number starts output with -1 for strength,
                    // frequency and width and with that pattern number.
                    if (patternNo == 1)
                    {
                        omassCtrl.startOutputPolling( sn, alwaysRestartPattern);
                    }
                    else
                    {
                        this.omassCtrl.setOpMode( 0 );
                        this.omassCtrl.startOutput( sn, -1, -1, -1, false, patternNo, alwaysRestartPattern);
                    }

                }
                else
                {
                    // An unknown mode still polls, keeping whatever slow mode was set before.
                    omassCtrl.startOutputPolling( sn, alwaysRestartPattern);
                }

            }
            else if ( paraSize == 6 )
            {
                // Example: 'start_10_5_3_direct_2' gives strength 10, frequency 5, width 3, slowUp
                // false and pattern 2. Each of the first three values must lie in 0 to 15.
                int strength = parseIntSafe(params[1]);
                if (  strength > 15 || strength < 0 ) throw new Exception("Omass API error! illegal parameter is found(" +url+")");
                int frequency = parseIntSafe(params[2]);
                if (  frequency > 15 || frequency < 0 ) throw new Exception("Omass API error! illegal parameter is found(" +url+")");
                int pulseWidth = parseIntSafe(params[3]);
                if (  pulseWidth > 15 || pulseWidth < 0 ) throw new Exception("Omass API error! illegal parameter is found(" +url+")");
                String mode = params[4];
                boolean slowUp;
                if ( mode.indexOf("slowUp") == 0)
                {
                    slowUp = true;
                }
                else if ( mode.indexOf("direct") == 0)
                {
                    this.omassCtrl.setOpMode(0);
                    slowUp = false;
                }
                else throw new Exception("Omass API error! illegal parameter is found(" + url+")");

                int patternNo = parseIntSafe(params[5]);
                if (    patternNo < 0 ) throw new Exception("Omass API error! illegal parameter is found(" +url+")");

                this.omassCtrl.setOpMode(0);
                this.omassCtrl.startOutput(sn, strength, frequency, pulseWidth, slowUp, patternNo, alwaysRestartPattern);
            }

            // Reached for every part count, so start commands with 4, 5 or more than 6 parts
            // report running without starting anything.
            apiListener.onFlag(true);
        }
        else if ( patterns.startsWith("opmode") )
        {
            this.checkParamCount(url, 2, paraSize);
            int newOpMode = parseIntSafe(params[1]);
            boolean restartRequired = false;
            // Only a running controller that switches to a different mode is stopped, and it
            // restarts with startOutput1905 after the switch.
            if (omassCtrl.isRunning() && newOpMode != omassCtrl.opMode)
            {
                omassCtrl.stopOutput( sn, alwaysRestartPattern);
                restartRequired = true;
            }

            switch (newOpMode)
            {
                case 0:
                    omassCtrl.setOpMode(0);
                    omassCtrl.setSlowSetMode(false);
                    break;
                case 1:
                    // With skipPatternCmds true, modes 1 and 3 leave the controller unchanged,
                    // although a running output is still stopped and restarted.
                    if(!skipPatternCmds) {
                        omassCtrl.setOpMode(1);
                        omassCtrl.setSlowSetMode(false);
                    }
                    break;
                case 2:
                    omassCtrl.setOpMode(2);
                    break;
                case 3:
                    if(!skipPatternCmds) {
                        omassCtrl.setOpMode(3);
                    }
                    break;
                default:
                    // An out-of-range mode throws after the stop above, so output stopped there is
                    // not restarted.
                    throw new Exception("Omass API error!!Opmode is out of bound(" + url+")");
            }


            if (restartRequired)
            {
                omassCtrl.startOutput1905( sn, alwaysRestartPattern);
            }
        }
        else if ( patterns.startsWith("pause") )
        {
            this.checkParamCount(url, 1, paraSize);
            // Stops output without calling onFlag, unlike stop.
            omassCtrl.stopOutput( sn, alwaysRestartPattern);
        }
        else if ( patterns.startsWith("stop") )
        {
            this.checkParamCount(url, 1, paraSize);
            if(ApiConfig.debugLog) Log.d(logTag, "OmassApi runUrlCmd  CP0:" + patterns);
            omassCtrl.stopOutput( sn, alwaysRestartPattern);
            if(ApiConfig.debugLog) Log.d(logTag, "OmassApi runUrlCmd  CP1:" + patterns);
            apiListener.onFlag(false);
            if(ApiConfig.debugLog) Log.d(logTag, "OmassApi runUrlCmd  CP2:" + patterns);
        }
        else if ( patterns.startsWith("pattern") )
        {
            // While pattern commands are skipped, the call succeeds without parsing anything.
            if(this.skipPatternCmds) return true;
            this.checkParamCountAny(url, paraSize, 2, 3);
            int patternType = parseIntSafe(params[1]);
            // Types 0 to 2 take exactly two parts. Types 254 and 255 need a third part holding the
            // user pattern; 254 restarts a running output with startOutput1905 and 255 with
            // polling.
            switch (patternType)
            {
                case 0:
                    this.checkParamCount(url, 2, paraSize);

                    omassCtrl.setPatternType(0);
                    if (omassCtrl.isRunning())
                    {
                        omassCtrl.stopOutput( sn, alwaysRestartPattern);
                        omassCtrl.startOutputPolling( sn, alwaysRestartPattern);
                    }
                    break;
                case 1:
                    this.checkParamCount(url, 2, paraSize);

                    omassCtrl.setPatternType(1);

                    if (omassCtrl.isRunning())
                    {
                        omassCtrl.stopOutput( sn, alwaysRestartPattern);
                        omassCtrl.startOutputPolling( sn, alwaysRestartPattern);
                    }
                    break;
                case 2:
                    this.checkParamCount(url, 2, paraSize);

                    omassCtrl.setPatternType(2);

                    if (omassCtrl.isRunning())
                    {
                        omassCtrl.stopOutput( sn, alwaysRestartPattern);
                        omassCtrl.startOutputPolling( sn, alwaysRestartPattern);
                    }
                    break;
                default:
                    switch (patternType)
                    {
                        case 254:
                            this.checkParamCount(url, 3, paraSize);
                            omassCtrl.setUserPattern(params[2]);
                            omassCtrl.setPatternType(patternType);
                            if (omassCtrl.isRunning())
                            {
                                omassCtrl.stopOutput( sn, alwaysRestartPattern);
                                omassCtrl.startOutput1905( sn, alwaysRestartPattern);
                            }
                            break;
                        case 255:
                            this.checkParamCount(url, 3, paraSize);
                            omassCtrl.setUserPattern(params[2]);
                            omassCtrl.setPatternType(patternType);
                            if (omassCtrl.isRunning())
                            {
                                omassCtrl.stopOutput( sn, alwaysRestartPattern);
                                omassCtrl.startOutputPolling( sn, alwaysRestartPattern);
                            }
                            break;
                        default:
                            throw new Exception("Omass API error!!Pattern type is out of bound(" + url+")");
                    }
            }
        }
        else if ( patterns.startsWith("custPat") )
        {
            if(this.skipPatternCmds) return true;
            this.checkParamCountAny(url, paraSize, 2, 3);
            int patternType = parseIntSafe(params[1]);
            // Only type 0 is accepted; it stores params[2] as user pattern type 254 but restarts
            // by polling, whereas pattern_254 restarts with startOutput1905.
            if (patternType == 0)
            {
                this.checkParamCount(url, 3, paraSize);
                omassCtrl.setUserPattern(params[2]);
                this.checkParamCount(url, 3, paraSize);
                omassCtrl.setPatternType(254);
                if (omassCtrl.isRunning())
                {
                    omassCtrl.stopOutput( sn, alwaysRestartPattern);
                    omassCtrl.startOutputPolling( sn, alwaysRestartPattern);
                }
            }
            else {
                throw new Exception("Omass API error!!Pattern type is out of bound(" + url+")");
            }
        }
        else if ( patterns.startsWith("dual") )
        {
            this.checkParamCount(url, 2, paraSize);
            // Lowercasing with Locale.ENGLISH keeps 'ON' and 'OFF' matching under locales with
            // different case rules.
            if (params[1].toLowerCase(Locale.ENGLISH).compareTo("on") == 0)
            {
                omassCtrl.setPolarity( sn, true, alwaysRestartPattern);
            }
            else if (params[1].toLowerCase(Locale.ENGLISH).compareTo("off") == 0)
            {
                omassCtrl.setPolarity( sn, false, alwaysRestartPattern);
            }
            else throw new Exception("Omass API error! illegal parameter is found(" + url+")");

        }
        else if ( patterns.startsWith("param1905") || patterns.startsWith("param") )
        {
            int SN;
            int str;
            int freq;
            int width;
            // Also covers param1905, since both start with 'param'. Takes 4 or 5 parts: strength 0
            // to 100, frequency 0 to 2000, width 0 to 32, then an optional direction tag.
            if ( paraSize != 4 && paraSize != 5 ) throw new Exception("oMass API exception!!"+"Parameter number is not correct."+"Cmd=" + url + " (Expect/Read):(_expSize" + paraSize + ")");
            str = parseIntSafe(params[1]);
            if (    str > 100 || str < 0 ) throw new Exception("Omass API error! illegal parameter is found(" + url+")");
            freq = parseIntSafe(params[2]);
            if (    freq > 2000 || freq < 0 ) throw new Exception("Omass API error! illegal parameter is found(" + url+")");
            width = parseIntSafe(params[3]);
            if (    width > 32 || width < 0 ) throw new Exception("Omass API error! illegal parameter is found(" + url+")");
            SN = 0;
            // A nonempty controller deviceTag overrides the fifth part and is used even when only
            // four parts are given.
            if ( paraSize == 5 || omassCtrl.deviceTag.length() > 0)
            {
                String devTag;
                if (omassCtrl.deviceTag.length() > 0)
                {
                    devTag = omassCtrl.deviceTag;
                    LogUtil.info("DBG_oMassDirection:" + devTag);
                }
                else
                {
                    devTag = params[4];
                }

                // Map the direction tag (X/L/R) to an output side; below version 1.06 both L and R use side 1
                try
                {
                    // getVersion gives 0 for 'N/A' or an unparsable version, so an unknown version
                    // takes the older mapping. With tag 'R', version 1.10 gives side 2 and 1.05
                    // gives side 1. A version of exactly '1.06' parses equal to 1.06F and takes
                    // the newer mapping.
                    float ver = this.getVersion();
                    if (ver < 1.06F)
                    {
                        if (!devTag.equals("X") && (devTag.equals("L") || devTag.equals("R")))
                        {
                            SN = 1;
                        }
                    }
                    else if (!devTag.equals("X"))
                    {
                        if (devTag.equals("L"))
                        {
                            SN = 1;
                        }
                        else if (devTag.equals("R"))
                        {
                            SN = 2;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }



            // Both the caller's sn and the computed side SN are passed; SN stays 0 when there is
            // neither a device tag nor a fifth part.
            this.omassCtrl.setOutputParams( sn, str, freq, width, SN, alwaysRestartPattern);
        } else if ( patterns.startsWith("str1905") )
        {
            this.checkParamCount(url, 2, paraSize);
            int sz = parseIntSafe(params[1]);
            // str1905 takes a count from 0 to 100, unlike str below, whose bound comes from the
            // size table.
            if (sz <= 100 && sz >= 0)
            {
                omassCtrl.setStrengthCount(sn, sz, alwaysRestartPattern);
            }
            else
            {
                throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
            }
        }
        else if ( patterns.startsWith("str") )
        {
            this.checkParamCount(url, 2, paraSize);
            int sz = parseIntSafe(params[1]);
            // Accepts 0 up to the last index of MassTables.sizeLevels.
            if (sz < MassTables.sizeLevels.length && sz >= 0)
            {
                omassCtrl.setStrength( sn, sz, alwaysRestartPattern);
            }
            else
            {
                throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
            }
        }
        else if ( patterns.startsWith("freq1905") )
        {
            this.checkParamCount(url, 2, paraSize);
            int sz = parseIntSafe(params[1]);
            if (sz <= 2000 && sz >= 0)
            {
                omassCtrl.setModeFrequency( sn, sz, alwaysRestartPattern);
            }
            else
            {
                throw new Exception("Omass API error! illegal parameter is found(" + url + ")");

            }
        }
        else if ( patterns.startsWith("freq") )
        {
            // Must stay after freq1905, which this prefix also matches; the plain form accepts
            // only 0 to 15.
            this.checkParamCount(url, 2, paraSize);
            int sz = parseIntSafe(params[1]);
            if (sz <= 15 && sz >= 0)
            {
                omassCtrl.setFrequency( sn, sz, alwaysRestartPattern);
            }
            else
            {
                throw new Exception("Omass API error! illegal parameter is found(" + url + ")");
            }
        }
        else if ( patterns.startsWith("width1905") )
        {
            this.checkParamCount(url, 2, paraSize);
            int sz = parseIntSafe(params[1]);
            if (sz <= 32 && sz >= 0)
            {
                // setPulseWidth takes no restart flag, unlike the width branch, which calls
                // setPulseWidthAndRun.
                omassCtrl.setPulseWidth( sn, sz);
            }
            else
            {
                throw new Exception("Omass API error! illegal parameter is found(" +url + ")");
            }
        }
        else if ( patterns.startsWith("width") )
        {
            this.checkParamCount(url, 2, paraSize);
            int sz = parseIntSafe(params[1]);
            if (sz <= 15 && sz >= 0)
            {
                omassCtrl.setPulseWidthAndRun( sn, sz, alwaysRestartPattern);
            }
            else
            {
                throw new Exception("Omass API error! illegal parameter is found(" +url + ")");
            }
        }
        else if ( patterns.startsWith("adjustParam") )
        {
            int vMin;
            int vMax;
            int vFine;
            // Uses Integer.parseInt directly, so a decimal such as '50.5' throws
            // NumberFormatException instead of being rounded as parseIntSafe would. With three
            // parts the fine value defaults to 100.
            if (paraSize == 3)
            {
                vMin = Integer.parseInt(params[1]);
                vMax = Integer.parseInt(params[2]);
                vFine=100;
            } else if (paraSize == 4){
                vMin = Integer.parseInt(params[1]);
                vMax = Integer.parseInt(params[2]);
                vFine = Integer.parseInt(params[3]);
            } else {
                return false;
            }


            // Min, max and fine must each lie in 5 to 100: 'adjustParam_20_80' passes with fine
            // 100, while 'adjustParam_2_80' throws.
            if(vMin <= 100 && vMin >= 5 ){
                if(vMax <= 100  && vMax >= 5){
                    if(vFine <= 100  && vFine >= 5){
                        this.omassCtrl.setVoltageScale(sn,vMin, vMax,vFine);
                    }else{
                        throw new Exception("Omass API error! illegal parameter is found(" +url + ")");
                    }
                }else{
                    throw new Exception("Omass API error! illegal parameter is found(" +url + ")");
                }
            } else {
                throw new Exception("Omass API error! illegal parameter is found(" +url + ")");
            }
        }
        else if ( patterns.startsWith("notice") )
        {
            this.checkParamCount(url, 1, paraSize);
            // The notice and settings commands only signal the response listener with codes 3 and
            // 4 and a null array.
            responseListener.onList(3, (String[])null);
        }
        else if ( patterns.startsWith("settings") )
        {
            this.checkParamCount(url, 1, paraSize);
            responseListener.onList(4, (String[])null);
        }
        if(ApiConfig.debugLog) Log.d(this.logTag, "OmassApi runUrlCmd end:" + patterns);
        return true;

    }

    /**
     * Parses the controller's certificate version string: 'N/A' or text that is not a float gives
     * 0.0f, and '1.06' gives 1.06f.
     */
    public float getVersion(){
        if ( omassCtrl.getCertVersion().equals("N/A") ) return 0.0f;
        try{
            float f = Float.parseFloat(omassCtrl.getCertVersion());
            return f;
        }catch (Exception e){
            e.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * Releases the controller's interface for sn; no level value is involved.
     */
    public void setLevel(int sn) {
        this.omassCtrl.releaseInterface(sn);
    }

    /**
     * Returns the raw certificate version string, the same one getVersion parses.
     */
    public String getStatus() {
        return this.omassCtrl.getCertVersion();
    }

    /**
     * Shuts down the controller's output; finalize makes the same call.
     */
    public void close(){
        this.omassCtrl.shutdownOutput();
    }

    public void sendPolling(){
        if(this.debug) Log.d(this.logTag, "OmassApi sendPolling ");
        this.omassCtrl.sendKeepAlive();
    }

    /**
     * Also shuts down output, so an object that was already closed calls shutdownOutput again if
     * it is finalized.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        this.omassCtrl.shutdownOutput();
    }

    /**
     * Makes the same onResume call as connect.
     */
    public void reset() {
        this.omassCtrl.onResume();
    }


}

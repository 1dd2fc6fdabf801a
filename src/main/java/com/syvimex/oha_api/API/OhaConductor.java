package com.syvimex.oha_api.API;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.syvimex.oha_api.BaseTask;
import com.syvimex.oha_api.LogUtil;
import com.syvimex.oha_api.API.control.FeedbackController;
import com.syvimex.oha_api.API.control.SampleSource;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.bluetooth.BluetoothOutputController;
import com.syvimex.oha_api.link.DeviceInterface;
import com.syvimex.oha_api.link.LinkController;
import com.syvimex.oha_api.oMass.ByteWriter;
import com.syvimex.oha_api.oMass.OmassCtrl;
import com.syvimex.oha_api.oMass.ResultCallback;
import com.syvimex.oha_api.utility.DataLogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OhaConductor
{
  private static int seqNo = 120;
  public static final byte[] stringReadCmds = { 1, 6 };
  public static final byte[] urlReadCmds = { 1, 3 };
  private String logTag = AppConfig.logTag;
  private boolean debugLog = false;
  private final String versionKey = "version";
  private final String vibrateKey = "oVibrate";
  private final String vibratorKey = "oVibrator";
  private final String titleKey = "title";
  private final String modelKey = "model";
  private final String soundKey = "sound";
  private final String loudnessKey = "loudness";
  private final String lightnessKey = "lightness";
  private final String audiofileKey = "audiofile";
  private final String alphaKey = "alpha";
  private final String thermoKey = "thermo";
  private final String reconnectKey = "reConnect";
  private final String cwKey = "cw";
  private final String crKey = "cr";
  private final String wcmdKey = "wcmd";
  private final String rcmdKey = "rcmd";
  private final String cxKey = "cx";
  private final String statusUiKey = "statusUI";
  private final String settingsKey = "settings";
  private ArrayList<Bundle> pendingCommands = new ArrayList<Bundle>();
  private final String iodirAKey = "iodirA";
  private final String iodirBKey = "iodirB";
  // Stand-in for an escaped "\:" while a command string is split on ':'
  private final String escapeMark = String.valueOf('\u0003');
  private final int threeCount = 3;
  private final int retSuccess = 0;
  private final int retNoDevice = -1;
  private final int retSeqMismatch = -2;
  private final int retFailStatus = -3;
  private final int retUnknown = -4;
  private boolean destroyed = false;
  private boolean pauseRequested = false;
  private boolean started = true;
  private boolean tempStopped = false;
  private String lastModelName = "";
  private float firmwareVersion = -1.0F;
  private String titleLine1 = "";
  private String titleLine2 = "";
  private FeedbackController soundController = null;
  private SampleSource soundCallback = null;
  private ParamList lastDevice = null;
  private String[] modelNameParts = new String[0];
  private final String paramErrorMsg = "OHA Api exception!!Parameter number is not correct.";
  private Intent pollingIntent = null;
  private ServiceConnection pollingConnection = null;
  private PollingService.LocalBinder pollingBinder = null;
  private PollingService pollingService = null;
  private ReplyListener eventListener = new ReplyListener()
  {
    public void onReply(String paramAnonymousString, String[] paramAnonymousArrayOfString)
    {
    }
  };
  private ApiCallback deviceListener = new ApiCallback()
  {
    public void onResult(int paramAnonymousInt) {}
    
    public void onResult(int paramAnonymousInt, String paramAnonymousString)
    {
    }
    
    public void onResult(int paramAnonymousInt, String paramAnonymousString1, String paramAnonymousString2, String paramAnonymousString3)
    {
    }
    
    public void onResult(int paramAnonymousInt, boolean paramAnonymousBoolean)
    {
    }
    
    public void onResult(String paramAnonymousString1, String paramAnonymousString2, String paramAnonymousString3)
    {
    }
    
    public void onResult(String paramAnonymousString1, String paramAnonymousString2, String paramAnonymousString3, String paramAnonymousString4, String paramAnonymousString5, String paramAnonymousString6)
    {
    }
  };
  private ListListener settingListener = new ListListener()
  {
    public void onList(int paramAnonymousInt, String[] paramAnonymousArrayOfString)
    {
    }
  };
  private ResultListener statusListener = new ResultListener()
  {
    public void onStatus(int paramAnonymousInt) {}
    
    public void onStatus(int paramAnonymousInt, String paramAnonymousString)
    {
    }
    
    public void onStatus(int paramAnonymousInt, String paramAnonymousString1, String paramAnonymousString2)
    {
    }
  };
  private CommandListener switchListener = new CommandListener()
  {
    public void onResult(int paramAnonymousInt, boolean paramAnonymousBoolean)
    {
    }
  };
  private StatusListener pollingListener = new StatusListener()
  {
    public void onConnect() {}
    
    public void onStatus(int paramAnonymousInt) {}
    
    public void onClose()
    {
      OhaConductor.this.pauseDevices();
    }
  };
  private String pendingUrl = "";
  private String pendingName = "";
  private UsbEventListener attachListener = new UsbEventListener()
  {
    public void onText(int paramAnonymousInt, String paramAnonymousString)
      throws Exception
    {
      LogUtil.info("OhaApi.detached(" + paramAnonymousInt + ", " + paramAnonymousString + ")");
      ParamList localParamList1 = findDeviceById(paramAnonymousInt);
      LogUtil.info("OhaApi.detached(modelName=" + localParamList1.key);
      if ((localParamList1.owner != null) && (localParamList1.owner.isPlugged())) {
        onSubDevPlugOut(paramAnonymousInt);
      }
      ParamList localParamList2 = findDeviceByName(paramAnonymousString);
      if (localParamList2 == null) {
        return;
      }
      onDevPlugOut(localParamList2.maxValue, true);
    }
    
    public void onBytes(int paramAnonymousInt, byte[] paramAnonymousArrayOfByte) {}
    
    public void onUsbData(UsbDevice paramAnonymousUsbDevice, UsbInterface paramAnonymousUsbInterface, UsbEndpoint paramAnonymousUsbEndpoint, byte[] paramAnonymousArrayOfByte)
    {
      paramAnonymousUsbDevice.getDeviceName();
      int i = paramAnonymousUsbInterface.getId();
      int j = paramAnonymousUsbEndpoint.getEndpointNumber();
      if ((i == 0) && (j == 1)) {
        onInterruptData(paramAnonymousUsbDevice.getDeviceId(), paramAnonymousArrayOfByte);
      }
    }
    
    public void onPair(String paramAnonymousString1, String paramAnonymousString2)
    {
      ParamList localParamList = findDeviceByName(paramAnonymousString1);
      if (localParamList == null) {
        return;
      }
      String[] arrayOfString = new String[] { "D" + String.valueOf(localParamList.maxValue), "S" + paramAnonymousString2 };
      try
      {
        eventListener.onReply("OHA_RunErr", arrayOfString);
        devices.remove(localParamList);
        return;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    
    public void onFlag(boolean paramAnonymousBoolean)
    {
      int i = 0;
      while (true)
      {
        if (i >= devices.size())
        {
          i = -1;
          break;
        }
        String str = devices.get(i).key;
        if ((str.indexOf("oMass") == 0) || (str.indexOf("oLaser") == 0)) {
          break;
        }
        i += 1;
      }
      if (i >= 0) {
        deviceListener.onResult(i, paramAnonymousBoolean);
      }
    }
    
    public void onError(int paramAnonymousInt, String paramAnonymousString)
    {
      seqNo = 120;
      try
      {
        onDeviceCertified(Byte.valueOf((byte)0), paramAnonymousInt, paramAnonymousString);
        return;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    
    public void onNotify(int paramAnonymousInt, String paramAnonymousString)
    {
      notifyCertErr();
      statusListener.onStatus(paramAnonymousInt, paramAnonymousString);
    }
  };
  private UsbEventListener usbListener = new UsbEventListener()
  {
    public void onText(int paramAnonymousInt, String paramAnonymousString)
    {
      onDevPlugOut(paramAnonymousInt, false);
    }
    
    public void onBytes(int paramAnonymousInt, byte[] paramAnonymousArrayOfByte)
    {
      onInterruptData(paramAnonymousInt, paramAnonymousArrayOfByte);
    }
    
    public void onUsbData(UsbDevice paramAnonymousUsbDevice, UsbInterface paramAnonymousUsbInterface, UsbEndpoint paramAnonymousUsbEndpoint, byte[] paramAnonymousArrayOfByte) {}
    
    public void onPair(String paramAnonymousString1, String paramAnonymousString2) {}
    
    public void onFlag(boolean paramAnonymousBoolean) {}
    
    public void onError(int paramAnonymousInt, String paramAnonymousString)
    {
      try
      {
        onDeviceCertified(Byte.valueOf((byte)1), paramAnonymousInt, paramAnonymousString);
        return;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    
    public void onNotify(int paramAnonymousInt, String paramAnonymousString)
    {
      notifyCertErr();
      deviceListener.onResult(paramAnonymousInt, paramAnonymousString);
      statusListener.onStatus(paramAnonymousInt, paramAnonymousString);
    }
  };
  protected String auxText = null;
  protected String auxLabel = null;
  protected String auxValue = null;
  protected int cachedDevId = -1;
  private Object lock = new Object();
  protected Thread workerThread = null;
  protected String statusText = "";
  private Thread tempThread = null;
  private final float tempRefLow = 7790.0F;
  private final float tempRefHigh = 64550.0F;
  private final float tempSpan = 58.6F;
  private float[] tempSamples = new float[0];
  private Runnable pollRunnable = new Runnable()
  {
    public void run()
    {
      Random localRandom = new Random();
      try
      {
        while (devices.size() > 0)
        {
          Thread.sleep(ApiConfig.timeoutMs);
          int i = 0;
          while (i < devices.size())
          {
            int j = devices.get(i).maxValue;
            if (isBluetoothDev(j)) {
              return;
            }
            byte[] arrayOfByte = { 24, 0, 0, 0, 0, 0, 0, 0 };
            synchronized (OmassCtrl.commLock)
            {
              if ((AppConfig.testMode) && (localRandom.nextInt(10) == 9)) {
                throw new Exception("TestPolling Error happen!!");
              }
              if (ApiConfig.debugLog) {
                Log.d(logTag, "_pollingRunnable OmassDeviceId :" + j + arrayOfByte);
              }
              try
              {
                sendOlinkCmd(j, arrayOfByte);
              }
              catch (Exception localException1)
              {
                if (ApiConfig.debugLog)
                {
                  Log.w(ApiConfig.waveformName, "send OHA_DevOff(" + j + ")");
                  mainHandler.post(new Runnable()
                  {
                    public void run()
                    {
                      Toast.makeText(appContext, "Polling error!!", 0).show();
                    }
                  });
                }
                deviceBus.setLevel(j);
                break;
              }
              i += 1;
            }
          }
        }
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
        return;
      }
      catch (Exception localException2)
      {
        localException2.printStackTrace();
      }
    }
  };
  private Thread pollThread = new Thread(pollRunnable);
  Semaphore readSemaphore = new Semaphore(0);
  private String softUrl = "";
  private boolean toggleFlag = false;
  private String lastDevModel = null;
  private Context appContext;
  private Handler mainHandler;
  private Object tempLock;
  private OhaConductor self;
  private Semaphore modelSemaphore;
  private DataLogManager utils;
  private ArrayList<ParamList> devices;
  private OmassApi2 deviceBus;
  private OmassApi wirelessHub;
  
  public OhaConductor(Context paramContext)
  {
    appContext = paramContext;
    mainHandler = new Handler(Looper.getMainLooper());
    tempLock = new Object();
    self = this;
    modelSemaphore = new Semaphore(0);
    if (debugLog) {
      Log.i(logTag, "OhaApi conductor()");
    }
    utils = new DataLogManager(paramContext);
    devices = new ArrayList<ParamList>();
    deviceBus = new OmassApi2(paramContext);
    deviceBus.setApiListener(attachListener);
    deviceBus.setListener(new ParamListener()
    {
      public void onParamsWritten(int paramAnonymousInt, String paramAnonymousString, ArrayList<String> paramAnonymousArrayList)
        throws Exception
      {
        int i = paramAnonymousString.indexOf("cust");
        if (i == 0)
        {
          String str = paramAnonymousString.substring("cust".length());
          for (int j = 0; j < paramAnonymousArrayList.size(); j++) {
            str = str + ":" + paramAnonymousArrayList.get(j);
          }
          byte[] arrayOfByte1 = { 1 };
          byte[] arrayOfByte2 = str.getBytes();
          writeCommand2(paramAnonymousInt, (byte)-1, arrayOfByte1, arrayOfByte2);
          return;
        }
        for (int k = 0; k < paramAnonymousArrayList.size(); k++) {
          paramAnonymousString = paramAnonymousString + "_" + paramAnonymousArrayList.get(k);
        }
        if (isBluetoothDev(paramAnonymousInt))
        {
          LogUtil.info("OhaApi _ohaBlueTooth.runUrlCmd cp0 :" + paramAnonymousString);
          wirelessHub.runUrl(paramAnonymousInt, paramAnonymousString);
          return;
        }
        deviceBus.runUrlCmd(paramAnonymousInt, paramAnonymousString, isOLinkAttached(paramAnonymousInt));
      }
      
      public void onCmdDone(int paramAnonymousInt, boolean paramAnonymousBoolean)
      {
        switchListener.onResult(paramAnonymousInt, paramAnonymousBoolean);
      }
    });
    deviceBus.setResponseListener(new ListListener()
    {
      public void onList(int paramAnonymousInt, String[] paramAnonymousArrayOfString)
      {
        settingListener.onList(paramAnonymousInt, paramAnonymousArrayOfString);
      }
    });
    deviceBus.setTransferListener(new ByteWriter()
    {
      public int writeBytes(int paramAnonymousInt, byte[] paramAnonymousArrayOfByte)
        throws Exception
      {
        LogUtil.info("OhaApi.oLinkCmdInterface.snedOlinkCmd(" + paramAnonymousInt + ", " + OhaConductor.toHexString(paramAnonymousArrayOfByte));
        ParamList localParamList = findDeviceById(paramAnonymousInt);
        if (localParamList == null) {
          throw new Exception("Fail Device ID(" + paramAnonymousInt + ")");
        }
        if (localParamList.owner == null) {
          throw new Exception("Error!! The oLink sub-device is not exist(" + paramAnonymousInt + ")");
        }
        long l = System.currentTimeMillis();
        localParamList.owner.sendCommand(paramAnonymousArrayOfByte);
        LogUtil.info("OhaApi.oLinkCmdInterface.sendOlinkCmd, t=" + (System.currentTimeMillis() - l));
        return 0;
      }
    });
    deviceBus.setEventListener(new ResultCallback()
    {
      public void onUploadResult(int paramAnonymousInt, String paramAnonymousString1, String paramAnonymousString2, boolean paramAnonymousBoolean1, boolean paramAnonymousBoolean2, boolean paramAnonymousBoolean3)
      {
        sendDeviceMsgEx(paramAnonymousInt, paramAnonymousString1, paramAnonymousString2, paramAnonymousBoolean1, paramAnonymousBoolean2, paramAnonymousBoolean3);
      }
    });
    deviceBus.addSetCmd("start");
    deviceBus.addGetCmd("stop");
    deviceBus.addGetCmd("pause");
    wirelessHub = new OmassApi(paramContext);
    wirelessHub.setListener(usbListener);
    wirelessHub.resume();
    AppPreferences.loadPreferences(paramContext);
    initPollingConnection();
    startPollingDefault();
  }
  
  private float trimmedMean(float[] paramArrayOfFloat, int paramInt)
  {
    int j = paramArrayOfFloat.length;
    int i = (int)(j * ((float)(paramInt - 1) / (paramInt * 2)));
    if (j == 4) {
      i = 1;
    }
    Arrays.sort(paramArrayOfFloat);
    int k = j - 2 * i;
    tempSamples = new float[k];
    float f = 0.0F;
    for (int m = i; m < j - i; m++)
    {
      f += paramArrayOfFloat[m];
      tempSamples[(m - i)] = paramArrayOfFloat[m];
    }
    return f / k;
  }
  
  private int findDeviceIndex(com.syvimex.OHA.PageInfo paramCommandInfo)
  {
    for (int i = 0; i < devices.size(); i++)
    {
      ParamList localParamList = devices.get(i);
      if ((ApiConfig.isRunning) && (ApiConfig.debugMode)) {
        return localParamList.maxValue;
      }
      if (compareDev(localParamList.label, localParamList.key, paramCommandInfo.configUrl, paramCommandInfo.modelName)) {
        return localParamList.maxValue;
      }
    }
    return -1;
  }
  
  private int checkResponse(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    int i = checksum(paramArrayOfByte2);
    if ((paramArrayOfByte1[2] & 0xFF) + (paramArrayOfByte1[3] & 0xFF) * 256 != i) {
      return -1;
    }
    if (!isSeqMatch(paramArrayOfByte1[1])) {
      return -2;
    }
    if (paramArrayOfByte1[0] == 53) {
      return 0;
    }
    if ((paramArrayOfByte1[0] & 0xFF) == 172) {
      return -3;
    }
    return -4;
  }
  
  private Bundle buildDeviceBundle(Byte paramByte, int paramInt)
  {
    Bundle localBundle = new Bundle();
    String str1 = "";
    String str2 = "";
    String str3 = "";
    String softUrlValue;
    String confUrlValue;
    if (ApiConfig.isLogging)
    {
      softUrlValue = softUrl;
      confUrlValue = softUrlValue.substring(0, softUrlValue.lastIndexOf("/") + 1) + "Config.html";
    }
    else
    {
      try
      {
        String devUrl;
        if (paramByte.byteValue() != 0)
        {
          devUrl = readSoftUrl(paramInt);
          str1 = readDevName(paramInt);
          str3 = readUuid(paramInt);
        }
        else
        {
          str1 = readModelName(paramInt);
          devUrl = readDevUrl(paramInt);
          str2 = deviceBus.getStatus();
          str3 = deviceBus.findPage(paramInt);
        }
        Bundle urlBundle = buildUrlBundle(str1, devUrl);
        softUrlValue = urlBundle.getString("KeySoftUrl");
        confUrlValue = urlBundle.getString("KeyConfUrl");
      }
      catch (Exception localException)
      {
        softUrlValue = "NA";
        confUrlValue = "NA";
      }
    }
    localBundle.putString("KeyModel", str1);
    localBundle.putString("KeySoftUrl", softUrlValue);
    localBundle.putString("KeyConfUrl", confUrlValue);
    localBundle.putString("KeyFwVersion", str2);
    localBundle.putString("KeyUuid", str3);
    return localBundle;
  }
  
  private Bundle buildUrlBundle(String paramString1, String paramString2)
  {
    String confUrlValue;
    String softUrlValue;
    if (paramString1.startsWith("&"))
    {
      softUrlValue = paramString2.trim().isEmpty() ? "api://bg/DM.html" : paramString2;
      String base;
      if ((AppConfig.omassEnabled) && (paramString1.contains("oMass")))
      {
        base = "http://devices.example/portal/api" + File.separator;
      }
      else
      {
        base = "http://devices.example/portal/api" + File.separator;
        if (AppConfig.retryEnabled)
        {
          String modelPrefix = paramString1.split(":")[0];
          base = "http://devices.example/portal/api" + File.separator;
        }
      }
      confUrlValue = (AppConfig.envFolderEnabled ? base + AppConfig.envName + "/" : base) + "Config.html";
    }
    else if (paramString2.indexOf(".html") == -1)
    {
      if (AppConfig.envFolderEnabled) {
        paramString2 = paramString2 + "/" + AppConfig.envName;
      }
      softUrlValue = paramString2 + "/default.html";
      confUrlValue = paramString2 + "/Config.html";
    }
    else
    {
      confUrlValue = paramString2.substring(0, paramString2.lastIndexOf("/")) + "/Config.html";
      softUrlValue = paramString2;
    }
    if ((!ApiConfig.checkEnabled) || (paramString2.compareToIgnoreCase(AppConfig.serverUrl) != 0))
    {
      if (paramString2.compareToIgnoreCase(AppConfig.partnerUrl) == 0)
      {
        String str = AppConfig.partnerAltUrl;
        softUrlValue = str + "/default.html";
        confUrlValue = str + "/Config.html";
      }
      else if (paramString2.compareToIgnoreCase("NA") != 0)
      {
        if (OmassCtrl.legacyTable)
        {
          softUrlValue = "http://partner.example/portal/mask/Test/default.html";
          confUrlValue = "http://partner.example/portal/mask/Test/Config.html";
        }
      }
      else
      {
        softUrlValue = "NA";
        confUrlValue = "NA";
      }
    }
    else
    {
      softUrlValue = "NA";
      confUrlValue = "NA";
    }
    Bundle localBundle = new Bundle();
    localBundle.putString("KeyConfUrl", confUrlValue);
    localBundle.putString("KeySoftUrl", softUrlValue);
    return localBundle;
  }
  
  private ParamList findDeviceByName(String paramString)
  {
    for (int i = 0; i < devices.size(); i++)
    {
      String str = devices.get(i).key;
      if (paramString.compareTo("?") == 0 ? str.compareTo(lastModelName) == 0 : str.compareTo(paramString) == 0) {
        return devices.get(i);
      }
    }
    return null;
  }
  
  private void writeCommand2(int paramInt, byte paramByte, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
    throws Exception
  {
    byte[] arrayOfByte1 = new byte[paramArrayOfByte2.length + 8];
    byte[] arrayOfByte2 = buildHeader(paramByte, paramArrayOfByte1);
    System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 0, arrayOfByte2.length);
    System.arraycopy(paramArrayOfByte2, 0, arrayOfByte1, arrayOfByte2.length, paramArrayOfByte2.length);
    String str = String.format("writeCommand(%d,%d,%s,%s)", new Object[] { Integer.valueOf(paramInt), Byte.valueOf(paramByte), Arrays.toString(arrayOfByte2), Arrays.toString(arrayOfByte1) });
    if (isBluetoothDev(paramInt))
    {
      synchronized (BluetoothOutputController.outputLock)
      {
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, String.format("Bluetooth : writeCommand Begin", new Object[0]));
        }
        try
        {
          sendOlinkCmd(paramInt, arrayOfByte1);
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, String.format("Bluetooth : writeCommand wait done ", new Object[0]));
        }
      }
      return;
    }
    int retry = 0;
    int done = 0;
    while (done == 0)
    {
      if (retry > 3)
      {
        sendDeviceMsg(paramInt, ApiConfig.keyExtra, "OhaApi.writeCommand exception, retry time-out(3)", false, false);
        throw new Exception("OhaApi.writeCommand exception, retry time-out(3)");
      }
      sendDeviceMsg(paramInt, ApiConfig.keyCmd, str, false, false);
      if (isOLinkAttached(paramInt))
      {
        findDeviceById(paramInt).owner.sendCommand(arrayOfByte1);
        return;
      }
      byte[] arrayOfByte3;
      synchronized (OmassCtrl.commLock)
      {
        sendOlinkCmd(paramInt, arrayOfByte1);
        arrayOfByte3 = readBytes(paramInt, 8);
      }
      int result = checkResponse(arrayOfByte3, paramArrayOfByte2);
      if (result == 0)
      {
        sendDeviceMsg(paramInt, ApiConfig.keyResponse, "USB Write OK", false, false);
        done = 1;
      }
      else if (result == -2)
      {
        setCommandDelay(paramInt, seqNo);
        sendDeviceMsg(paramInt, ApiConfig.keyResponse, "USB Write Fail", false, false);
      }
      retry++;
    }
  }
  
  private void writeCommandRaw2(int paramInt, byte paramByte, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, boolean paramBoolean)
    throws Exception
  {
    byte[] arrayOfByte1 = new byte[paramArrayOfByte2.length + 8];
    byte[] arrayOfByte2 = buildHeader(paramByte, paramArrayOfByte1);
    System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 0, arrayOfByte2.length);
    System.arraycopy(paramArrayOfByte2, 0, arrayOfByte1, arrayOfByte2.length, paramArrayOfByte2.length);
    LogUtil.info("writeCommandRaw(_deviceId=" + paramInt + ", _writeMsg=" + toHexString(arrayOfByte1) + ", _isForOlink=" + paramBoolean + ")");
    String str = String.format("writeCommandRaw(%d,%d,%s,%s)", new Object[] { Integer.valueOf(paramInt), Byte.valueOf(paramByte), Arrays.toString(arrayOfByte2), Arrays.toString(arrayOfByte1) });
    if (ApiConfig.debugLog) {
      Log.d(logTag, str);
    }
    if (isBluetoothDev(paramInt))
    {
      synchronized (BluetoothOutputController.outputLock)
      {
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, String.format("Bluetooth : writeCommand Begin", new Object[0]));
        }
        try
        {
          sendOlinkCmd(paramInt, arrayOfByte1);
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, String.format("Bluetooth : writeCommand wait done ", new Object[0]));
        }
      }
      return;
    }
    for (int retry = 0; retry <= 3; retry++)
    {
      sendDeviceMsg(paramInt, ApiConfig.keyCmd, str, false, false);
      byte[] arrayOfByte3;
      try
      {
        LogUtil.info("OhaApi.writeCommandRaw cp1, _wData=" + toHexString(paramArrayOfByte2) + ", _isForOlink=" + paramBoolean);
        if ((isOLinkAttached(paramInt)) && (paramBoolean))
        {
          ParamList localParamList = findDeviceById(paramInt);
          LogUtil.info("OhaApi.writeCommandRaw cp2a");
          localParamList.owner.sendCommand(arrayOfByte1);
          LogUtil.info("OhaApi.writeCommandRaw cp2b");
          return;
        }
        LogUtil.info("OhaApi.writeCommandRaw cp3a");
        synchronized (OmassCtrl.commLock)
        {
          LogUtil.info("OhaApi.writeCommandRaw cp3b");
          sendOlinkCmd(paramInt, arrayOfByte1);
          LogUtil.info("OhaApi.writeCommandRaw cp3b1");
          arrayOfByte3 = readBytes(paramInt, 8);
          LogUtil.info("OhaApi.writeCommandRaw cp3c");
        }
        LogUtil.info("OhaApi.writeCommandRaw normal quit sync(OmassCtrl._usbSyncObj), _cmdNo=" + (int)paramByte);
      }
      catch (Exception localException)
      {
        LogUtil.info("OhaApi.writeCommandRaw exception quit sync(OmassCtrl._usbSyncObj), _cmdNo=" + (int)paramByte);
        throw localException;
      }
      int result = checkReadResponse(arrayOfByte3, paramArrayOfByte2);
      if (result == 0)
      {
        sendDeviceMsg(paramInt, ApiConfig.keyResponse, "USB Write OK", false, false);
        return;
      }
      if (result == -2)
      {
        setCommandDelay(paramInt, seqNo);
        sendDeviceMsg(paramInt, ApiConfig.keyResponse, "USB Write Fail", false, false);
        if (ApiConfig.debugLog) {
          Log.e(logTag, "USB Write Fail Retry count =(" + retry + ") sleep 100ms begin");
        }
        Thread.sleep(10L);
      }
    }
    sendDeviceMsg(paramInt, ApiConfig.keyExtra, "OhaApi.writeCommandRaw exception, retry time-out(3)", false, false);
    if (ApiConfig.debugLog) {
      Log.e(logTag, "OhaApi.writeCommandRaw exception, retry time-out(3)");
    }
    throw new Exception("OhaApi.writeCommandRaw exception, retry time-out(3)");
  }
  
  private void setCommandDelay(int paramInt1, int paramInt2)
    throws Exception
  {
    writeCommandTyped(paramInt1, (byte)1, new byte[] { -16, (byte)paramInt2 }, new byte[0]);
  }
  
  private void runGeneralCmd(int paramInt, String paramString, boolean paramBoolean)
    throws Exception
  {
    int i = 0;
    while (true)
    {
      if (i >= devices.size())
      {
        i = -1;
        break;
      }
      if (devices.get(i).maxValue == paramInt) {
        break;
      }
      i++;
    }
    if (i < 0) {
      return;
    }
    ParamList localParamList = devices.get(i);
    if (i < devices.size())
    {
      String str = localParamList.key;
      if (paramString.indexOf("G:") == 0)
      {
        runGeneralCmdWr(localParamList.maxValue, paramString.substring(2), paramBoolean);
        return;
      }
      if ((str.compareTo("oMass") != 0) && (str.compareTo("oLaser") != 0))
      {
        if (str.compareTo("oThermo") == 0)
        {
          runThermo(i, paramString, paramBoolean);
          return;
        }
        if (str.compareTo("oAcupuncture") == 0)
        {
          runAcuCmd(i, paramString, paramBoolean);
          return;
        }
        runDeviceCmd(i, paramString, paramBoolean);
        return;
      }
      runCmd(localParamList.maxValue, paramString, paramBoolean);
    }
  }
  
  private void sendRawBytes(int paramInt, byte[] paramArrayOfByte, boolean paramBoolean)
    throws Exception
  {
    byte[] arrayOfByte = { 0 };
    if (paramBoolean)
    {
      Bundle localBundle = new Bundle();
      localBundle.putInt("CmdType", 2);
      localBundle.putInt("DeviceId", paramInt);
      localBundle.putByteArray("Data", paramArrayOfByte);
      queueBundle(localBundle);
      return;
    }
    writeCommandRaw2(paramInt, (byte)-1, arrayOfByte, paramArrayOfByte, true);
  }
  
  private void queueBundle(Bundle paramBundle)
  {
    pendingCommands.add(paramBundle);
  }
  
  private void onDeviceCertified(Byte paramByte, int paramInt, String paramString)
  {
    ParamList localParamList = new ParamList();
    Bundle localBundle;
    if ((!ApiConfig.autoStart) || ((paramByte.byteValue() == 0) && (paramString.compareTo("?") != 0))) {
      localBundle = buildDefaultBundle(paramString);
    } else {
      localBundle = buildDeviceBundle(paramByte, paramInt);
    }
    localParamList.key = localBundle.getString("KeyModel");
    LogUtil.info("OhaApi.deviceCertified(), ModelName=" + localParamList.key);
    lastModelName = localParamList.key;
    localParamList.label = localBundle.getString("KeyConfUrl");
    localParamList.description = localBundle.getString("KeySoftUrl");
    localParamList.unit = localBundle.getString("KeyUuid");
    localParamList.hint = localBundle.getString("KeyFwVersion");
    localParamList.maxValue = paramInt;
    localParamList.minValue = paramByte.byteValue();
    lastDevice = localParamList;
    if (mergeDevice(localParamList))
    {
      if (ApiConfig.debugLog) {
        mainHandler.post(new Runnable()
        {
          public void run()
          {
            Toast.makeText(appContext, "have same dev plugin", 0).show();
          }
        });
      }
      return;
    }
    if (isOLinkDevice(localParamList.key)) {
      localParamList.owner = new LinkController(localParamList.maxValue, new DeviceInterface()
      {
        public void subDevPlugOut(int paramAnonymousInt)
          throws Exception
        {
          LogUtil.info("OhaApi.deviceCertified.OLinkInterface.subDevPlugOut(" + paramAnonymousInt + ")");
          onSubDevPlugOut(paramAnonymousInt);
        }
        
        public void subDevPlugIn(int paramAnonymousInt, String paramAnonymousString1, String paramAnonymousString2)
          throws Exception
        {
          LogUtil.info("OhaApi.deviceCertified.OLinkInterface.subDevPlugIn(" + paramAnonymousInt + ", " + paramAnonymousString1 + ", " + paramAnonymousString2 + ")");
          ParamList localParamList = findDeviceById(paramAnonymousInt);
          String str1 = localParamList.key;
          String str2 = localParamList.description;
          String str3 = localParamList.label;
          Bundle localBundle = buildUrlBundle(paramAnonymousString1, paramAnonymousString2);
          String str4 = localBundle.getString("KeySoftUrl");
          String str5 = localBundle.getString("KeyConfUrl");
          if (paramAnonymousString1.startsWith("&"))
          {
            String str6 = paramAnonymousString1.split(":")[0].substring(1);
            str5 = (AppConfig.envFolderEnabled ? "http://devices.example/portal/api" + File.separator + "Test" : "http://devices.example/portal/api") + File.separator + str6 + File.separator + "Config.html";
            LogUtil.info("OhaApi.subDevPlugIn, _newConfigUrl=" + str5);
          }
          deviceListener.onResult(str1, str2, str3, paramAnonymousString1, str4, str5);
        }
        
        public void sendFrame(int paramAnonymousInt, byte[] paramAnonymousArrayOfByte)
          throws Exception
        {
          writeCommandTyped(paramAnonymousInt, (byte)-1, new byte[] { 0 }, paramAnonymousArrayOfByte);
        }
        
        public byte[] transact(byte paramAnonymousByte, byte[] paramAnonymousArrayOfByte)
        {
          return buildHeaderEx(paramAnonymousByte, paramAnonymousArrayOfByte, true);
        }
      });
    }
    devices.add(localParamList);
    synchronized (this)
    {
      new Thread(new Runnable()
      {
        public void run()
        {
          deviceListener.onResult(lastDevice.maxValue, lastDevice.key, lastDevice.label, lastDevice.description);
          String str = lastDevice.description.startsWith("file://") ? "" : lastDevice.description;
          statusListener.onStatus(lastDevice.maxValue, lastDevice.key, str);
        }
      }).start();
    }
    try
    {
      if (pollingBinder != null)
      {
        pollingBinder.setPollRate(deviceBus.getVersion());
        return;
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  private void checkParamCount(String paramString, int paramInt1, int paramInt2)
    throws Exception
  {
    if (paramInt1 != paramInt2) {
      throw new Exception("OHA Api exception!!Parameter number is not correct." + String.format("Cmd='%s', (Expect/Read):(_expSize/%d)", new Object[] { paramString, Integer.valueOf(paramInt1) }));
    }
  }
  
  private static void appendHex(StringBuffer paramStringBuffer, byte paramByte)
  {
    paramStringBuffer.append("0123456789ABCDEF".charAt(paramByte >> 4 & 0xF));
    paramStringBuffer.append("0123456789ABCDEF".charAt(paramByte & 0xF));
  }
  
  private boolean isSeqMatch(byte paramByte)
  {
    return seqNo == (paramByte & 0xFF);
  }
  
  private byte[] buildHeader(byte paramByte, byte[] paramArrayOfByte)
  {
    return buildHeaderEx(paramByte, paramArrayOfByte, true);
  }
  
  private byte[] buildHeaderEx(byte paramByte, byte[] paramArrayOfByte, boolean paramBoolean)
  {
    byte[] arrayOfByte = new byte[8];
    arrayOfByte[0] = paramByte;
    for (int i = 0; i < 3; i++)
    {
      if (i < paramArrayOfByte.length) {
        arrayOfByte[(i + 1)] = paramArrayOfByte[i];
      } else {
        arrayOfByte[(i + 1)] = 0;
      }
    }
    if (paramBoolean)
    {
      arrayOfByte[4] = 0;
      arrayOfByte[5] = 0;
      arrayOfByte[6] = 0;
      arrayOfByte[7] = 0;
    }
    else
    {
      arrayOfByte[4] = ((byte)seqNo);
      Random localRandom = new Random();
      arrayOfByte[5] = ((byte)localRandom.nextInt(256));
      arrayOfByte[6] = ((byte)localRandom.nextInt(256));
      arrayOfByte[7] = ((byte)localRandom.nextInt(256));
    }
    advanceSeq();
    return arrayOfByte;
  }
  
  private byte[] readCommand2(int paramInt1, byte paramByte, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt2)
    throws Exception
  {
    byte[] arrayOfByte3 = new byte[8];
    byte[] arrayOfByte2 = buildHeader(paramByte, paramArrayOfByte1);
    byte[] arrayOfByte1 = new byte[paramInt2];
    byte[] arrayOfByte4 = new byte[16];
    System.arraycopy(arrayOfByte2, 0, arrayOfByte4, 0, 8);
    System.arraycopy(paramArrayOfByte2, 0, arrayOfByte4, 8, paramArrayOfByte2.length);
    int i = paramInt2 % 8;
    int padded = i == 0 ? paramInt2 : paramInt2 + 8 - i;
    String str = String.format("readCommandRaw(%d,%d,%s)", new Object[] { Integer.valueOf(paramInt1), Byte.valueOf(paramByte), Arrays.toString(arrayOfByte2) });
    sendDeviceMsg(paramInt1, ApiConfig.keyCmd, str, false, false);
    if (isBluetoothDev(paramInt1))
    {
      synchronized (BluetoothOutputController.outputLock)
      {
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, "Bluetooth : readCommand : start");
        }
        BluetoothReadTask readTask = new BluetoothReadTask(paramInt1, arrayOfByte2, arrayOfByte1)
        {
          public void run()
          {
            try
            {
              byte[] reply = sendOlinkRead(deviceId, command);
              System.arraycopy(reply, 0, readData, 0, Math.min(reply.length, readData.length));
              done = true;
            }
            catch (Exception localException)
            {
              localException.printStackTrace();
            }
            finally
            {
              readSemaphore.release();
            }
          }
        };
        new Thread(readTask).start();
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, String.format("Bluetooth : readCommand wait begin", new Object[0]));
        }
        readSemaphore.acquire();
        if (!readTask.done) {
          throw new Exception("Bluetooth read command fail(" + paramInt1 + ")");
        }
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, String.format("Bluetooth : readCommand wait done ", new Object[0]));
        }
      }
      if (ApiConfig.debugLog) {
        Log.i(ApiConfig.waveformName, "readCommand : trRead end2");
      }
    }
    else
    {
      byte[] arrayOfByte5;
      boolean checkStatus = true;
      if (isOLinkAttached(paramInt1))
      {
        arrayOfByte5 = findDeviceById(paramInt1).owner.sendCommand(arrayOfByte4);
        System.arraycopy(arrayOfByte5, 0, arrayOfByte1, 0, Math.min(arrayOfByte5.length, paramInt2));
        checkStatus = false;
      }
      else
      {
        synchronized (OmassCtrl.commLock)
        {
          sendOlinkCmd(paramInt1, arrayOfByte4);
          arrayOfByte5 = readBytes(paramInt1, padded + 8);
        }
      }
      if (checkStatus)
      {
        System.arraycopy(arrayOfByte5, 0, arrayOfByte1, 0, paramInt2);
        System.arraycopy(arrayOfByte5, arrayOfByte5.length - 8, arrayOfByte3, 0, 8);
        checkStatusByte(paramInt1, arrayOfByte3);
      }
    }
    if (arrayOfByte1 != null) {
      sendDeviceMsg(paramInt1, ApiConfig.keyResponse, Arrays.toString(arrayOfByte1), false, false);
    }
    return arrayOfByte1;
  }
  
  private float decodeTemperature(byte[] paramArrayOfByte)
  {
    int i = ((paramArrayOfByte[0] & 0xFF) << 9) + ((paramArrayOfByte[1] & 0xFF) << 1) + ((paramArrayOfByte[2] & 0x80) >> 7);
    return 25.0F + (float)((((paramArrayOfByte[2] & 0x7F) << 7) + ((paramArrayOfByte[3] & 0xFF) >> 1) - 7790.0F) / 90.0D) + (i - 64550.0F) / 58.6F;
  }
  
  private int checkReadResponse(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    int i = checksum(paramArrayOfByte2);
    if ((paramArrayOfByte1[2] & 0xFF) + (paramArrayOfByte1[3] & 0xFF) * 256 != i) {
      return -1;
    }
    if (paramArrayOfByte1[0] == 53) {
      return 0;
    }
    if ((paramArrayOfByte1[0] & 0xFF) == 172) {
      return -3;
    }
    return -4;
  }
  
  private Bundle buildDefaultBundle(String paramString)
  {
    String str;
    if (paramString.indexOf("oMass") == 0)
    {
      if ((ApiConfig.autoReconnect) && (!Locale.getDefault().equals(Locale.KOREA)) && (paramString.compareTo("oMassOld") != 0)) {
        str = AppConfig.massUrl;
      } else {
        str = "NA";
      }
    }
    else if (paramString.indexOf("oLaser") != 0)
    {
      if (paramString.compareTo("oThermo") == 0) {
        str = AppConfig.thermoUrl;
      } else {
        str = AppConfig.baseUrl;
      }
    }
    else if (ApiConfig.autoPoll)
    {
      if (paramString.compareTo("oLaserTGI") == 0) {
        str = AppConfig.tgiUrl;
      } else {
        str = AppConfig.laserUrl;
      }
    }
    else
    {
      str = "NA";
    }
    if ((AppConfig.envFolderEnabled) && (str.compareTo("NA") != 0)) {
      str = str + "/" + AppConfig.envName;
    }
    Bundle localBundle = new Bundle();
    localBundle.putString("KeySoftUrl", ApiConfig.isLogging ? softUrl : str.compareTo("NA") == 0 ? "NA" : str + "/default.html");
    localBundle.putString("KeyConfUrl", str.compareTo("NA") == 0 ? "NA" : str + "/Config.html");
    localBundle.putString("KeyModel", paramString);
    return localBundle;
  }
  
  private void writeCommandTyped(int paramInt, byte paramByte, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
    throws Exception
  {
    writeCommandRaw2(paramInt, paramByte, paramArrayOfByte1, paramArrayOfByte2, false);
  }
  
  private void setVibrateMode(int paramInt1, int paramInt2)
    throws Exception
  {
    byte[] arrayOfByte = new byte[16];
    arrayOfByte[0] = 1;
    arrayOfByte[1] = 0;
    switch (paramInt2)
    {
    case 0: 
      arrayOfByte[2] = 7;
      arrayOfByte[3] = 0;
      arrayOfByte[4] = 15;
      arrayOfByte[5] = 0;
      arrayOfByte[6] = 0;
      arrayOfByte[7] = 0;
      arrayOfByte[8] = -1;
      arrayOfByte[9] = 0;
      break;
    case 1: 
      arrayOfByte[2] = 15;
      arrayOfByte[3] = 0;
      arrayOfByte[4] = 7;
      arrayOfByte[5] = 0;
      arrayOfByte[6] = 0;
      arrayOfByte[7] = 0;
      arrayOfByte[8] = 0;
      arrayOfByte[9] = 0;
      break;
    case 2: 
      arrayOfByte[2] = -1;
      arrayOfByte[3] = 0;
      arrayOfByte[4] = 0;
      arrayOfByte[5] = 0;
      arrayOfByte[6] = 0;
      arrayOfByte[7] = 0;
      arrayOfByte[8] = 0;
      arrayOfByte[9] = 0;
      break;
    default: 
      break;
    }
    writeRaw(paramInt1, arrayOfByte);
  }
  
  private void runGeneralCmdWr(int paramInt, String paramString, boolean paramBoolean)
    throws Exception
  {
    if (paramString.contains("\\:")) {
      paramString = paramString.replace("\\:", escapeMark);
    }
    String[] arrayOfString = paramString.split(":");
    if (LinkController.hexMode)
    {
      byte[] arrayOfByte2 = new byte[arrayOfString.length];
      for (int k = 0; k < arrayOfString.length; k++) {
        arrayOfByte2[k] = ((byte)Integer.parseInt(arrayOfString[k], 16));
      }
      if (isOLinkAttached(paramInt))
      {
        findDeviceById(paramInt).owner.sendCommand(arrayOfByte2);
        return;
      }
    }
    for (int k = 0; k < arrayOfString.length; k++) {
      if (arrayOfString[k].contains(escapeMark)) {
        arrayOfString[k] = arrayOfString[k].replace(escapeMark, ":");
      }
    }
    byte[] arrayOfByte1 = new byte[56];
    if (arrayOfString.length < 2) {
      throw new Exception("runGernalCmdWr error!!illegal format:(cmd/scmd lacks), cmd=(" + paramString + ")");
    }
    if ((!arrayOfString[0].matches("[0-9,A-Z]{1,2}")) || (!arrayOfString[1].matches("[0-9,A-Z]{1,2}"))) {
      throw new Exception("runGernalCmdWr error!!illegal format(cmd/scmd format is in-correct), cmd=(" + paramString + ")");
    }
    arrayOfByte1[0] = ((byte)(Integer.parseInt(arrayOfString[0], 16) & 0xFF));
    arrayOfByte1[1] = ((byte)(Integer.parseInt(arrayOfString[1], 16) & 0xFF));
    int j = 2;
    for (int n = 2; n < arrayOfString.length; n++)
    {
      String str1 = arrayOfString[n];
      if (str1.length() < 2) {
        throw new Exception("runGernalCmdWr error!!illegal format:(parameter length too short), param=(" + str1 + ")");
      }
      String str2 = str1.substring(0, 2);
      if (!str2.matches("[S,H,D,U,F][,]")) {
        throw new Exception("runGernalCmdWr error!!illegal format:(Unknown data type), type=(" + str2 + ")");
      }
      String str3 = str1.substring(2);
      try
      {
        char c = str2.charAt(0);
        if (c != 'D')
        {
          if (c == 'H')
          {
            int i1 = Integer.parseInt(str3, 16);
            int i2 = j + 1;
            arrayOfByte1[j] = ((byte)(i1 & 0xFF));
            if (i2 >= 56) {
              throw new Exception("Usb buffer is out of bound");
            }
            j = i2;
            continue;
          }
          if (c == 'S')
          {
            if (j >= 56 - str3.length()) {
              throw new Exception("Usb buffer is out of bound");
            }
            for (int i3 = 0; i3 < str3.length(); i3++)
            {
              arrayOfByte1[j] = ((byte)str3.charAt(i3));
              j++;
            }
            continue;
          }
          if (c != 'U') {
            continue;
          }
        }
        int i4 = Integer.parseInt(str3);
        if (j >= 54) {
          throw new Exception("Usb buffer is out of bound");
        }
        arrayOfByte1[j++] = ((byte)(i4 & 0xFF));
        arrayOfByte1[j++] = ((byte)(i4 >> 8 & 0xFF));
      }
      catch (Exception localException)
      {
        throw new Exception("runGernalCmdWr error!!illegal format:(" + localException.getMessage() + "), data=(" + str3 + ")");
      }
    }
    j += 7;
    byte[] arrayOfByte3 = Arrays.copyOf(arrayOfByte1, j / 8 * 8);
    if ((AppConfig.fileLogging) && (arrayOfByte3[0] == 1) && (arrayOfByte3[1] == -15))
    {
      writeDevUrlH(paramInt, new String(arrayOfByte3).substring(3));
      writeModelName(paramInt, "oMass");
      return;
    }
    sendRawBytes(paramInt, arrayOfByte3, paramBoolean);
  }
  
  private void checkStatusByte(int paramInt, byte[] paramArrayOfByte)
    throws Exception
  {
    if (paramArrayOfByte[0] == 53)
    {
      sendDeviceMsg(paramInt, ApiConfig.keyResponse, "Pass", false, false);
      return;
    }
    if ((paramArrayOfByte[0] & 0xFF) == 172)
    {
      sendDeviceMsg(paramInt, ApiConfig.keyExtra, "OHA Read command fail!!", false, false);
      throw new Exception("OHA Read command fail!!");
    }
    String str = String.format("Read command Status return value fail(%h)", new Object[] { Integer.valueOf(paramArrayOfByte[0] & 0xFF) });
    sendDeviceMsg(paramInt, ApiConfig.keyExtra, str, false, false);
    throw new Exception(str);
  }
  
  private void dispatchBundle(Bundle paramBundle)
  {
    switch (paramBundle.getInt("CmdType"))
    {
    case 1: 
      runDeviceCmd(paramBundle.getInt("DevIdx"), paramBundle.getString("CmdStr"), false);
      return;
    case 2: 
      int i = paramBundle.getInt("DeviceId");
      byte[] arrayOfByte = paramBundle.getByteArray("Data");
      try
      {
        writeRaw(i, arrayOfByte);
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      return;
    case 3: 
      runCmd(paramBundle.getInt("DeviceId"), paramBundle.getString("CmdStr"), false);
      return;
    case 4: 
      runThermo(paramBundle.getInt("DevIdx"), paramBundle.getString("CmdStr"), false);
      return;
    case 5: 
      runAcuCmd(paramBundle.getInt("DevIdx"), paramBundle.getString("CmdStr"), false);
      return;
    default: 
      return;
    }
  }
  
  private int checkReadStatus(byte[] paramArrayOfByte)
  {
    if (!isSeqMatch(paramArrayOfByte[1])) {
      return retSeqMismatch;
    }
    if (paramArrayOfByte[0] == 53) {
      return retSuccess;
    }
    if ((paramArrayOfByte[0] & 0xFF) == 172) {
      return retFailStatus;
    }
    return retUnknown;
  }
  
  private void readCommandInto(int paramInt, byte paramByte, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
    throws Exception
  {
    byte[] arrayOfByte2 = new byte[8];
    byte[] arrayOfByte1 = buildHeader(paramByte, paramArrayOfByte1);
    int length = paramArrayOfByte2.length;
    String str = String.format("readCommand(%d,%d,%s)", new Object[] { Integer.valueOf(paramInt), Byte.valueOf(paramByte), Arrays.toString(arrayOfByte1) });
    sendDeviceMsg(paramInt, ApiConfig.keyCmd, str, false, false);
    if (isBluetoothDev(paramInt))
    {
      synchronized (BluetoothOutputController.outputLock)
      {
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, "Bluetooth : readCommand : start");
        }
        new Thread(new BluetoothReadTask(paramInt, arrayOfByte1, paramArrayOfByte2)
        {
          public void run()
          {
            try
            {
              byte[] reply = sendOlinkRead(deviceId, command);
              System.arraycopy(reply, 0, readData, 0, Math.min(reply.length, readData.length));
              done = true;
            }
            catch (Exception localException)
            {
              localException.printStackTrace();
            }
            finally
            {
              readSemaphore.release();
            }
          }
        }).start();
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, String.format("Bluetooth : readCommand wait begin", new Object[0]));
        }
        readSemaphore.acquire();
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, String.format("Bluetooth : readCommand wait done ", new Object[0]));
        }
      }
      if (ApiConfig.debugLog) {
        Log.i(ApiConfig.waveformName, "readCommand : trRead end2");
      }
      return;
    }
    int retry = 0;
    int done = 0;
    while (done == 0)
    {
      if (retry > 3)
      {
        sendDeviceMsg(paramInt, ApiConfig.keyExtra, "OhaApi.writeCommand exception, retry time-out(3)", false, false);
        throw new Exception("OhaApi.writeCommand exception, retry time-out(3)");
      }
      byte[] arrayOfByte3;
      if (isOLinkAttached(paramInt))
      {
        arrayOfByte3 = findDeviceById(paramInt).owner.sendCommand(arrayOfByte1);
        retry = 3;
      }
      else
      {
        synchronized (OmassCtrl.commLock)
        {
          sendOlinkCmd(paramInt, arrayOfByte1);
          arrayOfByte3 = readBytes(paramInt, length + 8);
        }
      }
      System.arraycopy(arrayOfByte3, 0, paramArrayOfByte2, 0, length);
      System.arraycopy(arrayOfByte3, length, arrayOfByte2, 0, 8);
      if (arrayOfByte3 != null) {
        sendDeviceMsg(paramInt, ApiConfig.keyResponse, "_readData" + Arrays.toString(arrayOfByte3), false, false);
      }
      int result = checkReadStatus(arrayOfByte2);
      if (result == 0)
      {
        sendDeviceMsg(paramInt, ApiConfig.keyResponse, "USB Read OK", false, false);
        done = 1;
      }
      else if (result == -2)
      {
        setCommandDelay(paramInt, seqNo);
        sendDeviceMsg(paramInt, ApiConfig.keyResponse, "USB Read Fail", false, false);
      }
      retry++;
    }
  }
  
  private void runDeviceCmd(int paramInt, String paramString, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      Bundle localBundle = new Bundle();
      localBundle.putInt("CmdType", 1);
      localBundle.putInt("DevIdx", paramInt);
      localBundle.putInt("DeviceId", devices.get(paramInt).maxValue);
      localBundle.putString("CmdStr", paramString);
      queueBundle(localBundle);
      return;
    }
    String[] arrayOfString = paramString.split(":");
    ParamList localParamList = devices.get(paramInt);
    if ((arrayOfString[0].compareTo("olaser") != 0) && (arrayOfString[0].compareTo("omass") != 0))
    {
      if (localParamList.key.compareTo(vibratorKey) == 0) {
        try
        {
          ArrayList<String> localArrayList = new ArrayList<String>();
          if (arrayOfString[1].compareTo("str") == 0)
          {
            if (arrayOfString.length < 3) {
              throw new Exception("oVibrate command(" + paramString + ") error!! parameter length is incorrect(3/" + arrayOfString.length + ")");
            }
            localArrayList.add(arrayOfString[2]);
            localParamList.setInt("str", Integer.parseInt(arrayOfString[2]));
            if (localParamList.enabled)
            {
              setVibrateMode(localParamList.maxValue, Integer.parseInt(arrayOfString[2]));
              return;
            }
          }
          else
          {
            if (arrayOfString[1].compareTo("start") == 0)
            {
              int strength;
              try
              {
                strength = localParamList.getInt("str");
              }
              catch (Exception localException1)
              {
                localException1.printStackTrace();
                strength = 0;
              }
              setVibrateMode(localParamList.maxValue, strength);
              localParamList.enabled = true;
              return;
            }
            if (arrayOfString[1].compareTo("stop") == 0)
            {
              sendDevOff(localParamList.maxValue);
              localParamList.enabled = false;
              return;
            }
          }
        }
        catch (Exception localException2)
        {
          localException2.printStackTrace();
          return;
        }
      }
    }
    else
    {
      int i = devices.get(paramInt).maxValue;
      deviceBus.runLaserCmd(i, paramString, isOLinkAttached(i));
    }
  }
  
  private void onInterruptData(int paramInt, byte[] paramArrayOfByte)
  {
    ParamList localParamList = findDeviceById(paramInt);
    if (localParamList == null) {
      return;
    }
    if (pollingBinder != null) {
      pollingBinder.poll();
    }
    if (localParamList.owner != null) {
      localParamList.owner.receiveBytes(paramArrayOfByte);
    }
    String[] arrayOfString = new String[2];
    arrayOfString[0] = ("D" + String.format("%d", new Object[] { Integer.valueOf(paramInt) }));
    arrayOfString[1] = "S";
    for (int i = 0; i < paramArrayOfByte.length; i++)
    {
      if (i != 0) {
        arrayOfString[1] = arrayOfString[1] + ":";
      }
      arrayOfString[1] = arrayOfString[1] + Integer.toHexString(paramArrayOfByte[i] & 0xFF);
    }
    try
    {
      eventListener.onReply("OHA_INTR", arrayOfString);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  private boolean isOLinkDevice(String paramString)
  {
    if (!paramString.startsWith("&oUART")) {
      return false;
    }
    String[] arrayOfString = paramString.split(":");
    for (int i = 1; i < arrayOfString.length; i++) {
      if (arrayOfString[i].compareTo("LINK") == 0) {
        return true;
      }
    }
    return false;
  }
  
  private byte[] readBytes(int paramInt1, int paramInt2)
  {
    byte[] arrayOfByte;
    try
    {
      arrayOfByte = isBluetoothDev(paramInt1) ? wirelessHub.readData(paramInt1, paramInt2) : deviceBus.readData(paramInt1, paramInt2);
    }
    catch (Exception localException)
    {
      throw localException;
    }
    if (pollingBinder != null) {
      pollingBinder.poll();
    }
    return arrayOfByte;
  }
  
  private int sendOlinkCmd(int paramInt, byte[] paramArrayOfByte)
    throws InterruptedException
  {
    LogUtil.info("OhaApi.snedOlinkCmd(" + paramInt + ", " + toHexString(paramArrayOfByte) + ")");
    try
    {
      int i;
      if (isBluetoothDev(paramInt))
      {
        i = wirelessHub.writeCommand(paramInt, paramArrayOfByte);
      }
      else
      {
        int k = paramArrayOfByte.length;
        if (k % 8 != 0)
        {
          byte[] arrayOfByte = new byte[(k / 8 + 1) * 8];
          System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 0, paramArrayOfByte.length);
          paramArrayOfByte = arrayOfByte;
        }
        i = deviceBus.transfer(paramInt, paramArrayOfByte);
      }
      if (pollingBinder != null) {
        pollingBinder.poll();
      }
      return i;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      throw localException;
    }
  }
  
  private int checksum(byte[] paramArrayOfByte)
  {
    int j = 0;
    int i = 0;
    while (i < paramArrayOfByte.length)
    {
      j += (paramArrayOfByte[i] & 0xFF);
      if (j > 65535) {
        j &= 0xFFFF;
      }
      i += 1;
    }
    return (j ^ 0xFFFF) + 1 & 0xFFFF;
  }
  
  private void readCommandRaw2(int paramInt, byte paramByte, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
    throws Exception
  {
    byte[] arrayOfByte1 = new byte[8];
    byte[] arrayOfByte2 = buildHeader(paramByte, paramArrayOfByte1);
    int n = paramArrayOfByte2.length;
    String str = String.format("readCommandRaw(%d,%d,%s)", new Object[] { Integer.valueOf(paramInt), Byte.valueOf(paramByte), Arrays.toString(arrayOfByte2) });
    sendDeviceMsg(paramInt, ApiConfig.keyCmd, str, false, false);
    if (isBluetoothDev(paramInt))
    {
      synchronized (BluetoothOutputController.outputLock)
      {
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, "Bluetooth : readCommand : start");
        }
        new Thread(new BluetoothReadTask(paramInt, arrayOfByte2, paramArrayOfByte2)
        {
          public void run()
          {
            try
            {
              byte[] reply = sendOlinkRead(deviceId, command);
              System.arraycopy(reply, 0, readData, 0, Math.min(reply.length, readData.length));
              done = true;
            }
            catch (Exception localException)
            {
              localException.printStackTrace();
            }
            finally
            {
              readSemaphore.release();
            }
          }
        }).start();
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, String.format("Bluetooth : readCommand wait begin", new Object[0]));
        }
        readSemaphore.acquire();
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, String.format("Bluetooth : readCommand wait done ", new Object[0]));
        }
      }
      if (ApiConfig.debugLog) {
        Log.i(ApiConfig.waveformName, "readCommand : trRead end2");
      }
      return;
    }
    if (isOLinkAttached(paramInt))
    {
      System.arraycopy(findDeviceById(paramInt).owner.sendCommand(arrayOfByte2), 0, paramArrayOfByte2, 0, n);
      return;
    }
    byte[] arrayOfByte3;
    synchronized (OmassCtrl.commLock)
    {
      sendOlinkCmd(paramInt, arrayOfByte2);
      arrayOfByte3 = readBytes(paramInt, n + 8);
    }
    if (arrayOfByte3 != null) {
      sendDeviceMsg(paramInt, ApiConfig.keyResponse, Arrays.toString(arrayOfByte3), false, false);
    }
    System.arraycopy(arrayOfByte3, 0, paramArrayOfByte2, 0, n);
    System.arraycopy(arrayOfByte3, n, arrayOfByte1, 0, 8);
    checkStatusByte(paramInt, arrayOfByte1);
  }
  
  private void runCmd(int paramInt, String paramString, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      Bundle localBundle = new Bundle();
      localBundle.putInt("CmdType", 3);
      localBundle.putInt("DeviceId", paramInt);
      localBundle.putString("CmdStr", paramString);
      queueBundle(localBundle);
      return;
    }
    boolean bool;
    if (isBluetoothDev(paramInt))
    {
      bool = false;
    }
    else
    {
      findDeviceById(paramInt);
      bool = isOLinkAttached(paramInt);
    }
    deviceBus.runLaserCmd(paramInt, paramString, bool);
  }
  
  private static String toHexString(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null) {
      return "";
    }
    StringBuffer localStringBuffer = new StringBuffer(paramArrayOfByte.length * 2);
    int i = 0;
    while (i < paramArrayOfByte.length)
    {
      appendHex(localStringBuffer, paramArrayOfByte[i]);
      i += 1;
    }
    return localStringBuffer.toString();
  }
  
  private void runAcuCmd(int paramInt, String paramString, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      Bundle localBundle = new Bundle();
      localBundle.putInt("CmdType", 5);
      localBundle.putInt("DevIdx", paramInt);
      localBundle.putInt("DeviceId", devices.get(paramInt).maxValue);
      localBundle.putString("CmdStr", paramString);
      queueBundle(localBundle);
      return;
    }
    if (soundController == null)
    {
      soundController = new FeedbackController();
      soundCallback = new SampleSource()
      {
        public void setValue(int paramAnonymousInt1, int paramAnonymousInt2)
        {
          String[] arrayOfString = { "S" + String.format("oAcu%04d", new Object[] { Integer.valueOf(paramAnonymousInt2) }) };
          try
          {
            eventListener.onReply("OHA_CUST", arrayOfString);
            return;
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
        }
        
        public int[] readSamples(int paramAnonymousInt)
          throws Exception
        {
          int[] arrayOfInt = new int[8];
          byte[] arrayOfByte1 = new byte[1];
          arrayOfByte1[0] = 1;
          byte[] arrayOfByte2 = new byte[16];
          readCommandRaw2(paramAnonymousInt, (byte)-1, arrayOfByte1, arrayOfByte2);
          for (int j = 0; j < 8; j++)
          {
            int i = j * 2;
            arrayOfInt[j] = (((arrayOfByte2[(i + 1)] & 0x3) << 8) + (arrayOfByte2[i] & 0xFF));
          }
          return arrayOfInt;
        }
      };
    }
    soundController.setChannel(devices.get(paramInt).maxValue);
    soundController.setSource(soundCallback);
    soundController.handleCommand(paramInt, paramString);
  }
  
  private byte[] sendOlinkRead(int paramInt, String paramString)
    throws Exception
  {
    if (findDeviceById(paramInt) == null) {
      throw new Exception("_device cannot be found(" + paramInt + ")");
    }
    if (paramString.indexOf("G:") == 0) {
      return runGeneralCmdRead(paramInt, paramString.substring(2));
    }
    Log.e(ApiConfig.waveformName, "Illegal command(" + paramString + ")");
    return new byte[0];
  }
  
  byte[] sendOlinkRead(int paramInt, byte[] paramArrayOfByte)
  {
    try
    {
      byte[] arrayOfByte = wirelessHub.exchangeRaw(paramInt, paramArrayOfByte);
      if (pollingBinder != null) {
        pollingBinder.poll();
      }
      return arrayOfByte;
    }
    catch (Exception localException)
    {
      throw localException;
    }
  }
  
  private void runCmd(int paramInt, String paramString)
    throws Exception
  {
    runGeneralCmd(paramInt, paramString, false);
  }
  
  private void runThermo(int paramInt, String paramString, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      Bundle localBundle = new Bundle();
      localBundle.putInt("CmdType", 4);
      localBundle.putInt("DevIdx", paramInt);
      localBundle.putInt("DeviceId", devices.get(paramInt).maxValue);
      localBundle.putString("CmdStr", paramString);
      queueBundle(localBundle);
      return;
    }
    String[] arrayOfString = paramString.split(":");
    if (arrayOfString[0].compareTo("thermo") == 0)
    {
      if (arrayOfString[1].compareTo("start") == 0)
      {
        setTempReport(paramInt, true);
        deviceListener.onResult(paramInt, true);
        return;
      }
      if (arrayOfString[1].compareTo("stop") == 0)
      {
        setTempReport(paramInt, false);
        deviceListener.onResult(paramInt, false);
      }
    }
  }
  
  private byte[] runGeneralCmdRead(int paramInt, String paramString)
    throws Exception
  {
    String str = paramString;
    if (str.contains("\\:")) {
      str = str.replace("\\:", escapeMark);
    }
    String[] arrayOfString = str.split(":");
    for (int i = 0; i < arrayOfString.length; i++) {
      if (arrayOfString[i].contains(escapeMark)) {
        arrayOfString[i] = arrayOfString[i].replace(escapeMark, ":");
      }
    }
    if (arrayOfString.length < 2) {
      throw new Exception("runGernalCmdRd error!!illegal format:(cmd/scmd lacks), cmd=(" + str + ")");
    }
    if ((!arrayOfString[0].matches("[0-9,A-Z]{1,2}")) || (!arrayOfString[1].matches("[0-9,A-Z]{1,2}"))) {
      throw new Exception("runGernalCmdWr error!!illegal format(cmd/scmd format is in-correct), cmd=(" + str + ")");
    }
    return readRegister(paramInt, (byte)(Integer.parseInt(arrayOfString[0], 16) & 0xFF), (byte)(Integer.parseInt(arrayOfString[1], 16) & 0xFF), Integer.parseInt(arrayOfString[2], 16) & 0xFF);
  }
  
  private void startPolling(int paramInt)
  {
    LogUtil.info("OhaApi.startPolling(" + paramInt + ")");
    if (pollingConnection == null) {
      initPollingConnection();
    }
    pollingIntent = new Intent();
    pollingIntent.putExtra("com.syvimex.oMass.DeviceId", paramInt);
    pollingIntent.setClass(appContext, PollingService.class);
    appContext.startService(pollingIntent);
    appContext.bindService(pollingIntent, pollingConnection, 1);
  }
  
  private void removeGroupBundles(int paramInt)
  {
    int i = 0;
    while (i < pendingCommands.size())
    {
      if (pendingCommands.get(i).getInt("DeviceId") == paramInt)
      {
        pendingCommands.remove(i);
        continue;
      }
      i += 1;
    }
  }
  
  private ParamList findDeviceById(int paramInt)
  {
    for (int i = 0; i < devices.size(); i++) {
      if (devices.get(i).maxValue == paramInt) {
        return devices.get(i);
      }
    }
    return null;
  }
  
  private void initPollingConnection()
  {
    pollingConnection = new ServiceConnection()
    {
      public void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
      {
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, "initPollingService.onServiceConnected, ComponentName = " + paramAnonymousComponentName.toString());
        }
        pollingBinder = ((PollingService.LocalBinder)paramAnonymousIBinder);
        pollingBinder.setPollRate(deviceBus.getVersion());
        pollingBinder.setListener(pollingListener);
      }
      
      public void onServiceDisconnected(ComponentName paramAnonymousComponentName)
      {
        if (ApiConfig.debugLog) {
          Log.i(ApiConfig.waveformName, "ServiceConnection.onServiceDisconnected, ComponentName = " + paramAnonymousComponentName.toString());
        }
        pollingBinder = null;
      }
    };
  }
  
  private void onSubDevPlugOut(int paramInt)
    throws Exception
  {
    ParamList localParamList = findDeviceById(paramInt);
    String str1 = localParamList.key;
    String str2 = localParamList.label;
    String str3 = localParamList.description;
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      new Thread(new BaseTask(str1, str3, str2)
      {
        public void run()
        {
          LogUtil.info("OhaApi.deviceCertified.OLinkInterface.subDevPlugOut(" + name + ", " + value + ", " + extra + ")");
          try
          {
            deviceListener.onResult(name, value, extra);
            return;
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
        }
      }).start();
      return;
    }
    LogUtil.info("OhaApi.deviceCertified.OLinkInterface.subDevPlugOut(" + paramInt + ")");
    deviceListener.onResult(str1, str3, str2);
  }
  
  private void startPollingDefault()
  {
    startPolling(-1);
  }
  
  private void removeDevice(int paramInt)
  {
    int i = 0;
    while (i < devices.size())
    {
      ParamList localParamList = devices.get(i);
      if (localParamList.maxValue == paramInt)
      {
        if (localParamList.owner != null)
        {
          localParamList.owner.destroy();
          localParamList.owner = null;
        }
        devices.remove(i);
      }
      i += 1;
    }
  }
  
  private void stopPolling()
  {
    LogUtil.info("OhaApi.stopPolling()");
    appContext.stopService(pollingIntent);
    if (pollingConnection != null)
    {
      if (pollingBinder != null)
      {
        pollingBinder.stopPolling();
        try
        {
          appContext.unbindService(pollingConnection);
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
          pollingConnection = null;
          pollingBinder = null;
        }
      }
      else
      {
        Log.d("debug", "binder = null");
      }
      pollingConnection = null;
      pollingBinder = null;
    }
  }
  
  private float[] readTempSamples(int paramInt)
    throws Exception
  {
    byte[] arrayOfByte1 = { 1 };
    byte[] arrayOfByte2 = new byte[16];
    int i;
    int j;
    if (deviceBus.getVersion() < 1.02F)
    {
      i = devices.get(paramInt).maxValue;
      j = 48;
    }
    else
    {
      i = devices.get(paramInt).maxValue;
      j = -1;
    }
    readCommandRaw2(i, (byte)j, arrayOfByte1, arrayOfByte2);
    byte[] arrayOfByte3 = new byte[4];
    float[] arrayOfFloat = new float[4];
    System.arraycopy(arrayOfByte2, 0, arrayOfByte3, 0, 4);
    arrayOfFloat[0] = decodeTemperature(arrayOfByte3);
    System.arraycopy(arrayOfByte2, 4, arrayOfByte3, 0, 4);
    arrayOfFloat[1] = decodeTemperature(arrayOfByte3);
    System.arraycopy(arrayOfByte2, 8, arrayOfByte3, 0, 4);
    arrayOfFloat[2] = decodeTemperature(arrayOfByte3);
    System.arraycopy(arrayOfByte2, 12, arrayOfByte3, 0, 4);
    arrayOfFloat[3] = decodeTemperature(arrayOfByte3);
    return arrayOfFloat;
  }
  
  private void pauseDevices()
  {
    deviceBus.sendPolling();
  }
  
  private void sendDevOff(int paramInt)
    throws Exception
  {
    writeRaw(paramInt, new byte[] { 1, 1, -1, -1, -1, -1, -1, -1 });
  }
  
  public void releaseAll()
  {
    deviceBus.close();
    wirelessHub.release();
  }
  
  private boolean isOLinkAttached(int paramInt)
  {
    ParamList localParamList = findDeviceById(paramInt);
    if ((localParamList != null) && (localParamList.owner != null)) {
      return localParamList.owner.isPlugged();
    }
    return false;
  }
  
  private void advanceSeq()
  {
    seqNo += 7;
    seqNo &= 0xFF;
  }
  
  public String runUrlCmd2(int paramInt1, int paramInt2, String paramString)
    throws Exception
  {
    String cmdUrl = paramString;
    int devIdx = 0;
    while (true)
    {
      if (devIdx >= devices.size())
      {
        devIdx = -1;
        break;
      }
      if (devices.get(devIdx).maxValue == paramInt1) {
        break;
      }
      devIdx++;
    }
    LogUtil.info("OhaApi.runUrlCmd START(" + paramString + ")");
    if (paramString.toLowerCase(Locale.ENGLISH).startsWith("omass://"))
    {
      String cmd = paramString.substring("omass://".length());
      boolean direct;
      if (cmd.startsWith("_"))
      {
        cmd = cmd.substring(1);
        direct = true;
      }
      else
      {
        direct = false;
      }
      String[] parts = cmd.split("_");
      ArrayList<String> localArrayList = new ArrayList<String>();
      String cmdName = parts[0];
      int length = parts.length;
      for (int i = 1; i < length; i++) {
        localArrayList.add(parts[i]);
      }
      if ((length >= 3) && (cmd.indexOf("direct") >= 0)) {
        deviceBus.skipPatternCmds = true;
      }
      if ((cmd.indexOf("opmode") >= 0) || (cmd.indexOf("pattern") >= 0)) {
        deviceBus.skipPatternCmds = false;
      }
      if (devIdx == -1)
      {
        if (direct)
        {
          if ((ApiConfig.debugLog) || (ApiConfig.useUsbHost)) {
            Log.i(ApiConfig.waveformName, "runUrlCmd(" + paramString + ")runUrlCmd");
          }
          deviceBus.runUrl(-1, cmd);
        }
        else
        {
          for (int i = 0; i < devices.size(); i++)
          {
            if ((ApiConfig.debugLog) || (ApiConfig.useUsbHost)) {
              Log.i(ApiConfig.waveformName, "runUrlCmd(" + paramString + ")id = " + String.format("%d", new Object[] { Integer.valueOf(devices.get(i).maxValue) }) + ";_pageIdx=" + paramInt2);
            }
            int k = devices.get(i).maxValue;
            if (paramInt2 == -1)
            {
              if (isBluetoothDev(k))
              {
                LogUtil.info("OhaApi _ohaBlueTooth.runUrlCmd cp1 :" + cmd);
                wirelessHub.runUrl(k, cmd);
              }
              else
              {
                deviceBus.runUrlCmd(k, cmd, isOLinkAttached(k));
              }
            }
            else {
              deviceBus.setParam2(k, paramInt2, cmdName, localArrayList);
            }
            recordWebScript(devices.get(i), paramInt2, paramString);
          }
        }
      }
      else
      {
        LogUtil.info("OhaApi runUrlCmd cp2.0 :" + direct + ";" + cmd);
        if (direct)
        {
          int k = devices.get(devIdx).maxValue;
          if (isBluetoothDev(k))
          {
            LogUtil.info("OhaApi _ohaBlueTooth.runUrlCmd cp2 :" + cmd);
            wirelessHub.runUrl(k, cmd);
          }
          else
          {
            if ((ApiConfig.debugLog) || (ApiConfig.useUsbHost)) {
              Log.i(ApiConfig.waveformName, "runUrlCmd(" + paramString + ")runUrlCmd");
            }
            LogUtil.info("OhaApi runUrlCmd cp2.1 :" + direct + ";" + cmd);
            deviceBus.runUrl(k, cmd);
            LogUtil.info("OhaApi runUrlCmd cp2.2 :" + direct + ";" + cmd);
          }
        }
        else
        {
          if (ApiConfig.debugLog) {
            Log.i(ApiConfig.waveformName, "runUrlCmd CP0(" + paramString + ")id = " + String.format("%d", new Object[] { Integer.valueOf(devices.get(devIdx).maxValue) }));
          }
          if (isBluetoothDev(devices.get(devIdx).maxValue))
          {
            LogUtil.info("OhaApi _ohaBlueTooth.runUrlCmd cp2 :" + cmd);
            wirelessHub.runUrl(devices.get(devIdx).maxValue, cmd);
          }
          else
          {
            deviceBus.setParam2(devices.get(devIdx).maxValue, paramInt2, cmdName, localArrayList);
          }
          if (ApiConfig.debugLog) {
            Log.i(ApiConfig.waveformName, "runUrlCmd CP1(" + paramString + ")id = " + String.format("%d", new Object[] { Integer.valueOf(devices.get(devIdx).maxValue) }));
          }
        }
        LogUtil.info("OhaApi.runUrlCmd RecordWebScriptData(" + paramString + ")");
        recordWebScript(devices.get(devIdx), paramInt2, paramString);
      }
      LogUtil.info("OhaApi.runUrlCmd END CP0(" + paramString + ")");
      return "OK";
    }
    if (paramString.toLowerCase(Locale.ENGLISH).startsWith("oha://"))
    {
      String[] cmds = paramString.substring("oha://".length()).split("@");
      for (int m = 0; m < cmds.length; m++)
      {
        String part = cmds[m];
        cmdUrl = "oha://" + part;
        String escaped = part.replaceAll("%_", String.valueOf('\u0003'));
        String[] args = escaped.split("_");
        for (int k = 0; k < args.length; k++) {
          args[k] = args[k].replaceAll(String.valueOf('\u0003'), "_");
        }
        int length = args.length;
        if (escaped.startsWith("cw"))
        {
          checkParamCount(cmdUrl, length, 3);
          runCmd(Integer.parseInt(args[1]), args[2]);
          continue;
        }
        if (escaped.startsWith("cr"))
        {
          checkParamCount(cmdUrl, length, 3);
          int k = Integer.parseInt(args[1]);
          byte[] arrayOfByte = sendOlinkRead(k, args[2]);
          String[] reply = { "D" + String.format("%d", new Object[] { Integer.valueOf(k) }), "S" + String.format("%s", new Object[] { args[2] }), "S" };
          for (int j = 0; j < arrayOfByte.length; j++) {
            if (j == 0) {
              reply[2] = (reply[2] + Integer.toHexString(arrayOfByte[0] & 0xFF));
            } else {
              reply[2] = (reply[2] + ":" + Integer.toHexString(arrayOfByte[j] & 0xFF));
            }
          }
          try
          {
            eventListener.onReply("OHA_RET", reply);
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
            throw new Exception("Customized read error! P[0]=(" + reply[0] + "), p1=(" + reply[1] + "), p2=(" + reply[2] + ")");
          }
          recordWebScript(findDeviceById(k), paramInt2, cmdUrl);
          return reply[2];
        }
        if (escaped.startsWith("wcmd"))
        {
          Matcher localMatcher = Pattern.compile("wcmd_(" + "[0-9a-fA-F]{1,2}" + ")_(" + "[0-9a-fA-F]{1,2}" + ")" + "(?:_(?:(" + "[0-9a-fA-F]{1,2}" + "(?::" + "[0-9a-fA-F]{1,2}" + "){0,1})" + ")?" + "(?:_(" + "[0-9a-fA-F]{1,2}" + "[:" + "[0-9a-fA-F]{1,2}" + "]+)?)?)?$").matcher(escaped);
          if (localMatcher.matches())
          {
            LogUtil.info("Get Normal write, command=" + localMatcher.group(0));
            if (!isBluetoothDev(paramInt1))
            {
              byte cmdNo = (byte)Integer.parseInt(localMatcher.group(1), 16);
              byte subCmd = (byte)Integer.parseInt(localMatcher.group(2), 16);
              String[] headArgs = new String[0];
              if (localMatcher.group(3) != null) {
                headArgs = localMatcher.group(3).split(":");
              }
              byte[] arrayOfByte1 = { subCmd, 0, 0 };
              for (int j = 0; j < headArgs.length; j++) {
                arrayOfByte1[(j + 1)] = ((byte)Integer.parseInt(headArgs[j], 16));
              }
              String[] dataArgs = new String[0];
              if (localMatcher.group(4) != null) {
                dataArgs = localMatcher.group(4).split(":");
              }
              byte[] arrayOfByte2 = new byte[dataArgs.length];
              for (int j = 0; j < dataArgs.length; j++) {
                arrayOfByte2[j] = ((byte)Integer.parseInt(dataArgs[j], 16));
              }
              try
              {
                writeCommandTyped(paramInt1, cmdNo, arrayOfByte1, arrayOfByte2);
                return "OK";
              }
              catch (Exception localException)
              {
                localException.printStackTrace();
                return "FAIL";
              }
            }
          }
        }
        else if (escaped.startsWith("rcmd"))
        {
          Matcher localMatcher = Pattern.compile("rcmd_(" + "[0-9a-fA-F]{1,2}" + ")_(" + "[0-9a-fA-F]{1,2}" + ")" + "(?:_(?:(" + "[0-9a-fA-F]{1,2}" + "(?::" + "[0-9a-fA-F]{1,2}" + "){0,1})" + ")?" + "(?:_(?:(" + "[0-9a-fA-F]{1,2}" + "))?)?)?$").matcher(escaped);
          if ((localMatcher.matches()) && (!isBluetoothDev(paramInt1)))
          {
            byte cmdNo = (byte)Integer.parseInt(localMatcher.group(1), 16);
            byte subCmd = (byte)Integer.parseInt(localMatcher.group(2), 16);
            String[] headArgs = new String[0];
            if (localMatcher.group(3) != null) {
              headArgs = localMatcher.group(3).split(":");
            }
            byte[] arrayOfByte1 = { subCmd, 0, 0 };
            for (int j = 0; j < headArgs.length; j++) {
              arrayOfByte1[(j + 1)] = ((byte)Integer.parseInt(headArgs[j], 16));
            }
            int readLen;
            if (localMatcher.group(4) != null) {
              readLen = Integer.parseInt(localMatcher.group(4), 16);
            } else {
              readLen = 8;
            }
            try
            {
              byte[] arrayOfByte2 = new byte[readLen];
              readCommandRaw2(paramInt1, cmdNo, arrayOfByte1, arrayOfByte2);
              String str = String.format("%02X ", new Object[] { Byte.valueOf(arrayOfByte2[0]) });
              for (int j = 1; j < readLen; j++) {
                str = str + ":" + String.format("%02X ", new Object[] { Byte.valueOf(arrayOfByte2[j]) });
              }
              return str;
            }
            catch (Exception localException)
            {
              localException.printStackTrace();
              return "FAIL";
            }
          }
        }
        else if (escaped.startsWith("cx"))
        {
          checkParamCount(cmdUrl, length, 3);
          runGeneralCmd(Integer.parseInt(args[1]), args[2], true);
        }
        else if (escaped.startsWith("settings"))
        {
          mainHandler.post(new Runnable()
          {
            public void run()
            {
              BrightnessDialog.showSettingsDialog(appContext);
            }
          });
        }
        else if (args[0].compareTo("sound") == 0)
        {
          checkParamCount(cmdUrl, length, 1);
          settingListener.onList(1, null);
        }
        else if (args[0].compareTo("loudness") == 0)
        {
          checkParamCount(cmdUrl, length, 2);
          settingListener.onList(5, args);
        }
        else if (args[0].compareTo("lightness") == 0)
        {
          checkParamCount(cmdUrl, length, 2);
          settingListener.onList(6, args);
        }
        else if (args[0].compareTo("audiofile") == 0)
        {
          checkParamCount(cmdUrl, length, 2);
          settingListener.onList(7, args);
        }
        else if (args[0].startsWith("version"))
        {
          checkParamCount(cmdUrl, length, 2);
          firmwareVersion = -1.0F;
          try
          {
            firmwareVersion = Float.parseFloat(args[1]);
          }
          catch (NumberFormatException localNumberFormatException)
          {
            throw new Exception("OHA API error! illegal parameter is found(" + cmdUrl + ")");
          }
          modelSemaphore.release();
        }
        else if (escaped.startsWith("title"))
        {
          titleLine1 = "";
          titleLine2 = "";
          checkParamCount(cmdUrl, length, 3);
          titleLine1 = args[1];
          titleLine2 = args[2];
          modelSemaphore.release();
        }
        else if (escaped.startsWith("model"))
        {
          modelNameParts = new String[2];
          checkParamCount(cmdUrl, length, 3);
          modelNameParts[0] = args[1];
          modelNameParts[1] = args[2];
          modelSemaphore.release();
        }
        else if (escaped.startsWith("alpha"))
        {
          checkParamCount(cmdUrl, length, 2);
          modelSemaphore.release();
          settingListener.onList(8, args);
        }
        else if (escaped.startsWith("thermo"))
        {
          if (args[1].compareTo("start") == 0)
          {
            if (devIdx == -1) {
              for (int k = 0; k < devices.size(); k++) {
                setTempReport(k, true);
              }
            } else {
              setTempReport(devIdx, true);
            }
          }
          else if (args[1].compareTo("stop") == 0)
          {
            if (devIdx == -1) {
              for (int k = 0; k < devices.size(); k++) {
                setTempReport(k, false);
              }
            } else {
              setTempReport(devIdx, false);
            }
          }
        }
        else if (escaped.startsWith("reConnect"))
        {
          deviceBus.reset();
        }
      }
      recordWebScript(findDeviceById(devIdx), paramInt2, cmdUrl);
      LogUtil.info("OhaApi.runUrlCmd END CP1(" + cmdUrl + ")");
      return "OK";
    }
    return "FAIL";
  }
  
  public String recordWebScript(ParamList paramParamList, int paramInt, String paramString)
  {
    return utils.recordWebScript(paramParamList, paramInt, paramString);
  }
  
  public String runUrlForDevice(com.syvimex.OHA.PageInfo paramCommandInfo, String paramString)
    throws Exception
  {
    int i = paramCommandInfo.pageId;
    int j = findDeviceIndex(paramCommandInfo);
    if (j == -1) {
      throw new Exception("Device can't be found, _urlStr=" + paramString);
    }
    return runUrlCmd2(j, i, paramString);
  }
  
  public void setStatus(int paramInt)
  {
    deviceBus.removePage(paramInt);
  }
  
  public void sendSetCmd(int paramInt1, int paramInt2, boolean paramBoolean, String paramString)
    throws Exception
  {
    String[] arrayOfString = new String[] { "D" + String.format("%d", new Object[] { Integer.valueOf(paramInt1) }), "D" + String.format("%d", new Object[] { Integer.valueOf(paramInt2) }), "D" + String.format("%d", new Object[] { Integer.valueOf(paramBoolean ? 1 : 0) }), "S" + paramString };
    try
    {
      eventListener.onReply("OHA_SET", arrayOfString);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      throw new Exception("OHA_SET error!!param=(" + arrayOfString[0] + "), p1=(" + arrayOfString[1] + "), p2=(" + arrayOfString[2] + "), p3=(" + arrayOfString[3] + "), Message:" + localException.getMessage() + ")");
    }
  }
  
  public void writeDevUrl(int paramInt, String paramString)
    throws Exception
  {
    byte[] arrayOfByte1 = new byte[2];
    if (paramString.length() > 128) {
      throw new Exception("OhaApi.writeDevUrl error!! URL length is too long, 128bytes at most!!");
    }
    arrayOfByte1[0] = -15;
    arrayOfByte1[1] = 0;
    byte[] arrayOfByte3 = paramString.getBytes();
    if (isBluetoothDev(paramInt))
    {
      byte[] arrayOfByte2 = new byte[128];
      for (int i = 0; i < 128; i++) {
        if (i < arrayOfByte3.length) {
          arrayOfByte2[i] = arrayOfByte3[i];
        } else {
          arrayOfByte2[i] = 0;
        }
      }
      writeCommand2(paramInt, (byte)1, arrayOfByte1, arrayOfByte2);
      return;
    }
    byte[] arrayOfByte2 = new byte[64];
    for (int i = 0; i < 64; i++) {
      if (i < arrayOfByte3.length) {
        arrayOfByte2[i] = arrayOfByte3[i];
      } else {
        arrayOfByte2[i] = 0;
      }
    }
    writeCommand2(paramInt, (byte)1, arrayOfByte1, arrayOfByte2);
    if (arrayOfByte3.length >= 64)
    {
      arrayOfByte1[0] = -15;
      arrayOfByte1[1] = 64;
      for (int i = 0; i < 64; i++)
      {
        int j = i + 64;
        if (j < arrayOfByte3.length) {
          arrayOfByte2[i] = arrayOfByte3[j];
        } else {
          arrayOfByte2[i] = 0;
        }
      }
      writeCommand2(paramInt, (byte)1, arrayOfByte1, arrayOfByte2);
    }
  }
  
  public void sendDeviceMsg(int paramInt, String paramString1, String paramString2, boolean paramBoolean1, boolean paramBoolean2)
  {
    sendDeviceMsgEx(paramInt, paramString1, paramString2, paramBoolean1, paramBoolean2, false);
  }
  
  public void sendDeviceMsgEx(int paramInt, String paramString1, String paramString2, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
  {
    try
    {
      utils.recordDevInfo(findDeviceById(paramInt), paramString1, paramString2, paramBoolean1, paramBoolean2, paramBoolean3);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public void onDevPlugOut(int paramInt, boolean paramBoolean)
  {
    utils.started = false;
    deviceListener.onResult(paramInt);
    statusListener.onStatus(paramInt);
    removeGroupBundles(paramInt);
    removeDevice(paramInt);
    if (debugLog) {
      Log.i(logTag, "OhaApi.ohaDetached(" + paramInt + ")");
    }
    if (ApiConfig.debugLog) {
      Log.d(logTag, "onDevPlugOut :");
    }
    if (pollThread.isAlive())
    {
      if (ApiConfig.debugLog) {
        Log.d(logTag, "onDevPlugOut :_pollingT isalive");
      }
      pollThread.interrupt();
      if (ApiConfig.debugLog) {
        Log.d(logTag, "onDevPlugOut :_pollingT.interrupt();");
      }
    }
    if (paramBoolean) {
      utils.uploadAll();
    }
  }
  
  public void writeRaw(int paramInt, byte[] paramArrayOfByte)
    throws Exception
  {
    sendRawBytes(paramInt, paramArrayOfByte, false);
  }
  
  public void setStatusListener(ResultListener paramResultListener)
  {
    statusListener = paramResultListener;
  }
  
  public void setSettingListener(ListListener paramListListener)
  {
    settingListener = paramListListener;
  }
  
  public void setDeviceListener(ApiCallback paramApiCallback)
  {
    deviceListener = paramApiCallback;
  }
  
  public void setSwitchListener(CommandListener paramCommandListener)
  {
    switchListener = paramCommandListener;
  }
  
  public void setEventListener(ReplyListener paramReplyListener)
  {
    eventListener = paramReplyListener;
  }
  
  public boolean isConnected()
  {
    return wirelessHub.isConnected();
  }
  
  boolean mergeDevice(ParamList paramParamList)
  {
    int j = devices.size();
    for (int i = 0; i < j; i++)
    {
      ParamList localParamList = devices.get(i);
      if ((localParamList.minValue == paramParamList.minValue) && (localParamList.key.equals(paramParamList.key)) && (localParamList.label.equals(paramParamList.label)) && (localParamList.description.equals(paramParamList.description)))
      {
        localParamList.maxValue = paramParamList.maxValue;
        return true;
      }
    }
    return false;
  }
  
  boolean compareDev(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    LogUtil.info("OhaApi.CompareDev(" + paramString1 + ", " + paramString2 + ", " + paramString3 + ", " + paramString4 + ", isApiAllFormOhaController=" + AppConfig.omassEnabled);
    if (paramString1 != null)
    {
      if (paramString2 == null) {
        return false;
      }
      if (paramString3 != null)
      {
        if (paramString4 == null) {
          return false;
        }
        if ((paramString2.startsWith("&")) && (paramString4.startsWith("&")) && (AppConfig.omassEnabled))
        {
          if ((paramString1.indexOf("http://devices.example/portal/api") == 0) || (paramString3.indexOf("http://devices.example/portal/api") == 0))
          {
            paramString1 = paramString1.replace("http://devices.example/portal/api" + File.separator, "");
            paramString3 = paramString3.replace("http://devices.example/portal/api" + File.separator, "");
            if (paramString1.startsWith("/")) {
              paramString1 = paramString1.substring(1);
            }
            if (paramString3.startsWith("/")) {
              paramString3 = paramString3.substring(1);
            }
          }
          if ((paramString1.indexOf("file:///android_asset/ohaApi") == 0) || (paramString3.indexOf("file:///android_asset/ohaApi") == 0))
          {
            paramString1 = paramString1.replace("file:///android_asset/ohaApi/", "");
            paramString3 = paramString3.replace("file:///android_asset/ohaApi/", "");
          }
          if (AppConfig.envFolderEnabled)
          {
            String str = paramString2.substring(1);
            paramString3 = str + "/" + AppConfig.envName + "/Config.html";
            paramString1 = str + "/" + AppConfig.envName + "/Config.html";
          }
          LogUtil.info("OhaApi.CompareDev cp, strConfigURL_org=" + paramString1 + ", strConfigURL_target=" + paramString3);
          if ((paramString1.compareTo(paramString3) == 0) && (paramString2.compareTo(paramString4) == 0)) {
            return true;
          }
        }
        else
        {
          if ((paramString1.compareTo(paramString3) == 0) && (paramString2.compareTo(paramString4) == 0)) {
            return true;
          }
          if (paramString2.compareTo(paramString4) == 0)
          {
            if (paramString2.startsWith("&")) {
              return true;
            }
            if (paramString1.indexOf("default.html") != -1)
            {
              paramString1 = paramString1.replace("/Config.html", "");
              if (paramString1.compareTo(paramString3) == 0) {
                return true;
              }
            }
            if ((paramString3.indexOf("default.html") != -1) && (paramString1.compareTo(paramString3.replace("/Config.html", "")) == 0)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
  
  public byte[] readRegister(int paramInt1, byte paramByte1, byte paramByte2, int paramInt2)
    throws Exception
  {
    byte[] arrayOfByte1 = { 1 };
    byte[] arrayOfByte2 = new byte[8];
    arrayOfByte2[0] = paramByte1;
    arrayOfByte2[1] = paramByte2;
    arrayOfByte2[2] = ((byte)paramInt2);
    return readCommand2(paramInt1, (byte)-1, arrayOfByte1, arrayOfByte2, paramInt2);
  }
  
  public OmassCtrl getOmassCtrl()
  {
    return deviceBus.getOmassCtrl();
  }
  
  public void writeDevUrlH(int paramInt, String paramString)
    throws Exception
  {
    byte[] arrayOfByte2 = new byte[2];
    if (paramString.length() > 64) {
      throw new Exception("OhaApi.writeDevUrlH error!! URL length is too long, 64bytes at most!!");
    }
    byte[] arrayOfByte3 = paramString.getBytes();
    byte[] arrayOfByte1 = new byte[64];
    arrayOfByte2[0] = -15;
    arrayOfByte2[1] = 0;
    for (int i = 0; i < 64; i++) {
      if (i < arrayOfByte3.length) {
        arrayOfByte1[i] = arrayOfByte3[i];
      } else {
        arrayOfByte1[i] = 0;
      }
    }
    writeCommand2(paramInt, (byte)1, arrayOfByte2, arrayOfByte1);
  }
  
  public void setTempReport(int paramInt, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      tempStopped = false;
      tempThread = new Thread(new TempSampler(paramInt));
      tempThread.start();
      return;
    }
    if ((tempThread != null) && (tempThread.isAlive())) {
      tempThread.interrupt();
    }
    tempStopped = true;
  }
  
  public boolean isBluetoothDev(int paramInt)
  {
    int j = devices.size();
    for (int i = 0; i < j; i++) {
      if (paramInt == devices.get(i).maxValue) {
        return devices.get(i).minValue == 1;
      }
    }
    return false;
  }
  
  public String readDevUrl(int paramInt)
  {
    byte[] arrayOfByte1 = new byte[128];
    byte[] arrayOfByte2 = { urlReadCmds[1] };
    int i;
    try
    {
      readCommandInto(paramInt, urlReadCmds[0], arrayOfByte2, arrayOfByte1);
      i = 0;
    }
    catch (Exception localException)
    {
      LogUtil.error("OhaApi.readDevUrl Exception:" + localException.toString());
      return null;
    }
    while (true)
    {
      if (i >= 128)
      {
        i = -1;
        break;
      }
      if (arrayOfByte1[i] == 0) {
        break;
      }
      i++;
    }
    int j = i == -1 ? 128 : i;
    String str = new String(arrayOfByte1).substring(0, j).trim();
    if (str.endsWith("/")) {
      str = str.substring(0, str.length() - 1);
    }
    LogUtil.info("OhaApi.readDevUrl" + str);
    return str;
  }
  
  public void notifyCertErr()
  {
    String[] arrayOfString = new String[0];
    try
    {
      eventListener.onReply("OHA_CertErr", arrayOfString);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public void writeModelName(int paramInt, String paramString)
    throws Exception
  {
    byte[] arrayOfByte2 = new byte[2];
    if (paramString.length() > 16) {
      throw new Exception("OhaApi.writeModelName error!! _modelName is too long, 16 bytes at most!!");
    }
    arrayOfByte2[0] = -15;
    arrayOfByte2[1] = -128;
    byte[] arrayOfByte3 = paramString.getBytes();
    byte[] arrayOfByte1 = new byte[16];
    for (int i = 0; i < 16; i++) {
      if (i < arrayOfByte3.length) {
        arrayOfByte1[i] = arrayOfByte3[i];
      } else {
        arrayOfByte1[i] = 0;
      }
    }
    writeCommand2(paramInt, (byte)1, arrayOfByte2, arrayOfByte1);
  }
  
  public String readSoftUrl(int paramInt)
  {
    String str;
    try
    {
      str = wirelessHub.addressOf(paramInt);
    }
    catch (Exception localException)
    {
      return null;
    }
    return str.endsWith("/") ? str.substring(0, str.length() - 1) : str;
  }
  
  public void closeWireless()
  {
    wirelessHub.release();
  }
  
  // Starts the Bluetooth scan and shows the device list popup
  public void launchBtDialog()
  {
    wirelessHub.start();
  }
  
  // Each call toggles a simulated device: the first plugs it in, the next removes it
  public void handleDetach(int paramInt, String paramString)
  {
    toggleFlag ^= true;
    if (toggleFlag)
    {
      softUrl = paramString;
      onDeviceCertified(Byte.valueOf((byte)0), paramInt, "HelloDevice");
      lastDevModel = lastDevice.key;
      return;
    }
    softUrl = "";
    String[] arrayOfString = new String[0];
    eventListener.onReply("OHA_Detached", arrayOfString);
    for (int i = 0; i < devices.size(); i++) {
      if (devices.get(i).key.compareTo("simModelName") == 0)
      {
        deviceListener.onResult(i);
        statusListener.onStatus(paramInt);
        removeDevice(i);
      }
    }
  }
  
  public String readModelName(int paramInt)
  {
    byte[] arrayOfByte1 = { stringReadCmds[1] };
    byte[] arrayOfByte2 = new byte[16];
    try
    {
      readCommandInto(paramInt, stringReadCmds[0], arrayOfByte1, arrayOfByte2);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return null;
    }
    int j = arrayOfByte2.length;
    for (int i = 0; i < arrayOfByte2.length; i++) {
      if (arrayOfByte2[i] == 0)
      {
        j = i;
        break;
      }
    }
    int k = j == 0 ? 16 : j;
    return new String(arrayOfByte2).substring(0, k).trim();
  }
  
  public void reset()
  {
    destroyed = false;
    pauseRequested = false;
    synchronized (tempLock)
    {
      tempLock.notifyAll();
    }
    deviceBus.connect();
    utils.onStart();
  }
  
  public String readDevName(int paramInt)
  {
    String str;
    try
    {
      str = wirelessHub.nameOf(paramInt);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return null;
    }
    return str.trim();
  }
  
  public void pauseAll()
  {
    pauseRequested = true;
    if ((!hasDevices()) && (!hasPrimaryDev())) {
      utils.onPause();
    }
  }
  
  public String readUuid(int paramInt)
  {
    String str;
    try
    {
      str = wirelessHub.infoOf(paramInt);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return null;
    }
    return str.trim();
  }
  
  public void onDestroy()
  {
    LogUtil.info("OhaApi.onDestroy, mainThread=" + (Looper.getMainLooper() == Looper.myLooper()));
    destroyed = true;
    byte[] arrayOfByte = { 15 };
    wirelessHub.blocking = true;
    for (int i = 0; i < pendingCommands.size(); i++) {
      dispatchBundle(pendingCommands.get(i));
    }
    releaseAll();
    wirelessHub.release();
    utils.started = false;
    stopPolling();
    for (int i = 0; i < devices.size(); i++)
    {
      LinkController localLinkController = devices.get(i).owner;
      if (localLinkController != null) {
        localLinkController.destroy();
      }
    }
    utils.cancelUpload();
  }
  
  public String readSerialId(int paramInt)
  {
    byte[] arrayOfByte1 = { 4 };
    byte[] arrayOfByte2 = new byte[16];
    try
    {
      readCommandInto(paramInt, (byte)1, arrayOfByte1, arrayOfByte2);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return null;
    }
    LogUtil.info("Serial ID(Hex):" + toHexString(arrayOfByte2));
    return new String(arrayOfByte2);
  }
  
  public ArrayList<ParamList> getDevices()
  {
    return devices;
  }
  
  public int deviceCount()
  {
    return devices.size();
  }
  
  public boolean hasPrimaryDev()
  {
    return (devices.size() > 0) && (devices.get(0).minValue == 1);
  }
  
  public boolean hasDevices()
  {
    return devices.size() > 0;
  }
  
  public int countBluetoothDevices()
  {
    int j = devices.size();
    int k = 0;
    for (int i = 0; i < j; i++) {
      if (devices.get(i).minValue == 1) {
        k++;
      }
    }
    return k;
  }
  
  abstract class BluetoothReadTask
    implements Runnable
  {
    protected boolean done = false;
    int deviceId = 0;
    byte[] command;
    byte[] readData;
    
    public BluetoothReadTask(int paramInt, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
    {
      deviceId = paramInt;
      command = paramArrayOfByte1;
      readData = paramArrayOfByte2;
    }
  }
  
  private class TempSampler
    implements Runnable
  {
    int sampleDevId = -1;
    
    public TempSampler(int paramInt)
    {
      sampleDevId = paramInt;
    }
    
    public void run()
    {
      float[] arrayOfFloat = new float[20];
      while (!tempStopped)
      {
        if (pauseRequested) {
          try
          {
            synchronized (tempLock)
            {
              tempLock.wait();
            }
          }
          catch (InterruptedException localInterruptedException)
          {
            localInterruptedException.printStackTrace();
          }
        }
        try
        {
          for (int i = 0; i < 20; i++)
          {
            float[] arrayOfFloat1 = readTempSamples(sampleDevId);
            arrayOfFloat[i] = trimmedMean(arrayOfFloat1, 2);
          }
          float f;
          if (tempSamples.length != 0)
          {
            float[] arrayOfFloat2 = new float[tempSamples.length * 2];
            System.arraycopy(tempSamples, 0, arrayOfFloat2, 0, tempSamples.length);
            System.arraycopy(arrayOfFloat, 0, arrayOfFloat2, tempSamples.length, tempSamples.length);
            f = trimmedMean(arrayOfFloat2, 3);
          }
          else
          {
            f = trimmedMean(arrayOfFloat, 3);
          }
          String[] arrayOfString = { "S" + String.format("%.2f", new Object[] { Float.valueOf(f) }), "Sff00ff" };
          eventListener.onReply("OTH_setTemp", arrayOfString);
        }
        catch (Exception localException)
        {
          tempStopped = true;
          localException.printStackTrace();
        }
      }
    }
  }
}

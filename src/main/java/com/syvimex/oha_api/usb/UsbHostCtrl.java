/*
 * Manages USB host access to devices matched by vendor and product ID. It watches attach, detach
 * and permission broadcasts, requests permission, opens a connection on one interface, and
 * exchanges HID feature reports through control transfers. For each opened device with an
 * interrupt endpoint, a reader thread queues 8-byte interrupt packets in a shared list, and a
 * checker thread drains that list between 20 ms sleeps into one array for the UsbListener. Several
 * flags are static, so every instance shares the attach state, the stop and destroy flags and the
 * receiver-registered flag. Callers register the receiver with start, drive permission and polling
 * through onResume, end the worker loops with onDestroy, and unregister with stop.
 */
package com.syvimex.oha_api.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class UsbHostCtrl
{
	/**
	 * Loaded from preferences by the single-pair constructor and -1 when absent. It is set to 0
	 * and saved on each attach of a supported device. Static, so all instances share it.
	 */
	static private int hostApiStatus = -1;
	static private boolean attachedSaved = false;
	/**
	 * Static stop flag set by requestStop and cleared by onResume. The attach watcher checks it
	 * before each poll and before requesting permission.
	 */
	static private boolean stopRequested;
	/**
	 * Static. When it is true, the interrupt reader and checker loops end at their next check.
	 * onDestroy sets it; initUsbCtrl and onResume clear it.
	 */
	static private boolean destroyed;
	/**
	 * While this is -1, the attach watcher keeps polling. Attach and permission broadcasts set it
	 * to 2, and detach sets it back to -1. Static, shared by all instances.
	 */
	static private int attachState = -1;
	/**
	 * Static, so start and stop on one instance change what every other instance sees.
	 */
	static private boolean receiverRegistered;
	
	
	/**
	 * Runnable that carries the device it acts on, so anonymous subclasses can still use it after
	 * the creating method returns.
	 */
	private abstract class DeviceRunnable implements Runnable
	{
		UsbDevice device;

		public DeviceRunnable(UsbDevice _device)
		{
			device = _device;
		}
	}
	
	/**
	 * Threads of one opened device, stored in deviceThreads under the device ID so
	 * closeDeviceThreads can interrupt them.
	 */
	private class DeviceThreads
	{
		Thread readThread;
		Thread checkThread;
	}
	
 	/**
 	 * Open connections keyed by UsbDevice ID. openConnection fills it; sendToConnections,
 	 * getConnectionById and onDestroy read it.
 	 */
 	private SparseArray<UsbDeviceConnection> connections;
 	private SparseArray<DeviceThreads> deviceThreads;
	/**
	 * Parallel lists: entry i of vendorIds pairs with entry i of productIds.
	 */
	private ArrayList<Integer> vendorIds; 
	private ArrayList<Integer> productIds; 
	private Thread watchThread;   
	private Handler handler;
	private Context context;
	private IntentFilter receiverFilter;
	private UsbManager usbManager;
	
	/**
	 * Held around every control transfer, so sendCommand and getFeature never overlap on the
	 * device.
	 */
	private Object syncLock = new Object();
	private Thread permissionThread;
	private boolean inProgress;
	/**
	 * True once the listener has been handed a permitted device, which stops that callback from
	 * repeating. It is cleared on detach, on a denied result and when a new permission request is
	 * sent.
	 */
	private boolean permissionGranted;
	/**
	 * The default listener does nothing, so callbacks fired before setListener have no effect.
	 */
	private UsbListener listener = new UsbListener() {
		public void onDataReceived(UsbDevice _device, UsbInterface _interface, UsbEndpoint _endpoint, byte[] _buffer) {}
		public void onStatusCode(int _code) {}
		public void onDeviceConnected(UsbDevice _device) {}
		public void onDeviceDisconnected(UsbDevice _device) {}
		public void onPermissionResult(boolean _isAttach) {}
	};

	/**
	 * Static, so a tag passed to any constructor replaces it for every instance.
	 */
	private static String logTag = UsbConstants.tag;
	private static boolean debugEnabled = UsbConstants.debugEnabled;
	
	protected static final byte[] headerA = { 0x6f, 0x54, 0x48, 0x45, 0x54, 0x45, 0x4e, 0x53, 0x46, 0x52, 0x45, 0x45, 0x30, 0x30, 0x30, 0x31 };
	protected static final byte[] headerB = { 0x6f, 0x54, 0x48, 0x45, 0x54, 0x45, 0x4e, 0x53, 0x50, 0x41, 0x49, 0x44, 0x30, 0x30, 0x30, 0x31 };
	protected static final byte[] headerC = { 0x6f, 0x54, 0x48, 0x45, 0x54, 0x45, 0x4e, 0x53, 0x50, 0x41, 0x49, 0x44, 0x30, 0x30, 0x30, 0x32 };
	protected static final byte[] headerD = { 0x6f, 0x54, 0x48, 0x45, 0x54, 0x45, 0x4e, 0x53, 0x50, 0x41, 0x49, 0x44, 0x30, 0x30, 0x30, 0x33 };
	private static final byte[] paddingBytes = {
		0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10,
		0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10
	};

	
	protected static final char[] hexDigits = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private BroadcastReceiver usbReceiver;
	private PendingIntent permissionIntent;
	private UsbDevice pendingDevice = null;
	private UsbEndpoint interruptEndpoint = null;

    /**
     * Produces two uppercase hex digits per byte with no separators; for {0x0A, (byte)0xFF} the
     * result is "0AFF". Null gives an empty string.
     */
    public static String toHexString( byte[] b )
    {
        if (b==null) return("");
        StringBuffer sb = new StringBuffer(2*b.length);
        for (int i=0; i<b.length; i++) {
            appendHexByte(sb, b[i]);
        }
        return(sb.toString());
    }
    private static void appendHexByte( StringBuffer sb, byte b )
    {
        // Masking after the shift drops the sign extension: for b = -1, b>>4 is -1, and &0xF gives
        // 15, the digit 'F'.
        sb.append( hexDigits[(b>>4)&0xF] );
        sb.append( hexDigits[b&0xF] );
    }
	/**
	 * Matches the device against the registered vendor/product pairs. A fixed pair is also
	 * accepted, but it is tested inside the loop, so it only matches when at least one pair is
	 * registered.
	 */
	private boolean isSupported(UsbDevice usbDevice){
		int eventProductID = usbDevice.getProductId();
		int eventVendorID = usbDevice.getVendorId();
		boolean supported = false;
		
		for (int i = 0; i < vendorIds.size(); i++) {
			int vendorId = vendorIds.get(i);
			int productId = productIds.get(i);
			
			if ((eventProductID == productId && eventVendorID == vendorId)) {
				supported = true;
				break;
			}
			if (eventVendorID == 9025 && eventProductID == 32822) {
				supported = true;
			}
		}
		return supported;
	}
	
	private void onDetached(UsbDevice usbDevice) {
		removeDevice(usbDevice.getDeviceId());
	}

	/**
	 * Tears down the device and reports its ID through onStatusCode. It then restarts the attach
	 * watcher, which quits at once if an attach was saved in preferences.
	 */
	private void removeDevice(int id) {

		closeDeviceThreads(id);
		
		permissionGranted = false;

		listener.onStatusCode(id);

		startAttachWatcher();
	}

	/**
	 * The DeviceThreads entry is removed before the threads are interrupted, so the checker loop
	 * sees it gone and returns. A device opened on an interface with no interrupt endpoint has no
	 * entry, so the early return leaves its connection open.
	 */
	private void closeDeviceThreads(int id) {
		try {
			DeviceThreads deviceThread = deviceThreads.get(id);
			if (deviceThread == null) {
				return;
			}

			deviceThreads.remove(id);
			if (deviceThread.readThread != null) {
				deviceThread.readThread.interrupt();
			}
			if (deviceThread.checkThread != null) {
				deviceThread.checkThread.interrupt();
			}
			
			UsbDeviceConnection connection = connections.get(id);
			connection.close();
			connections.remove(id);

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	boolean busy = false;

	public int status = 0;

	/**
	 * Set by requestPermission and cleared only by the permission broadcast. It is set even when
	 * the device already has permission, and then blocks later requests until that broadcast
	 * clears it.
	 */
	private boolean permissionPending = false;

	/**
	 * Single-pair constructor; it also loads the saved host status and attach flag. Handler()
	 * binds to the calling thread's Looper, so this must run on a thread that has one.
	 */
	public UsbHostCtrl(Context context, int vendorId, int productId, String tag) {
		this.context = context;
		if (ApiConfig.debugLog) Log.i(ApiConfig.waveformName, "UsbHostCtrl constructor");
		handler = new Handler();
		
		vendorIds = new ArrayList<Integer>();
		productIds = new ArrayList<Integer>();
		
		if (tag != null) {
			logTag = tag;
		}
		connections = new SparseArray<UsbDeviceConnection>();
		deviceThreads = new SparseArray<DeviceThreads>();
		
        // Mode 0 is MODE_PRIVATE.
        prefs = this.context.getSharedPreferences(UsbConstants.prefsName, 0);
        prefsEditor =  prefs.edit();
        hostApiStatus = prefs.getInt(UsbConstants.hostApiKey, -1);
        attachedSaved = prefs.getBoolean(UsbConstants.attachedKey, false);
		
		vendorIds.add(vendorId);
		productIds.add(productId);

		initUsbCtrl();
	}

	/**
	 * Multi-pair constructor. Unlike the single-pair one, it does not read the saved status or
	 * attach flag from preferences.
	 */
	public UsbHostCtrl(Context context, int[] vendorIdArray, int[] productIdArray, String tag) throws Exception {
		this.context = context;
		handler = new Handler();
		
		vendorIds = new ArrayList<Integer>();
		productIds = new ArrayList<Integer>();

		connections = new SparseArray<UsbDeviceConnection>();
		deviceThreads = new SparseArray<DeviceThreads>();

        prefs = this.context.getSharedPreferences(UsbConstants.prefsName, 0);
        prefsEditor =  prefs.edit();
        
		if (tag != null) {
			logTag = tag;
		}

		// Checked after the collections are created but before any pair is added, so a mismatch
		// throws with both lists empty.
		if (vendorIdArray.length != productIdArray.length) {
			throw new Exception("Error!!_vendorIdArray length must be the same as _productIdArray.");
		}

		for (int i=0; i < vendorIdArray.length; i++) {
			vendorIds.add(vendorIdArray[i]);
			productIds.add(productIdArray[i]);
		}
		
		initUsbCtrl();
	}

	/**
	 * Builds the receiver and its filter only; nothing is registered until start() is called.
	 */
	private void initUsbCtrl() {
		if (ApiConfig.debugLog) Log.i(logTag, "UsbHostCtrl.initUsbCtrl");
		
		destroyed = false;
		attachState = -1;
		
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		
		receiverFilter = new IntentFilter();
		receiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		receiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Custom action used for the permission-result broadcast built in requestPermission.
		receiverFilter.addAction("othe.Attach.USB");
		receiverRegistered = false;
		
		usbReceiver = new BroadcastReceiver() {
			
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (debugEnabled) Log.i(logTag, "mUsbReceiver.onReceive()");
				// For a supported device, this notifies the listener and persists the attached
				// flag. commit writes synchronously, so startAttachWatcher sees the flag at once.
				// The device is then handed on if permission is already held.
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					if (debugEnabled) Log.i(logTag, "mUsbReceiver: ACTION_USB_DEVICE_ATTACHED");
					attachState = 2;
					
					UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (isSupported(usbDevice)) {
						listener.onDeviceConnected(usbDevice);
						
						hostApiStatus = 0;
						prefsEditor.putInt(UsbConstants.hostApiKey, hostApiStatus);
						attachedSaved = true;
						prefsEditor.putBoolean(UsbConstants.attachedKey, true);
						prefsEditor.commit();
						
						if (usbManager.hasPermission(usbDevice)) {
							try {
								if (ApiConfig.debugLog) Log.i(logTag, "UsbHostCtr.onUsbPermissionGranted(0)");
								if (!permissionGranted) {
									permissionGranted = true;
									// For a device that already has permission, the listener's
									// onDeviceDisconnected runs on a new thread. Detach and
									// onDestroy interrupt this thread.
									permissionThread = new Thread(new DeviceRunnable(usbDevice) {
										public void run() {
											listener.onDeviceDisconnected(device);
										}
									});
									permissionThread.start();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else {
							permissionGranted = false;
						}
					}
				}
				else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					// Detach re-enables attach polling and interrupts any pending permission
					// thread.
					attachState = -1;

					if (permissionThread != null) {
						LogUtil.info("UsbHostCtrl.initUsbCtrl(), tUsbCertification.interrupt");
						permissionThread.interrupt();
					}
					
					UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					
		            if (debugEnabled) Log.i(logTag, "mUsbReceiver: ACTION_USB_DEVICE_DETACHED");
		            
		            // Only the registered pairs are checked here, not the fixed pair that
		            // isSupported also accepts. A device matched only by that pair is therefore
		            // never torn down by this branch.
		            boolean isSupported = false;
		            
		            for (int i = 0; i < vendorIds.size(); i++) {
		            	int vendorId = vendorIds.get(i);
		            	int productId = productIds.get(i);
			            
			            if (usbDevice.getProductId() == productId && usbDevice.getVendorId() == vendorId) {
			            	isSupported = true;
			            	break;
		            	}
		            }

		            if (isSupported) {
		            	onDetached(usbDevice);
		            }
					
				} else if ("othe.Attach.USB".equals(action)) {
					if (debugEnabled) Log.i(logTag, "ACTION_USB_ATTACH_PERMISSION");
					attachState = 2;
					// Clears the guard so requestPermission can ask again after this result.
					permissionPending = false;
					
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Counts as granted only if the extra says so, the device is present and
					// supported, and UsbManager reports permission. Any missing piece takes the
					// denied branch and shows a toast.
					boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
							&& device != null && isSupported(device) && usbManager.hasPermission(device);
					
					if (granted) {
						if (!permissionGranted) {
							permissionGranted = true;
							if (ApiConfig.debugLog) Log.i(logTag, "UsbHostCtr.onUsbPermissionGranted(1)");
							listener.onDeviceDisconnected(device);
						}
					}
					else {
						permissionGranted = false;
						CharSequence text = "Error!! Usb permission is not allowed.";
						Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
						toast.show();
					}

					inProgress = false;
				}
			}
		};
	}

	// Polls for an already attached supported device until one is found or polling is stopped
	private void startAttachWatcher() {
		// Skips polling if an attach of a supported device has ever been saved. The shown code
		// writes that flag only as true.
		if (ApiConfig.debugLog) Log.i(ApiConfig.waveformName, "OmassCtrl.repeateCheckingAttachedEvent start");
		
		attachedSaved = prefs.getBoolean(UsbConstants.attachedKey, false);
		if (attachedSaved) {
			if (ApiConfig.debugLog) Log.i(ApiConfig.waveformName, "OmassCtrl.repeateCheckingAttachedEvent USB attached event is watched before, quit");
			return;
		}
		
		// Polls every 500 ms while attachState is -1. When a supported device turns up, it waits a
		// further 500 ms and requests permission if needed, then ends the loop. A broadcast that
		// changes attachState also ends it.
		watchThread = new Thread(new Runnable() {
			public void run() {
				threadRunning = true;
				
		
			    while (true)
			    {
			    	if (stopRequested || !threadRunning) {
			    		break;
			    	}
			    	
			    	if (attachState == -1) {
			
				        UsbDevice device = findSupportedDevice();
						if (device != null) {
				    		if (!usbManager.hasPermission(device)) {
					    		try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
					    		
					    		if (!stopRequested) {
					    	        requestPermission(device);
					    	        attachState = 2;
					    		}
				    		}
				    		
							threadRunning = false;
				        }
				        
			    		try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			    	}
			    	else {
			    		threadRunning = false;
			    	}
			    }
			    
			    if (ApiConfig.debugLog) Log.i(ApiConfig.waveformName, "OmassCtrl.repeateCheckingAttachedEvent end");
			}
		});
		
		watchThread.start();
	}
	
	/**
	 * Returns the first supported device in UsbManager's list, or null if there is none.
	 */
	private UsbDevice findSupportedDevice() {
		
		UsbDevice device = null;
		
		for (UsbDevice x : usbManager.getDeviceList().values()) {

            if (isSupported(x)) {
            	device = x;
            	break;
            }
        }
		
		return device;
	}
	
    /**
     * Sends a HID SET_REPORT: request type 0x21 is host-to-device, class, interface; wValue 0x300
     * means report type Feature with report ID 0; wIndex selects the interface. It makes up to
     * three tries of 300 ms each, and a result of 0 or less after the third throws.
     */
    public synchronized int sendCommand(UsbDeviceConnection _connection, int wIndex, byte[] data) throws Exception {
    	int result = 0;

    	synchronized (syncLock) {
    		for (int i = 0; i < 3; i++) {
	        	result = _connection.controlTransfer(0X21, 0X9, 0x300, wIndex, data, data.length, 300);
	        	if (result > 0) {
	        		break;
	        	}
	
				LogUtil.info("UsbHostCtrl.setFeature, retry(" + i + "), data=" + toHexString(data));
			}
	    			    	
			if (result <= 0) {
				throw new Exception("UsbHostCtrl.snedOlinkCmd time-out error!!" + "(" + result + ")");
	        }
			else {
		        try {
					// A short pause after a successful write, taken while still holding syncLock,
					// so the next transfer waits at least 5 ms.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
    	}
    	
        return result;
    }
	
	/**
	 * Registers the receiver only once, then reports the current device state with _isAttach
	 * false.
	 */
	public void start() {
		if (ApiConfig.debugLog) Log.i(logTag, "UsbHostCtrl.start(), _isRegisterReceiver = " + receiverRegistered);
		if (!receiverRegistered)
			context.registerReceiver(usbReceiver, receiverFilter);
		
		receiverRegistered = true;

		notifyDeviceState(false);
	}
	
	public void detachDevice(int deviceId) {
		removeDevice(deviceId);
	}
	
	/**
	 * A failure on one connection is printed, and the loop moves on to the next.
	 */
	public void sendToConnections(int wIndex, byte[] data) {
		for (int i = 0; i < connections.size(); i++) {
			
			try {
				sendCommand(connections.valueAt(i), wIndex, data);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Asks the system for permission on the handler's thread. The result arrives as the custom
	 * broadcast, limited to this package by setPackage.
	 */
	public void requestPermission(UsbDevice _usbDevice) {
		if (permissionPending) {
			return;
		}
		
		permissionPending = true;

		if (!usbManager.hasPermission(_usbDevice)) {
			
			Intent attachIntent = new Intent("othe.Attach.USB");
			attachIntent.setPackage(context.getPackageName());
			permissionIntent = PendingIntent.getBroadcast(context, 0, attachIntent, 0);
			
			pendingDevice = _usbDevice;
			
			if (ApiConfig.debugLog) Log.i(ApiConfig.waveformName, "UsbHostCtrl.checkAttachedEvent cp0");
			
			handler.post(new Runnable() {
				public void run() {
					if (ApiConfig.debugLog) Log.i(ApiConfig.waveformName, "UsbHostCtrl.checkAttachedEvent cp1");
					
					// Reads pendingDevice when the post runs, so a later call that changes the
					// field first also changes which device is asked for.
					usbManager.requestPermission(pendingDevice, permissionIntent);
				}
			});

			permissionGranted = false;
		}
	}
	
	/**
	 * Picks the interface's first interrupt endpoint. It then tries up to three times to open the
	 * device and claim the interface (force true detaches a kernel driver), sleeping 100 ms and
	 * refreshing UsbManager between tries.
	 */
	public void openConnection(UsbDevice _device, int _interfaceNo) throws Exception {
		if (_device == null) {
			throw new Exception("setConnection error because the device is null.");
		}
		
		if (!usbManager.hasPermission(_device)) {
			throw new Exception("setConnection error because the USB permission is not granted.");
		}
		
		UsbInterface usbInterface = _device.getInterface(_interfaceNo);
		int endpointCount = usbInterface.getEndpointCount();
		UsbEndpoint endpoint;
		
		interruptEndpoint = null;
		for (int j = 0; j < endpointCount; j++) {
			endpoint = usbInterface.getEndpoint(j);
			
			if (endpoint.getType() == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT) {
				interruptEndpoint = endpoint;
				break;
			}
		}
		
		int nTry = 0;
		boolean successful = false;
		
		while (!successful) {
			UsbDeviceConnection connection = usbManager.openDevice(_device);

			if (connection == null || !connection.claimInterface(usbInterface, true)) {
				Thread.sleep(100);
				usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				Log.w(ApiConfig.waveformName, "USB connection error!!(" + nTry + ")");
			}
			else {
				// Stored under the device ID, so opening the same device again replaces the map
				// entry.
				connections.put(_device.getDeviceId(), connection);
				if (interruptEndpoint != null) {
					DeviceThreads deviceThreads_ = new DeviceThreads();
					// The checker is built before the reader starts, because the checker's
					// constructor creates the shared interruptQueue that the reader adds to.
					deviceThreads_.checkThread = new Thread(new InterruptChecker(_device, usbInterface, interruptEndpoint, connection));
					deviceThreads_.checkThread.start();
					
					deviceThreads_.readThread = new Thread(new InterruptReader(_device, usbInterface, interruptEndpoint, connection));
					deviceThreads_.readThread.start();
					deviceThreads.put(_device.getDeviceId(), deviceThreads_);
				}
				successful = true;
			}

			// Counts failed tries only; for example, failures on tries 0, 1 and 2 make nTry reach
			// 3 and throw.
			if (!successful && ++nTry == 3) {
				if (debugEnabled) Log.w(logTag, "USB connection open FAIL");
				throw new Exception("USB connection open FAIL");
			}
		}
	}
		
	public void setListener(UsbListener _listener) {
		listener = _listener;
	}

	/**
	 * Reports whether UsbManager lists any device at all, supported or not. With no devices, a
	 * call with _isAttach false on a USB-host device returns without a callback; for example,
	 * start() with nothing plugged in reports nothing.
	 */
	public void notifyDeviceState(boolean _isAttach) {

		if (ApiConfig.isPaused) {
			return;
		}
		
		boolean isConnected = false;
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		
		if (deviceList.isEmpty()) {
			
			isConnected = false;
			
			// detach 일 때,  USB Host 가 지원되는 디바이스인지 확인
			if (!_isAttach && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
				return;
			}
		}
		else {
			isConnected = true;
		}
		
		listener.onPermissionResult(isConnected);
	}
	
    /**
     * Reads a HID feature report: 0xA1 is device-to-host, class, interface, request 0x01 is
     * GET_REPORT, and wValue 0x300 means Feature with report ID 0. A result of 0 counts as
     * success, and the whole length-byte buffer is returned even if fewer bytes arrived.
     */
    public synchronized byte[] getFeature(UsbDeviceConnection connection, int index, int length) throws Exception {
        byte[] buffer; // A buffer that stores the data returned from the device.
        int result = 0; // An integer indicating either the length of the returned data or an error

        buffer = new byte[length];  // Allocate a new byte array of the requested length.

        // Use a lock object for synchronization
        synchronized (syncLock) {
        	for (int i = 0; i < 3; i++) {
	            // Retry up to three times
	            result = connection.controlTransfer(0xA1, 0x1, 0x300, index, buffer, length, 300);
	            if (result < 0) {
	                if (i == 2) {
	                    // Negative result on the last try: the transfer failed
	                    throw new Exception(String.format("Get feature time-out(%d) ", result));
	                } else {
	                    continue;
	                }
	            }
	            else {
	            	break;
	            }
        	}

            // Pause held under syncLock, as in sendCommand.
            Thread.sleep(5);
        }

        return buffer;  // Return the buffer containing the data if all went well.
    }

	/**
	 * Returns null when no connection is open for that ID.
	 */
	public UsbDeviceConnection getConnectionById(int _deviceId) {
		UsbDeviceConnection connection = null;
		
		connection = connections.get(_deviceId);
		
		return connection;
	}

	public UsbDeviceConnection getConnection(UsbDevice _device) {
		UsbDeviceConnection connection = null;
		
		connection = getConnectionById(_device.getDeviceId());
		
		return connection;
	}
	
	/**
	 * A single queue shared by the readers and checkers of every device; each new InterruptChecker
	 * replaces it.
	 */
	private LinkedList<PacketData> interruptQueue = null;
	/**
	 * Watcher loop flag: the loop sets it true at start and false to end itself.
	 */
	private boolean threadRunning = false;

	/**
	 * Clears the stop and destroy flags. It then hands an already permitted device to the
	 * listener, asks for permission, or starts polling when no supported device is present.
	 */
	public void onResume() {
		LogUtil.info("UsbHostCtrl.onResume()");

		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		stopRequested = false;
		destroyed = false;
		
		pendingDevice = findSupportedDevice();
        
        if (pendingDevice != null) {
        	
    		if (!permissionGranted) {
    			if (usbManager.hasPermission(pendingDevice)) {
    				permissionGranted = true;
	        		if (ApiConfig.debugLog) Log.i(logTag, "UsbHostCtr.onUsbPermissionGranted(2)");
    				listener.onDeviceDisconnected(pendingDevice);
    			}
    			else {
                    requestPermission(pendingDevice);
    			}
    		}
        	
        }
        else {
            startAttachWatcher();
        }
	}

	/**
	 * Only the attach watcher reads this flag; onResume clears it.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Setting destroyed ends the reader and checker loops at their next check. Connections are
	 * closed but stay in the connections map.
	 */
	public void onDestroy() {
		LogUtil.info("UsbHostCtrl.onDestroy()");
		
		destroyed = true;
		
		if (permissionThread != null) {
			LogUtil.info("UsbHostCtrl.onDestroy(), tUsbCertification.interrupt");
			permissionThread.interrupt();
		}
		
		for (int i = 0; i < connections.size(); i++) {
			connections.valueAt(i).close();
		}
		
		for (int i = 0; i < deviceThreads.size(); i++) {
			DeviceThreads deviceThread = deviceThreads.valueAt(i);
			
			if (deviceThread.checkThread != null) {
				deviceThread.checkThread.interrupt();
			}

			if (deviceThread.readThread != null) {
				deviceThread.readThread.interrupt();
			}
		}
		
		LogUtil.info("UsbHostCtrl.onDestroy() end");
	}

	// Hands queued interrupt packets to the listener
	private class InterruptChecker implements Runnable {
		
		private UsbDevice device;
        private UsbInterface usbInterface;
        private UsbEndpoint endpoint;
        private UsbDeviceConnection connection = null;

		public InterruptChecker(UsbDevice _device, UsbInterface _usbInterface, UsbEndpoint _endpoint, UsbDeviceConnection _connection) {
			device = _device;
			usbInterface = _usbInterface;
			endpoint = _endpoint;
			connection = _connection;
			
			// Replaces the shared queue, so packets still queued from an earlier device are
			// dropped.
			interruptQueue = new LinkedList<PacketData>();
		}
		
		public void run()
		{
			LogUtil.info("UsbHostCtrl.IntCheckRunnable start");
			while (!UsbHostCtrl.destroyed && usbManager.hasPermission(device)) {
				while (interruptQueue.size() > 0) {
					LogUtil.info("UsbHostCtrl.IntCheckRunnable loop cp0");
					
					DeviceThreads deviceThread_ = deviceThreads.get(device.getDeviceId());
					// closeDeviceThreads removes the entry before interrupting, so a missing entry
					// means this device was torn down.
					if (deviceThread_ == null) {
						return;
					}
					
					// The size is read before locking. Packets the reader adds in the meantime
					// wait for the next pass.
					int m = interruptQueue.size();

					// Packets are joined in arrival order: with 3 queued, data_ is 24 bytes, and
					// packet i sits at offsets 8i to 8i+7.
					byte[] data_ = new byte[8 * m];
					
					synchronized(interruptQueue) {
						for (int i = 0; i < m; i++)
						{
							byte[] item = interruptQueue.poll().getData();
							
							for (int j = 0; j < 8; j++)
							{
								data_[i * 8 + j] = item[j];
							}
						}
					}
					LogUtil.info("UsbHostCtrl.IntCheckRunnable loop cp1");

					try {
						listener.onDataReceived(device, usbInterface, endpoint, data_);
					} catch (Exception e) {
						LogUtil.error("UsbHostCtrl.IntCheckRunnable Exception:" + e.toString());
						e.printStackTrace();
					}
				}
				
				try {
					// An interrupt only cuts this sleep short. The loop ends on destroyed, on lost
					// permission, or when the DeviceThreads entry is gone.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			LogUtil.info("UsbHostCtrl.IntCheckRunnable quit");
		}
	}
	
	// Reads 8-byte packets from the interrupt endpoint into the queue
	private class InterruptReader implements Runnable {
		private UsbDevice device;
        private UsbInterface usbInterface;
        private UsbEndpoint endpoint;
        private UsbDeviceConnection connection = null;
                
		public InterruptReader(UsbDevice _device, UsbInterface _usbInterface, UsbEndpoint _endpoint, UsbDeviceConnection _connection) {
			device = _device;
			usbInterface = _usbInterface;
			endpoint = _endpoint;
			connection = _connection;
		}
		
		/**
		 * Keeps one UsbRequest queued on the interrupt endpoint with an 8-byte buffer. It waits
		 * for the request, copies the bytes, and requeues it at once.
		 */
		public void run()
		{
			byte[] returnBytes = new byte[8]; // A temporary array to hold our new data as we receive it.
			int workingBufferLength = 8; 

			ByteBuffer[] buffers = new ByteBuffer[1];
			UsbRequest[] requests = new UsbRequest[1];

			try {
				long nTime = System.currentTimeMillis();
				LogUtil.info("UsbHostCtrl.IntrRunnable start");
				
				for (int i = 0; i < 1; i++) {
					requests[i] = new UsbRequest();
					requests[i].initialize(connection, endpoint);
					// The client data holds the request's index, so a completed request returned
					// by requestWait can be matched back to its buffer.
					requests[i].setClientData(new int[] { i });
					buffers[i] = ByteBuffer.allocate(workingBufferLength);
					if (!requests[i].queue(buffers[i], workingBufferLength)) {
						Log.e(ApiConfig.waveformName, "Error!!, request queue fail, i=" + i);
						requests[i] = null;
						break;
					}
				}
					
				long t1 = -1;
				while (!destroyed && usbManager.hasPermission(device)) {
					long t0 = System.currentTimeMillis();
					if (ApiConfig.debugLog && t1 != -1) {
						Log.i(ApiConfig.authorName, "IntrRunnable cp0: requestWait t=" + (t0 - t1));
					}
					
					// Blocks until a queued request on this connection completes. A null result
					// ends the thread through the exception.
					UsbRequest usbRequest = connection.requestWait();
					t1 = System.currentTimeMillis();
					if (ApiConfig.debugLog) {
						Log.i(ApiConfig.authorName, "IntrRunnable cp1: requestWait t=" + (t1 - t0));
					}
					
					if (usbRequest == null)
						throw new Exception("Usb request wait is fail");
					
					int[] clientData = (int[]) usbRequest.getClientData();
					
					if (clientData == null) {
						break;
					}
					
					// Check to make sure this request notification is intended for us.
					if (clientData[0] >= 0 && clientData[0] < 1 && usbRequest == requests[clientData[0]]) {
						
						// Position 0 means no bytes were written into the buffer, and that ends
						// the loop.
						if (buffers[clientData[0]].position() == 0) {
							break;
						}
						
						// clear() resets the position to 0, so get copies the first 8 bytes.
						buffers[clientData[0]].clear();
						
						buffers[clientData[0]].get(returnBytes);
						
						// resubmit request right away to keep receiving data
						if (!requests[clientData[0]].queue(buffers[clientData[0]],
								workingBufferLength)) {
							Log.e(ApiConfig.waveformName, "Usb request is fail");
							break;
						}
						
						synchronized(interruptQueue) {
							// Caps the queue at 1000 packets; further packets are dropped until
							// the checker drains it.
							if (interruptQueue.size() < 1000) {
								interruptQueue.add(new PacketData(returnBytes));
							}
						}
					} else {
						continue;
					}
				}
				LogUtil.info("UsbHostCtrl.IntrRunnable quit");
			} catch (Exception e) {
				e.printStackTrace();
				if (ApiConfig.debugLog) Log.e(ApiConfig.waveformName, "UsbHostCtrl.IntrRunnable exception!!");
			}
			
			// Cancels and closes the request whether the loop ended normally or by exception.
			for (int i = 0; i < 1; i++) {
				if(requests[i] != null) {
					requests[i].cancel();
					requests[i].close();
				}
			}
			
			if (ApiConfig.debugLog) Log.w(ApiConfig.waveformName, "IntrRunnable quit");
		}
	}
	
	/**
	 * Unregisters the receiver when the object is collected, if it is still registered.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		if (debugEnabled) Log.i(logTag, "UsbHostCtrl.finalize()");
		
		if (receiverRegistered) {
			context.unregisterReceiver(usbReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Unregisters the receiver if it is registered. The flag is static, so it reflects
	 * registration by any instance.
	 */
	public void stop() {
		if (ApiConfig.debugLog) Log.i(logTag, "UsbHostCtrl.stop(), _isRegisterReceiver = " + receiverRegistered);
		if (receiverRegistered)
			context.unregisterReceiver(usbReceiver);
		
		receiverRegistered = false;
	}	
	
}

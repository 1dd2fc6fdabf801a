package com.syvimex.OHA.utility;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Polls the Linux USB device tree and the USB manager for the OHA device
 * (vendor 0x22f5, product 0x7168) and notifies a callback on changes.
 */
public class UsbDeviceMonitor
{
	private UsbManager usbManager = null;
	private DeviceCallback callback = new DeviceCallback()
	{
		@Override
		public void onDeviceChanged()
		{
		}
	};

	// delay between checks, in milliseconds
	private int pollIntervalMs = 5000;

	private static String usbDevicesPath = "/sys/bus/usb/devices";
	private File usbDevicesDir = null;

	private int lastFileCount = -1;
	private Pattern deviceDirPattern = Pattern.compile("[0-9]-[0-9]");
	private Context context;
	private Handler handler = null;
	private String lastMessage = "";
	private boolean debug = false;

	/**
	 * @param context - Device checking's host Activity
	 */
	public UsbDeviceMonitor(Context context)
	{
		this(context, (UsbManager) context.getSystemService(Context.USB_SERVICE));
	}

	/**
	 * @param context points to the host activity
	 * @param usbManager allows access to USB actions such as SYSTEM protected requestPermissions
	 */
	public UsbDeviceMonitor(Context context, UsbManager usbManager)
	{
		this(context, usbManager, -1);
	}

	/**
	 * @param context - Device checking's host Activity
	 * @param usbManager - host Activity's USB management
	 * @param milliseconds - delay between checks, -1 keeps the default
	 */
	public UsbDeviceMonitor(Context context, UsbManager usbManager, int milliseconds)
	{
		this.context = context;
		this.usbManager = usbManager;
		if (milliseconds != -1)
		{
			this.pollIntervalMs = milliseconds;
		}
		this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

		usbDevicesDir = new File(usbDevicesPath);
		if (debug)
		{
			handler = new Handler(Looper.getMainLooper());
		}

	}

	/**
	 * Read device information file
	 *
	 * @param file
	 * @return content of file
	 * @throws Exception
	 */
	private String readFourBytes(File file) throws Exception
	{
		byte[] b = new byte[4];

		FileInputStream fileInput = new FileInputStream(file);
		int readLength;
		try
		{
			readLength = fileInput.read(b);
		}
		finally
		{
			fileInput.close();
		}

		if (readLength != 4)
		{
			throw new Exception("Error!! file:" + file.getName() + " length is incorrect(" + readLength);
		}
		return new String(b);
	}

	/**
	 * This is to show Toast message on the screen
	 * @param message - message to be shown
	 */
	private void showToast(String message)
	{
		lastMessage = message;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, lastMessage, Toast.LENGTH_SHORT).show();
			}
		});

	}

	private volatile boolean running = false;
	private volatile Thread monitorThread = null;

	/**
	 * Starts or stops monitoring the USB device
	 * @param newRunning - start or stop monitoring
	 */
	private void setMonitoring(boolean newRunning)
	{
		this.running = newRunning;
		Logger.logInfo("readLinuxUsbInfo(" + newRunning + ")");

		if (!newRunning)
		{
			// the running check loop quits its looper on its next pass
			return;
		}
		Thread thread = new Thread(new Runnable()
		{
			/**
			 * Start thread for readLinuxUsbInfo
			 */
			@Override
			public void run()
			{
				try
				{
					Logger.logInfo("readLinuxUsbInfo thread start");
					Looper.prepare();
					Handler handler = new Handler();
					handler.post(checkTask);
					Looper.loop();
					Logger.logInfo("readLinuxUsbInfo thread end");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		monitorThread = thread;
		thread.start();

	}

	/**
	 * This is to check in the directory structure under the /sys/bus/usb/devices
	 * for directories named like 2-1 that hold the OHA vendor and product ids.
	 * Also calls back when the number of entries in that directory has grown.
	 *
	 * @throws Exception if cannot find the USB directory
	 * @return true if the device was found
	 */
	private boolean checkLinuxUsbDirectory() throws Exception
	{
		if (usbDevicesDir.exists() && usbDevicesDir.isDirectory())
		{
			File[] fileList = usbDevicesDir.listFiles();
			if (fileList == null)
			{
				if (debug)
					showToast("linux usb directory is null");
				return false;
			}

			if (lastFileCount < 0)
			{
				// initialize on first pass
				lastFileCount = fileList.length;
			}

			for (File file : fileList)
			{
				String fileName = file.getName();
				Matcher match = deviceDirPattern.matcher(fileName);

				if (match.matches())
				{
					File idProduct = new File(file, "idProduct");
					File idVendor = new File(file, "idVendor");
					try
					{
						if (idVendor.exists() && idVendor.isFile() && idProduct.exists() && idProduct.isFile())
						{
							String vendor = readFourBytes(idVendor);

							// dec: 8949 , hex: 22F5 for vendor id
							if (vendor.compareTo("22f5") == 0)
							{
								String product = readFourBytes(idProduct);
								// dec: 29032, hex: 7168 for product id
								if (product.compareTo("7168") == 0)
								{
									if (debug)
										showToast("Find OHA device in Linux!!");
									return true;
								}
							}
						}

					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (debug)
							showToast("Linux file check fail!!(" + e.getMessage() + ")");
					}
				}
			}

			if (debug)
				showToast("Linux pre-fileNo=" + lastFileCount + ", current-fileNo=" + fileList.length);
			if (lastFileCount < fileList.length)
			{
				lastFileCount = fileList.length;
				Thread.sleep(500);
				if (usbDevicesDir.listFiles().length == lastFileCount)
				{
					callback.onDeviceChanged();
				}
			}

			lastFileCount = fileList.length;
			return false;
		}
		else
		{
			if (debug)
				showToast("Linux USB directory is not found!!");
			throw new Exception("Linux USB directory is not found");
		}
	}

	/**
	 * Check if the usb device is attached.
	 * @return whether the device is actually connected to the host
	 */
	private boolean isDeviceAttached()
	{
		HashMap<String,UsbDevice> deviceMap = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIter = deviceMap.values().iterator();
		boolean deviceFound = false;

		while (deviceIter.hasNext())
		{
			UsbDevice device = deviceIter.next();
			if (device.getVendorId() == 8949 && device.getProductId() == 29032)
			{
				deviceFound = true;
				break;
			}
		}
		return deviceFound;
	}

	/**
	 * scan for usb changes
	 */
	private Runnable scanTask = new Runnable()
	{
		/**
		 * Scan the USB device and perform corresponding operations
		 */
		@Override
		public void run()
		{
			//This is to check the USB directory, if has changes, perform callback


			HashMap<String,UsbDevice> deviceMap = usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIter = deviceMap.values().iterator();
			boolean deviceFound = false;

			while (deviceIter.hasNext())
			{
				UsbDevice device = deviceIter.next();
				if (device.getVendorId() == 8949 && device.getProductId() == 29032)
				{
					deviceFound = true;
					break;
				}
			}

			if (deviceFound)
			{
				try
				{
					if (!UsbDeviceMonitor.this.checkLinuxUsbDirectory())
					{
						callback.onDeviceChanged();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			Handler handler = new Handler();
			if (running)
			{
				handler.postDelayed(checkTask, pollIntervalMs);
			}
			else
			{
				Looper.myLooper().quit();
			}
		}

	};

	private Runnable checkTask = new Runnable()
	{
		/**
		 * check USB to trigger device changed, by delay pollIntervalMs
		 */
		@Override
		public void run()
		{
			try
			{
				if (UsbDeviceMonitor.this.checkLinuxUsbDirectory())
				{
					// found in the Linux tree but not listed by the USB manager: check again after a second
					if (!isDeviceAttached())
					{
						Thread.sleep(1000);
						if (UsbDeviceMonitor.this.checkLinuxUsbDirectory() && !isDeviceAttached())
						{
							callback.onDeviceChanged();
						}
					}
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
				Logger.logInfo("OHA Device in Linux can't be found!!(Exception)");
				if (debug)
					showToast("OHA Device in Linux can't be found!!(" + e.getMessage() + ")");
			}

			Handler handler = new Handler();
			if (running && Thread.currentThread() == monitorThread)
			{
				handler.removeCallbacks(checkTask);
				handler.postDelayed(checkTask, pollIntervalMs);
			}
			else
			{
				Looper.myLooper().quit();
			}
		}

	};

	/**
	 * Starts polling for the device on a background looper thread.
	 */
	public void startMonitoring()
	{
		lastFileCount = -1;
		setMonitoring(true);
	}

	/**
	 * Sets the callback invoked when the device changes.
	 * @param callback
	 */
	public void setCallback(DeviceCallback callback)
	{
		this.callback = callback;
	}

	public void stopMonitoring()
	{
		setMonitoring(false);
	}

}

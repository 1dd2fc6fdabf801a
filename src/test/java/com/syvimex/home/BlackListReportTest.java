package com.syvimex.home;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;

import com.dallafen.alpha.R;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.stub.oss.OssStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** A phone whose USB host failed is reported to the black list in object storage. */
@RunWith(RobolectricTestRunner.class)
public class BlackListReportTest
{
	@Test
	public void reportFromTheOtgErrorDialogArrives() throws Exception
	{
		OssStandIn oss = DataLogTest.useOssStandIn();
		DataLogTest.newUser();
		int status = AppPreferences.usbOtgStatus;
		AppPreferences.setUsbOtgHostOk(false); // the phone's USB host failed before
		try {
			Home home = HomeHost.start();
			DataLogTest.agreeToTerms();

			// the host error dialog: three long presses on OK offer the report
			Dialog otgError = ShadowDialog.getLatestDialog();
			for (int i = 0; i < 3; i++)
				otgError.findViewById(R.id.btnOk).performLongClick();
			HomeHost.run(100);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			String version = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
			String info = version + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" + Build.VERSION.RELEASE;
			String name = "android$" + Build.SERIAL + "$" + info.replace(" ", "") + ".txt";
			File stored = oss.object("omass-data2", "Android_Fail_Device_WithOtgNonHost/" + name);
			DataLogTest.waitFor(() -> (info + "\n").equals(DataLogTest.read(stored)));
			// the uploaded report goes from the phone once the upload has returned
			DataLogTest.waitFor(() -> !new File(home.getFilesDir().getParent(), name).exists());
		} finally {
			// later tests' Home shows no host error
			AppPreferences.usbOtgStatus = status;
			AppPreferences.usbOtgHostOk = true;
		}
	}
}

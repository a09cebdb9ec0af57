/*
 * Checks whether the device has a network, or can reach a given URL, and shows a warning dialog
 * when it is offline.
 */
package tr.com.torterix.iu.auzef.download;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.net.URL;
import java.net.URLConnection;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.IUApplication;

public class ConnectionUtils {

	public boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True while the active network is connected or still connecting; no active network gives
		// false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	public boolean connectionSuccess(Context ctx) {
		if(isNetworkAvailable(ctx)) {
			return true;
		} else {
			// The dialog is only a side effect of the false path, so each failed check shows its
			// own warning.
			showWarningNetwork(ctx);
			return false;
		}
	}
	
	/**
	 * ctx must be able to host a dialog, such as an Activity. The OK text only cancels the dialog.
	 */
	public void showWarningNetwork(Context ctx) {
		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.network_info_dialog);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.windowAnimations = R.style.animationdialog;
		TextView txtMessageContent = dialog.findViewById(R.id.txtMessageContent);
		TextView txtOk = dialog.findViewById(R.id.txtOk);
		txtMessageContent.setTypeface(IUApplication.getInstance().getTypFace("SourceSansProRegular"), Typeface.NORMAL);
		txtOk.setTypeface(IUApplication.getInstance().getTypFace("DINbekMedium"), Typeface.NORMAL);
		txtOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * timeout is in milliseconds and bounds only the connect step. True means a connection was
	 * opened, not that the server answered; any exception, including a malformed URL, gives false.
	 */
	public boolean isConnectedToServer(String url, int timeout) {
		try {
			URL myUrl = new URL(url);
			URLConnection connection = myUrl.openConnection();
			connection.setConnectTimeout(timeout);
			connection.connect();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}

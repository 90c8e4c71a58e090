/*
 * Downloads a URL on its own thread into a private temporary file, then renames that file to the
 * requested name in the app's files directory. The error flag records any failure, and a listener
 * registered before start() is told when the transfer finishes. checkConn reports whether a mobile
 * or Wi-Fi network is connected.
 */
package quameto.android.photoframe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends Thread{
	private Context _ctx;
	private String _url;
	private String _name;
	/**
	 * Every instance writes this same file name.
	 */
	private final String tempName = "picture.tmp"; 
	protected OnReadyListener mOnReadyListener;
	public boolean error;
	
	public DownloadFile(Context ctx,String name,String url) {
		_ctx = ctx;
		_url = url;
		_name = name;
	}
	
	/**
	 * Copies the stream in 4096-byte chunks. Any exception deletes the temporary file and sets
	 * error without calling the listener. onReady is still called when the rename fails, so
	 * listeners should check errors().
	 */
	public void downloadThread() {
		try {
			error = false;
			byte[] buf = new byte[4096];
            FileOutputStream file = _ctx.openFileOutput(tempName, Context.MODE_PRIVATE);
			int ret = 0;
			URL url = new URL(_url); 
			URLConnection conn = url.openConnection(); 
			InputStream in = conn.getInputStream();
			// read returns -1 at the end of the stream, which stops the loop.
			while ((ret = in.read(buf)) > 0) {
				file.write(buf,0,ret);
			}
			in.close();
			file.close();
			finalizeDownload();
			mOnReadyListener.onReady(); 
		} catch (Exception e) {
			try{
    			_ctx.deleteFile(tempName);
    			error = true;
    			}
    			catch(Exception ee) {
    				_ctx.deleteFile(tempName);
    				error = true;
    			}
		}
	}
	
    public boolean errors() {
    	return error;
    }

	/**
	 * A missing temporary file, or one that can't be renamed, marks the download as failed.
	 */
	private void finalizeDownload() {
		File picTmp = _ctx.getFileStreamPath(tempName);
		if(picTmp.exists())
			error = !picTmp.renameTo(_ctx.getFileStreamPath(_name));
		else
			error = true;
	}
	/**
	 * Returns true when either network is CONNECTED, and false in every other state.
	 */
	public boolean checkConn(Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Either the mobile or the Wi-Fi network must be CONNECTED. A device without one of them
		// gets null for it.
		NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
				|| (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
			return true;
		} else if (mobile != null && mobile.getState() == NetworkInfo.State.DISCONNECTED
				&& wifi != null && wifi.getState() == NetworkInfo.State.DISCONNECTED) {
			return false;
		}
		return false;
	}
	@Override
	public void run() {
		downloadThread();
	}
	public interface OnReadyListener {
        public void onReady();
    }
	public void setOnReadyListener(OnReadyListener listener) {
        mOnReadyListener = listener;
    }
}

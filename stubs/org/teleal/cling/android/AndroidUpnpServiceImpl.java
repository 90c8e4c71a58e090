/*
 * Stand-in for the UPnP library's Android service: on create it takes its configuration from
 * createConfiguration and builds a registry and a control point; its binder is the
 * AndroidUpnpService.
 */
package org.teleal.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {
	protected Registry registry;
	protected ControlPoint controlPoint;
	protected final IBinder binder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidUpnpServiceConfiguration configuration =
				createConfiguration((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
		registry = new Registry();
		controlPoint = new ControlPoint(configuration, registry);
	}

	protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
		return new AndroidUpnpServiceConfiguration(wifiManager);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	protected class LocalBinder extends Binder implements AndroidUpnpService {
		public Registry getRegistry() {
			return registry;
		}

		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}
}

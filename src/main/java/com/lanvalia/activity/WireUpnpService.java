/*
 * Supplies the Cling UPnP service on Android with a configuration built from the WifiManager it is
 * handed, as an anonymous subclass that overrides nothing.
 */
package com.lanvalia.activity;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

/**
 * Implementation of the UPnP service
 */
public class WireUpnpService extends AndroidUpnpServiceImpl {

    @Override
    protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
        return new AndroidUpnpServiceConfiguration(wifiManager) {
        };
    }
}

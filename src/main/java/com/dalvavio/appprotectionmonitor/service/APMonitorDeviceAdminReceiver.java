package com.dalvavio.appprotectionmonitor.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin receiver; its policies are in res/xml/device_admin.xml.
 */
public class APMonitorDeviceAdminReceiver extends DeviceAdminReceiver {
}

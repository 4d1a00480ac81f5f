/*
 * Adapts the library's base monitor service to this app by supplying its device-admin component,
 * the string and icon resource ids it asks for, and a startup hook. That hook hands the service
 * context to a new AppStarter.
 */
package com.dalvavio.appprotectionmonitor.service;

import android.content.ComponentName;

import com.dalvavio.appprotectionmonitor.R;

public class MonitorService extends com.dalvavio.appprotectionmonitorlib.MonitorService {

    @Override
    public ComponentName getAdminComponent() {
        return new ComponentName(this, APMonitorDeviceAdminReceiver.class);
    }

    @Override
    public int getExplanationTextId() {
        return R.string.explain_device_admin;
    }

    @Override
    public int getTitleId() {
        return R.string.ap_enable_notify_device_admin;
    }

    @Override
    public int getTextId() {
        return R.string.app_name_smsec_guard;
    }

    @Override
    public int getIconId() {
        return R.drawable.status_icon_user;
    }

    @Override
    public void onStartApps() {
       // A new AppStarter is built on each call with this service as its Context, so it holds no
       // state between calls.
       new AppStarter(this).startApps();
    }

}

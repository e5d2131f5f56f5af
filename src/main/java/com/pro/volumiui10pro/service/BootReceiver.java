package com.pro.volumiui10pro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pro.volumiui10pro.R;

/**
 * Starts VoluMIUIService when the device has booted, if the start after boot setting is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && context.getSharedPreferences("VoluMIUIPreference", Context.MODE_PRIVATE)
                .getBoolean(context.getResources().getString(R.string.start_after_boot_key), false)) {
            context.startService(new Intent(context, VoluMIUIService.class));
        }
    }
}

package com.ralmetec.ctatrackerpro;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final /* synthetic */ class AlertsActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * Calls the three-argument registerReceiver, which takes receiver export flags and is only
     * called from Android O on.
     */
    public static /* synthetic */ Intent registerReceiver(AlertsActivity alertsActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return alertsActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }
}

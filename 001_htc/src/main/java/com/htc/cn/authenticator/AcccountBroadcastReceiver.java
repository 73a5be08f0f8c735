package com.htc.cn.authenticator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that AccountUtil registers for account actions; it passes each action it receives to
 * its listener.
 */
public class AcccountBroadcastReceiver extends BroadcastReceiver {

    private IAccountBroadcastListener listener;

    public void setListener(IAccountBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && intent != null) {
            listener.onAccountAction(intent.getAction());
        }
    }
}

/*
 * Wraps an Intent so that update, refresh and click messages can travel over EventBus.
 */
package com.alnoro.btswitch;

import android.content.Intent;

public class MessageEvent {
    public final Intent intent;

    public MessageEvent(Intent intent) {
        this.intent = intent;
    }


}

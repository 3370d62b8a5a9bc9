/*
 * Callback receiving a broadcast's message type string together with its full Intent.
 */
package net.jalraro.eorder2.behavior;

import android.content.Intent;

public interface OnBroadCastMessageReceiveListener {
    void onBroadCastMessageReceived(String msgType, Intent intent);
}

/*
 * Callback told of a document sending state change through the carrying Intent.
 */
package net.jalraro.eorder2.behavior;

import android.content.Intent;

public interface OnDocumentSendingStateListener {
    void onDocumentSendingStateChanged(Intent intent);
}

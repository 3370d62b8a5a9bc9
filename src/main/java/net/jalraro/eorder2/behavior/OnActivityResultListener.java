/*
 * Callback forwarding an activity result's request code, result code and intent data.
 */
package net.jalraro.eorder2.behavior;

import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}

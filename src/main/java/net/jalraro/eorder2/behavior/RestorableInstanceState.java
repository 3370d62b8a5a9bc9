/*
 * Contract for restoring an implementer's state from a saved Android Bundle.
 */
package net.jalraro.eorder2.behavior;

import android.os.Bundle;

public interface RestorableInstanceState {
    void restoreInstanceState(Bundle savedInstanceState);
}

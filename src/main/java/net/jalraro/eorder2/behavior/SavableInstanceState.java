/*
 * Contract for writing an implementer's state into an outgoing Android Bundle.
 */
package net.jalraro.eorder2.behavior;

import android.os.Bundle;

public interface SavableInstanceState {
    void saveInstanceState(Bundle outState);
}

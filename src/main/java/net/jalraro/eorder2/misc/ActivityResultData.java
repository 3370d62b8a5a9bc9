/*
 * Keeps the arguments of the last onActivityResult so they survive an instance-state save and
 * restore, and can be reset once handled. The Bundle keys start with a fixed number so they stay
 * apart from other keys in the same Bundle. isEmpty looks only at the Intent, so a result with
 * codes but no data Intent counts as empty.
 */
package net.jalraro.eorder2.misc;

import android.content.Intent;
import android.os.Bundle;

import net.jalraro.eorder2.behavior.Clearable;
import net.jalraro.eorder2.behavior.RestorableInstanceState;
import net.jalraro.eorder2.behavior.SavableInstanceState;

public class ActivityResultData implements SavableInstanceState, RestorableInstanceState, Clearable
{
    private static final int UNIQUE_ID = 789245894;

    public static final String SAVED_ARG_REQUEST_CODE = UNIQUE_ID + "req_code";
    public static final String SAVED_ARG_RESULT_CODE = UNIQUE_ID + "res_code";
    public static final String SAVED_ARG_DATA = UNIQUE_ID + "data";

    public int requestCode;
    public int resultCode;
    public Intent data;

    //region Activity Result Methods

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    //endregion

    @Override
    public void saveInstanceState(Bundle outState) {
        // A null Bundle is ignored, so saving is a no-op, not a crash.
        if (outState == null) {
            return;
        }

        outState.putInt(SAVED_ARG_REQUEST_CODE, requestCode);
        outState.putInt(SAVED_ARG_RESULT_CODE, resultCode);
        outState.putParcelable(SAVED_ARG_DATA, data);
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // Missing keys give 0 for both codes and null for data, which matches the cleared state.
        requestCode = savedInstanceState.getInt(SAVED_ARG_REQUEST_CODE);
        resultCode = savedInstanceState.getInt(SAVED_ARG_RESULT_CODE);
        data = savedInstanceState.getParcelable(SAVED_ARG_DATA);
    }

    @Override
    public void clear() {
        requestCode = 0;
        resultCode = 0;
        data = null;
    }

    public boolean isEmpty() {
        return data == null;
    }
}

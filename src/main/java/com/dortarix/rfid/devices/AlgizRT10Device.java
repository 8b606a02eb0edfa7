/*
 * A Device whose setPower does nothing, for either power state.
 */
package com.dortarix.rfid.devices;

import android.content.Context;

public final class AlgizRT10Device extends Device {

    public AlgizRT10Device(Context context) {
        super(context);
    }

    @Override
    public void setPower(boolean powerOn) {
    }
}

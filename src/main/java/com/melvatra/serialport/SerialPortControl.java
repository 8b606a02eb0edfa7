/*
 * Loads the serialportJni native library when the class initializes and exposes the native
 * ioControl call.
 */
package com.melvatra.serialport;

public abstract class SerialPortControl {
    static {
        try {
            System.loadLibrary("serialportJni");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static native boolean ioControl(String device, int index);
}

/*
 * Mutable device settings record whose one shared instance lives in a nested holder class.
 */
package com.daltavel.bean;

public final class DeviceInfo {
    public String deviceCode;
    public String powerManagerName;
    public String serialPortName;
    public byte[] powerOnCMD;
    public byte[] powerOffCMD;
    public boolean ifHaveTrigger;

    /** Holds the shared DeviceInfo instance. */
    public static abstract class MySingleton {
        /**
         * Fields start null or false until set.
         */
        public static final DeviceInfo singleton = new DeviceInfo();
    }
}

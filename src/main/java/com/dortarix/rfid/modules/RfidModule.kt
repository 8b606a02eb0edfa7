/*
 * Defines what each reader module supplies: setting keys and values, supported and enabled tag
 * types, a version, connect and disconnect, and scan start and stop. Results and state changes go
 * to the two listener interfaces passed in at construction.
 */
package com.dortarix.rfid.modules

import android.content.Context
import androidx.preference.Preference
import com.dortarix.rfid.BuildConfig
import com.dortarix.rfid.devices.Device
import com.dortarix.rfid.helpers.ScanResult
import java.io.IOException
import java.util.HashMap

@Suppress("PropertyName")
abstract class RfidModule(
    val context: Context,
    val device: Device,
    val scanResultListener: ScanResultListener,
    val moduleStatusListener: ModuleStatusListener
) {
    abstract fun isScanning(): Boolean
    /**
     * This is true when bit 0x04 of BuildConfig.LOGLEVEL is set, and is computed once on first
     * use.
     */
    val DEBUG_SERIAL by lazy { BuildConfig.LOGLEVEL and 0x04 != 0 }

    open fun getSettingKeys(): Array<String> = arrayOf()
    abstract fun getSupportedTagTypes(): HashMap<Int, Any>
    abstract fun getEnabledTagTypes(supportedTypes: Array<Int>): Array<Int>

    abstract fun applySettings()

    abstract fun getAdvancedSettings(): Array<Preference>?

    /** Returns the module version, or null if it can't be read. */
    abstract fun getVersion(): String?

    /** Applies a setting value; returns true if the key was handled. */
    abstract fun putSetting(value: Any?, key: String): Boolean

    /** Returns the value of a setting. */
    abstract fun getSettingInternal(key: String?, type: Int?): String?

    @Throws(IOException::class)
    abstract fun connect()
    abstract fun disconnect()
    abstract fun isConnected(): Boolean

    abstract fun startScan()
    abstract fun stopScan()

    interface ScanResultListener {
        // IdTronicRfidModule passes null when a scan starts with no tag type enabled.
        fun onScanResult(result: ScanResult?)
    }

    interface ModuleStatusListener {
        fun onStateChange()
        fun onConnectionChanged(connected: Boolean)
        fun onError(error: Exception)
        fun onUserError(message: String)
    }
}

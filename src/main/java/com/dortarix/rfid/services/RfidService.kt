/*
 * Owns the current RfidModule and the Device picked from the phone model. The module is chosen by
 * name and restored from the "module" preference when the service is created. Clients bind through
 * RfidBinder, call setModule, then call startScan or stopScan, which run the module's calls on new
 * threads. Module callbacks come back through onScanResult, onError and onUserError. Anything
 * touching the UI is posted to the main looper, and each result is also broadcast under
 * ACTION_SCAN_RESULT and passed to the listener of the last scan.
 */
package com.dortarix.rfid.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.preference.PreferenceManager
import com.dortarix.rfid.devices.AlgizRT10Device
import com.dortarix.rfid.devices.Device
import com.dortarix.rfid.devices.NautizX2Device
import com.dortarix.rfid.devices.NautizX6Device
import com.dortarix.rfid.devices.NautizX6PDevice
import com.dortarix.rfid.helpers.OutputHelper
import com.dortarix.rfid.helpers.OutputHelperRunnable
import com.dortarix.rfid.helpers.ScanResult
import com.dortarix.rfid.helpers.getNString
import com.dortarix.rfid.helpers.getTerminator
import com.dortarix.rfid.modules.AgridentRfidModule
import com.dortarix.rfid.modules.ElatecRfidModule
import com.dortarix.rfid.modules.IDH600RfidModule
import com.dortarix.rfid.modules.IdTronicRfidModule
import com.dortarix.rfid.modules.RfidModule
import java.io.IOException
import timber.log.Timber

/**
 * Holds the chosen reader module, runs its scans off the main thread and hands each result on:
 * into the focused field, as a toast, as a broadcast and to the screen that started the scan.
 */
class RfidService : Service(), RfidModule.ScanResultListener, RfidModule.ModuleStatusListener {
    /**
     * Gives clients in the same process the service object itself.
     */
    inner class RfidBinder : Binder() {
        val service: RfidService get() = this@RfidService
    }

    /** A message for the user, shown as a toast. */
    class UserIOException(message: String) : IOException(message)

    var rfidModule: RfidModule? = null
    var moduleVersion: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private val outputHelper by lazy { OutputHelper(this) }
    /**
     * Replaced by each startScan, so only the latest caller receives results.
     */
    private var scanListener: RfidModule.ScanResultListener? = null

    /**
     * Matches Build.MODEL exactly; any other model, a plain "Nautiz X2" included, gets
     * NautizX2Device.
     */
    val device: Device by lazy {
        when (Build.MODEL) {
            "Nautiz X6" -> NautizX6Device(this)
            "Nautiz X6P" -> NautizX6PDevice(this)
            "Algiz RT10" -> AlgizRT10Device(this)
            else -> NautizX2Device(this)
        }
    }

    override fun onCreate() {
        super.onCreate()
        PreferenceManager.getDefaultSharedPreferences(this).getString("module", null)?.let { setModule(it) }
    }

    override fun onBind(intent: Intent?): IBinder = RfidBinder()

    override fun onDestroy() {
        rfidModule?.disconnect()
        super.onDestroy()
    }

    /**
     * Disconnects the old module first and clears moduleVersion, so a failed connect or version
     * query leaves the version null.
     */
    fun setModule(name: String) {
        rfidModule?.disconnect()
        moduleVersion = null
        val module = when (name) {
            "agrident" -> AgridentRfidModule(this, device, this, this)
            "elatec" -> ElatecRfidModule(this, device, this, this)
            "idh600" -> IDH600RfidModule(this, device, this, this, 115200)
            "idtronic" -> IdTronicRfidModule(this, device as? NautizX2Device ?: NautizX2Device(this), this, this)
            else -> null
        }
        rfidModule = module
        // An unknown name leaves no module, and startScan and stopScan then return without doing
        // anything.
        if (module == null) return
        try {
            module.connect()
            moduleVersion = module.getVersion()
            module.applySettings()
        } catch (e: UserIOException) {
            onUserError(e.message ?: "")
        } catch (e: Exception) {
            onError(e)
        }
    }

    /** Starts a scan off the main thread; the result goes to [listener] too. */
    fun startScan(listener: RfidModule.ScanResultListener?) {
        val module = rfidModule ?: return
        // Set before the thread starts, so even a fast result reaches this listener.
        scanListener = listener
        offMainThread { module.startScan() }
    }

    fun stopScan() {
        val module = rfidModule ?: return
        offMainThread { module.stopScan() }
    }

    /** Runs [work] on a thread of its own; a failure goes to onError. */
    private fun offMainThread(work: () -> Unit) = Thread {
        try {
            work()
        } catch (e: Exception) {
            onError(e)
        }
    }.start()

    override fun onScanResult(result: ScanResult?) {
        val intent = Intent(ACTION_SCAN_RESULT)
        // A null result skips all output but is still broadcast without extras and passed on, so
        // waiting screens learn that the scan ended.
        if (result != null) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            // Defaults to "none"; for example, "tab" makes the device send a tab key after the ID,
            // as ScanTest checks.
            val terminator = preferences.getNString("output_terminator", "none").getTerminator()
            if (preferences.getNString("output_method", "input_connection") == "key_events") {
                handler.post(OutputHelperRunnable(outputHelper, 0, result.id + terminator))
            } else {
                // Runs on the calling thread rather than being posted to the main looper.
                outputHelper.handleResultWithInputConnection(result.id, terminator, device)
            }
            handler.post(OutputHelperRunnable(this, 9, result))
            // The result's extras are added to the broadcast; an empty Bundle is used when there
            // are none.
            intent.putExtra("string", result.id).putExtras(result.extras ?: Bundle())
        }
        sendBroadcast(intent)
        scanListener?.onScanResult(result)
    }

    override fun onStateChange() {
        Timber.tag("RfidService").v("module state changed")
    }

    override fun onConnectionChanged(connected: Boolean) {
        Timber.tag("RfidService").v("module connected: %b", connected)
    }

    override fun onError(error: Exception) {
        Timber.tag("RfidService").e(error)
        // Falls back to toString when the exception has no message.
        handler.post(OutputHelperRunnable(this, 8, error.message ?: error.toString()))
    }

    override fun onUserError(message: String) {
        handler.post(OutputHelperRunnable(this, 8, message))
    }

    companion object {
        const val ACTION_SCAN_RESULT = "com.dortarix.rfid.SCAN_RESULT"
    }
}

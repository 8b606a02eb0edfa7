/*
 * Runs one scan through RfidService for a calling app and returns the tag's ID under the extra
 * "string". It binds the service in onCreate and starts the scan as soon as the binding arrives.
 * The result comes back as the service's broadcast, which is passed to OutputHelperRunnable.
 * setScanResult stores the result code and ID, and also whether the scan has ended, which
 * onDestroy uses to decide whether to stop a scan that is still running.
 */
package com.dortarix.rfid

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dortarix.rfid.helpers.OutputHelperRunnable
import com.dortarix.rfid.services.RfidService

/** Scans one tag for the app that started it for a result, and returns the tag's ID under "string". */
class ScanActivity : AppCompatActivity(), ServiceConnection {
    lateinit var progressBar: ProgressBar
    lateinit var textStatus: TextView
    private var service: RfidService? = null
    private var scanFinished = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            OutputHelperRunnable(this@ScanActivity, 7, intent).run()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        progressBar = findViewById(R.id.progressBar)!!
        textStatus = findViewById(R.id.textStatus)!!
        val filter = IntentFilter(RfidService.ACTION_SCAN_RESULT)
        // The overload that takes an export flag exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, RECEIVER_EXPORTED) else registerReceiver(receiver, filter)
        bindService(Intent(this, RfidService::class.java), this, BIND_AUTO_CREATE)
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        service = (binder as RfidService.RfidBinder).service
        textStatus.setText(R.string.scanning)
        // With a null listener, the result reaches this screen only through the broadcast
        // receiver.
        service!!.startScan(null)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }

    fun setScanResult(resultCode: Int, id: String?, finished: Boolean) {
        scanFinished = finished
        setResult(resultCode, Intent().putExtra("string", id))
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        // Only an unfinished scan is stopped, and this happens while still bound, since after
        // unbindService the service may be destroyed.
        if (!scanFinished) service?.stopScan()
        unbindService(this)
        super.onDestroy()
    }
}

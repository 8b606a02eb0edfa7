package com.dortarix.rfid

import androidx.preference.PreferenceManager
import com.dortarix.rfid.helpers.ScanResult
import com.dortarix.rfid.modules.RfidModule
import com.dortarix.rfid.services.RfidService
import com.dortarix.rfid.stubs.AppHost
import com.dortarix.rfid.stubs.ReaderStandIn
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A test against a reader stand-in, with RfidService bound as the host binds it. */
@RunWith(RobolectricTestRunner::class)
abstract class ReaderTest {
    val app = RuntimeEnvironment.getApplication()!!
    val preferences = PreferenceManager.getDefaultSharedPreferences(app)!!
    lateinit var standIn: ReaderStandIn
    lateinit var service: RfidService

    /** Starts the module's stand-in with [tag] in its field and chooses the module in the service. */
    fun connect(module: String, tag: String?): RfidService {
        standIn = ReaderStandIn.forModule(module, tag?.let { ReaderStandIn.Tag.parse(it) }).start()
        service = AppHost.bindService()
        service.setModule(module)
        return service
    }

    /** Runs a scan through the service and returns its result once the module has finished the scan. */
    fun scan(): ScanResult? {
        val results = LinkedBlockingQueue<Optional<ScanResult>>()
        service.startScan(object : RfidModule.ScanResultListener {
            override fun onScanResult(result: ScanResult?) {
                results.add(Optional.ofNullable(result))
            }
        })
        val result = results.poll(10, TimeUnit.SECONDS)!!.orElse(null)
        // the module hands the result on before it clears its scanning flag
        AppHost.waitFor { service.rfidModule?.isScanning() != true }
        return result
    }

    @After
    fun closeStandIn() {
        if (::service.isInitialized) service.rfidModule?.disconnect()
        if (::standIn.isInitialized) standIn.close()
    }
}

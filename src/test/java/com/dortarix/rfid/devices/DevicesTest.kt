/*
 * Tests the Device classes directly. It checks that RfidService picks the class by model and that
 * the input hand-on broadcasts the ID with one key code per terminator. It also checks how
 * NautizX2Device powers the module through the node named in DeviceInfo's singleton, and, for one
 * spelling of the model, sends EMSH requests.
 */
package com.dortarix.rfid.devices

import android.view.KeyEvent
import com.daltavel.bean.DeviceInfo
import com.dortarix.rfid.stubs.AppHost
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * "\r\n" maps to Enter, just like "\n".
     */
    private val terminators = mapOf(" " to KeyEvent.KEYCODE_SPACE, "\t" to KeyEvent.KEYCODE_TAB, "\n" to KeyEvent.KEYCODE_ENTER, "\r\n" to KeyEvent.KEYCODE_ENTER)

    @Test
    fun theDeviceIsPickedByModel() {
        val devices = mapOf("Nautiz X6" to NautizX6Device::class, "Nautiz X6P" to NautizX6PDevice::class,
            "Algiz RT10" to AlgizRT10Device::class, "Nautiz X2" to NautizX2Device::class, "Other" to NautizX2Device::class)
        for ((model, type) in devices) {
            ShadowBuild.setModel(model)
            // device is lazy, so it reflects the model only if it is first read after setModel.
            assertEquals(model, type, AppHost.bindService().device::class)
        }
    }

    /** Hands "0102" on with each terminator and checks the intent's action, content and key. */
    private fun checkHandOn(device: Device, action: String, content: String, simulate: String, keyCode: String) {
        for ((terminator, code) in terminators) {
            device.handleResultWithInputConnection(app, "0102", terminator)
            val intent = shadowOf(app).broadcastIntents.last()
            assertEquals(action, intent.action)
            assertEquals("0102", intent.getStringExtra(content))
            assertTrue(intent.getBooleanExtra(simulate, false))
            assertEquals(code, intent.getIntExtra(keyCode, 0))
        }
        // An empty terminator sends the ID without the keyboard-simulation flag.
        device.handleResultWithInputConnection(app, "0102", "")
        assertFalse(shadowOf(app).broadcastIntents.last().hasExtra(simulate))
    }

    @Test
    fun theInputHandOnSendsTheContentAndAKeyPerTerminator() {
        checkHandOn(AlgizRT10Device(app), "com.dortarix.scanner.INPUT", "content", "simulate_keyboard", "keycode")
        checkHandOn(NautizX2Device(app), "com.iData.Scancontext", "Scan_context", "iData_SimulateKeyboard", "iData_SimulateKeyboard_Keycode")
    }

    @Test
    fun nautizX2WritesThePowerNodeAndAsksEmshForUart3() {
        // The power node is a temporary file here, so the written bytes can be read back.
        val node = File.createTempFile("power", "node").apply { deleteOnExit() }
        DeviceInfo.MySingleton.singleton.apply {
            powerManagerName = node.path
            powerOnCMD = byteArrayOf(0x31)
            powerOffCMD = byteArrayOf(0x30)
        }
        // With this spelling of the model, only the node is written and no broadcast goes out.
        ShadowBuild.setModel("NAUTIZ_X2")
        NautizX2Device(app).setPower(true)
        assertEquals("1", node.readText())
        NautizX2Device(app).setPower(false)
        assertEquals("0", node.readText())
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        // With "Nautiz X2", the same write also sends two EMSH requests: the service request
        // first, then UART3.
        ShadowBuild.setModel("Nautiz X2")
        NautizX2Device(app).setPower(true)
        assertEquals("1", node.readText())
        assertEquals(listOf("emsh.REQUEST_ENABLE_EMSH_SERVICE", "emsh.REQUEST_ENABLE_UART3_COMM"),
            shadowOf(app).broadcastIntents.filter { it.action == "android.intent.extra.EMSH_REQUEST" }.map { it.getStringExtra("cmd") })
    }

    @Test
    fun nautizX6AndX6PFailWithoutTheirService() {
        // Both throw IOException when their service is missing.
        assertThrows(IOException::class.java) { NautizX6Device(app).setPower(true) }
        assertThrows(IOException::class.java) { NautizX6PDevice(app).setPower(false) }
    }
}

package com.dortarix.rfid.devices

import android.content.Intent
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
    private val terminators = mapOf(" " to KeyEvent.KEYCODE_SPACE, "\t" to KeyEvent.KEYCODE_TAB, "\n" to KeyEvent.KEYCODE_ENTER, "\r\n" to KeyEvent.KEYCODE_ENTER)

    private fun handOn(device: Device, terminator: String): Intent {
        device.handleResultWithInputConnection(app, "0102", terminator)
        return shadowOf(app).broadcastIntents.last()
    }

    @Test
    fun theDeviceIsPickedByModel() {
        val devices = mapOf("Nautiz X6" to NautizX6Device::class, "Nautiz X6P" to NautizX6PDevice::class,
            "Algiz RT10" to AlgizRT10Device::class, "Nautiz X2" to NautizX2Device::class, "Other" to NautizX2Device::class)
        for ((model, type) in devices) {
            ShadowBuild.setModel(model)
            assertEquals(model, type, AppHost.bindService().device::class)
        }
    }

    @Test
    fun theDefaultInputHandOnSendsTheContentAndAKeyPerTerminator() {
        for ((terminator, keyCode) in terminators) {
            val intent = handOn(AlgizRT10Device(app), terminator)
            assertEquals("com.dortarix.scanner.INPUT", intent.action)
            assertEquals("0102", intent.getStringExtra("content"))
            assertTrue(intent.getBooleanExtra("simulate_keyboard", false))
            assertEquals(keyCode, intent.getIntExtra("keycode", 0))
        }
        assertFalse(handOn(AlgizRT10Device(app), "").hasExtra("simulate_keyboard"))
    }

    @Test
    fun nautizX2InputHandOnSendsTheContentAndAKeyPerTerminator() {
        for ((terminator, keyCode) in terminators) {
            val intent = handOn(NautizX2Device(app), terminator)
            assertEquals("com.iData.Scancontext", intent.action)
            assertEquals("0102", intent.getStringExtra("Scan_context"))
            assertTrue(intent.getBooleanExtra("iData_SimulateKeyboard", false))
            assertEquals(keyCode, intent.getIntExtra("iData_SimulateKeyboard_Keycode", 0))
        }
        assertFalse(handOn(NautizX2Device(app), "").hasExtra("iData_SimulateKeyboard"))
    }

    @Test
    fun nautizX2WritesThePowerNodeAndAsksEmshForUart3() {
        val node = File.createTempFile("power", "node").apply { deleteOnExit() }
        DeviceInfo.MySingleton.singleton.apply {
            powerManagerName = node.path
            powerOnCMD = byteArrayOf(0x31)
            powerOffCMD = byteArrayOf(0x30)
        }
        ShadowBuild.setModel("NAUTIZ_X2")
        NautizX2Device(app).setPower(true)
        assertEquals("1", node.readText())
        NautizX2Device(app).setPower(false)
        assertEquals("0", node.readText())
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        ShadowBuild.setModel("Nautiz X2")
        NautizX2Device(app).setPower(true)
        assertEquals("1", node.readText())
        assertEquals(listOf("emsh.REQUEST_ENABLE_EMSH_SERVICE", "emsh.REQUEST_ENABLE_UART3_COMM"),
            shadowOf(app).broadcastIntents.filter { it.action == "android.intent.extra.EMSH_REQUEST" }.map { it.getStringExtra("cmd") })
    }

    @Test
    fun nautizX6AndX6PFailWithoutTheirService() {
        assertThrows(IOException::class.java) { NautizX6Device(app).setPower(true) }
        assertThrows(IOException::class.java) { NautizX6PDevice(app).setPower(false) }
    }
}

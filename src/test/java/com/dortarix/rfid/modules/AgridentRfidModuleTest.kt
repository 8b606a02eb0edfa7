package com.dortarix.rfid.modules

import com.dortarix.rfid.ReaderTest
import com.dortarix.rfid.devices.NautizX2Device
import com.dortarix.rfid.services.RfidService
import com.dortarix.rfid.stubs.AppHost
import com.dortarix.rfid.stubs.ReaderStandIn
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AgridentRfidModuleTest : ReaderTest() {
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun commandsAreFramedEscapedAndChecked() {
        // A command is 02 FF F0, the command byte, the data, one check byte and 03; for command
        // 0x96 with data 01 the check byte is 08.
        assertArrayEquals(bytes(0x02, 0xFF, 0xF0, 0x96, 0x01, 0x08, 0x03), AgridentRfidModule.createCommand(0x96, bytes(0x01)))
        // A data byte 0x10 goes out as 10 10, because 0x10 is the escape mark; the check byte that
        // follows is then 6D.
        assertArrayEquals(bytes(0x02, 0xFF, 0xF0, 0x96, 0x10, 0x10, 0x6D, 0x03), AgridentRfidModule.createCommand(0x96, bytes(0x10)))
        // With no data the frame is only the header, the command 09, its check byte 4B and the end
        // byte 03.
        assertArrayEquals(bytes(0x02, 0xFF, 0xF0, 0x09, 0x4B, 0x03), AgridentRfidModule.createCommand(0x09, bytes()))
    }

    /** Runs a scan on a module that reads [frame] between the start and stop acknowledgements. */
    private fun scanFrame(vararg frame: Int): AgridentRfidModule {
        service = AppHost.bindService()
        val module = AgridentRfidModule(app, NautizX2Device(app), service, service)
        val ack = bytes(0x02, 0xFF, 0xF0, 0x06, 0x96, 0x10, 0x00, 0x03)
        module.inputStream = ByteArrayInputStream(ack + bytes(*frame) + ack)
        module.outputStream = ByteArrayOutputStream()
        module.startScan()
        return module
    }

    @Test
    fun aChipIdOrTagTypeLengthPastTheFrameEndsTheScanWithoutAResult() {
        // The first frame's length byte 0x20 claims far more bytes than the 31 32 and 10 00 03
        // tail that follow. In the second, the ID length 03 fits, but the type length 09 runs past
        // the end. Each time the scan stops, and no result is broadcast.
        assertFalse(scanFrame(0x02, 0xFF, 0xF0, 0x23, 0x20, 0x31, 0x32, 0x10, 0x00, 0x03).isScanning())
        assertFalse(scanFrame(0x02, 0xFF, 0xF0, 0x23, 0x03, 0x31, 0x32, 0x09, 0x35, 0x10, 0x00, 0x03).isScanning())
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == RfidService.ACTION_SCAN_RESULT })
    }

    @Test
    fun anEscapedFrameIsUnescapedAndTheIdTurnedToHex() {
        preferences.edit().putBoolean("agrident_id_to_hex", true).commit()
        // 15 digits: the length byte 0x10 comes escaped
        connect("agrident", "69:000000000000255")
        // 000000000000255 comes back as 0000000000000FF: the number 255 is rewritten as FF and the
        // 15-character width is kept.
        assertEquals("0000000000000FF", scan()!!.id)
    }

    @Test
    fun aTagInTheFieldAtConnectReachesTheUser() {
        standIn = ReaderStandIn.forModule("agrident", ReaderStandIn.Tag.parse("74:1234")).start()
        standIn.scanning = true
        service = AppHost.bindService()
        service.setModule("agrident")
        assertNull(service.moduleVersion)
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "Remove all nearby tags while connecting!" })
    }

    @Test
    fun aStopThatTheReaderNeverConfirmsEndsWithAnError() {
        connect("agrident", null)
        standIn.silent = true
        service.stopScan()
        assertTrue(AppHost.waitFor { ShadowToast.showedToast("The reader did not confirm the stop") })
    }
}

/*
 * Tests the IdTronic module against IdTronicStandIn: command framing with its XOR check byte, the
 * FDX bit rearrangement, how the scan cycles through the enabled tag types, a scan that outlasts a
 * silent reader, user-data reads, and a scan with no type enabled.
 */
package com.dortarix.rfid.modules

import com.dortarix.rfid.ReaderTest
import com.dortarix.rfid.services.RfidService
import com.dortarix.rfid.stubs.AppHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class IdTronicRfidModuleTest : ReaderTest() {
    @Test
    fun commandsEndWithTheXorOfLengthCommandAndData() {
        // The length byte counts the command plus data bytes, here 1, and the check byte is the
        // XOR from the length onward: 01 xor 51 = 50.
        assertArrayEquals(byteArrayOf(0xAA.toByte(), 0, 1, 0x51, 0x50, 0xBB.toByte()), IdTronicRfidModule.createCommand(0x51, byteArrayOf()))
        // 02 xor 5A xor 10 = 48.
        assertArrayEquals(byteArrayOf(0xAA.toByte(), 0, 2, 0x5A, 0x10, 0x48, 0xBB.toByte()), IdTronicRfidModule.createCommand(0x5A, byteArrayOf(0x10)))
    }

    @Test
    fun fdxBitsAreRearrangedAndReversed() {
        connect("idtronic", "69:010203040506070809")
        assertEquals("809081C102030405", scan()!!.id)
        preferences.edit().putBoolean("idtronic_fdx_fix", false).commit()
        assertEquals("0109818340C020A0", scan()!!.id)
    }

    @Test
    fun theScanCyclesThroughTheEnabledTypesAndStaysOnTheOneThatRead() {
        val module = connect("idtronic", "69:010203040506070809").rfidModule as IdTronicRfidModule
        assertEquals(3, module.enabledTagTypes.size)
        assertEquals("ISO FDX-B", scan()!!.type)
        // After the FDX-B tag is read, tagTypeIndex is left on the entry holding type 2, the type
        // whose search found it.
        assertEquals(2, module.enabledTagTypes[module.tagTypeIndex])
        module.putSetting(hashSetOf("4", "8"), "tag_types")
        assertEquals(setOf(4, 8), module.getEnabledTagTypes(arrayOf(2, 4, 8)).toSet())
    }

    @Test
    fun aTimedOutRequestKeepsTheScanRunningAndAFailedUserDataReadEndsIt() {
        val module = connect("idtronic", "65:0A0B0C0D:16=01020304").rfidModule!!
        standIn.silent = true
        service.startScan(null)
        AppHost.waitFor(3) { false }
        assertTrue(module.isScanning())
        service.stopScan()
        assertTrue(AppHost.waitFor { !module.isScanning() })
        standIn.silent = false
        preferences.edit().putBoolean("userdata_enabled", true).putString("userdata_block", "").commit()
        service.startScan(null)
        assertTrue(AppHost.waitFor { ShadowToast.showedToast("For input string: \"\"") })
        preferences.edit().putString("userdata_block", "4").commit()
        // The ID bytes 0A 0B 0C 0D come back in reverse order, joined by a dash to the 01020304
        // read from the tag's page 16.
        assertEquals("0D0C0B0A-01020304", scan()!!.id)
    }

    @Test
    fun aScanWithNoTagTypeEnabledReportsNull() {
        val module = connect("idtronic", "64:0102030405").rfidModule!!
        assertTrue(module.putSetting(hashSetOf<String>(), "tag_types"))
        assertNull(scan())
        // With no type enabled, scan gives null, and the one result broadcast carries no "string"
        // extra.
        assertFalse(shadowOf(app).broadcastIntents.single { it.action == RfidService.ACTION_SCAN_RESULT }.hasExtra("string"))
    }
}

/*
 * Tests the Elatec module against ElatecStandIn: the tag-type setting kept as a bit mask on the
 * reader and in preferences, the per-byte bit reversal of FDX IDs, and a user-data read that fails
 * on an empty block number.
 */
package com.dortarix.rfid.modules

import com.dortarix.rfid.ReaderTest
import com.dortarix.rfid.stubs.AppHost
import com.dortarix.rfid.stubs.ElatecStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ElatecRfidModuleTest : ReaderTest() {
    @Test
    fun theTagTypeMaskIsSentStoredAndReadBack() {
        val module = connect("elatec", null).rfidModule!!
        assertTrue(module.putSetting(hashSetOf("64", "69", "74"), "tag_types"))
        // Type ids map to bits by id minus 64: 64 is bit 0 (0x001), 69 is bit 5 (0x020) and 74 is
        // bit 10 (0x400), which sum to 0x421.
        assertEquals(0x421, (standIn as ElatecStandIn).enabledMask)
        assertEquals(0x421, preferences.getInt("elatec_enabled_types", 0))
        assertEquals(listOf(64, 69, 74), module.getEnabledTagTypes(arrayOf(64, 65, 69, 74)).toList())
        assertEquals((64..83).toSet(), module.getSupportedTagTypes().keys)
    }

    @Test
    fun fdxBitsAreReversedInEachByteUnlessTheFixIsOff() {
        connect("elatec", "69:0C01F0")
        // Each byte's bits are reversed: 0C (00001100) becomes 30, 01 becomes 80 and F0 becomes
        // 0F.
        assertEquals("30800F", scan()!!.id)
        preferences.edit().putBoolean("elatec_fdx_fix", false).commit()
        assertEquals("0C01F0", scan()!!.id)
    }

    @Test
    fun aFailedUserDataReadEndsTheScanWithItsError() {
        preferences.edit().putBoolean("userdata_enabled", true).putString("userdata_block", "").commit()
        connect("elatec", "65:0A0B0C0D:16=01020304")
        service.startScan(null)
        // The message is that of Java's NumberFormatException for parsing an empty string as a
        // number.
        assertTrue(AppHost.waitFor { ShadowToast.showedToast("For input string: \"\"") })
        preferences.edit().putString("userdata_block", "4").commit()
        assertEquals("0A0B0C0D-01020304", scan()!!.id)
    }
}

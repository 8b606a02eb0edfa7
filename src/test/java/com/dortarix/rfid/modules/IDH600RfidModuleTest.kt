package com.dortarix.rfid.modules

import com.dortarix.rfid.ReaderTest
import com.dortarix.rfid.stubs.AppHost
import com.dortarix.rfid.stubs.ReaderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class IDH600RfidModuleTest : ReaderTest() {
    private fun scanTag(tag: String): String {
        standIn.tag = ReaderStandIn.Tag.parse(tag)
        return scan()!!.id
    }

    @Test
    fun hdxAsBcdWithAndWithoutTheAnimalFlagOverwrite() {
        preferences.edit().putBoolean("radioforce_hdx_convert_bcd", true).putBoolean("radioforce_hdx_reverse", false).commit()
        connect("idh600", null)
        // animal flag 1, region 900, tag number 122
        assertEquals("1900122", scanTag("74:5E00000000870001"))
        preferences.edit().putString("radioforce_hdx_bcd_animal_overwrite", "0").commit()
        assertEquals("0900122", scanTag("74:5E00000000870001"))
        // the top bit is the tag number's lowest
        assertEquals("001", scanTag("74:8000000000000000"))
    }

    @Test
    fun hdxFixAndReverse() {
        connect("idh600", null)
        // With no preferences set, every byte of 01..08 has its bits reversed (01 to 80, 02 to 40,
        // 08 to 10), and the byte order is also reversed: 10 E0 60 A0 20 C0 40 80.
        assertEquals("10E060A020C04080", scanTag("74:0102030405060708"))
        preferences.edit().putBoolean("radioforce_hdx_reverse", true).commit()
        // With radioforce_hdx_reverse set, the bit-reversed bytes stay in their original order.
        assertEquals("8040C020A060E010", scanTag("74:0102030405060708"))
    }

    @Test
    fun fdxFixReversesAnIdEndingIn00004000() {
        preferences.edit().putBoolean("radioforce_fdx_fix", true).commit()
        connect("idh600", null)
        // The bit fix turns 80 40 C0 20 00 00 02 00 into 01 02 03 04 00 00 40 00; since that ends
        // in 00004000, the bytes are reversed as well. The next ID ends in 00000001 instead, so it
        // is left in order.
        assertEquals("0040000004030201", scanTag("69:8040C02000000200"))
        assertEquals("0102030400000001", scanTag("69:8040C02000000080"))
        preferences.edit().putBoolean("radioforce_fdx_auto_reverse", false).commit()
        assertEquals("0102030400004000", scanTag("69:8040C02000000200"))
    }

    @Test
    fun emFixReversesTheBitsAndSwapsTheDigits() {
        connect("idh600", null)
        assertEquals("1234", scanTag("64:1234"))
        preferences.edit().putBoolean("radioforce_em_fix", true).commit()
        // 12 (00010010) has its bits reversed to 48 and its digits swapped to 84; likewise 34
        // becomes 2C and then C2.
        assertEquals("84C2", scanTag("64:1234"))
    }

    @Test
    fun aStopThatTheReaderNeverConfirmsEndsWithAnError() {
        connect("idh600", null)
        standIn.silent = true
        service.stopScan()
        assertTrue(AppHost.waitFor { ShadowToast.showedToast("The reader did not confirm the stop") })
    }
}

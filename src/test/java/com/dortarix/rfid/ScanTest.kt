package com.dortarix.rfid

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import com.dortarix.rfid.services.RfidService
import com.dortarix.rfid.stubs.AppHost
import com.dortarix.rfid.stubs.IDH600StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScanTest : ReaderTest() {
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    @Test
    fun scanActivityReturnsTheId() {
        connect("elatec", "69:0102")
        val controller = Robolectric.buildActivity(ScanActivity::class.java, Intent("com.dortarix.rfid.SCAN")).setup()
        // The activity binds the service and starts the scan itself, so the test only waits for it
        // to finish.
        assertTrue(AppHost.waitFor { controller.get().isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertEquals("8040", shadowOf(controller.get()).resultIntent.getStringExtra("string"))
        assertEquals("8040", controller.get().textStatus.text.toString())
    }

    @Test
    fun cancellingScanActivityStopsTheScan() {
        // With no tag in the field, the scan keeps running until the activity goes away.
        connect("elatec", null)
        val controller = Robolectric.buildActivity(ScanActivity::class.java).setup()
        assertTrue(AppHost.waitFor { service.rfidModule!!.isScanning() })
        // onDestroy sees an unfinished scan and stops it.
        controller.pause().stop().destroy()
        assertTrue(AppHost.waitFor { !service.rfidModule!!.isScanning() })
        // No result was ever set, so the activity's default cancelled code remains.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
    }

    @Test
    fun eachScanIsHandedOnToTheFieldAToastAndABroadcast() {
        preferences.edit().putString("output_terminator", "tab").commit()
        connect("elatec", "69:0102")
        scan()
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "8040\n(Type: ISO FDX-B)" })
        assertEquals("8040", broadcasts(RfidService.ACTION_SCAN_RESULT).single().getStringExtra("string"))
        // The model matches none of the named devices, so NautizX2Device hands the ID on with this
        // action, and "tab" becomes the tab key code.
        val input = broadcasts("com.iData.Scancontext").single()
        assertEquals("8040", input.getStringExtra("Scan_context"))
        assertEquals(KeyEvent.KEYCODE_TAB, input.getIntExtra("iData_SimulateKeyboard_Keycode", 0))
    }

    @Test
    fun keyEventOutputLeavesTheDeviceInputAlone() {
        preferences.edit().putString("output_method", "key_events").commit()
        connect("elatec", "69:0102")
        scan()
        // A short wait on a condition that never holds gives any late broadcast time to appear
        // before the check.
        AppHost.waitFor(1) { false }
        assertTrue(broadcasts("com.iData.Scancontext").isEmpty())
        assertEquals(1, broadcasts(RfidService.ACTION_SCAN_RESULT).size)
    }

    @Test
    fun userDataIsAppendedWithTheSeparatorOrBroadcast() {
        preferences.edit().putBoolean("userdata_enabled", true).putString("userdata_separator", "space").commit()
        connect("elatec", "65:0A0B0C0D:16=01020304,17=05060708,18=090A0B0C,19=0D0E0F10")
        // With the separator "space", the block data follows the ID after a single space.
        assertEquals("0A0B0C0D 0102030405060708090A0B0C0D0E0F10", scan()!!.id)
        // With broadcasting on, the data leaves the ID and travels in the extras instead.
        preferences.edit().putBoolean("userdata_broadcast", true).commit()
        val result = scan()!!
        assertEquals("0A0B0C0D", result.id)
        assertEquals("0102030405060708090A0B0C0D0E0F10", result.extras!!.getString("read_data_hex"))
        val broadcast = broadcasts(RfidService.ACTION_SCAN_RESULT).last()
        assertEquals("block", broadcast.getStringExtra("read_type"))
        assertEquals(4, broadcast.getIntExtra("read_index", 0))
    }

    @Test
    fun idh600PageReadsAreRetriedAndFailWithAUserError() {
        preferences.edit().putBoolean("userdata_enabled", true).putString("userdata_block", "0").commit()
        connect("idh600", "65:0A0B:0=11111111,1=22222222,2=33333333,3=44444444")
        val reader = standIn as IDH600StandIn
        // Two page errors are absorbed by retries; three make the scan fall back to the bare ID
        // and report a user error.
        reader.pageErrors = 2
        assertEquals("0A0B-11111111222222223333333344444444", scan()!!.id)
        reader.pageErrors = 3
        assertEquals("0A0B", scan()!!.id)
        assertTrue(AppHost.waitFor { ShadowToast.showedToast("Failed to read page 0/4 from tag") })
    }
}

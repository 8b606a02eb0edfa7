package com.dortarix.rfid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import com.dortarix.rfid.modules.ElatecRfidModule
import com.dortarix.rfid.modules.IDH600RfidModule
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.dortarix.rfid.stubs.AppHost
import com.dortarix.rfid.stubs.ElatecStandIn
import com.dortarix.rfid.stubs.IDH600StandIn
import com.dortarix.rfid.stubs.ReaderStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : ReaderTest() {
    private fun openSettings(module: String, tag: String?): RootPreferenceFragment {
        standIn = ReaderStandIn.forModule(module, tag?.let { ReaderStandIn.Tag.parse(it) }).start()
        service = AppHost.bindService()
        val settings = AppHost.openSettings().second
        AppHost.chooseModule(settings, module)
        return settings
    }

    private fun scanFromSettings(settings: RootPreferenceFragment): CharSequence? {
        val scan = settings.findPreference<Preference>("start_scan")!!
        scan.performClick()
        // The summary reads "scanning" until the scan listener replaces it with the result.
        assertTrue(AppHost.waitFor { scan.summary != settings.getString(R.string.scanning) })
        return scan.summary
    }

    @Test
    fun settingsScreenShowsTheChosenModule() {
        val settings = openSettings("elatec", null)
        assertEquals("Elatec", settings.findPreference<ListPreference>("module")!!.entry)
        assertEquals("SIM-READER 1", settings.findPreference<Preference>("version")!!.summary)
        assertNotNull(settings.findPreference<CheckBoxPreference>("elatec_fdx_fix"))
        assertTrue(settings.findPreference<Preference>("userdata")!!.isVisible)
        assertNotNull(settings.findPreference<Preference>("import_settings"))
    }

    @Test
    fun choosingAModuleDisconnectsTheOldOneAndConnectsTheNewOne() {
        ReaderStandIn.forModule("elatec", null).start().use { elatec ->
            service = AppHost.bindService()
            service.setModule("elatec")
            val old = service.rfidModule as ElatecRfidModule
            assertTrue(old.isConnected())
            assertEquals(1067, (elatec as ElatecStandIn).enabledMask)
            standIn = ReaderStandIn.forModule("idh600", null).start()
            service.setModule("idh600")
            // setModule disconnected the previous module before creating the new one.
            assertFalse(old.isConnected())
            assertTrue(service.rfidModule is IDH600RfidModule)
            assertEquals("SIM-READER 1", service.moduleVersion)
        }
    }

    @Test
    fun scanTestShowsTheResultOfEachModule() {
        val expected = mapOf(
            "agrident" to ("69:982000123456789" to "ScanResult(id='982000123456789', type='ISO FDX-B', extras=Bundle[{}])"),
            "elatec" to ("69:0102" to "ScanResult(id='8040', type='ISO FDX-B', extras=Bundle[{}])"),
            "idh600" to ("74:0102" to "ScanResult(id='4080', type='ISO HDX/TIRIS', extras=Bundle[{}])"),
            "idtronic" to ("65:0A0B0C" to "ScanResult(id='0C0B0A', type='HITAG 1/HITAG S', extras=Bundle[{}])")
        )
        for ((module, scan) in expected) {
            val settings = openSettings(module, scan.first)
            // The module name in the assertion message shows which module failed.
            assertEquals(module, scan.second, scanFromSettings(settings).toString())
            closeStandIn()
        }
    }

    @Test
    fun tagTypesAreListedCheckedAndSet() {
        val settings = openSettings("idh600", null)
        val tagTypes = settings.findPreference<MultiSelectListPreference>("tag_types")!!
        assertEquals(setOf("1", "2", "4", "8"), tagTypes.entryValues.map { it.toString() }.toSet())
        assertEquals(setOf("1", "2", "4", "8"), tagTypes.values)
        // callChangeListener runs the fragment's listener, which passes the set to the module's
        // putSetting.
        assertTrue(tagTypes.callChangeListener(hashSetOf("1", "4")))
        // 5 here is 1 + 4, the two chosen types.
        assertEquals("5", (standIn as IDH600StandIn).properties["P81001"])
        standIn.close()
        standIn = ReaderStandIn.forModule("idh600", null).start()
        service.setModule("idh600")
        assertEquals("5", (standIn as IDH600StandIn).properties["P81001"])
        assertEquals(listOf(1, 4), service.rfidModule!!.getEnabledTagTypes(arrayOf(1, 2, 4, 8)).toList())
    }

    @Test
    fun userDataSettingsShowOnlyForModulesWithUserData() {
        val settings = openSettings("agrident", null)
        // Agrident offers no "userdata" setting key, while idtronic does.
        assertFalse(settings.findPreference<Preference>("userdata")!!.isVisible)
        standIn.close()
        standIn = ReaderStandIn.forModule("idtronic", null).start()
        AppHost.chooseModule(settings, "idtronic")
        assertTrue(settings.findPreference<Preference>("userdata")!!.isVisible)
    }

    /** Picks a settings file in the settings screen; [switchTo] is the reader the file switches to. */
    private fun import(json: String, switchTo: ReaderStandIn? = null): RootPreferenceFragment {
        val settings = openSettings("elatec", null)
        // Started before the import so that the module switch in the file can connect.
        switchTo?.start()
        val file = File(standIn.folder, "settings.json").apply { writeText(json) }
        val activity = settings.requireActivity()
        settings.findPreference<Preference>("import_settings")!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Robolectric hands this result to the fragment's importLauncher.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return settings
    }

    @Test
    fun importingAGoodFileSwitchesTheModuleAndSavesTheValues() {
        ReaderStandIn.forModule("idh600", null).use { idh600 ->
            val settings = import("""{"module": "idh600", "userdata_enabled": true, "userdata_block": "5", "count": 3}""", idh600)
            assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "Settings imported successfully" })
            assertTrue(service.rfidModule is IDH600RfidModule)
            assertTrue(preferences.getBoolean("userdata_enabled", false))
            assertEquals("5", preferences.getString("userdata_block", null))
            assertEquals(3, preferences.getInt("count", 0))
            // showModuleSettings ran after the import and updated the version summary.
            assertEquals("SIM-READER 1", settings.findPreference<Preference>("version")!!.summary)
        }
    }

    @Test
    fun importingAValueOfAnotherTypeSavesNothingAndShowsTheError() {
        import("""{"userdata_enabled": true, "userdata_block": 4.5}""")
        assertTrue(AppHost.waitFor { ShadowDialog.getLatestDialog() is AlertDialog })
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(preferences.getBoolean("userdata_enabled", false))
    }

    @Test
    fun aFileThatCannotBeReadShowsTheError() {
        import("not json")
        AppHost.idle()
        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
    }
}

/*
 * Builds the settings screen from R.xml.root_preferences and binds RfidService for as long as the
 * fragment lives. Preference listeners drive the service: choosing a module reconnects it, tag
 * types go to the module's putSetting, and the scan entry starts or stops a scan.
 * showModuleSettings rebuilds the module-dependent entries whenever the service connects, the
 * module changes or an import finishes. An import file is parsed on the main thread and applied by
 * SettingsImportRunnable on a worker thread.
 */
package com.dortarix.rfid.settings

import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.dortarix.rfid.R
import com.dortarix.rfid.helpers.OutputHelperRunnable
import com.dortarix.rfid.helpers.ScanResult
import com.dortarix.rfid.helpers.SettingsImportRunnable
import com.dortarix.rfid.modules.RfidModule
import com.dortarix.rfid.services.RfidService
import org.json.JSONObject

/** The settings screen: module, tag types, the module's own settings, a scan test and settings import. */
class RootPreferenceFragment : PreferenceFragmentCompat(), ServiceConnection {
    /**
     * Null until the binding arrives and again after it drops, so every listener reaches the
     * service through ?. calls.
     */
    var mService: RfidService.RfidBinder? = null

    /**
     * Registered at construction, as the activity-result API requires before the fragment starts;
     * a cancelled pick yields a null uri and is ignored.
     */
    private val importLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importSettings(uri)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
        findPreference<Preference>("module")!!.setOnPreferenceChangeListener { _, value ->
            mService?.service?.setModule(value.toString())
            showModuleSettings()
            true
        }
        findPreference<Preference>("tag_types")!!.setOnPreferenceChangeListener { _, value ->
            mService?.service?.rfidModule?.putSetting(value, "tag_types") ?: false
        }
        findPreference<Preference>("start_scan")!!.setOnPreferenceClickListener { preference ->
            val service = mService?.service
            // One entry serves as both start and stop, depending on whether the module is
            // scanning.
            if (service?.rfidModule?.isScanning() == true) {
                service.stopScan()
            } else {
                preference.summary = getString(R.string.scanning)
                service?.startScan(object : RfidModule.ScanResultListener {
                    override fun onScanResult(result: ScanResult?) {
                        // The result arrives on whichever thread the module reports from, so it is
                        // moved to the UI thread; activity is null once the fragment is detached.
                        activity?.runOnUiThread(OutputHelperRunnable(this@RootPreferenceFragment, 12, result))
                    }
                })
            }
            true
        }
        findPreference<Preference>("import_settings")!!.setOnPreferenceClickListener {
            importLauncher.launch("application/json")
            true
        }
        requireContext().bindService(Intent(requireContext(), RfidService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        requireContext().unbindService(this)
        super.onDestroy()
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        mService = binder as RfidService.RfidBinder
        showModuleSettings()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        mService = null
    }

    /** Shows what the chosen module offers: its version, tag types, advanced and user-data settings. */
    fun showModuleSettings() {
        val service = mService?.service ?: return
        val module = service.rfidModule
        findPreference<Preference>("version")!!.summary = service.moduleVersion
        val tagTypes = findPreference<MultiSelectListPreference>("tag_types")!!
        val advanced = findPreference<PreferenceCategory>("advanced")!!
        // Cleared first so that repeated calls do not pile up duplicate entries.
        advanced.removeAll()
        findPreference<Preference>("userdata")!!.isVisible = module?.getSettingKeys()?.contains("userdata") == true
        tagTypes.isVisible = module != null && module.isConnected()
        // Tag types and advanced settings are only queried from a connected module.
        if (!tagTypes.isVisible) return
        try {
            val supported = module!!.getSupportedTagTypes()
            // Labels come from the map's values and stored values from its keys, both as strings;
            // for IDH600, SettingsTest expects keys 1, 2, 4 and 8.
            tagTypes.entries = supported.values.map { it.toString() }.toTypedArray()
            tagTypes.entryValues = supported.keys.map { it.toString() }.toTypedArray()
            tagTypes.values = module.getEnabledTagTypes(supported.keys.toTypedArray()).map { it.toString() }.toSet()
        } catch (e: Exception) {
            // A failed query is reported, but the advanced settings are still added below.
            service.onError(e)
        }
        module!!.getAdvancedSettings()?.forEach { advanced.addPreference(it) }
    }

    private fun importSettings(uri: Uri) {
        val map = HashMap<String, Any?>()
        try {
            // Reads the whole file as one string; an unreadable file or invalid JSON lands in the
            // catch below, before any dialog or thread exists.
            val json = JSONObject(requireContext().contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
            // Values keep their JSON types: booleans, strings, integers and doubles such as 4.5.
            for (key in json.keys()) map[key] = json.get(key)
        } catch (e: Exception) {
            OutputHelperRunnable(this, 11, e).run()
            return
        }
        val dialog = ProgressDialog.show(requireContext(), null, getString(R.string.importing_settings), true)
        val runnable = SettingsImportRunnable(map, this, PreferenceManager.getDefaultSharedPreferences(requireContext()), dialog)
        Thread {
            try {
                runnable.run()
                // An import may switch the module, so the screen is rebuilt afterwards on the UI
                // thread.
                requireActivity().runOnUiThread { showModuleSettings() }
            } catch (e: Exception) {
                // On failure the dialog is dismissed here, on the UI thread, before the error is
                // shown.
                requireActivity().runOnUiThread {
                    dialog.dismiss()
                    OutputHelperRunnable(this, 11, e).run()
                }
            }
        }.start()
    }
}

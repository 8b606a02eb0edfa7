package com.dortarix.rfid.helpers

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.StrictMode
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppLocalesStorageHelper
import androidx.core.content.res.CamUtils
import androidx.preference.Preference
import com.google.firebase.components.LazySet
import com.google.firebase.components.OptionalProvider
import com.google.firebase.concurrent.CustomThreadFactory
import com.google.firebase.concurrent.DelegatingScheduledFuture
import com.google.firebase.inject.Provider
import com.dortarix.rfid.ScanActivity
import com.dortarix.rfid.services.RfidService
import com.dortarix.rfid.settings.RootPreferenceFragment
import com.daltavel.api.cls.GpiInfo_ST
import java.util.concurrent.Callable

/**
 * Runnable shared by several small callbacks; [classId] selects which one runs.
 */
class OutputHelperRunnable(
    private val first: Any?,
    private val classId: Int,
    private val second: Any?
) : Runnable
{
    private fun registerProvider() {
        val it = this.first as LazySet<Any?>
        val provider = this.second as Provider<Any?>
        // Under the set's lock: until actualSet exists, providers are queued; afterwards each one
        // is resolved and its value added directly.
        synchronized(it) {
            if (it.actualSet == null) {
                it.providers.add(provider)
            } else {
                it.actualSet.add(provider.get())
            }
        }
    }

    // Each classId expects one specific pair of types in first and second; a mismatched pair
    // throws ClassCastException.
    override fun run() {
        when (this.classId) {
            0 -> {
                val helper = this.first as OutputHelper
                val data = this.second as String
                helper.handleResultWithKeyEvents(data)
            }

            1 -> {
                val executor = this.first as AppLocalesStorageHelper.SerialExecutor
                val runnable = this.second as Runnable
                try {
                    runnable.run()
                } finally {
                    executor.scheduleNext()
                }
            }

            2 -> {
                val utils = this.first as CamUtils
                val typeface = this.second as Typeface
                utils.onFontRetrieved(typeface)
            }

            3 -> {
                val provider = this.first as OptionalProvider<Any?>
                val delegate = this.second as Provider<Any?>
                // Only a provider still holding EMPTY_PROVIDER accepts a delegate; a second call
                // throws.
                if (provider.delegate !== OptionalProvider.EMPTY_PROVIDER) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                synchronized(provider) {
                    // The handler is dropped once the real delegate is in place.
                    provider.handler = null
                    provider.delegate = delegate
                }
            }

            4 -> registerProvider()

            5 -> {
                val factory = this.first as CustomThreadFactory
                val runnable = this.second as Runnable
                // Priority and StrictMode policy are applied to the current thread before the task
                // runs on it.
                android.os.Process.setThreadPriority(factory.priority)
                val policy = factory.policy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                runnable.run()
            }

            6 -> {
                val callable = this.first as Callable<*>
                val future = (this.second as GpiInfo_ST).gpiStats as DelegatingScheduledFuture<Any?>
                // Any Exception from the callable completes the future exceptionally; Errors are
                // not caught.
                try {
                    future.set(callable.call())
                } catch (e: Exception) {
                    future.setException(e)
                }
            }

            7 -> {
                val activity = this.first as ScanActivity
                // A null intent leaves the status text empty and passes a null result on.
                val intent = this.second as Intent?
                activity.progressBar.visibility = View.INVISIBLE
                activity.textStatus.text = intent?.getStringExtra("string")
                activity.setScanResult(-1, intent?.getStringExtra("string"), true)
                activity.finish()
            }

            8 -> {
                val service = this.first as RfidService
                val message = this.second as String
                Toast.makeText(service, message, Toast.LENGTH_SHORT).show()
            }

            9 -> {
                val service = this.first as RfidService
                val result = this.second as ScanResult
                Toast.makeText(service, "${result.id}\n(Type: ${result.type})", Toast.LENGTH_SHORT).show()
            }

            10 -> {
                val dialog = this.first as ProgressDialog
                val fragment = this.second as RootPreferenceFragment
                dialog.dismiss()
                Toast.makeText(fragment.requireContext(), "Settings imported successfully", Toast.LENGTH_SHORT).show()
            }

            11 -> {
                val fragment = this.first as RootPreferenceFragment
                val e = this.second as Exception
                AlertDialog.Builder(fragment.requireContext())
                    .setTitle("Error")
                    .setMessage(e.message ?: "Unknown error")
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            }

            else -> {
                // Reached for every classId above 11 or below 0; a null result shows as "null".
                val compat = this.first as RootPreferenceFragment
                val result = this.second as ScanResult?
                compat.findPreference<Preference>("start_scan")?.summary = result.toString()
            }
        }
    }
}

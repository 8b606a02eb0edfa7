/*
 * Delivers a result string to the foreground app, either through the device's own input-connection
 * routine or by injecting synthesized key events. Both entry points first leave the main looper by
 * re-invoking themselves on a new thread, so the output work always runs in the background.
 */
package com.dortarix.rfid.helpers

import android.Manifest
import android.app.Instrumentation
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import com.dortarix.rfid.devices.Device
import timber.log.Timber

class OutputHelper(val context: Context) {

    fun handleResultWithInputConnection(data: String, terminator: String, device: Device) {
        // Re-dispatching makes the call return at once on the UI thread; the new plain Thread has
        // no looper, so the recursive call passes this check and goes on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Timber.tag("OutputHelper")
            Timber.v("handleResultWithInputConnection: we are running on the main looper. Restart in new thread")
            Thread { this.handleResultWithInputConnection(data, terminator, device) }.start()
            return
        }
        device.handleResultWithInputConnection(this.context, data, terminator)
    }

    fun handleResultWithKeyEvents(data: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread { this.handleResultWithKeyEvents(data) }.start()
            return
        }
        // Without INJECT_EVENTS, Instrumentation cannot inject keys into other apps' windows, so
        // the method logs a warning and sends nothing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INJECT_EVENTS) == PackageManager.PERMISSION_DENIED) {
            Timber.tag("OutputHelper")
            Timber.w("handleResultWithKeyEvents: can't send via Instrumentation/KeyEvents because the INJECT_EVENTS permission is missing")
            return
        }

        // getEvents turns each character into down/up key events for the virtual keyboard layout
        // and returns null when a character has no mapping there.
        val keyEvents: Array<KeyEvent>? = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(data.toCharArray())
        val instrumentation = Instrumentation()
        if (keyEvents != null) {
            for (event in keyEvents) {
                // sendKeySync waits until each event is handled, so the characters arrive in
                // order.
                instrumentation.sendKeySync(event)
            }
        } else {
            Timber.tag("OutputHelper")
            Timber.w("handleResultWithKeyEvents: Unable to convert [$data] to KeyEvents")
        }
    }
}

/*
 * Drives an NX6 handheld. setPower finds a vendor binder service through a reflective lookup and
 * writes "1" or "0" to two sysfs enable nodes. Result delivery pushes the text through a hidden
 * input-method method, then injects one key for the suffix. Any power failure is rethrown as an
 * IOException, while a delivery failure is only logged.
 */
package com.dortarix.rfid.devices

import android.app.Instrumentation
import android.content.Context
import android.os.IBinder
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import com.lovdream.ILovdreamDevice
import java.io.IOException
import timber.log.Timber

class NautizX6Device(context: Context) : Device(context) {
    override fun setPower(on: Boolean) {
        try {
            // Look up the device service through the hidden ServiceManager
            val serviceManagerClass = Class.forName("android.os.ServiceManager")
            val getService = serviceManagerClass.getMethod("getService", String::class.java)
            // getService is static, so it is invoked with a null receiver. If no service is
            // registered under this name it returns null, the cast on the next line fails, and the
            // catch below handles it.
            val lovdService = getService.invoke(null, "lovd_device")
            val lovdreamDevice = ILovdreamDevice.Stub.asInterface(lovdService as IBinder)

            // Switch the external module power rails
            val filePath1 = "/sys/class/ext_dev/function/ext_dev_5v_enable"
            // Both rails get the same value, so they switch together. If the first write throws,
            // the second rail is never written.
            val value = if (on) "1" else "0"
            lovdreamDevice.writeToFile(filePath1, value)
            val filePath2 = "/sys/class/ext_dev/function/ext_dev_3v3_enable"
            lovdreamDevice.writeToFile(filePath2, value)
        } catch (e: Exception) {
            // Any failure, whether in the lookup, the cast or either write, reaches the caller as
            // an IOException with the original cause attached.
            throw IOException("Failed to power on LOVD on NX6", e)
        }
    }

    override fun handleResultWithInputConnection(
        context: Context,
        displayValue: String?,
        outputAppend: String
    ) {
        try {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The method is looked up on the runtime class of the manager. If it is absent, a
            // NoSuchMethodException goes to the catch below, and neither the text nor the key is
            // delivered.
            val writeText = inputMethodManager.javaClass.getMethod("showTextFromUart", String::class.java)
            writeText.invoke(inputMethodManager, displayValue)
            when (outputAppend) {
                " " -> {
                    // The key is injected only after the text, so it follows the value.
                    // sendKeyDownUpSync blocks until the event is injected and throws on the app's
                    // main thread, and that failure is caught below.
                    Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_SPACE)
                }

                "\t" -> {
                    Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_TAB)
                }

                "\n" -> {
                    Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER)
                }

                "\r\n" -> {
                    // A CRLF suffix produces a single Enter press, not two keys.
                    Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER)
                }
            }
        } catch (e: Throwable) {
            // Throwable is caught and only logged, so the method returns normally and callers
            // cannot tell that delivery failed.
            Timber.tag("NautizX6Device").e(e, "handleResultWithInputConnection failed")
        }
    }
}

/*
 * Defines the base class for hardware device wrappers. Each subclass switches its module's power
 * and can replace how a scanned value reaches the foreground input. The default delivery sends a
 * broadcast carrying the value. For a space, tab or line-break suffix, the broadcast also asks the
 * receiver to simulate the matching key.
 */
package com.dortarix.rfid.devices

import android.content.Context
import android.content.Intent
import android.view.KeyEvent

abstract class Device {
    @JvmField
    val context: Context

    constructor(context: Context) {
        this.context = context
    }

    abstract fun setPower(on: Boolean)

    open fun handleResultWithInputConnection(
        context: Context,
        displayValue: String?,
        outputAppend: String
    ) {
        val intent = Intent()
        intent.action = "com.dortarix.scanner.INPUT"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("content", displayValue)
        // "\r\n" maps to the same Enter key as "\n". Any other suffix, including an empty one,
        // leaves the keyboard extras out, so only the content is sent.
        when (outputAppend) {
            " " -> {
                intent.putExtra("simulate_keyboard", true)
                intent.putExtra("keycode", KeyEvent.KEYCODE_SPACE)
            }

            "\t" -> {
                intent.putExtra("simulate_keyboard", true)
                intent.putExtra("keycode", KeyEvent.KEYCODE_TAB)
            }

            "\n" -> {
                intent.putExtra("simulate_keyboard", true)
                intent.putExtra("keycode", KeyEvent.KEYCODE_ENTER)
            }

            "\r\n" -> {
                intent.putExtra("simulate_keyboard", true)
                intent.putExtra("keycode", KeyEvent.KEYCODE_ENTER)
            }
        }
        context.sendBroadcast(intent)
    }
}

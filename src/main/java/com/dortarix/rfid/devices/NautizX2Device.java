/*
 * Powers the reader by checking the device model and forwards scan results as broadcasts. setPower
 * calls SerialPort.setDevicePower for both recognised model strings; the "Nautiz X2" form also
 * broadcasts two EMSH requests. handleResultWithInputConnection turns a scan id and its trailing
 * character into a scan-context broadcast.
 */
package com.dortarix.rfid.devices;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dortarix.serialport.SerialPort;

public final class NautizX2Device extends Device {

    public NautizX2Device(Context context) {
        super(context);
    }

    @Override
    public void setPower(boolean powerOn) {
        // Any other model string does nothing. For "Nautiz X2" the broadcasts go out for both
        // power states, and the two 600 ms sleeps block the calling thread for about 1.2 s.
        String model = Build.MODEL;
        if ("NAUTIZ_X2".equals(model)) {
            SerialPort.setDevicePower(context, powerOn, false);
        } else if ("Nautiz X2".equals(model)) {
            SerialPort.setDevicePower(context, powerOn, false);

            Intent emshServiceIntent = new Intent("android.intent.extra.EMSH_REQUEST");
            emshServiceIntent.putExtra("cmd", "emsh.REQUEST_ENABLE_EMSH_SERVICE");
            emshServiceIntent.putExtra("arg1", 0);
            context.sendBroadcast(emshServiceIntent);
            SystemClock.sleep(600L);

            Intent uart3Intent = new Intent("android.intent.extra.EMSH_REQUEST");
            uart3Intent.putExtra("cmd", "emsh.REQUEST_ENABLE_UART3_COMM");
            uart3Intent.putExtra("arg1", 1);
            context.sendBroadcast(uart3Intent);
            SystemClock.sleep(600L);
        }
    }

    @Override
    public void handleResultWithInputConnection(Context context, String id, String appendChar) {
        Intent intent = new Intent();
        intent.setAction("com.iData.Scancontext");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Scan_context", id);
        // Tab, space and either newline form ask for a simulated key after the text, with "\n" and
        // "\r\n" both mapping to ENTER; any other value sends the id with no key.
        switch (appendChar) {
            case "\t" -> {
                intent.putExtra("iData_SimulateKeyboard", true);
                intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_TAB);
            }
            case "\n" -> {
                intent.putExtra("iData_SimulateKeyboard", true);
                intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_ENTER);
            }
            case " " -> {
                intent.putExtra("iData_SimulateKeyboard", true);
                intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_SPACE);
            }
            case "\r\n" -> {
                intent.putExtra("iData_SimulateKeyboard", true);
                intent.putExtra("iData_SimulateKeyboard_Keycode", KeyEvent.KEYCODE_ENTER);
            }
            default -> {
            }
        }
        context.sendBroadcast(intent);
    }
}

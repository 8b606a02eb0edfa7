/*
 * Opens the device's serial port at a baud rate taken from the constructor flags, and exposes its
 * input and output streams for subclasses to read and write. disconnect closes the output stream,
 * then the input stream, then the port, and finally powers the device off. isConnected only tells
 * whether a port object is held.
 */
package com.dortarix.rfid.modules

import android.content.Context
import android.os.SystemClock
import com.dortarix.rfid.devices.Device
import com.dortarix.serialport.SerialPort
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

abstract class SerialRfidModule(context: Context, device: Device, scanResultListener: RfidModule.ScanResultListener, moduleStatusListener: RfidModule.ModuleStatusListener, flags: Int) : RfidModule(context, device, scanResultListener, moduleStatusListener) {
    var serialPort: SerialPort? = null
    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null

    /**
     * Bit 0x10 of the flags picks the rate: 48 gives 9600, while 0 gives 115200.
     */
    val baudRate: Int = if(flags and 0x10 == 0) 115200 else 9600

    @Throws(IOException::class)
    override fun connect() {
        val serialPortPath = SerialPort.getSerialPath()
        try {
            // If the port opens but a later step in this block fails, that failure is also
            // rethrown as an IOException naming the path.
            serialPort = SerialPort(File(serialPortPath), baudRate, 2050)
            Timber.tag("SerialRfidModule").d("connected to %s", serialPortPath)
            inputStream = serialPort?.inputStream
            outputStream = serialPort?.outputStream
            // The method pauses 200 ms after opening the port before returning to the caller.
            SystemClock.sleep(200)
        } catch (e: Exception) {
            throw IOException("Failed to open port $serialPortPath", e)
        }
    }

    override fun isConnected(): Boolean = serialPort != null
    override fun disconnect() {
        outputStream?.let {
            try {
                it.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // The field is cleared even when close throws, so disconnect can run again without
            // retrying the close.
            outputStream = null
        }
        inputStream?.let {
            try {
                it.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            inputStream = null
        }
        serialPort?.let {
            it.close()
            serialPort = null
        }
        // The device is powered off even when no port was open.
        device.setPower(false)
    }
}

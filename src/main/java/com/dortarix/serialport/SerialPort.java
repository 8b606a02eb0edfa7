package com.dortarix.serialport;

import android.content.Context;

import com.daltavel.bean.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * The reader module's serial port: the device file, set raw at the given baud rate, with its
 * input and output streams. The port and the module's power node are taken from
 * DeviceInfo.MySingleton.singleton.
 */
public final class SerialPort {
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws IOException, InterruptedException {
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
                .redirectErrorStream(true).start();
        String output = new String(stty.getInputStream().readAllBytes());
        if (stty.waitFor() != 0) {
            throw new IOException("stty failed on " + device + ": " + output.trim());
        }
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getSerialPath() {
        return DeviceInfo.MySingleton.singleton.serialPortName;
    }

    /** Writes the power-on or power-off bytes to the module's power node. */
    public static void setDevicePower(Context context, boolean on, boolean trigger) {
        DeviceInfo info = DeviceInfo.MySingleton.singleton;
        try (FileOutputStream node = new FileOutputStream(info.powerManagerName)) {
            node.write(on ? info.powerOnCMD : info.powerOffCMD);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to switch power at " + info.powerManagerName, e);
        }
    }
}

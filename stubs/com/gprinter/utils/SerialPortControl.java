/*
 * Stand-in for the printer maker's serial port library, which is not to be had: it opens the
 * device file for reading and writing. Java cannot set a baud rate, so baudRate is not applied:
 * the device is used as it is set up (a pseudo-terminal made raw, in the tests).
 */
package com.gprinter.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SerialPortControl {

    public InputStream a;
    public OutputStream b;

    public SerialPortControl(File device, int baudRate) throws IOException {
        a = new FileInputStream(device);
        b = new FileOutputStream(device);
    }

    public void close() throws IOException {
        a.close();
        b.close();
    }
}

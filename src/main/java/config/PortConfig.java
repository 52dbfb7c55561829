package config;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import print.PrintCallback;

/**
 * 打开打印机所需的配置，由调用方填写
 */
public final class PortConfig {

    // The port kind, 1-based as in CommandEnums: 1 BLUETOOTH, 3 USB, 4 WIFI (Ethernet), 5 SERIALPORT.
    public int portType;

    // Bluetooth
    public String address;
    public boolean reconnect;
    public String deviceName;

    // Ethernet
    public String host;
    public int port;

    // Serial port
    public String devicePath;
    public int baudRate;

    // USB
    public Context context;
    public UsbDevice usbDevice;

    public PrintCallback listener;

    // The command set 1..4 (ESC/POS, TSPL, CPCL, ZPL); 0 detects it when opening.
    public int mode;
}

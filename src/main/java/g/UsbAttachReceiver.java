package g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import app.printer2.UsbOpenTask;
import app.printer2.UsbPrinterConnection;

/**
 * Hears the USB permission answer and the device's detachment for the USB connection it belongs to.
 */
public final class UsbAttachReceiver extends BroadcastReceiver {

    public final int kind;
    public final Object owner;

    public UsbAttachReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.android.example.USB_PERMISSION".equals(action)) {
            // Opening waits on the printer's answers, so it runs off the main thread.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                new Thread(new UsbOpenTask(this, 0)).start();
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            if (((UsbPrinterConnection) owner).callback != null) {
                new UsbOpenTask(this, 1).run();
            }
        }
    }
}

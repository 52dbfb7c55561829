/*
 * Wraps one of many unrelated deferred actions as a Runnable: kind selects the action, and target
 * supplies the object it acts on. The target is cast to a different type in each branch, so
 * pairing a kind with the wrong object throws ClassCastException. Most branches run once and
 * return. Kind 4 reposts itself on each animation frame until its scroll ends. Kind 9 replaces the
 * global printer port, blocking its thread for a 2 s pause plus any connect time. Kinds 10 to 12
 * forward a reader's disconnect to its port's callback.
 */
package app.host;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import app.printer2.BluetoothNotifier;
import app.printer2.BluetoothPort;
import app.printer2.EthernetNotifier;
import app.printer2.EthernetPort;
import app.printer2.PingThread;
import app.printer2.PortReader;
import app.printer2.SerialPrinterConnection;
import app.printer2.UsbPrinterConnection;

import print.PrintCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import config.PortConfig;
import port.Port;
import app.App;
import drawable.AnimatedContainerDrawable;
import enums.Ordinals;
import fragment.BaseDialogFragment;
import fragment.FragmentHostManager;
import log.Log2;
import scroll.ListAutoScroller;
import scroll.RampScroller;
import widget.OverflowMenuPresenter;
import widget.StateRefreshView;

public final class DispatchTask implements Runnable {

    /**
     * Chooses the branch in run; any value without a case of its own falls to the default branch.
     */
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override 
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    BaseActivity.performBackPressed((BaseActivity) this.target);
                    return;
                } catch (IllegalStateException e) {
                    if (TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    } else {
                        throw e;
                    }
                } catch (NullPointerException e) {
                    if (TextUtils.equals(e.getMessage(),
                            "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        return;
                    } else {
                        throw e;
                    }
                }
            case 1:
                AnimatedContainerDrawable containerDrawable = (AnimatedContainerDrawable) this.target;
                // Starts the animation, then invalidates so the drawable is redrawn in its new
                // state.
                containerDrawable.animate(true);
                containerDrawable.invalidateSelf();
                return;
            case 2:
                ((StateRefreshView) this.target).pendingRefresh = null;
                ((StateRefreshView) this.target).drawableStateChanged();
                return;
            case 3:
                Toolbar toolbar = (Toolbar) this.target;
                ActionMenuView actionMenuView = toolbar.mMenuView;
                // The menu view and its presenter may each be absent; the overflow menu is shown
                // only when both exist.
                if (actionMenuView != null) {
                    OverflowMenuPresenter presenter = actionMenuView.mPresenter;
                    if (presenter != null) {
                        presenter.showOverflowMenu();
                    }
                }
                return;
            case 4:
                ListAutoScroller autoScroller = (ListAutoScroller) this.target;
                if (autoScroller.animating) {
                    // A reset restarts the ramp from now with no stop time. Because deltaTime
                    // equals startTime, the first frame's elapsed time is measured from the
                    // restart.
                    if (autoScroller.needsReset) {
                        autoScroller.needsReset = false;
                        RampScroller resetScroller = autoScroller.scroller;
                        resetScroller.startTime = AnimationUtils.currentAnimationTimeMillis();
                        resetScroller.stopTime = -1L;
                        resetScroller.deltaTime = resetScroller.startTime;
                        resetScroller.stopValue = 0.5f;
                    }
                    RampScroller scroller = autoScroller.scroller;
                    // Stops once a stop time is set and its ramp-down period has passed, or when
                    // the scroller reports nothing to animate. Setting animating to false also
                    // ends the repost chain, since this branch only reposts while animating.
                    if (scroller.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration || !autoScroller.shouldAnimate()) {
                        autoScroller.animating = false;
                        return;
                    }
                    // Sends one ACTION_CANCEL so the target abandons the touch gesture
                    // it was tracking. The event is recycled after delivery.
                    if (autoScroller.needsCancel) {
                        autoScroller.needsCancel = false;
                        long upTimeMillis = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent = MotionEvent.obtain(upTimeMillis, upTimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                        autoScroller.target.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    // A deltaTime of 0 means start was never called, so there is no previous frame
                    // to measure elapsed time from.
                    if (scroller.deltaTime == 0) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                    float rampValue = scroller.valueAt(currentAnimationTimeMillis);
                    long elapsed = currentAnimationTimeMillis - scroller.deltaTime;
                    scroller.deltaTime = currentAnimationTimeMillis;
                    // The ramp value r is shaped by 4r - 4r², which is 0 at r = 0 and r = 1 and
                    // peaks at 1 when r = 0.5. For example, r = 0.5 with 16 ms elapsed and
                    // velocity 2 gives 1 × 16 × 2 = 32 pixels. The int cast truncates toward zero.
                    int delta = (int) (((rampValue * 4.0f) + (((-4.0f) * rampValue) * rampValue)) * ((float) elapsed) * scroller.velocity);
                    autoScroller.listView.scrollListBy(delta);
                    // Reposting for the next animation frame keeps the scroll going until the
                    // check above clears animating.
                    autoScroller.target.postOnAnimation(this);
                }
                return;
            case 5:
                BaseDialogFragment dialogFragment = (BaseDialogFragment) this.target;
                dialogFragment.dismissListener.onDismiss(dialogFragment.dialog);
                return;
            case 6:
                ((FragmentHostManager) this.target).executePendingActions(true);
                return;
            case 9:
                // Closes the current printer connection and opens one for the given configuration.
                Port port = App.activePort;
                // The old port is closed first, and the thread sleeps 2 s only if a port existed.
                // An interrupt ends the pause early, and the connection attempt still continues.
                if (port != null) {
                    port.closePort();
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ignored) {
                    }
                }
                PortConfig portConfig = (PortConfig) this.target;
                // A null configuration only closes the old port. Otherwise the port type's ordinal
                // picks the connection: 0 Bluetooth, 2 USB, 3 Ethernet, 4 serial. Any other
                // ordinal, such as 1, opens nothing after the old port was closed.
                if (portConfig != null) {
                    int portTypeOrdinal = Ordinals.ordinal(portConfig.portType);
                    if (portTypeOrdinal != 0) {
                        if (portTypeOrdinal != 2) {
                            if (portTypeOrdinal != 3) {
                                if (portTypeOrdinal == 4) {
                                    SerialPrinterConnection serialConnection = new SerialPrinterConnection(portConfig);
                                    // Each new port is stored in App.activePort before it opens,
                                    // so it stays the active port even if opening fails.
                                    App.activePort = serialConnection;
                                    serialConnection.openPort();
                                    return;
                                }
                                return;
                            }
                            EthernetPort ethernetPort = new EthernetPort(portConfig);
                            App.activePort = ethernetPort;
                            PrintCallback printCallback = ethernetPort.listener;
                            try {
                                if (printCallback != null) {
                                    // Notifier code 0 is posted before connecting, code 1 before
                                    // mode detection and code 3 on failure, each only when a
                                    // listener exists.
                                    App.post(new EthernetNotifier(ethernetPort, 0));
                                }
                                ethernetPort.socket = new Socket();
                                ethernetPort.address = InetAddress.getByName(ethernetPort.host);
                                InetSocketAddress inetSocketAddress = new InetSocketAddress(ethernetPort.address, ethernetPort.port);
                                // The connect waits at most 10000 ms; a timeout surfaces as an
                                // IOException and takes the failure path below.
                                ethernetPort.socket.connect(inetSocketAddress, 10000);
                                Log2.log(5, "Socket conn success...", "g");
                                ethernetPort.input = ethernetPort.socket.getInputStream();
                                ethernetPort.output = ethernetPort.socket.getOutputStream();
                                // Modes are auto-detected only when a listener is present and no
                                // mode was configured; a nonzero mode is left as is and not
                                // applied here.
                                if (printCallback != null && ethernetPort.mode == 0) {
                                    App.post(new EthernetNotifier(ethernetPort, 1));
                                    ethernetPort.autoDetectMode();
                                    ethernetPort.setMode(ethernetPort.mode);
                                }
                                // The reader is built with 1 here and 0 for Bluetooth. Unlike
                                // Bluetooth, the Ethernet port also gets a ping thread running
                                // alongside its reader.
                                PortReader portReader = new PortReader(ethernetPort, 1);
                                ethernetPort.reader = portReader;
                                portReader.start();
                                PingThread pingThread = new PingThread(ethernetPort);
                                ethernetPort.pingThread = pingThread;
                                pingThread.start();
                                return;
                            } catch (UnknownHostException e) {
                                Log2.log(5, "Socket conn fail:" + e.getMessage(), "g");
                                if (ethernetPort.listener != null) {
                                    App.post(new EthernetNotifier(ethernetPort, 3));
                                    return;
                                }
                                return;
                            } catch (IOException e) {
                                Log2.log(5, "Socket conn fail:" + e.getMessage(), "g");
                                e.printStackTrace();
                                if (ethernetPort.listener != null) {
                                    App.post(new EthernetNotifier(ethernetPort, 3));
                                    return;
                                }
                                return;
                            }
                        }
                        UsbPrinterConnection usbConnection = new UsbPrinterConnection(portConfig);
                        App.activePort = usbConnection;
                        usbConnection.openPort();
                        return;
                    }
                    BluetoothPort bluetoothPort = new BluetoothPort(portConfig);
                    App.activePort = bluetoothPort;
                    Log2.log(5, "try to open connect printer", "c");
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    bluetoothPort.adapter = defaultAdapter;
                    // A device without Bluetooth throws here instead of reporting a disconnect,
                    // unlike the other failure paths.
                    if (defaultAdapter == null) {
                        throw new RuntimeException("The device does not support Bluetooth！");
                    }
                    // Discovery is cancelled before connecting because an ongoing discovery slows
                    // RFCOMM connections.
                    if (defaultAdapter.isDiscovering()) {
                        bluetoothPort.adapter.cancelDiscovery();
                    }
                    String message;
                    if (!bluetoothPort.adapter.isEnabled()) {
                        message = "Bluetooth is not turned on...";
                    } else {
                        PrintCallback printCallback = bluetoothPort.listener;
                        try {
                            if (printCallback != null) {
                                App.post(new BluetoothNotifier(bluetoothPort, 0));
                            }
                            // An invalid address ends the attempt through onDisconnect before any
                            // device or socket is created.
                            if (!BluetoothAdapter.checkBluetoothAddress(bluetoothPort.address)) {
                                bluetoothPort.onDisconnect();
                                return;
                            }
                            bluetoothPort.device = bluetoothPort.adapter.getRemoteDevice(bluetoothPort.address);
                            bluetoothPort.config.deviceName = bluetoothPort.device.getName();
                            // When reconnect is true the authenticated RFCOMM socket is used,
                            // otherwise the insecure one; both use the port's serial service UUID.
                            if (bluetoothPort.reconnect) {
                                bluetoothPort.socket = bluetoothPort.device.createRfcommSocketToServiceRecord(BluetoothPort.SERIAL_UUID);
                            } else {
                                bluetoothPort.socket = bluetoothPort.device.createInsecureRfcommSocketToServiceRecord(BluetoothPort.SERIAL_UUID);
                            }
                            bluetoothPort.socket.connect();
                            bluetoothPort.input = bluetoothPort.socket.getInputStream();
                            bluetoothPort.output = bluetoothPort.socket.getOutputStream();
                            if (printCallback != null) {
                                // A nonzero mode is applied directly, and no probing
                                // happens.
                                int mode = bluetoothPort.mode;
                                if (mode != 0) {
                                    bluetoothPort.setMode(mode);
                                } else {
                                    // Probes the supported modes in order 1, 3, 2, 4.
                                    App.post(new BluetoothNotifier(bluetoothPort, 1));
                                    // A readData result of -1 is treated as no answer in that
                                    // mode. If none of the four answers, onDisconnect is called,
                                    // and the code then goes on to start the reader below.
                                    if (bluetoothPort.readData(1) != -1) {
                                        bluetoothPort.setMode(1);
                                    } else if (bluetoothPort.readData(3) != -1) {
                                        bluetoothPort.setMode(3);
                                    } else if (bluetoothPort.readData(2) != -1) {
                                        bluetoothPort.setMode(2);
                                    } else if (bluetoothPort.readData(4) != -1) {
                                        bluetoothPort.setMode(4);
                                    } else {
                                        bluetoothPort.onDisconnect();
                                    }
                                }
                            }
                            PortReader portReader = new PortReader(bluetoothPort, 0);
                            bluetoothPort.reader = portReader;
                            portReader.start();
                            return;
                        } catch (IOException ignored) {
                            bluetoothPort.onDisconnect();
                            return;
                        }
                    }
                    Log2.log(5, message, "c");
                    bluetoothPort.onDisconnect();
                    return;
                }
                return;
            case 10:
                Log2.log(5, "断开连接", "c");
                ((BluetoothPort) ((PortReader) this.target).port).listener.onDisconnect();
                return;
            case 11:
                ((SerialPrinterConnection) ((PortReader) this.target).port).callback.onDisconnect();
                return;
            case 12:
                Log2.log(5, "断开连接", "l");
                ((UsbPrinterConnection) ((PortReader) this.target).port).callback.onDisconnect();
                return;
            case 13:
                androidx.datastore.preferences.protobuf.h_2.A(this.target);
                throw null;
            default:
                ((io.flutter.plugin.platform.o_2) this.target).getClass();
                throw null;
        }
    }
}

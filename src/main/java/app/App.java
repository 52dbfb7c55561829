package app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import port.Port;

/**
 * 应用级的共享状态与工具：当前打开的打印机连接、主线程投递、状态应答解析和字节处理
 */
public final class App {

    // The printer connection that DispatchTask kind 9 opened last.
    public static Port activePort;

    // Runs the task on the main thread.
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The status that the printer answered to the status query of command set mode, or -1 when
     * the answer is empty or does not fit. An ESC/POS status byte has bits 1 and 4 set and bits 0
     * and 7 clear; the other sets take the first byte.
     */
    public static int handleResponse(byte[] response, int mode) {
        if (response == null || response.length == 0) {
            return -1;
        }
        int status = response[0] & 0xFF;
        if (mode == 1 && (status & 0x93) != 0x12) {
            return -1;
        }
        return status;
    }

    // Splits data into chunks of at most size bytes, in order.
    public static ArrayList<byte[]> splitBytes(byte[] data, int size) {
        ArrayList<byte[]> chunks = new ArrayList<>();
        for (int start = 0; start < data.length; start += size) {
            byte[] chunk = new byte[Math.min(size, data.length - start)];
            System.arraycopy(data, start, chunk, 0, chunk.length);
            chunks.add(chunk);
        }
        return chunks;
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte datum : data) {
            sb.append(String.format("%02X ", datum & 0xFF));
        }
        return sb.toString().trim();
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}

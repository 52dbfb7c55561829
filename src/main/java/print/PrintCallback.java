package print;

/**
 * 调用方传入的连接监听
 */
public interface PrintCallback {

    // The command set was detected or set.
    void onModeChanged();

    void onDisconnect();

    // Bytes that the printer sent.
    void onReceive(byte[] data);
}

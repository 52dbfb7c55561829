package port;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机连接的基类：持有输入输出流，由各连接实现关闭与立即发送
 */
public abstract class Port {

    public InputStream input;
    public OutputStream output;

    // Every connection passes 2; no connection reads it back.
    public Port(int kind) {
    }

    public abstract boolean closePort();

    public abstract boolean writeImmediately(byte[] data) throws IOException;
}

/*
 * Appends ESC command bytes to a Vector, boxing each byte as it goes, with one method for the ESC
 * a alignment command and one for the ESC ! print mode command.
 */
package app.printer;

import java.util.Vector;

/**
 * ESC 类型指令，写入字节缓冲区
 */
public final class EscCommandBuilder {

    public Vector buffer;

    public EscCommandBuilder() {
        this.buffer = new Vector();
    }

    public final void writeBytes(byte[] data) {
        for (byte datum : data) {
            this.buffer.add(datum);
        }
    }

    public final void setAlignment(int type) {
        byte[] alignment = new byte[]{27, 97, 0};
        if (type == 0) {
            throw null;
        }

        // The third byte is type minus 1, so type 1 writes 0 and type 3 writes 2; type 0 is
        // rejected above by throw null.
        alignment[2] = (byte) (type - 1);
        this.writeBytes(alignment);
    }

    public final void setPrintMode(int font, int fontStyle) {
        byte fontMode = 0;
        // fontStyle 2 sets bit 7 (128) and font 2 sets bit 3 (8), so both together give 136 and
        // neither gives 0.
        byte styleBits = fontStyle == 2 ? (byte) (fontMode | 128) : fontMode;
        byte modeBits = font == 2 ? (byte) (styleBits | 8) : styleBits;
        byte[] mode = new byte[]{27, 33, 0};
        mode[2] = modeBits;
        this.writeBytes(mode);
    }

}

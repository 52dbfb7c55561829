/*
 * Collects printer text as GB18030-encoded bytes in a Vector; setBold formats a SETBOLD line and
 * passes it through writeText like any other text.
 */
package app.printer;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class TextBuffer {

    public final int mode;

    public Vector buffer;

    public TextBuffer(int mode) {
        this.mode = mode;
        // Both modes start with an empty Vector, so mode only selects a branch in writeText, and
        // those branches do the same work.
        switch (mode) {
            case 0:
            default:
                this.buffer = new Vector();
                break;
            case 1:
                this.buffer = new Vector();
                break;
        }
    }

    public final void setBold(int num) {
        if (num < 0) {
            num = 0;
        }

        // Clamping keeps the level within 0 to 5; for example, 9 writes "SETBOLD 5" and −2 writes
        // "SETBOLD 0", each followed by CR LF.
        if (num > 5) {
            num = 5;
        }

        writeText("SETBOLD ".concat(String.valueOf(num)).concat("\r\n"));
    }

    public final void writeText(String text) {
        switch (this.mode) {
            case 0:
                byte[] textBytes = null;
                // An empty string adds nothing to the buffer. Other text is appended byte by byte
                // after encoding, so one character may add several bytes.
                if (!text.equals("")) {
                    try {
                        textBytes = text.getBytes("GB18030");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    for (byte textByte : textBytes) this.buffer.add(textByte);
                }
                break;
            default:
                byte[] bytes = null;
                if (!text.equals("")) {
                    try {
                        bytes = text.getBytes("GB18030");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    for (byte item : bytes) this.buffer.add(item);
                }
                break;
        }

    }

}

/*
 * Checks the printer command builders byte for byte and the CommandEnums lookups in both
 * directions, without an Android runtime. bytes unboxes the builders' Vector buffers, whose
 * elements must be Byte, so that whole arrays can be compared.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Vector;

import org.junit.Test;

public class CommandBuildersTest {

    static byte[] bytes(Vector buffer) {
        byte[] bytes = new byte[buffer.size()];
        for (int i = 0; i < bytes.length; i++) {
            // Any element that is not a Byte throws ClassCastException here.
            bytes[i] = (Byte) buffer.get(i);
        }
        return bytes;
    }

    @Test
    public void escCommandsSetAlignmentAndPrintMode() {
        EscCommandBuilder esc = new EscCommandBuilder();
        esc.setAlignment(2);
        esc.setPrintMode(2, 2);
        esc.setPrintMode(1, 1);
        // Alignment ordinal 2 is sent as value 1, and each setPrintMode call appends its own
        // three-byte command; (2, 2) gives mode byte 136 and (1, 1) gives 0.
        assertArrayEquals(new byte[]{27, 97, 1, 27, 33, (byte) 136, 27, 33, 0}, bytes(esc.buffer));
        // Ordinal 0 has no entry, which surfaces as NullPointerException.
        assertThrows(NullPointerException.class, () -> esc.setAlignment(0));
    }

    @Test
    public void textBufferWritesClampedBoldAndGb18030Text() throws Exception {
        TextBuffer text = new TextBuffer(1);
        // Bold is clamped to 0 through 5, so 9 becomes 5 and -3 becomes 0; writing an empty string
        // adds nothing, and buffer type 1 encodes text as GB18030.
        text.setBold(9);
        text.writeText("");
        text.writeText("中");
        assertArrayEquals(("SETBOLD 5\r\n中").getBytes("GB18030"), bytes(text.buffer));
        TextBuffer clamped = new TextBuffer(0);
        clamped.setBold(-3);
        assertArrayEquals("SETBOLD 0\r\n".getBytes(), bytes(clamped.buffer));
    }

    @Test
    public void enumNamesGiveOneBasedOrdinalsAndOrdinalsGiveValues() {
        // Names map to one-based ordinals, e.g. ROTATION_180 to 3, and getRotationDegrees maps 3
        // back to 180.
        assertEquals(3, CommandEnums.parseRotation("ROTATION_180"));
        assertEquals(180, CommandEnums.getRotationDegrees(3));
        assertEquals(10, CommandEnums.parseFontMul("MUL_10"));
        assertEquals(1.5f, CommandEnums.getFontScale(1), 0f);
        assertEquals(12, CommandEnums.parseSpeed("SPEED12"));
        assertEquals(2, CommandEnums.toSpeedCode(3));
        assertEquals(4, CommandEnums.toLongCode(5));
        assertEquals(7, CommandEnums.toIntValue(7));
        assertEquals("WIFI", CommandEnums.getPortName(4));
        assertEquals(3, CommandEnums.parseRenderMode("image"));
        assertEquals(2, CommandEnums.parseBackgroundMode("transparent"));
        assertEquals(1, CommandEnums.parseTransparencyMode("opaque"));
    }

    @Test
    public void unknownNamesAndOutOfRangeOrdinalsThrow() {
        // Name lookups are case-sensitive and reject unknown names with IllegalArgumentException,
        // while a null name or an ordinal outside the table throws NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> CommandEnums.parseRotation("rotation_0"));
        assertThrows(IllegalArgumentException.class, () -> CommandEnums.parseSpeed("SPEED13"));
        assertThrows(NullPointerException.class, () -> CommandEnums.parseFontMul(null));
        assertThrows(NullPointerException.class, () -> CommandEnums.getFontScale(13));
        assertThrows(NullPointerException.class, () -> CommandEnums.toSpeedCode(4));
        assertThrows(NullPointerException.class, () -> CommandEnums.getRotationDegrees(0));
        assertThrows(NullPointerException.class, () -> CommandEnums.getPortName(7));
    }
}

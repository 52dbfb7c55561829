/*
 * Checks the status-byte test of handleResponse, the chunking of splitBytes and the 1-based
 * ordinals, each with its edge cases.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import enums.Ordinals;

import java.util.ArrayList;

import org.junit.Test;

/** The rules that opening a printer rests on. */
public class AppTest {

    @Test
    public void handleResponseFitsTheAnswerToEachCommandSet() {
        // ESC/POS: bits 1 and 4 set, bits 0 and 7 clear
        assertEquals(0x12, App.handleResponse(new byte[]{0x12}, 1));
        // 0x16 & 0x93 = 0x12, so the extra bit 2 passes, and the second byte is ignored.
        assertEquals(0x16, App.handleResponse(new byte[]{0x16, 0x00}, 1));
        // 0x13 & 0x93 = 0x13 because bit 0 is set; 0x92 fails on bit 7 and 0x10 on its missing bit
        // 1.
        assertEquals(-1, App.handleResponse(new byte[]{0x13}, 1));
        assertEquals(-1, App.handleResponse(new byte[]{(byte) 0x92}, 1));
        assertEquals(-1, App.handleResponse(new byte[]{0x10}, 1));
        // the other sets take the first byte
        assertEquals(0, App.handleResponse(new byte[]{0x00}, 2));
        // The & 0xFF keeps (byte) 0x80 at 128 rather than -128.
        assertEquals(0x80, App.handleResponse(new byte[]{(byte) 0x80}, 3));
        // Only the first character counts, so the result is '0', which is 48.
        assertEquals('0', App.handleResponse("00,00000000".getBytes(), 4));
        // no answer
        assertEquals(-1, App.handleResponse(new byte[0], 2));
        assertEquals(-1, App.handleResponse(null, 1));
    }

    @Test
    public void splitBytesMakesChunksOfAtMostSize() {
        byte[] data = new byte[130];
        data[129] = 9;
        // 130 bytes at 64 give chunks of 64, 64 and 2; the 9 at index 129 lands second in the tail
        // chunk.
        ArrayList<byte[]> chunks = App.splitBytes(data, 64);
        assertEquals(3, chunks.size());
        assertEquals(64, chunks.get(1).length);
        assertArrayEquals(new byte[]{0, 9}, chunks.get(2));
        // An exact multiple leaves no empty trailing chunk, and empty data gives an empty list.
        assertEquals(2, App.splitBytes(new byte[128], 64).size());
        assertEquals(0, App.splitBytes(new byte[0], 64).size());
    }

    @Test
    public void ordinalsAreOneBased() {
        assertEquals(0, Ordinals.ordinal(1));
        assertEquals(4, Ordinals.ordinal(5));
        assertThrows(NullPointerException.class, () -> Ordinals.ordinal(0));
    }
}

/*
 * The parse methods turn a constant name into a 1-based ordinal, numbered in the order the names
 * are checked. The int-taking methods turn such an ordinal into a printer value: a font scale, a
 * multiplier, a 0-based code, a rotation angle or a port name. Each mapper rejects an ordinal it
 * does not list with throw null, which raises a NullPointerException. Each parser throws
 * NullPointerException for a null name and IllegalArgumentException for an unknown one, so callers
 * must keep ordinals inside each method's range.
 */
package app.printer;

/**
 * 将按名称传入的枚举常量解析为整数序号，
 * 并把序号映射为对应的数值或名称
 */
public abstract class CommandEnums {

    /**
     * Ordinal 1 gives 1.5, and each ordinal from 2 to 12 gives itself as a float; for example, 7
     * gives 7.0f.
     */
    public static float getFontScale(int font) {
        switch (font) {
            case 1:
                return 1.5f;
            case 2:
                return 2.0f;
            case 3:
                return 3.0f;
            case 4:
                return 4.0f;
            case 5:
                return 5.0f;
            case 6:
                return 6.0f;
            case 7:
                return 7.0f;
            case 8:
                return 8.0f;
            case 9:
                return 9.0f;
            case 10:
                return 10.0f;
            case 11:
                return 11.0f;
            case 12:
                return 12.0f;
            default:
                throw null;
        }
    }

    /**
     * Returns its input unchanged for 1 to 10, the same range parseFontMul returns; 0 or 11 throw.
     */
    public static int toIntValue(int mode) {
        switch (mode) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 10;
            default:
                throw null;
        }
    }

    /**
     * Shifts a 1-based ordinal to a 0-based long code: 1 gives 0 and 5 gives 4.
     */
    public static long toLongCode(int align) {
        switch (align) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                throw null;
        }
    }

    /**
     * Each step is a quarter turn, so degrees = (rotation − 1) × 90; ROTATION_180, parsed as 3,
     * yields 180.
     */
    public static int getRotationDegrees(int rotation) {
        switch (rotation) {
            case 1:
                return 0;
            case 2:
                return 90;
            case 3:
                return 180;
            case 4:
                return 270;
            default:
                throw null;
        }
    }

    /**
     * Accepts ordinals 1 to 3 only and returns ordinal − 1. For example, SPEED2, parsed as 2,
     * becomes 1L, while SPEED4, parsed as 4, throws.
     */
    public static long toSpeedCode(int speed) {
        switch (speed) {
            case 1:
                return 0L;
            case 2:
                return 1L;
            case 3:
                return 2L;
            default:
                throw null;
        }
    }

    /**
     * The null check comes first, so a null name fails with a clear message instead of inside
     * equals. Matching is exact and case-sensitive, so OPAQUE is rejected.
     */
    public static int parseBackgroundMode(String name) {
        if (name == null) throw new NullPointerException("Name is null");

        if (name.equals("opaque")) return 1;
        if (name.equals("transparent")) return 2;
        throw new IllegalArgumentException("No enum constant io.flutter.embedding.android.FlutterActivityLaunchConfigs.BackgroundMode.".concat(name));
    }

    public static int parseRenderMode(String name) {
        if (name == null) throw new NullPointerException("Name is null");

        if (name.equals("surface")) return 1;
        if (name.equals("texture")) return 2;
        if (name.equals("image")) return 3;
        throw new IllegalArgumentException("No enum constant io.flutter.embedding.android.RenderMode.".concat(name));
    }

    /**
     * Accepts the same two names as parseBackgroundMode and returns the same ordinals, but names a
     * different type in its error.
     */
    public static int parseTransparencyMode(String name) {
        if (name == null) throw new NullPointerException("Name is null");

        if (name.equals("opaque")) return 1;
        if (name.equals("transparent")) return 2;
        throw new IllegalArgumentException("No enum constant io.flutter.embedding.android.TransparencyMode.".concat(name));
    }

    /**
     * MUL_n parses to n for n from 1 to 10, which lies within the range toIntValue accepts.
     */
    public static int parseFontMul(String name) {
        if (name == null) throw new NullPointerException("Name is null");

        if (name.equals("MUL_1")) return 1;
        if (name.equals("MUL_2")) return 2;
        if (name.equals("MUL_3")) return 3;
        if (name.equals("MUL_4")) return 4;
        if (name.equals("MUL_5")) return 5;
        if (name.equals("MUL_6")) return 6;
        if (name.equals("MUL_7")) return 7;
        if (name.equals("MUL_8")) return 8;
        if (name.equals("MUL_9")) return 9;
        if (name.equals("MUL_10")) return 10;
        throw new IllegalArgumentException("No enum constant com.gprinter.command.LabelCommand.FONTMUL.".concat(name));
    }

    /**
     * Names are checked in angle order, so the ordinal is one more than the angle divided by 90;
     * getRotationDegrees reverses this.
     */
    public static int parseRotation(String name) {
        if (name == null) throw new NullPointerException("Name is null");

        if (name.equals("ROTATION_0")) return 1;
        if (name.equals("ROTATION_90")) return 2;
        if (name.equals("ROTATION_180")) return 3;
        if (name.equals("ROTATION_270")) return 4;
        throw new IllegalArgumentException("No enum constant com.gprinter.command.LabelCommand.ROTATION.".concat(name));
    }

    /**
     * SPEED1DIV5 takes ordinal 1, and SPEEDn takes n for n from 2 to 12.
     */
    public static int parseSpeed(String name) {
        if (name == null) throw new NullPointerException("Name is null");

        if (name.equals("SPEED1DIV5")) return 1;
        if (name.equals("SPEED2")) return 2;
        if (name.equals("SPEED3")) return 3;
        if (name.equals("SPEED4")) return 4;
        if (name.equals("SPEED5")) return 5;
        if (name.equals("SPEED6")) return 6;
        if (name.equals("SPEED7")) return 7;
        if (name.equals("SPEED8")) return 8;
        if (name.equals("SPEED9")) return 9;
        if (name.equals("SPEED10")) return 10;
        if (name.equals("SPEED11")) return 11;
        if (name.equals("SPEED12")) return 12;
        throw new IllegalArgumentException("No enum constant com.gprinter.command.LabelCommand.SPEED.".concat(name));
    }

    /**
     * Ordinals 1 to 6 map to port names; 0 or 7 throw.
     */
    public static String getPortName(int port) {
        switch (port) {
            case 1:
                return "BLUETOOTH";
            case 2:
                return "BLE_BLUETOOTH";
            case 3:
                return "USB";
            case 4:
                return "WIFI";
            case 5:
                return "SERIALPORT";
            case 6:
                return "UDP";
            default:
                throw null;
        }
    }

}

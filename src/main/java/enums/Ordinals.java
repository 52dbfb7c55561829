package enums;

public final class Ordinals {

    /**
     * Enum values are stored as 1-based ordinals, as in CommandEnums; returns the 0-based
     * ordinal. 0 stands for no value and throws NullPointerException.
     */
    public static int ordinal(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }
}

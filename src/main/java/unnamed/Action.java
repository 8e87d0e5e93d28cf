package unnamed;

/** A command packed as code (low 10 bits) and parameter (the bits above); a parameter may hold two: the first in bits 10..14, the second from bit 15. */
public final class Action {

    private Action() {
    }

    public static int code(int action) {
        return action & 1023;
    }

    public static int param(int action) {
        // This is an arithmetic shift, so a negative action gives a negative parameter.
        return action >> 10;
    }

    public static int make(int code, int param) {
        // The code must be below 1024 or it spills into the parameter. For example, make(5, 3) is
        // 3077.
        return code | param << 10;
    }

    public static int firstParam(int action) {
        return action >> 10 & 31;
    }

    public static int secondParam(int action) {
        return action >> 15;
    }
}

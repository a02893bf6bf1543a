package com.jalsaro.suaraadzanmerduoffline;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a value.
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers two nulls and identical objects without calling equals.
        return a == b || (a != null && a.equals(b));
    }
}

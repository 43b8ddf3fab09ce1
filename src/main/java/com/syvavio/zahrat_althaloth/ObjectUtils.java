package com.syvavio.zahrat_althaloth;

import java.util.Objects;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Both null, or equal. */
    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}

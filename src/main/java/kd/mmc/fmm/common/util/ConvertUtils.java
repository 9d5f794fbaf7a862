/*
 * Reads values kept in untyped maps, treating an absent value as 0 or false.
 */
package kd.mmc.fmm.common.util;

public class ConvertUtils {

    public static Integer toInteger(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static Boolean toBoolean(Object value) {
        return Boolean.TRUE.equals(value);
    }
}

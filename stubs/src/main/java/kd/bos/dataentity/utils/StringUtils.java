// Stand-in for the host platform: string helpers of the data-entity layer; a value is blank when null or blank as text.
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}

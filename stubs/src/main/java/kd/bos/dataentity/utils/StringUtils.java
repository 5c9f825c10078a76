// Stand-in for the host platform: string helpers of the data-entity layer.
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {
}

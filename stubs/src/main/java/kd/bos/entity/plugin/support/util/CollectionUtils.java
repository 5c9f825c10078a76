// Stand-in for the host platform: collection helpers of the plug-in support layer.
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}

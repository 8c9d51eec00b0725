/*
 * Reports whether a list is non-null and holds at least count entries.
 */
package cn.com.ixvodor.extapi.universal;

import java.util.List;

public class ArrayUtils {
    /**
     * 测试数组有无值
     */
    public static boolean testArray(List list, int count)
    {
        return list != null && list.size() >= count;
    }
}

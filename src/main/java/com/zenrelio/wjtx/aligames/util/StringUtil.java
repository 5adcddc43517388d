/*
 * Numeric dotted-version comparison and a blank test for strings.
 */
package com.zenrelio.wjtx.aligames.util;

public class StringUtil {
    /**
     * 逐段按数字比较点分版本号: a 较新返回正数, 相同返回 0, 较旧返回负数; 缺少的段按 0 计
     */
    public static int compareAppVersion(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A non-numeric part or an empty string makes parseLong throw; e.g. 1.0.10 against
            // 1.0.9 first differs at the third part, where 10 beats 9, so the result is positive.
            long p = i < x.length ? Long.parseLong(x[i]) : 0;
            long q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}

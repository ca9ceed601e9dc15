/*
 * Splits a string on any of a set of separator characters, and checks a string for content.
 */
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * Splits on any of the separators; with ignoreEmpty the empty pieces are dropped.
     */
    public static String[] split(String str, boolean ignoreEmpty, char[] separators) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        // The loop runs one step past the end so the last piece is closed there. For example,
        // "a,,b" split on ',' gives a, "", b, or just a, b with ignoreEmpty; an empty input gives
        // one "" unless ignoreEmpty.
        for (int i = 0; i <= str.length(); i++) {
            if (i == str.length() || new String(separators).indexOf(str.charAt(i)) >= 0) {
                if (!ignoreEmpty || i > start) {
                    pieces.add(str.substring(start, i));
                }
                start = i + 1;
            }
        }
        return pieces.toArray(new String[0]);
    }

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}

package se.pelrabex.mt.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for primitive arrays.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * @param chars the characters
     * @return a new, modifiable list of the characters, in order
     */
    public static List<Character> toList(char[] chars) {
        List<Character> list = new ArrayList<>(chars.length);
        for (char c : chars) {
            list.add(c);
        }
        return list;
    }
}

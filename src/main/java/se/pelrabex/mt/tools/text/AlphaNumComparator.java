/*
 * Orders strings by walking both with separate indexes, comparing whole digit runs by numeric
 * value and other characters one at a time after lowercasing; a full tie falls back to plain
 * string order.
 */
package se.pelrabex.mt.tools.text;

import java.util.Comparator;

/**
 * Compares strings in natural order: runs of digits compare by their numeric
 * value ("Model 2" before "Model 10"), other text case-insensitively.
 */
public class AlphaNumComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        int i = 0;
        int j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int end1 = digitsEnd(s1, i);
                int end2 = digitsEnd(s2, j);
                String n1 = stripZeros(s1.substring(i, end1));
                String n2 = stripZeros(s2.substring(j, end2));
                // Zero-stripped runs compare by length first, then digit by digit, so "10" beats
                // "9" without parsing and runs too long for an int still work; "007" and "7" tie
                // here.
                int c = n1.length() != n2.length() ? Integer.compare(n1.length(), n2.length()) : n1.compareTo(n2);
                if (c != 0) {
                    return c;
                }
                i = end1;
                j = end2;
            } else {
                int c = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (c != 0) {
                    return c;
                }
                i++;
                j++;
            }
        }
        // The string with less left over sorts first ("abc" before "abcd"); a full tie falls to
        // compareTo, so "007" sorts before "7".
        int c = Integer.compare(s1.length() - i, s2.length() - j);
        return c != 0 ? c : s1.compareTo(s2);
    }

    private static int digitsEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static String stripZeros(String digits) {
        int k = 0;
        while (k < digits.length() - 1 && digits.charAt(k) == '0') {
            k++;
        }
        return digits.substring(k);
    }
}

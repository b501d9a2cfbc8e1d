package se.pelrabex.mt.tools.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers.
 */
public final class StringUtil {

    private static final Pattern ENV_VARIABLE = Pattern.compile("%([A-Za-z0-9_]+)%|\\$\\{([A-Za-z0-9_.]+)\\}");
    private static final Pattern CHARACTER_REFERENCE = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Map<String, String> NAMED_REFERENCES = Map.of(
            "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0");
    private static final String INVALID_FILE_NAME_CHARACTERS = "<>:\"/\\|?*";

    private StringUtil() {
    }

    /**
     * Formats a date and time the way the application shows and stores them.
     *
     * @param date the date, may be null
     * @return e.g. "2026-01-31 14:05", or "" for null
     */
    public static String dateTime(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(date);
    }

    /**
     * Removes the characters a file name may not hold on any supported
     * system (&lt;&gt;:"/\|?* and control characters), and trailing periods
     * and spaces.
     *
     * @param name the wanted name
     * @return the name without those characters
     */
    public static String stripFileNameOfInvalidCharacters(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            if (c >= 32 && INVALID_FILE_NAME_CHARACTERS.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        int end = sb.length();
        while (end > 0 && (sb.charAt(end - 1) == '.' || sb.charAt(end - 1) == ' ')) {
            end--;
        }
        return sb.substring(0, end);
    }

    /**
     * Replaces environment variables written %NAME% or ${NAME} with their
     * values. A variable that is not set stays as written.
     *
     * @param str the text, may be null
     * @return the text with the variables replaced, null for null
     */
    public static String substituteEnviromentVariables(String str) {
        if (str == null) {
            return null;
        }
        Matcher m = ENV_VARIABLE.matcher(str);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            String value = System.getenv(name);
            if (value == null) {
                value = System.getenv(name.toUpperCase(Locale.ROOT));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Turns HTML (rich text) into plain text: line breaks and paragraph ends
     * become new lines, other tags are dropped and character references
     * decoded.
     *
     * @param html the HTML text, may be null
     * @return the plain text, "" for null
     */
    public static String removeTags(String html) {
        if (html == null) {
            return "";
        }
        String s = html.replaceAll("(?s)<!--.*?-->", "");
        s = s.replaceAll("(?is)<(head|style|script)[^>]*>.*?</\\1>", "");
        s = s.replaceAll("[\r\n]+", " ");
        s = s.replaceAll("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</li\\s*>", "\n");
        s = s.replaceAll("<[^>]*>", "");
        s = s.replaceAll("[ \t]{2,}", " ");
        s = s.replaceAll(" *\n *", "\n");
        return decodeCharacterReferences(s).trim();
    }

    /**
     * Decodes numeric (&amp;#65; &amp;#x41;) and the common named character
     * references (amp, lt, gt, quot, apos, nbsp). Others stay as written.
     *
     * @param str the text
     * @return the decoded text
     */
    public static String decodeCharacterReferences(String str) {
        Matcher m = CHARACTER_REFERENCE.matcher(str);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String ref = m.group(1);
            String replacement = m.group();
            if (ref.startsWith("#x") || ref.startsWith("#X")) {
                replacement = codePoint(ref.substring(2), 16, replacement);
            } else if (ref.startsWith("#")) {
                replacement = codePoint(ref.substring(1), 10, replacement);
            } else if (NAMED_REFERENCES.containsKey(ref)) {
                replacement = NAMED_REFERENCES.get(ref);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String codePoint(String digits, int radix, String fallback) {
        try {
            int cp = Integer.parseInt(digits, radix);
            return Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : fallback;
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * A readable name for an enum constant: MY_VALUE becomes "My value".
     *
     * @param e the constant
     * @return the readable name
     */
    public static String enumToString(Enum<?> e) {
        String s = e.name().replace('_', ' ').toLowerCase(Locale.ROOT);
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}

package se.pelrabex.mt.server;

import java.util.Objects;

/**
 * The version of a repository server or of the client talking to it,
 * major.minor[.tiny]. An unknown version is 0.0.
 */
public final class ServerVersion implements Comparable<ServerVersion> {

    private final int major;
    private final int minor;
    private final int tiny;

    public ServerVersion(int major, int minor, int tiny) {
        this.major = major;
        this.minor = minor;
        this.tiny = tiny;
    }

    /**
     * Reads a version such as "2026.1" or "2026.1.11-beta4" (what follows the
     * numbers is ignored).
     *
     * @param text the version text, may be null
     * @return the version, 0.0 if the text holds none
     */
    public static ServerVersion fromString(String text) {
        int[] numbers = new int[3];
        if (text != null) {
            String[] dotted = text.trim().split("\\.");
            for (int i = 0; i < numbers.length && i < dotted.length; i++) {
                String digits = dotted[i].replaceFirst("^(\\d*).*$", "$1");
                if (digits.isEmpty()) {
                    break;
                }
                try {
                    numbers[i] = Integer.parseInt(digits);
                } catch (NumberFormatException ex) {
                    return new ServerVersion(0, 0, 0);
                }
                if (!dotted[i].equals(digits)) {
                    break;
                }
            }
        }
        return new ServerVersion(numbers[0], numbers[1], numbers[2]);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public int compareTo(ServerVersion other) {
        int c = Integer.compare(major, other.major);
        if (c == 0) {
            c = Integer.compare(minor, other.minor);
        }
        return c != 0 ? c : Integer.compare(tiny, other.tiny);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerVersion v && compareTo(v) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, tiny);
    }

    @Override
    public String toString() {
        return tiny == 0 ? major + "." + minor : major + "." + minor + "." + tiny;
    }
}

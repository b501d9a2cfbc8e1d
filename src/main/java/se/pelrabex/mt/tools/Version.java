package se.pelrabex.mt.tools;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A product version: major.minor.tiny, optionally a beta or release candidate
 * of that version, optionally a snapshot (development) build. Versions are
 * ordered: a beta comes before a release candidate, which comes before the
 * release; a snapshot comes before the build it leads to.
 */
public final class Version implements Comparable<Version> {

    private static final Pattern PATTERN = Pattern.compile(
            "(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:-(?:beta(\\d+)|rc(\\d+)))?(-SNAPSHOT)?",
            Pattern.CASE_INSENSITIVE);

    private final int major;
    private final int minor;
    private final int tiny;
    private final boolean beta;
    private final boolean releaseCandidate;
    private final int betaVersion;
    private final int releaseCandidateVersion;
    private final boolean snapshot;

    /**
     * @param major                   the major version
     * @param minor                   the minor version
     * @param tiny                    the tiny (patch) version
     * @param beta                    true for a beta
     * @param releaseCandidate        true for a release candidate
     * @param betaVersion             the beta number, used when beta is true
     * @param releaseCandidateVersion the release candidate number, used when releaseCandidate is true
     * @param snapshot                true for a snapshot (development) build
     */
    public Version(int major, int minor, int tiny, boolean beta, boolean releaseCandidate, int betaVersion,
            int releaseCandidateVersion, boolean snapshot) {
        this.major = major;
        this.minor = minor;
        this.tiny = tiny;
        this.beta = beta && !releaseCandidate;
        this.releaseCandidate = releaseCandidate;
        this.betaVersion = this.beta ? betaVersion : 0;
        this.releaseCandidateVersion = releaseCandidate ? releaseCandidateVersion : 0;
        this.snapshot = snapshot;
    }

    /**
     * Parses a version written as by {@link #toString()}, e.g. "2025.1",
     * "5.3.0", "2026.1.11-beta4", "2026.1.11-rc1-SNAPSHOT". Missing parts are 0.
     *
     * @param text the version text
     * @return the version
     * @throws IllegalArgumentException if the text is not a version
     */
    public static Version valueOf(String text) {
        Matcher m = PATTERN.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a version: " + text);
        }
        return new Version(number(m.group(1)), number(m.group(2)), number(m.group(3)),
                m.group(4) != null, m.group(5) != null, number(m.group(4)), number(m.group(5)),
                m.group(6) != null);
    }

    private static int number(String group) {
        return group == null ? 0 : Integer.parseInt(group);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * The rank of the pre-release stage: beta, release candidate, release.
     */
    private int stage() {
        return beta ? 0 : releaseCandidate ? 1 : 2;
    }

    @Override
    public int compareTo(Version other) {
        int c = Integer.compare(major, other.major);
        if (c == 0) {
            c = Integer.compare(minor, other.minor);
        }
        if (c == 0) {
            c = Integer.compare(tiny, other.tiny);
        }
        if (c == 0) {
            c = Integer.compare(stage(), other.stage());
        }
        if (c == 0) {
            c = Integer.compare(betaVersion + releaseCandidateVersion,
                    other.betaVersion + other.releaseCandidateVersion);
        }
        if (c == 0) {
            // a snapshot precedes the build it leads to
            c = Boolean.compare(!snapshot, !other.snapshot);
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version v && compareTo(v) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, tiny, stage(), betaVersion, releaseCandidateVersion, snapshot);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(major).append('.').append(minor).append('.').append(tiny);
        if (beta) {
            sb.append("-beta").append(betaVersion);
        } else if (releaseCandidate) {
            sb.append("-rc").append(releaseCandidateVersion);
        }
        if (snapshot) {
            sb.append("-SNAPSHOT");
        }
        return sb.toString();
    }
}

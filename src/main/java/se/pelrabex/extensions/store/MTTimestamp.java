package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A named point in time stored in a repository, such as the time of an import.
 */
public interface MTTimestamp {

    /** Returns the time stamp's time. */
    Date getTime();

    /** Sets the time stamp's title. */
    void setTitle(String title);

    /** Writes the time stamp to the repository. */
    void save();
}

package se.pelrabex.extensions.messaging;

/**
 * A message published on a topic of the {@link MessageService}: a set of named values.
 */
public interface Message {

    /** Returns the value with the given name, or null. */
    String getValue(String name);
}

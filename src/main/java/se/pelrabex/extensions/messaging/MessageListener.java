package se.pelrabex.extensions.messaging;

/**
 * Receives the messages of the topics it is subscribed to.
 */
public interface MessageListener {

    /** Called for each message published on a subscribed topic. */
    void onMessage(Message message);
}

package se.pelrabex.extensions.messaging;

/**
 * The server's publish/subscribe message service (topics such as "/mt/repositories").
 */
public interface MessageService {

    /** Subscribes the listener to the topic. */
    void subscribe(String topic, MessageListener listener);

    /** Unsubscribes the listener from the topic. */
    void unsubscribe(String topic, MessageListener listener);

    /** Tells whether the service is connected. */
    boolean isOpen();

    /** Tells whether the connection to the server has been lost. */
    boolean isConnectionLost();

    /** Closes the service and drops all subscriptions. */
    void dispose();
}

/*
 * Stand-in for the repository server's message service (the server pushes repository events, such as
 * the progress of a clone, on topic "/mt/repositories"). The stand-in server runs in this process, so its
 * messages are handed to the subscribers directly.
 */
package se.pelrabex.store;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;

/**
 * The message service of the repository server stand-in: topics with their listeners, open while a
 * server connection is open.
 */
public final class FolderServerMessages implements MessageService {

    private static final Logger LOG = Logger.getLogger(FolderServerMessages.class.getName());
    private static final FolderServerMessages INSTANCE = new FolderServerMessages();

    private final Map<String, List<MessageListener>> topics = new ConcurrentHashMap<>();
    private volatile boolean open;

    private FolderServerMessages() {
    }

    /** The one message service of the stand-in. */
    public static FolderServerMessages instance() {
        return INSTANCE;
    }

    void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public void subscribe(String topic, MessageListener listener) {
        topics.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void unsubscribe(String topic, MessageListener listener) {
        List<MessageListener> listeners = topics.get(topic);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean isConnectionLost() {
        return false;
    }

    @Override
    public void dispose() {
        topics.clear();
        open = false;
    }

    /** Sends a message of named values to the listeners of the topic. */
    void publish(String topic, Map<String, String> values) {
        Message message = values::get;
        for (MessageListener listener : topics.getOrDefault(topic, List.of())) {
            try {
                listener.onMessage(message);
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "A listener of " + topic + " failed", ex);
            }
        }
    }
}

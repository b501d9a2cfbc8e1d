package galvovan;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Keeps one instance of the application running per local data folder.
 * <p>
 * The first instance locks "instance.lock" in the folder and listens on a
 * loopback port, written to "instance.port". A later start finds the lock
 * taken; a GUI start then asks the running instance, over that port, to
 * bring its windows to the front, and gives up.
 */
public final class SingleInstanceProcess {

    private static final Logger LOG = Logger.getLogger(SingleInstanceProcess.class.getName());
    private static final String LOCK_FILE = "instance.lock";
    private static final String PORT_FILE = "instance.port";
    private static final String BRING_TO_FRONT = "2c8-bring-to-front";
    private static final int CONNECT_TIMEOUT = 3000;

    // kept open (and referenced) for the life of the process: closing them releases the lock
    private static FileChannel lockChannel;
    private static FileLock lock;
    private static ServerSocket server;

    private SingleInstanceProcess() {
    }

    /**
     * Checks whether this is the only running instance. If so, it becomes the
     * one later starts talk to. If not and this is a GUI start, the running
     * instance is brought to the front; a command line start exits with 1.
     *
     * @param localDir the local data folder
     * @param gui      true for a GUI start
     * @return true if this process may go on; false if another instance runs
     */
    public static synchronized boolean isSingleAndBringToFront(Path localDir, boolean gui) {
        if (lock != null) {
            return true;
        }
        try {
            Files.createDirectories(localDir);
            FileChannel channel = FileChannel.open(localDir.resolve(LOCK_FILE),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock acquired = channel.tryLock();
            if (acquired == null) {
                channel.close();
                LOG.info("Another instance of the application is running");
                if (gui) {
                    askToBringToFront(localDir);
                } else {
                    LOG.severe("Close the running application before using the command line");
                    // a command line run that did nothing must not report success
                    System.exit(1);
                }
                return false;
            }
            lockChannel = channel;
            lock = acquired;
            listen(localDir);
            return true;
        } catch (IOException ex) {
            // Without the lock the application still runs; it just cannot detect a second start.
            LOG.log(Level.SEVERE, "Could not check for a running instance", ex);
            return true;
        }
    }

    private static void listen(Path localDir) throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Files.writeString(localDir.resolve(PORT_FILE), Integer.toString(server.getLocalPort()),
                StandardCharsets.US_ASCII);
        Thread listener = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                             StandardCharsets.US_ASCII))) {
                    socket.setSoTimeout(CONNECT_TIMEOUT);
                    if (BRING_TO_FRONT.equals(in.readLine())) {
                        LOG.info("Another start of the application: bringing this one to the front");
                        SwingUtilities.invokeLater(SingleInstanceProcess::bringToFront);
                    }
                } catch (IOException ex) {
                    if (!server.isClosed()) {
                        LOG.log(Level.WARNING, "Single instance listener", ex);
                    }
                }
            }
        }, "SingleInstanceListener");
        listener.setDaemon(true);
        listener.start();
    }

    private static void askToBringToFront(Path localDir) {
        try {
            int port = Integer.parseInt(Files.readString(localDir.resolve(PORT_FILE), StandardCharsets.US_ASCII).trim());
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT);
                OutputStream out = socket.getOutputStream();
                Writer writer = new java.io.OutputStreamWriter(out, StandardCharsets.US_ASCII);
                writer.write(BRING_TO_FRONT + "\n");
                writer.flush();
            }
        } catch (IOException | NumberFormatException ex) {
            LOG.log(Level.WARNING, "Could not reach the running instance", ex);
        }
    }

    /**
     * Brings the application's showing windows to the front, restoring
     * minimized ones.
     */
    private static void bringToFront() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() || (frame.isVisible() && (frame.getExtendedState() & Frame.ICONIFIED) != 0)) {
                if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
                    frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
                }
                frame.toFront();
                frame.requestFocus();
            }
        }
    }
}

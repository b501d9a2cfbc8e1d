package galvovan.url;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * The application's URL stream handler factory: it serves the
 * {@code icon:} protocol and leaves every other protocol to the JDK.
 */
public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (IconURLStreamHandler.PROTOCOL.equals(protocol)) {
            return new IconURLStreamHandler();
        }
        return null;
    }
}

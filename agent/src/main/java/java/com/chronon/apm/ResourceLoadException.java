/*
 * Unchecked exception that carries a message together with the IOException that caused it.
 */
package java.com.chronon.apm;

import java.io.IOException;

public class ResourceLoadException extends RuntimeException {
    public ResourceLoadException(String message, IOException e) {
        super(message, e);
    }

}

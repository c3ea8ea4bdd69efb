/*
 * Unchecked exception thrown when accessor definitions disagree, such as two accessors giving one
 * field different types.
 */
package java.com.chronon.apm.instrument.adapters;

public class InstrumentException extends RuntimeException {
    public InstrumentException(String msg) {
        super(msg);
    }
}

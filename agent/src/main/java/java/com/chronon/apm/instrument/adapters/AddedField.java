/*
 * Names a field to add to a transformed class and whether it is volatile; a getter and setter pair
 * shares one instance.
 */
package java.com.chronon.apm.instrument.adapters;

public class AddedField {

    public final String fieldName;
    public final boolean isVolatile;

    public AddedField(String fieldName, boolean isVolatile) {
        this.fieldName = fieldName;
        this.isVolatile = isVolatile;
    }
}

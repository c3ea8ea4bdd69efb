/*
 * Adds a parent name to a name-to-id pair, so one name can carry different ids under different
 * parents.
 */
package java.com.chronon.apm.connection;

public class NameToIdWithParent extends NameToId {

    public final String parent;

    NameToIdWithParent(String name, long id, String parent) {
        super(name, id);
        this.parent = parent;
    }

    @Override
    public String toString() {
        return "NameToIdWithParent{" +
                "parent='" + parent + '\'' +
                '}';
    }

}

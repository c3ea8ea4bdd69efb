package java.com.chronon.apm.connection;

/**
 * A name and the id that the collector gave it.
 */
public class NameToId {
    /**
     * Immutable. The constructor is package-private, so only classes in this package create
     * instances.
     */
    public final String name;
    public final long id;

    NameToId(String name, long id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        return "NameToId{" +
                "name='" + name + '\'' +
                ", id=" + id +
                '}';
    }
}

/*
 * Matches methods by exact name and, optionally, by one of several JVM descriptors; an empty
 * descriptor list accepts any descriptor. The constructors check names and descriptors only when
 * Log.DEBUG_MODE is on, and then throw on malformed input.
 */
package java.com.chronon.apm.instrument.ip.methodpoints;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.util.List;

public class MethodPoint implements IMethodPoint {
    private final String name;
    private final List<String> descs;
    private final boolean isStatic;

    public MethodPoint(String name, String desc) {
        this(name, desc, false);
    }

    public MethodPoint(String name, String desc, boolean isStatic) {
        this.isStatic = isStatic;
        this.name = name;
        // An empty desc means any overload rather than a literal empty descriptor. Example: new
        // MethodPoint("run") matches both run()V and run(I)V.
        this.descs = desc.isEmpty() ? ImmutableList.<String>of() : ImmutableList.of(desc);
        validate();
    }

    @Override
    public boolean isStatic() {
        return isStatic;
    }

    public MethodPoint(String name) {
        this(name, "");
    }

    /**
     * Copies every given descriptor, and isStatic is always false. With no descriptors the list is
     * empty, so any descriptor matches.
     */
    public MethodPoint(String name, String... desc) {
        this.name = name;
        this.descs = ImmutableList.copyOf(desc);
        this.isStatic = false;
        validate();
    }

    private void validate() {
        if(Log.DEBUG_MODE) {
            if(name.contains(" ")) {
                printError("name contains space");
            }
            for(String desc: descs) {
                // A descriptor must contain both parentheses and no space. For example,
                // (Ljava/lang/String;)V passes, while "void run()" fails on the space.
                if(desc.contains(" ") || !desc.contains("(") || !desc.contains(")")) {
                    printError("invalid desc");
                }
            }
        }
    }

    /**
     * Throws instead of printing, aborting construction; the message ends with toString.
     */
    private void printError(String s) {
        throw new RuntimeException(s + toString());
    }

    @Override
    public boolean matches(String name, String desc) {
        return name.equals(this.name) && (descs.isEmpty() || descs.contains(desc));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MethodPoint that = (MethodPoint) o;

        if (isStatic != that.isStatic)
            return false;
        if (!descs.equals(that.descs))
            return false;
        if (!name.equals(that.name))
            return false;

        return true;
    }

    /**
     * Hashes the same three fields that equals compares.
     */
    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + descs.hashCode();
        result = 31 * result + (isStatic ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MethodPoint{" +
                "name='" + name + '\'' +
                ", descs=" + descs +
                '}';
    }
}

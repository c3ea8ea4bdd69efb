/*
 * Contract for method matchers: a name and descriptor check plus a static flag.
 */
package java.com.chronon.apm.instrument.ip.methodpoints;

public interface IMethodPoint {
    boolean matches(String name, String desc);
    boolean isStatic();
}

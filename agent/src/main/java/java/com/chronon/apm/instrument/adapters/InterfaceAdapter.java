/*
 * Runtime type annotation that lists the class names an adapter interface is meant to be mixed
 * into.
 */
package java.com.chronon.apm.instrument.adapters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface InterfaceAdapter {

    String[] originalClassName();
}

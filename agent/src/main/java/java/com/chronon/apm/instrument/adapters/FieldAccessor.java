/*
 * Runtime-visible method annotation that names a backing field and says whether it is volatile,
 * the same pair that AddedField holds.
 */
package java.com.chronon.apm.instrument.adapters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldAccessor {
    String fieldName();

    boolean isVolatile() default false;
}

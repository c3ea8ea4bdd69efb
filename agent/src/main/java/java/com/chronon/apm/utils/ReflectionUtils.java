/*
 * Reflection helpers that call a no-argument method or read a field by name, searching only the
 * object's own runtime class and not its superclasses. Any failure, such as a missing member or an
 * access error, is caught and gives null, the same as a null result. Only the restricted variants
 * call setAccessible, so callPublicMethod returns null for a method it may not access.
 */
package java.com.chronon.apm.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {

	public static Object callPublicMethod(final Object objectWithMethod, final String method) {
	    try {
	        final Method theMethod = objectWithMethod.getClass().getDeclaredMethod(method);
	        if(theMethod == null) {
	            return null;
	        }
	        return theMethod.invoke(objectWithMethod);
	    } catch(final Exception e) {
	        return null;
	    }
	}
	
	public static Object callRestrictedMethod(final Object objectWithMethod, final String method) {
		try {
			final Method theMethod = objectWithMethod.getClass().getDeclaredMethod(method);
			if(theMethod == null) {
			    return null;
            }
			theMethod.setAccessible(true);
			return theMethod.invoke(objectWithMethod);
		} catch(final Exception e) {
			return null;
		}
	}

	public static Object fetchRestrictedField(final Object objWithField, final String fieldName) {
	    try {
            final Field field = objWithField.getClass().getDeclaredField(fieldName);
            if(field == null) {
                return null;
            }
            field.setAccessible(true);
            return field.get(objWithField);
        } catch (final Exception e) {
            return null;
        }
	}
}

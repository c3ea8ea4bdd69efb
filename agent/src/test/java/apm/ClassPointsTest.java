/*
 * Checks class points, method points and their combinations against bytes of JDK classes, read
 * through the test class loader. The bytes are read the same way the agent reads classes it has
 * not loaded. Class points are tested in two forms: on a ClassReader with a loader, used for
 * superclass and interface lookups, and on a loaded Class. It also checks that a missing class
 * fails with MissingResourceException. Or-points must compare equal by value, because
 * instrumentation points serve as map keys.
 */
package apm;

import org.junit.Test;

import java.com.chronon.apm.instrument.ip.ExactClassInstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ChildClassPoint;
import java.com.chronon.apm.instrument.ip.clspoints.ExactClassPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.ip.methodpoints.OrMethodPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.utils.ClassUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Class and method points on real class bytes, read as the transformers read them.
 */
public class ClassPointsTest {
    /**
     * Supplies the bytes of JDK classes and also serves as the loader the points use to walk
     * supertypes.
     */
    private static final ClassLoader LOADER = ClassPointsTest.class.getClassLoader();

    private static ClassReader bytes(String internalName) throws Exception {
        return ClassUtils.readClass(LOADER, internalName);
    }

    @Test
    public void exactPointsMatchOneClassByAnyFormOfItsName() throws Exception {
        // A nested class is used so that matching must handle the dollar in the name in both
        // dotted and slashed form.
        ClassReader node = bytes("java/util/HashMap$Node");
        assertTrue(new ExactClassPoint("java.util.HashMap$Node").matches(LOADER, node));
        assertTrue(new ExactClassPoint("java/util/HashMap$Node").matches(LOADER, node));
        assertTrue(new ExactClassPoint("java.util.HashMap$Node").matches(Class.forName("java.util.HashMap$Node")));
        assertFalse(new ExactClassPoint("java.util.HashMap").matches(LOADER, node));
        // HashMap.class.getSuperclass() is AbstractMap, so an exact point for HashMap must reject
        // it.
        assertFalse(new ExactClassPoint("java.util.HashMap").matches(HashMap.class.getSuperclass()));
    }

    @Test
    public void childAndInterfacePointsReadTheSuperTypesThroughTheLoader() throws Exception {
        ClassReader linkedHashMap = bytes("java/util/LinkedHashMap");
        assertTrue(new ChildClassPoint("java.util.AbstractMap", true).matches(LOADER, linkedHashMap));
        assertFalse(new ChildClassPoint("java.util.AbstractMap", true).matches(LOADER, bytes("java/util/AbstractMap")));
        assertTrue(new ChildClassPoint("java.util.AbstractMap", false).matches(LOADER, bytes("java/util/AbstractMap")));
        // AbstractList is not in LinkedHashMap's superclass chain, which runs LinkedHashMap,
        // HashMap, AbstractMap, Object.
        assertFalse(new ChildClassPoint("java.util.AbstractList", false).matches(LOADER, linkedHashMap));

        InterfacePoint collection = new InterfacePoint("java.util.Collection");
        // through AbstractList and List
        assertTrue(collection.matches(LOADER, bytes("java/util/ArrayList")));
        assertTrue(collection.matches(ArrayList.class));
        // List extends Collection but is itself an interface, and the point rejects it in both
        // forms.
        assertFalse(collection.matches(LOADER, bytes("java/util/List")));
        assertFalse(collection.matches(List.class));
        // With a null loader the supertypes cannot be read, and the point answers false rather
        // than matching.
        assertFalse(collection.matches(null, bytes("java/util/ArrayList")));
        assertFalse(collection.matches(LOADER, linkedHashMap));
    }

    @Test(expected = MissingResourceException.class)
    public void aClassWhoseBytesAreMissingCantBeRead() throws Exception {
        ClassUtils.readClass(LOADER, "no/such/Type");
    }

    @Test
    public void orPointsMatchWhenAnyOfTheirPointsDoesAndAreEqualByValue() throws Exception {
        OrClassPoint lists = OrClassPoint.forExactClassPoints("java.util.ArrayList", "java.util.LinkedList");
        assertTrue(lists.matches(LOADER, bytes("java/util/LinkedList")));
        assertFalse(lists.matches(LOADER, bytes("java/util/HashMap")));
        // Equality ignores whether the names were given with dots or slashes.
        assertEquals(lists, OrClassPoint.forExactClassPoints("java.util.ArrayList", "java/util/LinkedList"));

        OrMethodPoint methods = new OrMethodPoint(new MethodPoint("get", "()Ljava/lang/Object;"), new MethodPoint("run"));
        assertTrue(methods.matches("get", "()Ljava/lang/Object;"));
        // A MethodPoint with a name only matches any descriptor, so "(I)V" is accepted.
        assertTrue(methods.matches("run", "(I)V"));
        assertFalse(methods.matches("get", "(I)Ljava/lang/Object;"));

        // points are the keys of the tracer factory table
        Map<Object, Integer> ids = new HashMap<>();
        // The key is stored under the dotted name and looked up under the slashed one, so equals
        // and hashCode must agree across both forms.
        ids.put(new ExactClassInstrumentationPoint("a.B", new OrMethodPoint(new MethodPoint("run")), null), 7);
        assertEquals(Integer.valueOf(7), ids.get(new ExactClassInstrumentationPoint("a/B", new OrMethodPoint(new MethodPoint("run")), null)));
    }
}

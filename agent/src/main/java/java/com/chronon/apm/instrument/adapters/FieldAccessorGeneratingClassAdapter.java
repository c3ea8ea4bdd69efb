/*
 * Adds backing fields and accessor bodies to a class as it is rewritten. Each public method of the
 * extension class whose name is a key in fieldInfoMap becomes a getter (non-void return) or a
 * setter (void return), which reads or writes a private transient field named "__ds__" plus the
 * AddedField name. Existing fields pass through unchanged; the new fields and methods are emitted
 * in visitEnd. Accessors that share a field must agree on its type.
 */
package java.com.chronon.apm.instrument.adapters;

import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.FieldVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.GeneratorAdapter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FieldAccessorGeneratingClassAdapter extends ClassVisitor {

    public static final String DS_PREFIX = "__ds__";

    private final String className;
    private final Map<String, AddedField> fieldInfoMap;
    private final Map<String, String> allFields = Maps.newHashMap();
    private final Method[] methods;
    private final boolean hasFieldAccessors;

    public FieldAccessorGeneratingClassAdapter(ClassVisitor cv, String className, Class<?> extensionClass,
                                               Map<String, AddedField> fieldInfoMap) {
        super(Opcodes.ASM9, cv);
        this.className = className;
        this.fieldInfoMap = fieldInfoMap;
        // getMethods returns the public methods, including inherited ones, so methods from
        // superinterfaces are matched as well.
        methods = extensionClass.getMethods();
        hasFieldAccessors = hasFieldAccessors();
    }

    private boolean hasFieldAccessors() {
        // Generation happens only when the extension class has public methods and a field map is
        // given.
        return methods.length > 0 && fieldInfoMap != null;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        if (hasFieldAccessors) {
            allFields.put(name, desc);
        }

        return super.visitField(access, name, desc, signature, value);
    }

    @Override
    public void visitEnd() {
        if (hasFieldAccessors) {
            addFieldAccessors();
        }

        super.visitEnd();
    }

    private void addFieldAccessors() {
        Map<String, Object[]> newFields = new HashMap<>();
        for (Method method : methods) {
            AddedField addedField = fieldInfoMap.get(method.getName());

            if (addedField == null) {
                continue;
            }

            Class<?> fieldType = method.getReturnType();
            // A setter returns void, so its field type comes from its single parameter.
            if (void.class.equals(fieldType)) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == 1) {
                    fieldType = parameterTypes[0];
                }
            }


            // For example, AddedField "transaction" gives field "__ds__transaction".
            String fieldName = DS_PREFIX + addedField.fieldName;
            Object[] fieldInfo = newFields.get(fieldName);
            Class type = fieldInfo == null ? null : (Class) fieldInfo[0];

            // The first accessor seen fixes the field's type; a later accessor for the same field
            // with a different type throws.
            if (type != null && !fieldType.equals(type)) {
                throw new InstrumentException("Accesor method " + method.getName() + " uses type " + type.getName() +
                        ", but field type " + fieldType.getName() + " expected.");
            } else {
                fieldInfo = new Object[2];
                fieldInfo[0] = fieldType;
                // Transient keeps the added state out of Java serialization of the host object.
                int access = Opcodes.ACC_PRIVATE | Opcodes.ACC_TRANSIENT;

                if (addedField.isVolatile) {
                    access |= Opcodes.ACC_VOLATILE;
                }

                fieldInfo[1] = access;

                newFields.put(fieldName, fieldInfo);
            }

            // One method is written per matching accessor, while newFields collapses duplicates,
            // so each field is declared once.
            writeAccessorMethod(fieldName, Type.getType(fieldType), method);
        }

        writeFields(newFields);
    }

    private void writeFields(Map<String, Object[]> fields) {
        for (Map.Entry<String, Object[]> field : fields.entrySet()) {
            String fieldName = field.getKey();
            Object[] fieldInfo = field.getValue();
            Type fieldType = Type.getType((Class) fieldInfo[0]);
            Integer fieldAccess = (Integer) fieldInfo[1];

            cv.visitField(fieldAccess, fieldName, fieldType.getDescriptor(), null, null);
        }
    }

    private void writeAccessorMethod(String fieldName, Type fieldType, Method method) {
        java.com.chronon.apm.libs.org.objectweb.asm.commons.Method newMethod = toASMMethod(method);
        boolean setter = void.class.equals(method.getReturnType());
        // Passing this as the visitor routes the new method through this adapter's visitMethod to
        // the next visitor in the chain.
        GeneratorAdapter mv = new GeneratorAdapter(Opcodes.ACC_PUBLIC, newMethod, null, null, this);

        mv.visitCode();

        mv.loadThis();

        if (setter) {
            // The stack must hold [this, value] for PUTFIELD, and [this] alone for GETFIELD.
            mv.loadArgs();
        }

        int fieldOpcode = setter ? Opcodes.PUTFIELD : Opcodes.GETFIELD;
        mv.visitFieldInsn(fieldOpcode, className, fieldName, fieldType.getDescriptor());

        // For a getter, the return opcode follows the type; for example, int gives IRETURN, long
        // gives LRETURN and an object gives ARETURN.
        int returnOpcode = setter ? Opcodes.RETURN : newMethod.getReturnType().getOpcode(Opcodes.IRETURN);
        mv.visitInsn(returnOpcode);

        mv.visitMaxs(0, 0);
    }

    /**
     * Builds the ASM name and descriptor from the reflected method, so the generated body
     * implements exactly the interface method declared.
     */
    private static java.com.chronon.apm.libs.org.objectweb.asm.commons.Method toASMMethod(Method method) {
        Class<?>[] params = method.getParameterTypes();
        Type[] args = new Type[params.length];
        for (int i = 0; i < params.length; i++) {
            args[i] = Type.getType(params[i]);
        }

        return new java.com.chronon.apm.libs.org.objectweb.asm.commons.Method(method.getName(), Type.getType(method.getReturnType()), args);
    }
}

package java.com.chronon.apm.instrument.utils;

import java.lang.reflect.Method;

public class ReflectionUtils {
    /**
     * 通过反射调用指定类中的公共方法。
     *
     * @param invokedObj  要调用的方法所在对象
     * @param targetClass 要调用的方法所在类
     */
    public static Object invoke(Object invokedObj, Class<?> targetClass, String methodName, Object... args) throws Exception {
        Class[] argsTypes = argTypes(args);//参数类型
        // getMethod also finds inherited public methods. setAccessible allows calling a public
        // method declared in a non-public class.
        Method method = targetClass.getMethod(methodName, argsTypes);// public only
        method.setAccessible(true);
        return method.invoke(invokedObj, args);
    }

    /**
     * 调用对象的公共方法。
     */
    public static Object invokePublic(Object invokedObj, String methodName, Object... args) throws Exception {
        Class[] argsTypes = argTypes(args);
        Method method = invokedObj.getClass().getMethod(methodName, argsTypes);
        method.setAccessible(true);
        return method.invoke(invokedObj, args);
    }

    /**
     * 调用对象所属类中声明的方法（包括非公共方法）。
     */
    public static Object invokeNonPublic(Object invokedObj, String methodName, Object... args) throws Exception {
        Class[] argsTypes = argTypes(args);
        // getDeclaredMethod sees only methods declared on the runtime class itself, not inherited
        // ones.
        Method method = invokedObj.getClass().getDeclaredMethod(methodName, argsTypes);
        method.setAccessible(true);
        return method.invoke(invokedObj, args);
    }

    /**
     * 获取参数的class信息
     */
    private static Class[] argTypes(Object[] args) {
        Class[] argsTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            // Runtime classes must match the parameter types exactly, so an Integer argument does
            // not match an int or Object parameter. A null argument throws NullPointerException.
            argsTypes[i] = args[i].getClass();
        }
        return argsTypes;
    }

    /**
     * Call a public static method on a class.
     *
     * @param objectClass     the class to call the static method on
     * @param methodName      the name of the static method to call
     * @param argumentObjects the arguments to pass to the method
     * @return the return value from the method
     * @throws Exception if the method cannot be called
     */
    public static Object callPublicStaticMethod(Class objectClass, String methodName, Object... argumentObjects) throws Exception {

        Class[] argumentClasses = argTypes(argumentObjects);
        Method method = objectClass.getMethod(methodName, argumentClasses);
        // The target is null because the method is static. An instance method would throw
        // NullPointerException here.
        return method.invoke(null, argumentObjects);
    }

}

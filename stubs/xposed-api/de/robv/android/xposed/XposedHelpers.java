/*
 * Stand-in for the Xposed API (no registry here serves it): only the members this app's module
 * calls, doing what the real helpers do with plain reflection.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {}

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("class not found: " + className, error);
        }
    }

    /** The last argument is the callback; the others are the parameter types. */
    public static void findAndHookMethod(String className, ClassLoader classLoader,
                                         String methodName, Object... parameterTypesAndCallback) {
        int last = parameterTypesAndCallback.length - 1;
        // Unlike the Xposed helper, which also accepts class names as strings, this stub takes
        // only Class objects; a string here fails the copy.
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, last, Class[].class);
        try {
            Method method = findClass(className, classLoader).getDeclaredMethod(methodName, types);
            XposedBridge.hookMethod(method, (XC_MethodHook) parameterTypesAndCallback[last]);
        } catch (NoSuchMethodException error) {
            throw new IllegalStateException("method not found: " + className + "#" + methodName, error);
        }
    }

    /** Calls the named method whose parameters accept these arguments. */
    public static Object callMethod(Object target, String methodName, Object... args) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (IllegalAccessException error) {
                        throw new IllegalStateException(error);
                    } catch (InvocationTargetException error) {
                        Throwable cause = error.getCause();
                        // Here the target's runtime exception escapes unwrapped, and a missing
                        // method gives IllegalStateException, where Xposed uses its own error
                        // types.
                        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                        throw new IllegalStateException(cause);
                    }
                }
            }
        }
        throw new IllegalStateException("method not found: " + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            if (args[i] != null && !type.isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> boxed(Class<?> primitive) {
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        return primitive;
    }
}

/*
 * Stand-in for the Xposed API (no registry here serves it): only the members this app's module
 * calls, and the hook table that a real host keeps inside the runtime. The stand-in system
 * classes in stubs/system run their hooked methods through invokeHooked, as a hooked runtime does.
 */
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static void log(String text) {
        System.out.println("Xposed: " + text);
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public static void hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        for (Constructor<?> constructor : hookClass.getDeclaredConstructors()) {
            hookMethod(constructor, callback);
        }
    }

    /** The host's side: the body a hooked method or constructor runs instead of its own. */
    public interface Original {
        Object call(Object[] args) throws Throwable;
    }

    /** The host's side: runs the hooks around original, as the hooked runtime does. */
    public static Object invokeHooked(Member method, Object thisObject, Object[] args,
                                      Original original) throws Throwable {
        List<XC_MethodHook> hooks = new ArrayList<>(HOOKS.getOrDefault(method, List.of()));
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook hook : hooks) {
            hook.beforeHookedMethod(param);
            if (param.returnEarly()) return param.getResult();
        }
        param.setOriginalResult(original.call(param.args));
        for (XC_MethodHook hook : hooks) hook.afterHookedMethod(param);
        return param.getResult();
    }

    /** The host's side: a new boot starts with no hooks. */
    public static void unhookAll() {
        HOOKS.clear();
    }
}

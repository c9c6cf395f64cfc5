/*
 * Stand-in for the Xposed API (no registry here serves it): only the members this app's module
 * calls.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

/** A callback run before and after a hooked method or constructor. */
public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Set before the method runs, this skips the method and returns the value instead. */
        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }

        boolean returnEarly() {
            return returnEarly;
        }

        void setOriginalResult(Object result) {
            this.result = result;
        }
    }
}

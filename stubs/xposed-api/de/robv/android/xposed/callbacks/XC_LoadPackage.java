/*
 * Stand-in for the Xposed API (no registry here serves it): only the members this app's module
 * calls.
 */
package de.robv.android.xposed.callbacks;

/** The load-package callback's parameter holder. */
public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}

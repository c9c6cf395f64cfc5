/*
 * Stand-in for the Xposed API (no registry here serves it): only the members this app's module
 * calls. A module compiles against the real API, which the module host provides at run time.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** A module entry that is told about each package the host loads. */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}

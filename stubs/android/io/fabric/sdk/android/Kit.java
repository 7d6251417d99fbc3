// Stand-in for the Fabric Kit base class: a component that Fabric.with starts (here only TwitterCore).
package io.fabric.sdk.android;

public abstract class Kit {
    /** Called once by Fabric.with. */
    protected abstract void onStart();
}

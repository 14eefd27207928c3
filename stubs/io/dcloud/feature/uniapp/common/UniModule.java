// Stand-in for the JS app runtime's module base class (the runtime is served by no registry):
// the host creates the module and sets mUniSDKInstance before JS calls it.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}

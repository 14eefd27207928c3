// Stand-in for the JS app runtime's page instance (the runtime is served by no registry): holds
// the Android Context that the host hands in.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

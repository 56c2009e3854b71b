/* Stand-in for the game engine's BaseGameActivity: creates the platform SDK in onCreate and hands it to the host. */
package com.inksanguo.base;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseGameActivity extends Activity {

    private PlatformSDK platformSDK;

    protected abstract PlatformSDK createPlatformSDK();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        platformSDK = createPlatformSDK();
    }

    public PlatformSDK getPlatformSDK() {
        return platformSDK;
    }
}

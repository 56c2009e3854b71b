/*
 * Hosts the game on Android and forwards its lifecycle, activity-result and permission callbacks
 * to the ULUManager singleton, so the SDK sees the same events as the activity. It also supplies
 * the game base class with its platform layer by building and initializing a UluPlatform. Most
 * overrides call the superclass first and then pass the event on.
 */
package com.zenretor.sangoku.google;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.inksanguo.base.BaseGameActivity;
import com.inksanguo.base.PlatformSDK;
import com.mitetor.ULUManager;

public class MainActivity extends BaseGameActivity {


    String TAG = "MiteTor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is handed this activity only after the base class has finished its own creation.
        ULUManager.getInstance().ULUOnCreat(MainActivity.this);
    }

    @Override
    protected PlatformSDK createPlatformSDK() {
        Log.d(TAG, "onDHSDKResult: createPlatformSDK SDK step 1");

        // Init registers the SDK listener and starts SDK initialization, so it must run before the
        // object is returned for login or pay calls.
        UluPlatform psdk = new UluPlatform(MainActivity.this);
        psdk.Init();
        return psdk;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // The SDK receives the incoming base context rather than the activity.
        ULUManager.getInstance().ULUAttachBaseContext(newBase);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ULUManager.getInstance().ULUOnActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the SDK only; the superclass method is not called here.
        ULUManager.getInstance().ULUOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ULUManager.getInstance().ULUOnStart(MainActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ULUManager.getInstance().ULUOnStop(MainActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ULUManager.getInstance().ULUOnPause(MainActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ULUManager.getInstance().ULUOnResume(MainActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SDK method name is spelled this way in ULUManager and must be kept as written.
        ULUManager.getInstance().ULUOnDestory(MainActivity.this);
    }


}

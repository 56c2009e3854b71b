/*
 * Gives ULUManager a live activity: onCreate hands this activity to the object from
 * getUluMainAvtivityAfter, and every activity result is passed on to
 * ULUManager.ULUOnActivityResult.
 */
package com.mitetor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mitetor.ULUManager;

/**
 * Translucent host for the SDK's login dialogs; sign-in results come back here.
 */
public class ULUMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ULUManager.getInstance().getUluMainAvtivityAfter().onActivityReady(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ULUManager.getInstance().ULUOnActivityResult(requestCode, resultCode, data);
    }
}

package com.mitetor;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

import com.mitetor.utils.ULULogger;

/**
 * Replaces the process-wide uncaught-exception handler and remembers the previous one so crashes
 * can be passed on.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ULUCrashHandler";

    private Thread.UncaughtExceptionHandler defaultHandler;

    private static CrashHandler instance = new CrashHandler();

    private Activity activity;


    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
        // A second init (the game activity made again) keeps the first previous handler, so a
        // crash is never handed back to this one.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
        ULULogger.getInstance().debug("TEST", "Crash:init");
    }

    @Override
    public void uncaughtException(Thread t, Throwable throwable) {

        ULULogger.getInstance().error(TAG, throwable.getLocalizedMessage());

        // showDebugToast returns true for any non-null throwable. Then this thread first sleeps
        // 5 s while the toast shows; either way the crash goes on to the previous handler.
        if (!showDebugToast(throwable) && defaultHandler != null) {

            defaultHandler.uncaughtException(t, throwable);
        } else {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                ULULogger.getInstance().error(TAG, "error : " + e);
            }
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, throwable);
            }
        }


    }

    private boolean showDebugToast(final Throwable throwable) {
        if (throwable == null) {
            return false;
        } else {
            new Thread() {

                @Override
                public void run() {
                    // A fresh thread has no Looper, and Toast needs one. Looper.loop() does not
                    // return, so this thread keeps running.
                    Looper.prepare();
                    if (ULUManager.getInstance().isEvnTest()) {
                        Toast.makeText(activity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    Looper.loop();// 进入loop中的循环，查看消息队列
                }
            }.start();

            return true;
        }
    }

}

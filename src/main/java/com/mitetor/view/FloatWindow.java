/*
 * Draggable floating button drawn over one activity through its WindowManager, with a menu panel
 * and a half-visible icon for each side of the screen. init adds all five views, hidden, sharing
 * one LayoutParams, so every move repositions them together. show reveals the button and starts a
 * 5-second timer; when it ends, the button is hidden and the half icon on the docked side is
 * shown. Touches drag the button and snap it to the nearer side on release, and a short tap opens
 * that side's menu. The singleton is used as getInstance, init, then show or hide, and destroy
 * removes the views and clears the instance, so the next getInstance needs init again.
 */
package com.mitetor.view;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mitetor.utils.ResourceUtils;

import java.lang.reflect.Field;

/**
 * @Description :  悬浮窗类
 */

public class FloatWindow implements View.OnTouchListener {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Finger position inside the button at ACTION_DOWN; it is subtracted on move so the same point
     * of the button stays under the finger.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    /**
     * Raw screen positions at down and at the latest move, with the status bar height taken off Y;
     * onUp compares them to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;
    private float lastRawX;
    private float lastRawY;
    private int statusBarHeight;

    private View leftView, rightView;
    private RelativeLayout leftMenu, rightMenu;
    private ImageView leftIcon, rightIcon, halfLeftIcon, halfRightIcon;
    private ImageView floatButton;
    private CountDownTimer hideTimer;
    private View.OnClickListener menuClickListener;
    private int SIDE_LEFT = 0;
    private int SIDE_RIGHT = 1;
    /**
     * Starts on the right, matching the initial x of screenWidth set in init.
     */
    private int dockSide = SIDE_RIGHT;
    private int screenWidth;
    private Activity activity;
    private static FloatWindow instance;
    /**
     * Makes show and hide idempotent: repeated calls do nothing until the other one has run.
     */
    private boolean shown = false;

    private FloatWindow() {
    }

    public static FloatWindow getInstance() {
        if (instance == null) {
            instance = new FloatWindow();
        }
        return instance;
    }

    public void init(Activity activity, View.OnClickListener menuClick) {
        this.menuClickListener = menuClick;
        this.activity = activity;
        windowManager = this.activity.getWindowManager();
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input still goes to the activity beneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Gravity LEFT|TOP makes x and y offsets from the top-left corner; the starting point is
        // the right edge at half the screen height.
        layoutParams.x = screenWidth;
        layoutParams.y = screenHeight / 2;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        floatButton = new ImageView(this.activity);
        floatButton.setImageResource(ResourceUtils.getMipmapId("ulu_float_btn_hide_icon"));
        floatButton.setOnTouchListener(this);

        rightView = View.inflate(this.activity, ResourceUtils.getLayoutId("ulu_right_float_view"), null);
        rightMenu = (RelativeLayout) rightView.findViewById(ResourceUtils.getViewId("ff_memu"));
        rightIcon = (ImageView) rightView.findViewById(ResourceUtils.getViewId("iv_float"));
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
            }
        });
        rightMenu.setOnClickListener(menuClickListener);

        leftView = View.inflate(this.activity, ResourceUtils.getLayoutId("ulu_left_float_view"), null);
        leftMenu = (RelativeLayout) leftView.findViewById(ResourceUtils.getViewId("ff_memu"));
        leftIcon = (ImageView) leftView.findViewById(ResourceUtils.getViewId("iv_float"));
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
            }
        });
        leftMenu.setOnClickListener(menuClickListener);

        // When the activity is fullscreen there is no status bar to offset, so touch Y needs no
        // correction.
        int flags = this.activity.getWindow().getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            statusBarHeight = 0;
        } else {
            statusBarHeight = getStatusBarHeight(this.activity);
        }

        halfLeftIcon = new ImageView(this.activity);
        halfLeftIcon.setImageResource(ResourceUtils.getMipmapId("ulu_float_main_icon_half_ls"));
        halfLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                halfLeftIcon.setVisibility(View.GONE);
                // Cancel followed by start restarts the 5-second countdown from the moment the
                // full button reappears.
                hideTimer.cancel();
                floatButton.setVisibility(View.VISIBLE);
                hideTimer.start();
            }
        });

        halfRightIcon = new ImageView(this.activity);
        halfRightIcon.setImageResource(ResourceUtils.getMipmapId("ulu_float_main_icon_half_rs"));
        halfRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                halfRightIcon.setVisibility(View.GONE);
                hideTimer.cancel();
                floatButton.setVisibility(View.VISIBLE);
                hideTimer.start();
            }
        });

        // All views are added once here and afterwards only shown or hidden, so destroy must
        // remove each of them.
        windowManager.addView(halfLeftIcon, layoutParams);
        windowManager.addView(halfRightIcon, layoutParams);
        halfLeftIcon.setVisibility(View.GONE);
        halfRightIcon.setVisibility(View.GONE);

        windowManager.addView(floatButton, layoutParams);
        windowManager.addView(rightView, layoutParams);
        windowManager.addView(leftView, layoutParams);
        rightView.setVisibility(View.GONE);
        leftView.setVisibility(View.GONE);
        floatButton.setVisibility(View.GONE);
        // The timer is created last; show, hideMenu, updateLayout and the half-icon clicks all use
        // it, so init must run before any of them.
        createTimer();
    }


    private void hideMenu() {
        floatButton.setVisibility(View.VISIBLE);
        // Closing the menu brings back the button and restarts the countdown to the half icon.
        hideTimer.start();
        if (dockSide == SIDE_LEFT) {
            leftView.setVisibility(View.GONE);
        } else {
            rightView.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (!shown) {
            floatButton.setVisibility(View.VISIBLE);
            shown = true;
            hideTimer.start();
        }
    }

    public void hide() {
        if (shown) {
            rightView.setVisibility(View.GONE);
            leftView.setVisibility(View.GONE);
            floatButton.setVisibility(View.GONE);
            if (dockSide == SIDE_LEFT) {
                halfLeftIcon.setVisibility(View.GONE);
            } else {
                halfRightIcon.setVisibility(View.GONE);
            }
            hideTimer.cancel();
            shown = false;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDown(motionEvent);
                break;

            case MotionEvent.ACTION_MOVE:
                onMove(motionEvent);
                break;

            case MotionEvent.ACTION_UP:
                onUp();
                break;
        }
        // Returning true consumes ACTION_DOWN, which is needed to receive the MOVE and UP events
        // that follow.
        return true;
    }

    private void onMove(MotionEvent motionEvent) {
        lastRawX = motionEvent.getRawX();
        lastRawY = motionEvent.getRawY() - statusBarHeight;
        if (lastRawX != downRawX || lastRawY != downRawY) {
        }
        // Example: the finger landed 20 px into the button and is now at raw X 520, so the window
        // moves to x 500.
        layoutParams.x = (int) (lastRawX - touchOffsetX);
        layoutParams.y = (int) (lastRawY - touchOffsetY);
        updateLayout();
    }

    private void onDown(MotionEvent motionEvent) {
        hideTimer.cancel();
        touchOffsetX = motionEvent.getX();
        touchOffsetY = motionEvent.getY();
        downRawX = motionEvent.getRawX();
        downRawY = motionEvent.getRawY() - statusBarHeight;
        lastRawX = motionEvent.getRawX();
        lastRawY = motionEvent.getRawY() - statusBarHeight;
    }

    private void onUp() {
        // snap to edge of screen
        if (lastRawX < screenWidth / 2) {
            // Example with screenWidth 1080: a release at X 400 docks left at x 0, and a release
            // at 700 docks right at x 1180, past the right edge.
            layoutParams.x = 0;
            dockSide = SIDE_LEFT;
        } else {
            layoutParams.x = screenWidth + 100;
            dockSide = SIDE_RIGHT;
        }
        updateLayout();
        // a short tap opens the menu on the docked side
        if (Math.abs(lastRawX - downRawX) < 25 && Math.abs(lastRawY - downRawY) < 25) {
            // A tap means movement under 25 px on both axes between down and the last move, e.g.
            // down at (500, 300) and last at (510, 305).
            if (dockSide == SIDE_LEFT) {
                leftView.setVisibility(View.VISIBLE);
                rightView.setVisibility(View.GONE);
            } else {
                rightView.setVisibility(View.VISIBLE);
                leftView.setVisibility(View.GONE);
            }
            floatButton.setVisibility(View.GONE);
            // This cancel comes after updateLayout restarted the timer, so the open menu is not
            // replaced by the half icon five seconds later.
            hideTimer.cancel();
        }
    }

    private void updateLayout() {
        windowManager.updateViewLayout(floatButton, layoutParams);
        windowManager.updateViewLayout(rightView, layoutParams);
        windowManager.updateViewLayout(leftView, layoutParams);
        windowManager.updateViewLayout(halfRightIcon, layoutParams);
        windowManager.updateViewLayout(halfLeftIcon, layoutParams);
        // Every reposition restarts the countdown, so the full button stays visible while it is
        // being dragged.
        hideTimer.start();
    }

    // 获取状态栏高度
    public static int getStatusBarHeight(Activity activity) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int resId = 0, statusBarHeight = 0;
        try {
            // Same reflection lookup as in UluUtils: the internal status_bar_height resource, or 0
            // if it can't be read.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            resId = (Integer) field.get(obj);
            statusBarHeight = activity.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    public void destroy() {
        // removeViewImmediate detaches each view synchronously; afterwards windowManager and
        // hideTimer are null, so only a new getInstance followed by init gives a usable window
        // again.
        windowManager.removeViewImmediate(floatButton);
        windowManager.removeViewImmediate(leftView);
        windowManager.removeViewImmediate(rightView);
        windowManager.removeViewImmediate(halfLeftIcon);
        windowManager.removeViewImmediate(halfRightIcon);
        hideTimer.cancel();
        windowManager = null;
        hideTimer = null;
        shown = false;
        instance = null;
    }

    private void createTimer() {
        // Five seconds in total with one-second ticks; onTick does nothing, and only onFinish
        // matters.
        hideTimer = new CountDownTimer(5 * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the full button is hidden and the half icon for the
                // docked side takes its place until it is tapped.
                floatButton.setVisibility(View.GONE);
                hideTimer.cancel();
                if (dockSide == SIDE_LEFT) {
                    halfLeftIcon.setVisibility(View.VISIBLE);
                } else {
                    halfRightIcon.setVisibility(View.VISIBLE);
                }
            }
        };
    }
}

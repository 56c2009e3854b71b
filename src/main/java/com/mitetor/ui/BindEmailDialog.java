/*
 * Shows a prompt that offers to bind an email or to continue without binding. "Bind" dismisses the
 * prompt and calls the listener's onStart. "Continue" dismisses it, finishes the activity and then
 * calls onStop. When the listener's isReady returns false, a check box stays visible; its state
 * lives in the icon's Boolean tag, and on continue the inverse of that tag is written through
 * UluUtils.setBinded.
 */
package com.mitetor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetor.uluinterface.ULUSessionListener;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.utils.ScreenAdapter;
import com.mitetor.utils.UluUtils;
import com.mitetor.view.LoadingDialog;

import org.json.JSONObject;

public class BindEmailDialog {
    private JSONObject response;
    private int bindStatus;
    private String pendingMail;
    private AlertDialog dialog;
    private ULUSessionListener callback;
    private String title = "";
    private String subtitle = "";
    private Activity activity;
    private TextView checkLabel;
    private LoadingDialog loadingDialog;
    private ImageView checkIcon;
    private AlertDialog promptDialog;

    public BindEmailDialog(Activity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }


    /**
     * Keeps the listener for getCallback and builds a fresh dialog on each call. Hiding the label
     * and icon when isReady is true means only a not-ready listener lets the user set the check
     * box.
     */
    public void show(ULUSessionListener uluSessionListener) {
        this.callback = uluSessionListener;
        ScreenAdapter.adaptDensity(activity, activity.getApplication());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResourceUtils.getLayoutId("ulu_prompt"), null);
        final TextView bind = view.findViewById(ResourceUtils.getViewId("tv_prompt_bind"));
        final TextView goNext = view.findViewById(ResourceUtils.getViewId("tv_prompt_continue"));
        checkIcon = view.findViewById(ResourceUtils.getViewId("iv_check"));
        checkLabel = view.findViewById(ResourceUtils.getViewId("tv_check"));
        if(uluSessionListener.isReady()){
            checkLabel.setVisibility(View.GONE);
            checkIcon.setVisibility(View.GONE);
        }
        builder.setView(view);
        dialog = builder.create();
        // Neither outside touches nor the back key close the prompt, so its two buttons are the
        // only ways out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        UluUtils.setDialogSize(dialog, activity, 600, 1000);
        final ImageView icon = checkIcon;
        // The tag starts as false (unchecked), and the handlers below read it back through its
        // string form.
        icon.setTag(false);

        goNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                activity.finish();
                if(!uluSessionListener.isReady()) {
                    // An unchecked box (tag false) passes true to setBinded, and a checked box
                    // passes false.
                    UluUtils.setBinded(!Boolean.valueOf(icon.getTag().toString()));
                }
                uluSessionListener.onStop();
            }
        });
        bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                uluSessionListener.onStart();
            }
        });
        // Toggles the check box state
        checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true tag means checked. This branch shows the unchecked image and stores
                // false, and the other branch does the reverse, so the image and the tag change
                // together.
                if (Boolean.valueOf(icon.getTag().toString())) {
                    icon.setImageResource(ResourceUtils.getMipmapId("ulu__checkbox"));
                    icon.setTag(false);
                } else {
                    icon.setImageResource(ResourceUtils.getMipmapId("ulu__checked"));
                    icon.setTag(true);
                }
            }
        });
    }

    /**
     * Null until show has run.
     */
    public ULUSessionListener getCallback() {
        return callback;
    }

    public AlertDialog getDialog(){
        return dialog;
    }


}

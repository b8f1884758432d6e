/*
 * Shows a dialog whose title counts down once per second and dismisses itself when the count
 * reaches zero. show() resets the counter and starts the chain, and updateTime() re-posts itself
 * through the dialog's Handler every 1000 ms. onCreate sets the layout, binds the title view and
 * keeps the system bars hidden by reapplying immersive flags whenever their visibility changes.
 */
package com.milatro.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.example.cvr100btest.R;

public class FingerDialog extends Dialog {
    /**
     * Seconds left in the countdown; show() resets it to MAXTime before each run.
     */
    private int nowTimes = 10;
    private static final int MAXTime = 10;
    private Handler mHandler = new Handler();
    private TextView title;
    private Context mContext;

    public FingerDialog(Context context) {
        super(context);
        mContext = context;
    }

    public FingerDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    public void show() {
        super.show();
        // A countdown left from an earlier showing stops, so only the new one runs.
        mHandler.removeCallbacksAndMessages(null);
        nowTimes = MAXTime;
        updateTime();
    }

    private void updateTime(){
        if (nowTimes == 0){
            dismiss();
        } else {
            // nowTimes-- passes the current value and then decrements, so with MAXTime 10 the
            // title shows 10 down to 1, and the call one second after showing 1 sees 0 and
            // dismisses.
            title.setText(mContext.getString(R.string.finger_compare,nowTimes--));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTime();
                }
            },1000);
        }
    }

    private void initView(){
        title = findViewById(R.id.title);
    }

    // Runs once, from create() or from the first show(), so the layout is set either way.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finger_dialog);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                // Sticky immersive mode exists from KitKat on; older levels fall back to
                // low-profile bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                } else {
                    uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        });
        initView();
    }
}

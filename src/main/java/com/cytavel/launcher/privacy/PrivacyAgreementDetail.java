/*
 * Shows the full privacy agreement layout and passes each touch to the applog tracker before
 * normal dispatch.
 */
package com.cytavel.launcher.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.bytedance.applog.tracker.Tracker;
import com.cytavel.launcher.R;

public class PrivacyAgreementDetail extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_agreement_detail);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracker sees the event first, and the return value still comes from the default
        // dispatch.
        Tracker.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

}

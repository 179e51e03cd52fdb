/*
 * Privacy consent screen shown before the home screen. If the notice has not been acknowledged
 * yet, it pops a permission dialog. Its buttons open the full agreement, record consent, or toggle
 * a declined view. Consent is saved through the settings store, and then the home activity
 * replaces this one. The back key is swallowed, so it cannot dismiss the screen.
 */
package com.cytavel.launcher.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.cytavel.launcher.R;
import com.cytavel.launcher.base.CoroutineActivity;
import com.cytavel.launcher.base.OnDialogDismissListener;
import com.cytavel.launcher.home.HomeActivity;
import com.cytavel.launcher.settings.sp.SettingsDataStore;

public class PrivacyAgreementPage extends CoroutineActivity implements View.OnClickListener {
    private TextView tvContent;
    private Button btnPri, btnAgree, btnNo;
    private boolean noAgree = false;
    private SettingsDataStore settingDataStore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_agreement_page);
        tvContent = findViewById(R.id.tvContent);
        btnPri = findViewById(com.velnera.zhuomian.R.id.btnPri);
        btnAgree = findViewById(R.id.btnAgree);
        btnNo = findViewById(R.id.btnNo);
        btnPri.setOnClickListener(this);
        btnAgree.setOnClickListener(this);
        btnNo.setOnClickListener(this);
        // Agree starts focused, so it is the default button when the screen opens.
        btnAgree.requestFocus();

        settingDataStore = new SettingsDataStore();
        // The dialog is shown only while the privacy notice is unacknowledged, and the same store
        // instance is handed to it.
        if (!settingDataStore.isPriKnow()) {
            setPerKnow();
        }
    }

    @Override
    public void onClick(View v) {
        Tracker.onClick(v);

        switch (v.getId()) {
            case com.velnera.zhuomian.R.id.btnPri:
                startActivity(new Intent(this, PrivacyAgreementDetail.class));
                break;
            case R.id.btnAgree:
                settingDataStore.setAgreement(true);
                startActivity(new Intent(this, HomeActivity.class));
                // Finishing takes the consent screen off the back stack once consent is saved.
                finish();
                break;
            case R.id.btnNo:
                // Decline toggles between two states: the first press hides Agree and switches the
                // text and button label to the declined wording, and a second press restores both.
                if (noAgree) {
                    noAgree = false;
                    btnAgree.setVisibility(View.VISIBLE);
                    btnNo.setText(R.string.privacy_agreement_btn4);
                    tvContent.setText(R.string.privacy_agreement_content1);
                } else {
                    noAgree = true;
                    btnAgree.setVisibility(View.GONE);
                    btnNo.setText(R.string.privacy_agreement_btn5);
                    tvContent.setText(R.string.privacy_agreement_content2);
                }
                break;
            default:
                break;
        }
    }

    private void setPerKnow() {
        PerRequestDialog dialog = new PerRequestDialog(settingDataStore);
        dialog.setOnDialogDismissListener(new OnDialogDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        dialog.show(getSupportFragmentManager(), "PerRequestDialog");
    }

    /**
     * The body does not call super, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {
    }

}

/*
 * Logs the user out from the settings screen. It shows a progress dialog, ends the chat session
 * while keeping the push device token bound, and on success clears the stored login and closes the
 * activity.
 */
package com.obsalia.gamecommunity.listener.user_fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.chat.DemoHelper;

/**
 * Settings exit button: logs out like the account screen's exit button, then closes settings.
 */
public class CSettingsClickListenerLogout implements android.view.View.OnClickListener {
    /**
     * Used both as the dialog's context and as the activity to finish, so it must stay the
     * activity that owns the button.
     */
    private Activity m_associatedActivity = null;

    public CSettingsClickListenerLogout(Activity activity) {
        m_associatedActivity = activity;
    }

    @Override
    public void onClick(View v) {
        final ProgressDialog progressDialog = new ProgressDialog(m_associatedActivity);
        progressDialog.setMessage(m_associatedActivity.getString(R.string.Are_logged_out));
        // Stops taps outside the dialog from closing it while the logout is still running.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // DemoHelper calls back on the main thread.
        DemoHelper.getInstance().logout(false, new EMCallBack() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                // The false branch removes the stored "userInfo" and notifies listeners on the
                // main thread. The empty string is only passed through to the listeners' parse.
                App.getInstance().notifyLoginStateChangeListener(false, "");
                m_associatedActivity.finish();
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                progressDialog.dismiss();
                // The same fixed message is shown whatever code the SDK reports. The activity
                // stays open, so the user can tap again.
                Toast.makeText(m_associatedActivity, "unbind devicetokens failed", Toast.LENGTH_LONG).show();
            }
        });
    }
}

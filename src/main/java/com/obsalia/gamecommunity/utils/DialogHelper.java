/*
 * Shows a login prompt as a HintDialogFragment whose title, message and button labels come from
 * app resources through xUtils' x.app(). Confirming dismisses the dialog and starts
 * WebViewActivity on UrlHelper.LOGIN_URL with the login title. Cancelling only dismisses it.
 */
package com.obsalia.gamecommunity.utils;

import android.app.Activity;
import android.content.DialogInterface;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.activity.WebViewActivity;
import com.obsalia.gamecommunity.ui.view.HintDialogFragment;

import org.xutils.x;

public class DialogHelper {

    public static void showLoginDialog(final Activity activity) {
        final HintDialogFragment dialogFragment = HintDialogFragment.newInstance(
                x.app().getString(R.string.dialog_title_hint),
                x.app().getString(R.string.dialog_login),
                x.app().getString(R.string.dialog_yes_login),
                x.app().getString(R.string.dialog_no_cancel));
        dialogFragment.setListener(new HintDialogFragment.OnFragmentInteractionListener() {
            @Override
            public void onFragmentYesInteraction(HintDialogFragment fragment) {
                fragment.dismiss();
                activity.startActivity(WebViewActivity.newInstance(activity,
                        activity.getString(R.string.title_login), UrlHelper.LOGIN_URL));
            }

            @Override
            public void onFragmentNoInteraction(HintDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        // Uses the platform fragment manager of the activity, and the tag is the fragment's simple
        // class name.
        dialogFragment.show(activity.getFragmentManager(), dialogFragment.getClass()
                .getSimpleName());
    }
}

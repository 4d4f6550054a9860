/*
 * Shows a gift dialog with a title, a code and usage text, and reports which button closed it.
 * newInstance stores the three strings in the argument Bundle and onCreate reads them back.
 * onCreateView copies a non-empty code to the clipboard, inflates the layout and lets xUtils fill
 * the @ViewInject fields and wire the @Event handlers. The host activity becomes the listener only
 * if it implements OnFragmentInteractionListener, and each button reports a ClickButton value and
 * then dismisses.
 */
package com.obsalia.gamecommunity.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.utils.StringHelper;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 带按钮的Dialog
 */
public class GiftDialogFragment extends DialogFragment {
    private static final String ARG_TITLE_PARAM = "param1";
    private static final String ARG_CODE_PARAM = "param2";
    private static final String ARG_USAGE_PARAM = "param3";

    @ViewInject(R.id.giftTitleTv)
    private TextView giftTitleTv;
    @ViewInject(R.id.codeTv)
    private TextView codeTv;
    @ViewInject(R.id.usageTv)
    private TextView usageTv;

    private String mTitleParam;
    private String mCodeParam;
    private String mUsageParam;

    private OnFragmentInteractionListener mListener;

    public GiftDialogFragment() {
        // Required empty public constructor
    }

    /**
     * @param title Gift title.
     * @param code  Gift code, copied to the clipboard when shown.
     * @param usage Usage text.
     * @return A new instance of fragment DialogFragment.
     */
    public static GiftDialogFragment newInstance(String title, String code, String usage) {
        GiftDialogFragment fragment = new GiftDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_PARAM, title);
        args.putString(ARG_CODE_PARAM, code);
        args.putString(ARG_USAGE_PARAM, usage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitleParam = getArguments().getString(ARG_TITLE_PARAM);
            mCodeParam = getArguments().getString(ARG_CODE_PARAM);
            mUsageParam = getArguments().getString(ARG_USAGE_PARAM);
        }
    }

    @Event(R.id.close)
    private void onCloseClick(View view) {
        // The listener is optional: with none set, the button only dismisses.
        if (mListener != null) {
            mListener.onFragmentInteraction(ClickButton.CLOSE);
        }
        dismiss();
    }

    @Event(R.id.okBtn)
    private void onOkClick(View view) {
        if (mListener != null) {
            mListener.onFragmentInteraction(ClickButton.OK);
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The listener is set here on every view creation and cleared in onDetach, so no callback
        // goes to a detached activity.
        if (getActivity() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getActivity();
        }
        // The copy runs each time the view is created, for example again after a rotation rebuilds
        // the dialog. It uses "text" as the clip label.
        if (!StringHelper.isEmpty(mCodeParam)) {
            //获取剪贴板管理器：
            ClipboardManager myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // 创建普通字符型ClipData
            ClipData myClip = ClipData.newPlainText("text", mCodeParam);
            // 将ClipData内容放到系统剪贴板里。
            myClipboard.setPrimaryClip(myClip);
        }
        View view = inflater.inflate(R.layout.fragment_dialog_gift, container, false);
        // Injection must come before the setText calls, since the three TextView fields are null
        // until xUtils binds them from this view.
        x.view().inject(this, view);
        giftTitleTv.setText(mTitleParam);
        codeTv.setText(String.format(x.app().getString(R.string.copy_code), mCodeParam));
        usageTv.setText(mUsageParam);
        return view;
    }

    /**
     * Reports BACK to the listener and dismisses, the same pattern as the close and OK handlers.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(ClickButton.BACK);
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A title bar must be turned off before the dialog's content is set, so it is done here as
        // the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // Width is the screen width less 162 pixels, so 1080 - 162 = 918, and the height stays as
        // the window already has it. This runs in onResume, where the dialog's window exists.
        getDialog().getWindow().setLayout(width - 162, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public enum ClickButton {
        OK, CLOSE, BACK
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(ClickButton clickButton);
    }
}

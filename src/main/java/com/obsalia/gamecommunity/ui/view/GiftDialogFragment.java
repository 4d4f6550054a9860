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
    /**
     * Bundle keys: PARAM1 is the title, PARAM2 the code, PARAM3 the usage text.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    @ViewInject(R.id.giftTitleTv)
    private TextView giftTitleTv;
    @ViewInject(R.id.codeTv)
    private TextView codeTv;
    @ViewInject(R.id.usageTv)
    private TextView usageTv;

    private String mParam1;
    private String mParam2;
    private String mParam3;

    private OnFragmentInteractionListener mListener;

    /**
     * An empty public constructor is needed so the framework can recreate the fragment. Data
     * travels only through the arguments set in newInstance.
     */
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
        args.putString(ARG_PARAM1, title);
        args.putString(ARG_PARAM2, code);
        args.putString(ARG_PARAM3, usage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            mParam3 = getArguments().getString(ARG_PARAM3);
        }
    }

    @Event(R.id.close)
    private void onCloseClick(View view) {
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
        // Only the hosting activity can be the listener. It is cleared again in onDetach.
        if (getActivity() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getActivity();
        }
        // The code is copied each time the view is created, so rebuilding the view copies it
        // again. Nothing is copied when StringHelper treats it as empty.
        if (!StringHelper.isEmpty(mParam2)) {
            //获取剪贴板管理器：
            ClipboardManager myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // 创建普通字符型ClipData
            ClipData myClip = ClipData.newPlainText("text", mParam2);
            // 将ClipData内容放到系统剪贴板里。
            myClipboard.setPrimaryClip(myClip);
        }
        View view = inflater.inflate(R.layout.fragment_dialog_gift, container, false);
        // Injection must come before the setText calls below, because the @ViewInject fields are
        // null until then. It also wires the @Event handlers.
        x.view().inject(this, view);
        giftTitleTv.setText(mParam1);
        codeTv.setText(String.format(x.app().getString(R.string.copy_code), mParam2));
        usageTv.setText(mParam3);
        return view;
    }

    /**
     * The uri is ignored. The call reports BACK to the listener and closes the dialog.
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
        // The title feature must be requested before content is set on the dialog, which is why it
        // is done here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is made 162 pixels narrower than the screen and keeps its current height. For
        // example, a 1080-wide display gives a 918-wide dialog.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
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

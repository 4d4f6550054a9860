package com.obsalia.gamecommunity.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obsalia.gamecommunity.R;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 评论输入框：底部弹出，输入内容后点发送交给监听者。
 */
public class InputDialogFragment extends DialogFragment {

    @ViewInject(R.id.inputContentEt)
    private EditText inputContentEt;
    private OnFragmentInteractionListener mListener;

    public InputDialogFragment() {

    }

    public static InputDialogFragment newInstance() {
        return new InputDialogFragment();
    }

    public void setListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Event(value = R.id.inputSendTv)
    private void onSendClick(View view) {
        String content = inputContentEt.getText().toString();
        if (content.trim().length() == 0) {
            Toast.makeText(getActivity(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mListener != null) {
            mListener.onFragmentSendInteraction(this, content);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_input, container, false);
        x.view().inject(this, view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentSendInteraction(InputDialogFragment fragment, String sendContent);
    }
}

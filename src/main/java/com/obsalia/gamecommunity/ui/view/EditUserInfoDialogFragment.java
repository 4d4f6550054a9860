package com.obsalia.gamecommunity.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.obsalia.gamecommunity.R;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 修改昵称对话框：输入框里预先填好当前昵称，确定后把输入内容交给监听者。
 */
public class EditUserInfoDialogFragment extends DialogFragment {

    @ViewInject(R.id.editUserInfoEt)
    private EditText editUserInfoEt;
    private static final String ARG_NICK_NAME_PARAM = "param1";
    private String mNickNameParam;
    private OnFragmentInteractionListener mListener;

    public EditUserInfoDialogFragment() {

    }

    public static EditUserInfoDialogFragment newInstance(String nickNameParam) {
        EditUserInfoDialogFragment fragment = new EditUserInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NICK_NAME_PARAM, nickNameParam);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNickNameParam = getArguments().getString(ARG_NICK_NAME_PARAM);
        }
    }

    @Event(value = R.id.editUserInfoOkTv)
    private void onOkClick(View view) {
        if (mListener != null) {
            mListener.onFragmentSendInteraction(this, editUserInfoEt.getText().toString().trim());
        }
    }

    @Event(value = R.id.editUserInfoCancelTv)
    private void onCancelClick(View view) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_edit_user_info, container, false);
        x.view().inject(this, view);
        if (mNickNameParam != null) {
            editUserInfoEt.setText(mNickNameParam);
            editUserInfoEt.setSelection(mNickNameParam.length());
        }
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
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        getDialog().getWindow().setLayout(width - 162, getDialog().getWindow().getAttributes().height);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentSendInteraction(EditUserInfoDialogFragment fragment, String editContent);
    }
}

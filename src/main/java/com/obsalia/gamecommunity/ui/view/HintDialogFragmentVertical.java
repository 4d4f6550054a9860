/*
 * Shows a title-less dialog whose title, body and two button layouts are filled from fragment
 * arguments, and it can hide one of the buttons. The factories store the strings and an optional
 * hide-type ordinal. onCreate turns that ordinal back into em_hide_type, and onCreateView injects
 * the views, sets the texts, looks up both button layouts and applies the hiding. Clicks go to the
 * listener set with setListener: okTv and yesRl report Yes, closeIv and noRl report No, and only
 * yesRl dismisses the dialog itself. onResume resizes the window on every resume, and onDetach
 * clears the listener.
 */
package com.obsalia.gamecommunity.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HintDialogFragmentVertical extends DialogFragment {

    /**
     * Constants travel as ordinals, so their order is part of the factory contract: 0 hides the
     * yes layout, 1 hides the no layout, 2 hides neither.
     */
    public enum em_hide_type
    {
        em_hide_ok,
        em_hide_cancel,
        em_no_hide,
    }

    @ViewInject(R.id.dialogTitleTv)
    private TextView dialogTitleTv;
    @ViewInject(R.id.dialogContentTv)
    private TextView dialogContentTv;
    @ViewInject(R.id.yesTv)
    private TextView yesTv;
    @ViewInject(R.id.noTv)
    private TextView noTv;
    private static final String ARG_TITLE_PARAM = "param1";
    private static final String ARG_CONTENT_PARAM = "param2";
    private static final String ARG_YES_PARAM = "param3";
    private static final String ARG_NO_PARAM = "param4";
    /**
     * Key for the em_hide_type ordinal passed to the five-argument factory.
     */
    private static final String ARG_HIDE_TYPE   =   "hideType";
    private String mTitleParam;
    private String mContentParam;
    private String mYesParam;
    private String mNoParam;
    /**
     * Set only by setListener and not kept in the arguments, so it is null after the system
     * recreates the fragment.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Both layouts are looked up in onCreateView and stay null before then, which is why
     * iniBtnVisibility runs only after that lookup.
     */
    private RelativeLayout  m_layoutYes;
    private RelativeLayout  m_layoutNo;
    /**
     * Used when no hide type is given, so both buttons stay visible.
     */
    private em_hide_type m_emHideType = em_hide_type.em_no_hide;
    public HintDialogFragmentVertical() {

    }

    public static HintDialogFragmentVertical newInstance(String titleParam, String contentParam, String yesParam, String noParam) {
        HintDialogFragmentVertical fragment = new HintDialogFragmentVertical();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_PARAM, titleParam);
        args.putString(ARG_CONTENT_PARAM, contentParam);
        args.putString(ARG_YES_PARAM, yesParam);
        args.putString(ARG_NO_PARAM, noParam);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * iHideType is an em_hide_type ordinal; e.g. em_hide_cancel.ordinal() gives 1, which hides the
     * no layout.
     */
    public static HintDialogFragmentVertical newInstance(String titleParam, String contentParam, String yesParam, String noParam,int iHideType) {
        HintDialogFragmentVertical fragment = new HintDialogFragmentVertical();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_PARAM, titleParam);
        args.putString(ARG_CONTENT_PARAM, contentParam);
        args.putString(ARG_YES_PARAM, yesParam);
        args.putString(ARG_NO_PARAM, noParam);
        args.putInt(ARG_HIDE_TYPE,iHideType);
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
            mTitleParam     =   getArguments().getString(ARG_TITLE_PARAM);
            mContentParam   =   getArguments().getString(ARG_CONTENT_PARAM);
            mYesParam       =   getArguments().getString(ARG_YES_PARAM);
            mNoParam        =   getArguments().getString(ARG_NO_PARAM);
            // -1 means the key was absent. A non-negative value indexes values(), so anything
            // above 2 throws during onCreate.
            int iHideType   =   getArguments().getInt(ARG_HIDE_TYPE, -1);
            if (iHideType >=  0)
                m_emHideType = em_hide_type.values()[iHideType];
        }
    }

    @Event(value = R.id.closeIv)
    private void onCloseClick(View view){
        if (mListener != null) {
            mListener.onFragmentNoInteraction(this);
        }
    }

    @Event(value = R.id.okTv)
    private void onOkClick(View view){
        if (mListener != null) {
            mListener.onFragmentYesInteraction(this);
        }
    }

    /**
     * Reports Yes and dismisses whether or not a listener is set.
     */
    @Event(value = R.id.yesRl)
    private void onYesClick(View view){
        if (mListener != null) {
            mListener.onFragmentYesInteraction(this);
        }
        dismiss();
    }

    /**
     * Does not dismiss; closing is left to the listener.
     */
    @Event(value = R.id.noRl)
    private void onNoClick(View view){
        if (mListener != null) {
            mListener.onFragmentNoInteraction(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dialog_hint_vertical, container,false);
        x.view().inject(this,view);
        dialogTitleTv.setText(mTitleParam);
        dialogContentTv.setText(mContentParam);
        yesTv.setText(mYesParam);
        noTv.setText(mNoParam);
        // The layouts are fetched by id here because the injected fields cover only the TextViews.
        m_layoutYes =   (RelativeLayout)view.findViewById(R.id.yesRl);
        m_layoutNo  =   (RelativeLayout)view.findViewById(R.id.noRl);
        iniBtnVisibility(m_emHideType);
        return view;
    }

    private void iniBtnVisibility(em_hide_type emHideType)
    {
        // em_no_hide matches no case, so both layouts keep the visibility given in the layout
        // file.
        switch (emHideType)
        {
            case em_hide_ok:
                m_layoutYes.setVisibility(View.GONE);
                break;
            case em_hide_cancel:
                m_layoutNo.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The uri is not read; any call reports No to the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentNoInteraction(this);
        }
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
        // On a 1080-pixel-wide display the dialog is 918 wide; the height is kept as the window
        // already has it.
        getDialog().getWindow().setLayout(width - 162, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Prevents callbacks into an activity the fragment has left.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentYesInteraction(HintDialogFragmentVertical dialogInstance);
        void onFragmentNoInteraction(HintDialogFragmentVertical dialogInstance);
    }
}

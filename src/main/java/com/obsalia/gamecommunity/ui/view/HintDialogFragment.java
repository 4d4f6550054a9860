/*
 * Shows a title-less confirmation dialog whose title, body and two button labels come from
 * fragment arguments, and reports clicks to a listener set with setListener. The newInstance
 * factories pack the strings, plus an optional body gravity, into the arguments. onCreate copies
 * them into fields, and onCreateView injects the views with xUtils and fills them in. Clicks on
 * closeIv, okTv and yesRl report No, noRl reports Yes, and only the yesRl handler dismisses the
 * dialog itself. onResume sizes the window each time the dialog resumes, and onDetach drops the
 * listener.
 */
package com.obsalia.gamecommunity.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HintDialogFragment extends DialogFragment {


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
    private static final String ARG_CONTENT_GRAVITY_PARAM = "param5";
    private String mTitleParam;
    private String mContentParam;
    private String mNoParam;
    private String mYesParam;
    private int    mContentGravityParam;
    /**
     * Set only through setListener and not stored in the arguments, so a fragment the system
     * recreates has no listener, and its clicks do nothing until one is set again.
     */
    private OnFragmentInteractionListener mListener;

    public HintDialogFragment() {

    }

    /**
     * Leaves the gravity key out, so onCreate reads -100 and the body keeps the gravity from the
     * layout file.
     */
    public static HintDialogFragment newInstance(String titleParam, String contentParam, String yesParam, String noParam) {
        HintDialogFragment fragment = new HintDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_PARAM, titleParam);
        args.putString(ARG_CONTENT_PARAM, contentParam);
        args.putString(ARG_YES_PARAM, yesParam);
        args.putString(ARG_NO_PARAM, noParam);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * nGravity is any android.view.Gravity mask, e.g. Gravity.LEFT|Gravity.TOP; passing -100
     * behaves like the four-argument factory.
     */
    public static HintDialogFragment newInstance(String titleParam, String contentParam, String yesParam, String noParam,int nGravity) {
        HintDialogFragment fragment = new HintDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_PARAM, titleParam);
        args.putString(ARG_CONTENT_PARAM, contentParam);
        args.putString(ARG_YES_PARAM, yesParam);
        args.putString(ARG_NO_PARAM, noParam);
        args.putInt(ARG_CONTENT_GRAVITY_PARAM,nGravity);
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
            mTitleParam = getArguments().getString(ARG_TITLE_PARAM);
            mContentParam = getArguments().getString(ARG_CONTENT_PARAM);
            mNoParam = getArguments().getString(ARG_NO_PARAM);
            mYesParam = getArguments().getString(ARG_YES_PARAM);
            // -100 marks that no gravity was given, and onCreateView checks for it.
            mContentGravityParam = getArguments().getInt(ARG_CONTENT_GRAVITY_PARAM,-100);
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
            mListener.onFragmentNoInteraction(this);
        }
    }

    /**
     * Reports No and then dismisses, even when no listener is set.
     */
    @Event(value = R.id.yesRl)
    private void onYesClick(View view){
        if (mListener != null) {
            mListener.onFragmentNoInteraction(this);
        }
        dismiss();
    }

    /**
     * Unlike yesRl, this does not dismiss; the listener must close the dialog if it should go
     * away.
     */
    @Event(value = R.id.noRl)
    private void onNoClick(View view){
        if (mListener != null) {
            mListener.onFragmentYesInteraction(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_dialog_hint, container,false);
            // Fills the @ViewInject fields and binds the @Event handlers, so it must run before
            // any of the TextViews below are touched.
            x.view().inject(this,view);
            dialogTitleTv.setText(mTitleParam);
            // Only a gravity passed to the five-argument factory is applied.
            if (mContentGravityParam != -100) {
                dialogContentTv.setGravity(mContentGravityParam);
            }
            dialogContentTv.setText(mContentParam);
            // In this layout yesRl holds the "no" button and noRl the "yes" one, as the click
            // handlers above show.
            yesTv.setText(mNoParam);
            noTv.setText(mYesParam);
            return view;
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
        // Drops the window's title bar so only the inflated layout shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Display width in pixels; on a 1080-wide display the dialog becomes 918 wide, while its
        // height stays whatever the window already has.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        getDialog().getWindow().setLayout(width - 162, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops callbacks into a host the fragment has already left.
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        super.onDismiss(dlg);
    }

    public interface OnFragmentInteractionListener {
        void onDismiss(DialogInterface dialog);
        void onFragmentYesInteraction(HintDialogFragment dialogInstance);
        void onFragmentNoInteraction(HintDialogFragment dialogInstance);
    }
}

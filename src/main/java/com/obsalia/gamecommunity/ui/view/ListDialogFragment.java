package com.obsalia.gamecommunity.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obsalia.gamecommunity.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import java.util.ArrayList;

/**
 * 标题加一列选项的对话框，点击某一项把位置和内容交给监听者。
 */
public class ListDialogFragment extends DialogFragment {

    @ViewInject(R.id.listDialogTitleTv)
    private TextView listDialogTitleTv;
    @ViewInject(R.id.listDialogLv)
    private ListView listDialogLv;
    private static final String ARG_TITLE_PARAM = "param1";
    private static final String ARG_ITEMS_PARAM = "param2";
    private String mTitleParam;
    private ArrayList<String> mItemsParam;
    private OnFragmentInteractionListener mListener;

    public ListDialogFragment() {

    }

    public static ListDialogFragment newInstance(String titleParam, ArrayList<String> itemsParam) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_PARAM, titleParam);
        args.putStringArrayList(ARG_ITEMS_PARAM, itemsParam);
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
            mItemsParam = getArguments().getStringArrayList(ARG_ITEMS_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_list, container, false);
        x.view().inject(this, view);
        listDialogTitleTv.setText(mTitleParam);
        listDialogLv.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.fragment_dialog_list_item, mItemsParam));
        listDialogLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onFragmentItemClickInteraction(ListDialogFragment.this, position, mItemsParam.get(position));
                }
            }
        });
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
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentItemClickInteraction(ListDialogFragment fragment, int position, String item);
    }
}

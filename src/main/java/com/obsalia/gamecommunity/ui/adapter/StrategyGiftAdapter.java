/*
 * Lists gift rows and turns each row's button into one of two actions, chosen for the whole list
 * by the isMyGift flag. When the flag is set, a click shows the gift's code in a
 * GiftDialogFragment. The code comes from the item, from SPHelper storage, or from a POST to the
 * server; a successful reply is stored so later clicks skip the request. When the flag is off, a
 * click opens GiftDetailActivity. The click handler and the network callback pass giftName, usage
 * and the lazily created loading dialog to each other through shared fields.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.GiftInfo;
import com.obsalia.gamecommunity.ui.activity.GiftDetailActivity;
import com.obsalia.gamecommunity.ui.view.FlippingLoadingDialog;
import com.obsalia.gamecommunity.ui.view.GiftDialogFragment;
import com.obsalia.gamecommunity.utils.DialogHelper;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class StrategyGiftAdapter extends BaseAdapter {

    /**
     * This is the caller's own list, since the constructor stores the reference it is given;
     * setDatas and addDatas change that same list.
     */
    private List<GiftInfo> infos = new ArrayList<>();
    private Activity mContext;
    private final LayoutInflater mInflater;
    private FlippingLoadingDialog loadingDialog;
    /**
     * Applies to every row at once: the latest setDatas or addDatas call decides whether all rows
     * show codes or all rows open detail pages.
     */
    private boolean isMyGift = false;
    /**
     * A row's click writes giftName and usage, and showGiftDialog reads them later, possibly from
     * the network callback. The dialog therefore shows the values from the most recent click.
     */
    private String giftName;
    private String usage;

    public StrategyGiftAdapter(Activity context, List<GiftInfo> infos) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.infos = infos;
    }

    /**
     * Replaces the contents without calling notifyDataSetChanged, so the caller must do that to
     * redraw. Passing the very list the adapter holds clears it before the copy and leaves it
     * empty.
     */
    public void setDatas(List<GiftInfo> datas, boolean isMyGift) {
        this.infos.clear();
        this.infos.addAll(datas);
        this.isMyGift = isMyGift;
    }

    /**
     * Appends for paging and, like setDatas, leaves notifying the list view to the caller.
     */
    public void addDatas(List<GiftInfo> datas, boolean isMyGift) {
        this.infos.addAll(datas);
        this.isMyGift = isMyGift;
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public GiftInfo getItem(int i) {
        return infos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids shift whenever the list contents change.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final GiftInfo data = getItem(i);

        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a row is first inflated.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_strategy_gift, null);
            viewHolder = new ViewHolder();
            viewHolder.iconIv = (ImageView) view.findViewById(R.id.iconIv);
            viewHolder.titleTv = (TextView) view.findViewById(R.id.titleTv);
            viewHolder.desTv = (TextView) view.findViewById(R.id.desTv);
            viewHolder.useTv = (TextView) view.findViewById(R.id.useTv);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Every bound field is set on each call, because a recycled row keeps showing the previous
        // gift until it is overwritten.
        Glide.with(mContext).load(data.getIcon()).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.default_icon).into(viewHolder.iconIv);
        viewHolder.titleTv.setText(data.getTitle());
        viewHolder.desTv.setText(data.getPlatform());

        // A new listener is attached on each bind, so a recycled button acts on this row's data
        // and not on the gift it showed before.
        if (isMyGift) {
            viewHolder.useTv.setText(mContext.getString(R.string.gift_use));
            viewHolder.useTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty stored userInfo string counts as logged out and shows the login
                    // dialog instead of any code.
                    String userInfo = SPHelper.readString(mContext, "userInfo");
                    if (!StringHelper.isEmpty(userInfo)) {
                        giftName = data.getTitle();
                        usage = data.getUsage();
                        // With no code on the item, this falls back to the code onSuccess saved
                        // under the gift id string, and asks the server when none was saved.
                        if (StringHelper.isEmpty(data.getCode())) {
                            String id = String.valueOf(data.getId());
                            String code = SPHelper.readString(mContext, id);
                            if (StringHelper.isEmpty(code)) {
                                showLoadingDialog("领取礼包中");
                                // Passing true allows one repeat of the request if the connection
                                // ends early.
                                httpRequest(setHttpGiftParams(id), id, true);
                            } else {
                                showGiftDialog(code);
                            }
                        } else {
                            showGiftDialog(data.getCode());
                        }
                    } else {
                        DialogHelper.showLoginDialog(mContext);
                    }
                }
            });
        } else {
            viewHolder.useTv.setText(mContext.getString(R.string.gift_check));
            viewHolder.useTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the position i along with the gift fields to the detail screen.
                    mContext.startActivity(GiftDetailActivity.newInstance(mContext,
                            String.valueOf(data.getId()),
                            data.getName(),
                            data.getTitle(),
                            data.getIcon(),
                            data.getDetail_url(),
                            data.getUsage(),
                            i, data.getCode()));
                }
            });
        }
        return view;
    }

    /**
     * Adds the shared headers before posting; the EOF retry comes back here and adds them again to
     * the same params object.
     */
    protected void httpRequest(final RequestParams params, final String giftId, final boolean retryOnEOF) {
        StringHelper.addHttpHeader(mContext, params);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // HTTP errors and other failures close the loading dialog and show a toast. A first
                // EOFException instead sends the same params once more and leaves the dialog open;
                // a second one is handled as another failure.
                if (ex instanceof HttpException) {//网络错误
                    dismissLoadingDialog();
                    HttpException httpEx = (HttpException) ex;
                    showToast("网络错误，请稍候重试" + "\n" + httpEx.getMessage());
                } else if (ex instanceof EOFException && retryOnEOF) {
                    httpRequest(params, giftId, false);
                } else {
                    dismissLoadingDialog();
                    showToast(R.string.error_network_try_again);
                }
                ex.printStackTrace();
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                // The dialog is closed before parsing, so every outcome below, whether a code
                // dialog or an error toast, leaves it shut.
                dismissLoadingDialog();
                try {
                    JSONObject resultObject = new JSONObject(result);
                    // A reply like {"code":1,"content":{"code":"X"}} yields X. Any other code
                    // value shows the server's msg instead, and a missing msg throws into the
                    // catch below.
                    if (resultObject.has("code") && resultObject.getInt("code") == 1) {
                        JSONObject contentObject = resultObject.getJSONObject("content");
                        String code = contentObject.getString("code");
                        if (!StringHelper.isEmpty(code)) {
                            // Saving under the gift id (for example key "42" for id 42) lets the
                            // next click on this gift read the code from SPHelper without another
                            // request.
                            SPHelper.saveString(mContext, giftId, code);
                            showGiftDialog(code);
                        } else {
                            showToast(R.string.error_data_find_mm);
                        }
                    } else {
                        showToast(resultObject.getString("msg"));
                    }

                } catch (Exception e) {
                    // Malformed JSON or missing content fields end here with the generic data
                    // error toast.
                    e.printStackTrace();
                    showToast(R.string.error_data_find_mm);
                }
            }
        });
    }

    private void showToast(int id) {
        showToast(mContext.getString(id));
    }

    /**
     * Empty text shows nothing, and any exception from Toast is swallowed so that a toast cannot
     * break the callback.
     */
    private void showToast(String content) {
        try {
            if (!StringHelper.isEmpty(content)) {
                Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    private RequestParams setHttpGiftParams(String id) {
        RequestParams params = new RequestParams(UrlHelper.GET_GIFT_URL);
        params.addBodyParameter("id", id);
        return params;
    }

    /**
     * Reads giftName and usage from the fields, so a click must set them before this runs.
     */
    private void showGiftDialog(String code) {
        GiftDialogFragment giftDialog = GiftDialogFragment.newInstance(giftName, code, usage);
        FragmentManager fragmentManager = mContext.getFragmentManager();
        giftDialog.show(fragmentManager, giftDialog.getClass().getSimpleName());
    }

    protected void showLoadingDialog(String content) {
        // Created once and reused; later calls only change the text.
        if (loadingDialog == null) {
            loadingDialog = new FlippingLoadingDialog(mContext);
        }
        loadingDialog.setText(content);
        loadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        // Does nothing if showLoadingDialog has never run.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    class ViewHolder {
        ImageView iconIv;
        TextView titleTv;
        TextView desTv;
        TextView useTv;
    }
}

/*
 * Backs a list of saved posts, choosing for each row between a text-and-image layout and a video
 * layout based on the wrapped post's view type. Recycled rows are reused through one view holder
 * per layout. getView reads the row's PostInfo, getItemViewType picks the layout, and
 * setTextImgView or setVideoView fills the holder. In edit mode each row shows a delete control
 * that posts a request to the collect URL; on a success code the stored count is updated, the row
 * is removed from the shared list and the list is redrawn. One loading dialog, created on first
 * use, covers that request.
 */
package com.obsalia.gamecommunity.ui.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.joooonho.SelectableRoundedImageView;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.entity.KeepInfo;
import com.obsalia.gamecommunity.entity.PostInfo;
import com.obsalia.gamecommunity.ui.view.FlippingLoadingDialog;
import com.obsalia.gamecommunity.utils.SPHelper;
import com.obsalia.gamecommunity.utils.StringHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KeepAdapter extends BaseAdapter {

    /**
     * Held as an Activity rather than a plain Context because the loading dialog is built from it;
     * it is also used for Glide, resources and toasts.
     */
    private Activity mContext;
    private final LayoutInflater mInflater;
    /**
     * The constructor replaces this with the caller's own list, so setDatas, addDatas and removals
     * after a delete all change that caller's list too.
     */
    private List<KeepInfo> infos = new ArrayList<>();
    /**
     * Created on first use by showLoadingDialog and reused for every later delete request.
     */
    private FlippingLoadingDialog loadingDialog;
    /**
     * When true, rows show their delete control; changing it has no visible effect until the
     * adapter is redrawn.
     */
    private boolean isEdit = false;

    /**
     * The two values returned by getItemViewType; they must stay in the range 0 to
     * getViewTypeCount() minus 1 for the ListView recycler.
     */
    private final static int ITEM_TEXT_IMG = 0;
    private final static int ITEM_VIDEO = 1;

    public KeepAdapter(Activity context, List<KeepInfo> infos) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.infos = infos;
    }

    /**
     * Clears and refills in place rather than swapping the reference, so the caller's list stays
     * the one shown; neither this nor addDatas calls notifyDataSetChanged, so the caller must.
     */
    public void setDatas(List<KeepInfo> array) {
        infos.clear();
        infos.addAll(array);
    }

    public void addDatas(List<KeepInfo> array) {
        infos.addAll(array);
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, here ITEM_TEXT_IMG
        // and ITEM_VIDEO.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any exception, such as a row with no PostInfo, leaves this default, so the row still
        // renders with the text-and-image layout.
        int itemType = ITEM_TEXT_IMG;
        try {
            KeepInfo keepInfo = getItem(position);
            PostInfo item = keepInfo.getPostInfo();
            int type = item.getViewType();
            switch (type) {
                // A post view type of 9 selects the video layout; any other value, for example 3,
                // keeps the text-and-image layout.
                case 9:
                    itemType = ITEM_VIDEO;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemType;
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public KeepInfo getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when a row above is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        KeepInfo keepInfo = getItem(position);
        final PostInfo data = keepInfo.getPostInfo();
        int type = getItemViewType(position);
        switch (type) {
            case ITEM_TEXT_IMG:
                ViewHolderTextImg holderTextImg;
                // ListView only hands back a recycled view of the same view type, so the tag cast
                // in the else branch gets the holder type built here.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.list_item_keep, null);
                    holderTextImg = new ViewHolderTextImg(convertView);
                    convertView.setTag(holderTextImg);
                } else {
                    holderTextImg = (ViewHolderTextImg) convertView.getTag();
                }
                setTextImgView(data, holderTextImg, position);
                // The text-and-image row shows the time from KeepInfo, while the video row shows
                // the post's own timestamp.
                holderTextImg.timeTv.setText(keepInfo.getTime());
                break;
            case ITEM_VIDEO:
                ViewHolderVideo holderVideo;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.list_item_keep_video, null);
                    holderVideo = new ViewHolderVideo(convertView);
                    convertView.setTag(holderVideo);
                } else {
                    holderVideo = (ViewHolderVideo) convertView.getTag();
                }
                setVideoView(data, holderVideo, position);
                break;
        }

        return convertView;
    }

    private void setVideoView(final PostInfo data, ViewHolderVideo holderVideo, final int position) {
        setHeadUpView(holderVideo.headUpIv, position);
        // The avatar is loaded as a bitmap with full disk caching and a default icon as
        // placeholder.
        Glide.with(mContext).load(data.getVideoAvatar()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.default_icon).into(holderVideo.iconIv);
        holderVideo.nameTv.setText(data.getVideoNickname());
        holderVideo.titleTv.setText(data.getSubject());
        holderVideo.timeTv.setText(data.getTimestamp());
        // The tag label is styled by position, red on the first row and blue on the others, and
        // hidden when the tag is empty.
        setTag(holderVideo.topTv, data.getTag(), position);
        Glide.with(mContext).load(data.getVideoThumbnail()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.default_img).into(holderVideo.thumbnailIv);
        holderVideo.readNumberTv.setText(String.valueOf(data.getReadNumber()));
        holderVideo.messageNumberTv.setText(String.valueOf(data.getMessageNumber()));

        if (isEdit()) {
            holderVideo.delTv.setVisibility(View.VISIBLE);
        } else {
            holderVideo.delTv.setVisibility(View.GONE);
        }
        // A new listener is set on each bind so the captured tid, name and position match the post
        // now shown in this recycled row.
        holderVideo.delTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnDeleteClick(data.getTid(), data.getName(), position);
            }
        });

    }

    /**
     * Hides the header icon only on the first row; both states are set because the view may be
     * recycled from another position.
     */
    private void setHeadUpView(ImageView headUpIv, int position) {
        if (position == 0) {
            headUpIv.setVisibility(View.GONE);
        } else {
            headUpIv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every branch sets visibility explicitly because the TextView may come from a recycled row
     * that had a different tag.
     */
    private void setTag(TextView topTv, String tag, int position) {
        if (StringHelper.isEmpty(tag)) {
            topTv.setVisibility(View.GONE);
        } else {
            topTv.setVisibility(View.VISIBLE);
            if (position == 0) {
                topTv.setBackgroundResource(R.drawable.tag_red_box);
                topTv.setTextColor(mContext.getResources().getColor(R.color.color_red_ff4444));
            } else {
                topTv.setBackgroundResource(R.drawable.tag_blue_box);
                topTv.setTextColor(mContext.getResources().getColor(R.color.color_blue_44a4f3));
            }
            topTv.setText(tag);
        }
    }

    private void setTextImgView(final PostInfo data, ViewHolderTextImg holderTextImg, final int position) {
        // The author icon here also comes from the post's video avatar field, and the name from
        // its video nickname.
        Glide.with(mContext).load(data.getVideoAvatar()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.default_icon).into(holderTextImg.iconIv);
        if (isEdit()) {
            holderTextImg.delTv.setVisibility(View.VISIBLE);
        } else {
            holderTextImg.delTv.setVisibility(View.GONE);
        }
        holderTextImg.delTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnDeleteClick(data.getTid(), data.getName(), position);
            }
        });
        holderTextImg.desTv.setText(data.getSubject());
        holderTextImg.nameTv.setText(data.getVideoNickname());
        setImg(data, holderTextImg.imgsLl, holderTextImg.contentTv, holderTextImg.img1Iv, holderTextImg.img2Iv, holderTextImg.img3Iv);
    }

    private void setImg(final PostInfo postInfo, LinearLayout imgsLl, TextView contentTv, ImageView img1Iv, ImageView img2Iv, ImageView img3Iv) {
        // With 0 images the HTML preview text is shown instead of thumbnails, or nothing if the
        // preview is empty; with 1 to 3, that many thumbnails are shown. Unused slots are
        // INVISIBLE rather than GONE, so the shown ones keep their places in the row. A count
        // above 3 matches no case and leaves the views as they were.
        int imgNumber = postInfo.getImgs().size();
        switch (imgNumber) {
            case 0:
                imgsLl.setVisibility(View.GONE);
                if (!StringHelper.isEmpty(postInfo.getPreview())) {
                    contentTv.setVisibility(View.VISIBLE);
                    contentTv.setText(Html.fromHtml(postInfo.getPreview()));
                } else {
                    contentTv.setVisibility(View.GONE);
                }
                break;
            case 1:
                imgsLl.setVisibility(View.VISIBLE);
                contentTv.setVisibility(View.GONE);
                img1Iv.setVisibility(View.VISIBLE);
                img2Iv.setVisibility(View.INVISIBLE);
                img3Iv.setVisibility(View.INVISIBLE);
                bindImage(postInfo.getImgs().get(0), img1Iv);
                break;
            case 2:
                imgsLl.setVisibility(View.VISIBLE);
                contentTv.setVisibility(View.GONE);
                img1Iv.setVisibility(View.VISIBLE);
                img2Iv.setVisibility(View.VISIBLE);
                img3Iv.setVisibility(View.INVISIBLE);
                bindImage(postInfo.getImgs().get(0), img1Iv);
                bindImage(postInfo.getImgs().get(1), img2Iv);
                break;
            case 3:
                imgsLl.setVisibility(View.VISIBLE);
                contentTv.setVisibility(View.GONE);
                img1Iv.setVisibility(View.VISIBLE);
                img2Iv.setVisibility(View.VISIBLE);
                img3Iv.setVisibility(View.VISIBLE);
                bindImage(postInfo.getImgs().get(0), img1Iv);
                bindImage(postInfo.getImgs().get(1), img2Iv);
                bindImage(postInfo.getImgs().get(2), img3Iv);
                break;
        }
    }

    /**
     * Posts the row's tid and name with flag 0 to the collect URL and, on a success reply, drops
     * the row locally.
     */
    private void setOnDeleteClick(String tid, String name, final int position) {
        showLoadingDialog(mContext, "删除收藏中");
        RequestParams requestParams = new RequestParams(UrlHelper.COLLECT_POST_URL);
        requestParams.addBodyParameter("tid", tid);
        requestParams.addBodyParameter("name", name);
        requestParams.addBodyParameter("flag", String.valueOf(0));
        //设定请求头
        StringHelper.addHttpHeader(mContext, requestParams);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissLoadingDialog();
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // Only code 1 counts as success, and the server's msg is toasted in either
                    // case. A success reply must carry content.collect_count; otherwise the JSON
                    // getter throws and the generic data error toast is shown without removing the
                    // row.
                    if (resultJson.has("code") && resultJson.getInt("code") == 1) {
                        showToast(resultJson.getString("msg"));
                        JSONObject content = resultJson.getJSONObject("content");
                        int keepNumber = content.getInt("collect_count");
                        // Stores the server-reported total under "keepNumber" in shared
                        // preferences, where other code can read it.
                        SPHelper.saveInt(mContext, "keepNumber", keepNumber);
                        // The position was captured when the row was bound; it is removed from the
                        // list shared with the caller, and then the view is refreshed.
                        infos.remove(position);
                        notifyDataSetChanged();
                    } else {
                        showToast(resultJson.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(mContext.getString(R.string.error_data_find_mm));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure only dismisses the dialog and shows a toast; the list is left
                // unchanged.
                dismissLoadingDialog();
                showToast(mContext.getString(R.string.error_network_try_again));
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Same Glide setup as the avatar loads, but with the image placeholder.
     */
    private void bindImage(String url, ImageView iv) {
        Glide.with(mContext).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.default_img).into(iv);
    }

    /**
     * Caches the text-and-image row's child views once per inflated row, so rebinding avoids
     * repeated findViewById calls.
     */
    private class ViewHolderTextImg {
        SelectableRoundedImageView iconIv;
        TextView delTv;
        TextView contentTv;
        LinearLayout imgsLl;
        ImageView img1Iv;
        ImageView img2Iv;
        ImageView img3Iv;
        TextView desTv;
        TextView nameTv;
        TextView timeTv;

        ViewHolderTextImg(View view) {
            iconIv = (SelectableRoundedImageView) view.findViewById(R.id.iconIv);
            delTv = (TextView) view.findViewById(R.id.delTv);
            contentTv = (TextView) view.findViewById(R.id.contentTv);
            imgsLl = (LinearLayout) view.findViewById(R.id.imgsLl);
            img1Iv = (ImageView) view.findViewById(R.id.img1Iv);
            img2Iv = (ImageView) view.findViewById(R.id.img2Iv);
            img3Iv = (ImageView) view.findViewById(R.id.img3Iv);
            desTv = (TextView) view.findViewById(R.id.desTv);
            nameTv = (TextView) view.findViewById(R.id.nameTv);
            timeTv = (TextView) view.findViewById(R.id.timeTv);
        }

    }


    /**
     * Same caching for the video row layout.
     */
    private class ViewHolderVideo {
        TextView delTv;
        ImageView headUpIv;
        RelativeLayout moduleRl;
        SelectableRoundedImageView iconIv;
        TextView nameTv;
        TextView timeTv;
        TextView topTv;
        TextView titleTv;
        ImageView thumbnailIv;
        RelativeLayout imgRl;
        TextView readNumberTv;
        TextView messageNumberTv;

        ViewHolderVideo(View view) {
            delTv = (TextView) view.findViewById(R.id.delTv);
            headUpIv = (ImageView) view.findViewById(R.id.headUpIv);
            moduleRl = (RelativeLayout) view.findViewById(R.id.moduleRl);
            iconIv = (SelectableRoundedImageView) view.findViewById(R.id.iconIv);
            nameTv = (TextView) view.findViewById(R.id.nameTv);
            timeTv = (TextView) view.findViewById(R.id.timeTv);
            topTv = (TextView) view.findViewById(R.id.topTv);
            titleTv = (TextView) view.findViewById(R.id.titleTv);
            thumbnailIv = (ImageView) view.findViewById(R.id.thumbnailIv);
            imgRl = (RelativeLayout) view.findViewById(R.id.imgRl);
            readNumberTv = (TextView) view.findViewById(R.id.readNumberTv);
            messageNumberTv = (TextView) view.findViewById(R.id.messageNumberTv);
        }
    }

    /**
     * The text is set on every call because the single dialog instance is reused.
     */
    private void showLoadingDialog(Activity activity, String content) {
        if (loadingDialog == null) {
            loadingDialog = new FlippingLoadingDialog(activity);
        }
        loadingDialog.setText(content);
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        // Exceptions from dismiss are swallowed so they never propagate out of the network
        // callbacks.
        try {
            if (loadingDialog != null)
                loadingDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void showToast(String msg) {
        try {
            // Empty messages are skipped, so a reply with no msg shows no toast.
            if (!StringHelper.isEmpty(msg))
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }
}

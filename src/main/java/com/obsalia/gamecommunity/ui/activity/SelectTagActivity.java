/*
 * Shows a grid of tags parsed from the JSON in the "data" extra, lets the user toggle each one,
 * and sends the chosen tag names to the server on OK. Each tag is a map whose "tag_select" value
 * is "0" or "1". onItemClick flips that value in the shared list and refreshes the adapter, which
 * calls back renderView and generateConvertView through IHolderCall to draw each cell with its
 * selected or unselected image. setHttpSaveTagParams reads the same list, so the toggles in place
 * when OK is pressed are the ones saved.
 */
package com.obsalia.gamecommunity.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obsalia.gamecommunity.R;
import com.obsalia.gamecommunity.ui.BaseActivity;
import com.obsalia.gamecommunity.utils.CViewAdapter;
import com.obsalia.gamecommunity.utils.CViewHolder;
import com.obsalia.gamecommunity.utils.IHolderCall;
import com.obsalia.gamecommunity.utils.JsonHelper;
import com.obsalia.gamecommunity.utils.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_select_tag)
public class SelectTagActivity extends BaseActivity
        implements IHolderCall,AdapterView.OnItemClickListener{
    @ViewInject(R.id.id_grid_mark_selection)
    private GridView selectTagGv;
    private CViewAdapter cViewAdapter;
    /**
     * Shared by the adapter, the click handler and the save request. onCreate replaces this empty
     * list with the parsed tags before building the adapter on it, so edits made in onItemClick
     * show after notifyDataSetChanged.
     */
    private List<HashMap<String,String>> hashMapList = new ArrayList<>();

    @Event(R.id.select_tag_bt_ok)
    private void onSelectOkClick(View v){
        // The request is built from the current selection before finish is called. Cancel skips
        // the request and just closes.
        httpRequest(setHttpSaveTagParams());
        finish();
        LogUtil.d("我选好了");
    }

    @Event(R.id.select_tag_bt_cancel)
    private void onSelectCancelClick(View v){
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getStringExtra("data");
        hashMapList = JsonHelper.jsonSelectTag(data);
        cViewAdapter = new CViewAdapter(hashMapList,this);
        selectTagGv.setAdapter(cViewAdapter);
        selectTagGv.setOnItemClickListener(this);
    }
    /**
     * Collects the tag_name of each entry whose tag_select is "1" into a JSON array sent as the
     * single "tags" body field. For example, with A and C selected among A, B and C it sends
     * ["A","C"], and with nothing selected it sends [].
     */
    private RequestParams setHttpSaveTagParams(){
        RequestParams requestParams = new RequestParams(UrlHelper.SPLASH_TAG_SAVE_URL);
        JSONArray jsonArray = new JSONArray();
        try {
            for (HashMap<String,String> hashMap : hashMapList){
                if (hashMap.get("tag_select").equals("1")){
                    jsonArray.put(hashMap.get("tag_name"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        requestParams.addBodyParameter("tags",jsonArray.toString());
        return  requestParams;
    }
    private void loadingHttpImg(String url,ImageView iv){
        // DiskCacheStrategy.ALL keeps both the source and the resized image on disk, so flipping a
        // tag back and forth can reload both image variants from disk.
        Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv);
    }
    @Override
    public void renderView(View convertView, CViewAdapter cViewAdapter, int position) {
        CViewHolder cViewHolder = CViewHolder.get(convertView);
        HashMap<String,String> hashMap = (HashMap<String, String>) cViewAdapter.getItem(position);
        ImageView tagIv = (ImageView) cViewHolder.getView(convertView,R.id.selectTagIv);
        if (tagIv != null){
            // A tag_select of "0" shows tag_img, and any other value shows tag_img_selected, so
            // the cell image follows the toggle made in onItemClick.
            if (hashMap.get("tag_select").equals("0")){
                loadingHttpImg(hashMap.get("tag_img"),tagIv);
            }else {
                loadingHttpImg(hashMap.get("tag_img_selected"),tagIv);
            }

        }
    }

    @Override
    public View generateConvertView(int position) {
        // Inflates a fresh cell with no parent. If the inflater service is unavailable, the
        // adapter gets null.
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = null;
        if (inflater != null) {
            convertView = inflater.inflate(R.layout.list_item_select_tag, null,
                    false);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Flips "0" to "1" and any other value to "0". The map is edited in place, so the set call
        // stores the same object back, and notifyDataSetChanged makes the grid rerender the cell
        // with the other image.
        HashMap<String,String> hashMap = hashMapList.get(position);
        if (hashMap.get("tag_select").equals("0")){
            hashMap.put("tag_select","1");
        }else {
            hashMap.put("tag_select","0");
        }
        hashMapList.set(position,hashMap);
        cViewAdapter.notifyDataSetChanged();
    }


}

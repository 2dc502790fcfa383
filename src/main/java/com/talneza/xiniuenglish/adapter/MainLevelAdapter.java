/*
 * Lays out the level map as a list. Each row shows one of ten repeating background images with a
 * square level button placed on it. A row is styled as cleared when its clearanceNum is above 0,
 * as the next playable level when its position equals maxFinish + 1, and as locked otherwise. The
 * row flagged as the user's current level gets a pulsing overlay. Taps on cleared or next-playable
 * rows pass the level id to MainLevelActivity.setNowLevel. setDataList and setMaxFinish only store
 * values; rows pick them up the next time getView runs.
 */
package com.talneza.xiniuenglish.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.activity.MainLevelActivity;
import com.talneza.xiniuenglish.util.DisplayUtil;

/**
 * 功能：闯关页面、列表适配器
 *
 */

public class MainLevelAdapter extends BaseAdapter {

    /**
     * Ten layout entries, one per background image. From how getView uses them: w and h give the
     * image's aspect ratio, x is where the button centre sits as a fraction of the screen width,
     * and y is where it sits as a fraction of the scaled image height.
     */
    private JSONArray array = JSON.parseArray("[{w:750,h:402,x:0.2533,y:0.6095},{w:750,h:211,x:0.5507,y:0.4739},{w:750,h:230,x:0.8160,y:0.5652},{w:750,h:240,x:0.3747,y:0.3958},{w:750,h:251,x:0.1573,y:0.4701},{w:750,h:242,x:0.3760,y:0.5372},{w:750,h:265,x:0.6547,y:0.4151},{w:750,h:255,x:0.5520,y:0.5412},{w:750,h:246,x:0.1600,y:0.4959},{w:750,h:325,x:0.4080,y:0.4615}]");
    private Context context;
    private JSONArray dataList;
    private LayoutInflater inflater;
    /**
     * Only index 0 is read; it serves as the screen width for both sizing and positioning.
     */
    private int[] windowArr;    // 手机窗口宽高
    private int width;
    private AlphaAnimation alpha;   // 透明度动画
    /**
     * Stays 0 until setMaxFinish is called, so position 1 is then the next playable row.
     */
    private int maxFinish;

    public MainLevelAdapter(Context context, JSONArray dataList) {
        this.context = context;
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
        // One shared animation fades from fully visible to invisible over 1200 ms and reverses
        // forever; every row that shows the overlay runs this same instance.
        alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(1200);
        alpha.setRepeatCount(Animation.INFINITE);
        alpha.setRepeatMode(Animation.REVERSE);
        alpha.setInterpolator(new LinearInterpolator());
        // The cast requires an Activity context; the click handler further requires it to be a
        // MainLevelActivity.
        windowArr = new DisplayUtil().getDisplayWindow((Activity) context);
        // The level button is a square 26% of the screen width, e.g. (int)(1080 * 0.26) = 280 px.
        width = (int) (windowArr[0] * 0.26);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_main_level_adapter, new ListView(context), false);
            holder.bgImg = convertView.findViewById(R.id.bgImg);
            holder.contentLayout = convertView.findViewById(R.id.contentLayout);
            holder.halfView = convertView.findViewById(R.id.halfView);
            holder.progressBgView = convertView.findViewById(R.id.progressBgView);
            holder.indexText = convertView.findViewById(R.id.indexText);
            holder.statusImg = convertView.findViewById(R.id.statusImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 设置数据
        holder.indexText.setText(dataList.getJSONObject(position).getString("level"));
        holder.bgImg.setImageResource(context.getResources().getIdentifier("activity_main_level_" + (position % 10), "drawable", context.getPackageName()));
        JSONObject offset = array.getJSONObject(position % 10);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        layoutParams.leftMargin = (int) (windowArr[0] * offset.getFloat("x") - width / 2);
        // h / w uses integer division after multiplying by the width, then y scales the result.
        // Example on a 1080-wide screen at row 0: 1080 * 402 / 750 = 578, then 578 * 0.6095 - 140
        // = 212 top. The left margin is 1080 * 0.2533 - 140 = 133.
        layoutParams.topMargin = (int) (windowArr[0] * offset.getIntValue("h") / offset.getIntValue("w") * offset.getFloat("y") - width / 2);
        holder.contentLayout.setLayoutParams(layoutParams);
        // 设置背景
        if (dataList.getJSONObject(position).getIntValue("clearanceNum") > 0) {
            holder.progressBgView.setBackgroundResource(R.drawable.activity_main_level_item_progress);
            holder.indexText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
            holder.statusImg.setVisibility(View.VISIBLE);
            holder.statusImg.setImageResource(R.drawable.activity_main_level_finish);
        } else if (maxFinish + 1 == position) {
            holder.progressBgView.setBackgroundResource(R.drawable.activity_main_level_item_progress);
            holder.indexText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
            holder.statusImg.setVisibility(View.INVISIBLE);
        } else {
            holder.progressBgView.setBackgroundResource(R.drawable.activity_main_level_item_progress_lock);
            holder.indexText.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.statusImg.setVisibility(View.VISIBLE);
            holder.statusImg.setImageResource(R.drawable.activity_main_level_lock);
        }
        if (dataList.getJSONObject(position).getIntValue("userNowLevelFlag") > 0) {
            // Recycled rows may still carry the previous row's animation, so both branches clear
            // it before deciding.
            holder.halfView.clearAnimation();
            holder.halfView.startAnimation(alpha);
            holder.halfView.setVisibility(View.VISIBLE);
        } else {
            holder.halfView.clearAnimation();
            holder.halfView.setVisibility(View.INVISIBLE);
        }
        // This uses the same test as the open styling. The else branch resets the listener to
        // null, because a recycled row would otherwise keep the listener of the row it last
        // showed.
        if (dataList.getJSONObject(position).getIntValue("clearanceNum") > 0 || maxFinish + 1 == position) {
            // 点击事件
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainLevelActivity) context).setNowLevel(dataList.getJSONObject(position).getString("id"));
                }
            });
        } else {
            holder.contentLayout.setOnClickListener(null);
        }
        return convertView;
    }

    public final class ViewHolder {
        public ImageView bgImg;
        public RelativeLayout contentLayout;
        public View halfView;
        public View progressBgView;
        public TextView indexText;       // 索引
        public ImageView statusImg;
    }

    public void setDataList(JSONArray dataList) {
        this.dataList = dataList;
    }

    public void setMaxFinish(int maxFinish) {
        this.maxFinish = maxFinish;
    }
}

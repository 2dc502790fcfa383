/*
 * Lists strings, one per row, with backgrounds that alternate by position; the caller's list is
 * used as given.
 */
package com.talneza.xiniuenglish.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.xiniuenglish.R;

import java.util.List;

/**
 * 功能：复习完成页面、错误列表、列表适配器
 *
 */

public class MainReviewFinishAdapter extends BaseAdapter {

    private Context context;
    private List<String> dataList;
    private LayoutInflater inflater;

    public MainReviewFinishAdapter(Context context, List<String> dataList) {
        this.context = context;
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public String getItem(int position) {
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
            // The inflated row and its holder are reused through the tag, so only the text and
            // background are set on each call.
            convertView = inflater.inflate(R.layout.activity_main_review_finish_adapter, new ListView(context), false);
            holder.wordText = convertView.findViewById(R.id.wordText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 设置数据
        holder.wordText.setText(dataList.get(position));
        // Rows 0, 2, 4 get the first colour and rows 1, 3, 5 the second. Both branches set a
        // colour, so a recycled row never keeps the wrong one.
        if (position % 2 == 0) {
            holder.wordText.setBackgroundResource(R.color.mainReviewFinishWrongBg1);
        } else {
            holder.wordText.setBackgroundResource(R.color.mainReviewFinishWrongBg2);
        }
        return convertView;
    }

    public final class ViewHolder {
        public TextView wordText;
    }

}

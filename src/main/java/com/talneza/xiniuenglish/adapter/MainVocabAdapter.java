/*
 * Lists words with their descriptions and a play button for each word's "audioPath" audio, through
 * one MusicPlayer shared by all rows. lastPlayPosition holds the row whose button animates, or -1
 * for none. It is set by the button clicks and reset when playback completes or pausePlay is
 * called. Each of those changes calls notifyDataSetChanged so the icons redraw.
 */
package com.talneza.xiniuenglish.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.util.MusicPlayer;

import java.util.HashMap;
import java.util.List;

/**
 * 功能：单词速记页面（书本上单词汇总）
 *
 */

public class MainVocabAdapter extends BaseAdapter {

    private Context context;
    private List<HashMap<String, Object>> dataList;
    private LayoutInflater inflater;
    private MusicPlayer musicPlayer = new MusicPlayer(); // 音乐播放
    /**
     * -1 means no row is playing; any other value is the list position whose icon animates.
     */
    private int lastPlayPosition = -1;

    public MainVocabAdapter(Context context, List<HashMap<String, Object>> dataList) {
        this.context = context;
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
        // When the audio finishes, the icon stops, because every row then draws the still image.
        musicPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                lastPlayPosition = -1;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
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
            convertView = inflater.inflate(R.layout.activity_main_vocab_adapter, new ListView(context), false);
            holder.wordText = convertView.findViewById(R.id.wordText);
            holder.descriptionText = convertView.findViewById(R.id.descriptionText);
            holder.playImg = convertView.findViewById(R.id.playImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 设置数据
        holder.wordText.setText((String) dataList.get(position).get("word"));
        holder.descriptionText.setText((String) dataList.get(position).get("description"));
        // The cast assumes activity_main_vocab_play is an AnimationDrawable; a recycled row that
        // is no longer playing gets the still image back in the else branch.
        if (lastPlayPosition == position) {
            holder.playImg.setImageResource(R.drawable.activity_main_vocab_play);
            AnimationDrawable animationDrawable = (AnimationDrawable) holder.playImg.getDrawable();
            animationDrawable.start();
        } else {
            holder.playImg.setImageResource(R.drawable.activity_main_vocab_play_0);
        }
        // 设置点击事件
        holder.playImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: with nothing playing, a tap on row 3 sets 3 and plays its audio.
                // Another tap on row 3 pauses and sets -1. A tap on row 5 while row 3 plays sets 5
                // and calls playWebAudio with row 5's path.
                if (lastPlayPosition == position) {
                    lastPlayPosition = -1;
                    musicPlayer.pausePlay();
                } else {
                    lastPlayPosition = position;
                    musicPlayer.playWebAudio(context, (String) dataList.get(position).get("audioPath"));
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /** 暂停播放 */
    public void pausePlay() {
        // Lets the owning screen stop playback from outside, resetting the icons the same way a
        // second tap does.
        lastPlayPosition = -1;
        musicPlayer.pausePlay();
        notifyDataSetChanged();
    }

    public final class ViewHolder {
        public TextView wordText;
        public TextView descriptionText;
        public ImageView playImg;
    }

}

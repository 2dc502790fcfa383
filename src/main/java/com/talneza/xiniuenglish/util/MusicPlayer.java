package com.talneza.xiniuenglish.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;

/**
 * @ClassName:    MusicPlayer
 * @Description:  支持网络音乐播放的工具类
 */
public class MusicPlayer {

    /**
     * One player is shared by all calls and threads, which take turns on it (the methods are
     * synchronized). stopPlay releases it for good: the screen that owns it is closing, so later
     * plays do nothing.
     */
    private MediaPlayer mediaPlayer= new MediaPlayer();//创建一个MediaPlayer对象
    /**
     * True only after prepare and start have succeeded. startPlay, pausePlay and isPlaying do
     * nothing or return false until then.
     */
    private boolean isInitialized=false;//判断当前播放是否初始化状态
    private DownloadUtil downloadUtil=new DownloadUtil();
    private String path;

    /**
     * 播放音乐
     * @param url 播放文件链接
     */
    private synchronized void playMusic(String url){
        // After stopPlay nothing plays, and the file is kept for the next screen.
        if(mediaPlayer==null){
            return;
        }
        try {
            if(isPlaying()){
                pausePlay();
            }
            // reset returns the player to idle, so setDataSource is allowed whatever state it was
            // in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);

            mediaPlayer.prepare();//准备播放音乐

            mediaPlayer.start();//开始播放音乐

            isInitialized=true;//改变当前状态为已经初始化

            // Updated only after playback has started.
            path=url;
        } catch (Exception e) {
            e.printStackTrace();

            //删除文件
            if(url!=null){
                File file=new File(url);
                if(file.exists()){
                    file.delete();
                }
            }
        }
    }

    /**
     * 播放本地音乐
     * @param url 播放文件链接
     */
    public void playAudio(final String url){
        // Runs on a new thread because prepare blocks. Separate calls take turns on the shared
        // player.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(url==null||url.equals("")){
                    return;
                }
                playMusic(url);
            }
        }).start();
    }

    /**
     * 播放网络音乐
     * @param url 播放文件链接
     */
    public void playWebAudio(final Context context,final String url){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(url==null||url.equals("")){
                    return;
                }
                // May be null. playMusic then fails in setDataSource, and nothing is deleted.
                String path=downloadUtil.DownloadFileWithCache(context,url);
                playMusic(path);
            }
        }).start();
    }

    /**
     * 播放raw音乐
     * @param context context
     * @param music R.raw.music
     */
    public void playRawAudio(final Context context,final int music){
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (MusicPlayer.this) {
                    try {
                        AssetFileDescriptor file = context.getResources().openRawResourceFd(music);
                        if (file != null) {
                            // The descriptor can be closed once setDataSource has returned, and is
                            // closed as well when reset or setDataSource throws.
                            try {
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                            } finally {
                                file.close();
                            }
                            mediaPlayer.prepare();//准备播放音乐
                            mediaPlayer.start();//开始播放音乐
                            isInitialized = true;//改变当前状态为已经初始化
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public synchronized void startPlay(){
        if(isInitialized){
            mediaPlayer.start();
        }
    }

    public synchronized void pausePlay(){
        if(isInitialized&&mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
    }

    public synchronized void stopPlay(){
        try {
            if(isInitialized){
                // The flag is cleared first so later start, pause and isPlaying calls skip the
                // player.
                isInitialized=false;
                mediaPlayer.stop();
            }
            if(mediaPlayer!=null){
                mediaPlayer.release();//释放资源
                mediaPlayer=null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized boolean isPlaying(){
        if(isInitialized){
            return mediaPlayer.isPlaying();
        }else{
            return false;
        }
    }

    /**
     * 获取音频播放总时间
     * @param path 音频路径
     * @return 播放时间
     */
    public synchronized int getDuration(String path){
        try {
            if(isPlaying()){
                pausePlay();
            }
            // Uses the shared player, so any current audio is replaced and left prepared but not
            // started. Returns ms, or 0 on failure.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);

            mediaPlayer.prepare();//准备播放音乐

            return mediaPlayer.getDuration();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取mediaPlayer
     * @return mediaPlayer
     */
    public synchronized MediaPlayer getMediaPlayer(){
        return mediaPlayer;
    }

    /**
     * 获取播放路径
     * @return 播放路径
     */
    public String getPath() {
        return path;
    }
}

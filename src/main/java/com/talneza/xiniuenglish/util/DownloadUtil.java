package com.talneza.xiniuenglish.util;

import android.content.Context;
import android.os.Environment;

import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.service.BaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * @ClassName:    DownloadUtil
 * @Description:  下载工具类
 */

public class DownloadUtil {

    /**
     * 下载文件
     * @param url 地址
     * @return 文件路径
     */
    public String DownloadFileWithCache(Context context,String url){
        // A null result means no file: null url, missing session, failed download or any
        // exception.
        if(url==null){
            return null;
        }

        // The file this call made, deleted if the download then fails.
        File created=null;
        try {
            //外部缓存路径
            String pathDir= Environment.getExternalStorageDirectory()+context.getString(R.string.appDirectory);

            //设置路径
            int indexLastPoint=url.lastIndexOf("=");
            // Without "=" the whole url is used, with one the part after the last "=". "/audio/a.mp3"
            // gives folder pathDir+"/audio" and file pathDir+"/audio/a.mp3". A url with no "/"
            // throws in substring and ends in null.
            if(indexLastPoint==-1){
                indexLastPoint=0;
            }else{
                indexLastPoint+=1;
            }
            String dir=url.substring(indexLastPoint,url.lastIndexOf("/"));
            File fileDir=new File(pathDir+dir);
            //创建文件夹
            if(!fileDir.exists()){
                if(!fileDir.mkdirs()){
                    return null;
                }
            }

            String suffix=url.substring(indexLastPoint);
            String pathFile=pathDir+suffix;

            //创建一个文件
            File file=new File(pathFile);
            //文件存在则返回
            if(file.exists()){
                return pathFile;
            }

            //下载文件
            URL oUrl=new URL(context.getString(R.string.appIpUpload)+url);
            URLConnection conn=oUrl.openConnection();
            // 15 s each to connect and to read.
            conn.setConnectTimeout(15 * 1000);

            //读取超时
            conn.setReadTimeout(15 * 1000);

            //增加cookies
            ApplicationAttrs applicationAttrs =ApplicationAttrs.getInstance();
            String sessionId= applicationAttrs.getSessionId();
            // With no session nothing is downloaded. The exception is caught below and null is
            // returned.
            if(sessionId==null){
                throw new BaseException();
            }

            //模拟session
            conn.setRequestProperty("cookie", sessionId);

            // 连接 入参的地址
            conn.connect();

            //获取输入流
            InputStream inputStream = conn.getInputStream();

            //创建一个文件并返回文件路径
            if(file.createNewFile()){
                created=file;

                //创建一个新的文件流
                FileOutputStream fileOutputStream=new FileOutputStream(file);
                // Copies in 1 KB chunks until read returns no more bytes. Both streams are closed
                // even when the copy fails.
                try {
                    byte[] data=new byte[1024];
                    int len;
                    //读到字节数组中
                    while((len=inputStream.read(data))>0){
                        //写入到文件中
                        fileOutputStream.write(data,0,len);
                    }
                } finally {
                    fileOutputStream.close();
                    inputStream.close();
                }

                //返回文件路径
                return pathFile;
            }else{
                // createNewFile gives false if the file appeared after the exists check.
                inputStream.close();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A download cut short leaves no file that a later call would take for the cached one.
            if(created!=null){
                created.delete();
            }
            return null;
        }
    }
}

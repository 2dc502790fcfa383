package com.talneza.xiniuenglish.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * @ClassName:    ZipUtil
 * @Description:  压缩工具类
 */
public class ZipUtil {

    /**
     * 解压
     * @param filePath zip文件
     * @param descDir 解压到的目录
     */
    public boolean unZip(String filePath, String descDir) {
        //读取zip
        // The zip stream is closed on every return and exception.
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(filePath))) {
            ZipEntry zipEntry;
            // Trailing separator: "/a/out" becomes "/a/out/", so "/a/outx/f" fails the prefix
            // check.
            String descDirPath = new File(descDir).getCanonicalPath() + File.separator;

            String name;
            //循环对压缩包里的每一个文件进行解压
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                name = zipEntry.getName();

                if(zipEntry.isDirectory()){
                    //获取部件的文件夹名
                    name=name.substring(0,name.length()-1);
                    File folder = new File(descDir + File.separator + name);
                    //防止条目路径跳出解压目录
                    if (!folder.getCanonicalPath().startsWith(descDirPath)) {
                        return false;
                    }
                    // A folder already there, from earlier output or a file's entry before it, is fine.
                    if (!(folder.mkdirs()) && !folder.isDirectory()){
                        return false;
                    }
                }else{
                    File file=new File(descDir + File.separator + name);
                    //防止条目路径跳出解压目录
                    if (!file.getCanonicalPath().startsWith(descDirPath)) {
                        return false;
                    }

                    // 判断父路径是否存在
                    if (!file.getParentFile().exists()) {
                        // 不存在就创建一个目录
                        if (!file.getParentFile().mkdirs()) {
                            return false;
                        }
                    }

                    // A file from earlier output is written over.
                    if(!file.createNewFile() && !file.isFile()){
                        return false;
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    int temp;
                    byte[] bytes=new byte[1024];

                    // Returns -1 at the end of the current entry, so only this entry's bytes are
                    // copied. The file is closed even when the copy fails.
                    try {
                        while ((temp=zipInputStream.read(bytes))!=-1){
                            fileOutputStream.write(bytes, 0, temp);
                            fileOutputStream.flush();
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                }
            }

            zipInputStream.close();

            // True only after every entry was processed.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

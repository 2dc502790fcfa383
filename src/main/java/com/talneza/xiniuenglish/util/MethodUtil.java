/*
 * Gathers stateless helpers for the app. Three cooperating groups stand out. A device ID is built
 * from build properties and hashed by getMD5, then cached in the private "settings" preferences
 * file through the same getters and setters other code uses. Request signing comes from getToken,
 * which combines the clock, getRandom and getMD5; addToken copies its three parts into a parameter
 * map. For permissions, checkPermission prunes granted entries before a request, isPermission
 * reads the result, and showPermissionDialog may request the remaining list again. The class has
 * no fields, so any state lives in preferences or in the caller's lists.
 */
package com.talneza.xiniuenglish.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talneza.xiniuenglish.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @ClassName:    MethodUtil
 * @Description:  通用方法
 */
public class MethodUtil {

    /**
     * 获取唯一的设备号
     * @param context context
     * @return 设备ID
     */
    public String getDeviceID(Context context) {
        // Null only when no ID has been stored yet. After the first call stores one, every later
        // call returns that same string without rebuilding it.
        String deviceID=getSharedPreferencesParam(context,"deviceID");
        if(deviceID==null){
            // Every field is appended with a trailing comma in a fixed order. Changing any part or
            // the order changes the hash for new installs, while devices that already stored an ID
            // keep it.
            String baseInfo = "";

            //系统版本类
            baseInfo += Build.VERSION.CODENAME+ ","; //系统开发代号，一般使用REL代替
            baseInfo += Build.VERSION.INCREMENTAL+ ","; //系统源代码版本号
            baseInfo += Build.VERSION.RELEASE+ ","; //系统版本字符串
            baseInfo += Build.VERSION.SDK+ ","; //SDK版本
            baseInfo += Build.VERSION.SDK_INT+ ","; //SDK版本号

            //CPU指令集
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An empty ABI array still writes "unknown," so each list always fills a slot.
                if (Build.SUPPORTED_32_BIT_ABIS.length != 0) {
                    for(int i=0;i< Build.SUPPORTED_32_BIT_ABIS.length;i++){
                        baseInfo += Build.SUPPORTED_32_BIT_ABIS[i]+ ",";
                    }
                }else{
                    baseInfo += "unknown,";
                }

                if (Build.SUPPORTED_64_BIT_ABIS.length != 0) {
                    for(int i=0;i< Build.SUPPORTED_64_BIT_ABIS.length;i++){
                        baseInfo += Build.SUPPORTED_64_BIT_ABIS[i]+ ",";
                    }
                }else{
                    baseInfo += "unknown,";
                }

                if (Build.SUPPORTED_ABIS.length != 0) {
                    for(int i=0;i<Build.SUPPORTED_ABIS.length;i++){
                        baseInfo += Build.SUPPORTED_ABIS[i]+ ",";
                    }
                }else{
                    baseInfo += "unknown,";
                }
            }else{
                // Below Lollipop a single "unknown," stands in for all three ABI lists.
                baseInfo += "unknown,";
            }

            //安全补丁版本、基础系统版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                baseInfo += Build.VERSION.SECURITY_PATCH+ ","; //获取安全补丁版本
                baseInfo += Build.VERSION.BASE_OS+ ","; //基础系统版本
            }else{
                // Below M a single "unknown," replaces both the security patch and the base OS
                // fields.
                baseInfo += "unknown,";
            }

            //其他
            baseInfo += Build.TIME+ ",";//时间
            baseInfo += Build.SERIAL+ ",";//序列号
            baseInfo += Build.getRadioVersion()+ ",";//基带版本
            baseInfo += Build.BOOTLOADER+ ","; //引导程序版本

            //版本信息标识
            baseInfo += Build.FINGERPRINT+ ",";

            baseInfo += Build.HARDWARE+ ",";//硬件信息
            baseInfo += Build.BOARD+ ","; //指基板
            baseInfo += Build.BRAND+ ","; //指商标

            baseInfo += Build.CPU_ABI+ ",";
            baseInfo += Build.CPU_ABI2+ ",";

            baseInfo += Build.DEVICE+ ","; //指设备
            baseInfo += Build.HOST+ ","; //指Host
            baseInfo += Build.ID+ ","; // 修订版本的列表
            baseInfo += Build.MANUFACTURER+ ","; //指硬件制造商
            baseInfo += Build.MODEL+ ","; // 指最终用户可见的名称
            baseInfo += Build.PRODUCT+ ","; //指整体产品
            baseInfo += Build.TAGS+ ",";
            baseInfo += Build.TYPE+ ",";
            baseInfo += Build.USER+ ",";
            baseInfo += Build.DISPLAY+ ",";

            // A null result is appended as the text "null" by string concatenation.
            baseInfo += android.provider.Settings.System.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID) + ",";//系统ID

            // The app's token string is appended before hashing, so the same device yields a
            // different ID under a different token value.
            String deviceCode=baseInfo+context.getString(R.string.appToken);
            // getMD5 gives 32 uppercase hex characters, which are split at 8, 12, 16 and 20 into
            // groups of 8, 4, 4, 4 and 12.
            String MD5=getMD5(deviceCode,1);//转为大写

            //格式为：00000000-0000-0000-0000-000000000000
            deviceID =MD5.substring(0,8)+ "-"+MD5.substring(8,12)+ "-"+MD5.substring(12,16)+ "-"
                    +MD5.substring(16,20)+ "-"+MD5.substring(20);

            // The ID is stored under the key read above, so the next call takes the early return.
            setSharedPreferencesParam(context,"deviceID", deviceID);
        }
        return deviceID;
    }

    /**
     * 获取uid
     * @return uid
     */
    public String getUid(){
        //yyMMddHHmmssSSS
        //年，月，日，时，分，秒，毫秒
        SimpleDateFormat format=new SimpleDateFormat("yyMMddHHmmssSSS", Locale.getDefault());
        // The 15 date digits, formatted with the default locale, plus 5 random digits give a
        // 20-character string.
        return format.format(new Date())+getRandom(5);
    }


    /**
     * 获取min到max之间的随机数
     * @param min 最小值
     * @param max 最大值
     * @return 小于max的数字
     */
    private int getRandom(int min, int max){
        // Math.random is in [0, 1) and the cast truncates, so the result runs from min up to max -
        // 1. For example, 10000 and 99999 give 10000 to 99998.
        return (int)(min + (max - min) * Math.random());
    }

    /**
     * 获取指定位数的随机数
     * @param bit 位数
     * @return 随机数
     */
    private int getRandom(int bit){
        // Builds the bounds for a number with bit digits. For bit 5 the loop runs four times,
        // giving min 10000 and max 99999. For bit 1 or less it keeps 1 and 9, so the result is 1
        // to 8.
        int min=1;
        int max=9;
        for (int i=1;i<bit;i++){
            min*=10;
            max=max*10+9;
        }

        return getRandom(min,max);
    }

    /**
     * 获取时间戳、随机数、令牌
     * @param context context
     * @return 数组
     */
    public String[] getToken(Context context){
        // The timestamp is epoch milliseconds in decimal. The token is the uppercase MD5 of
        // timestamp, random and app token joined with no separator, so anyone holding the same
        // token string can recompute it from the first two values.
        String timestamp=System.currentTimeMillis()+"";
        String random=getRandom(10)+"";
        String token=getMD5(timestamp+random+context.getString(R.string.appToken), 1);
        return new String[]{timestamp,random,token};
    }

    /**
     * 给Map对象增加时间戳、随机数、令牌
     * @param context context
     * @param params map
     */
    public void addToken(Context context, Map<String,Object> params){
        // Existing entries under these three keys are overwritten, and the map must accept puts.
        String[] data=getToken(context);
        params.put("timestamp",data[0]);
        params.put("random",data[1]);
        params.put("token",data[2]);
    }

    /**
     * 将指定String进行MD5加密
     * @param string 加密字符串
     * @param isUpper 0代表小写，1代表大写
     * @return MD5值
     */
    private String getMD5(String string, int isUpper) {
        StringBuilder hexString = new StringBuilder();
        try {
            // Masking gives 0 to 255, and OR 0x100 forces three hex digits so substring(1, 3)
            // keeps two digits with a leading zero. For example, byte 0x0A becomes 0x10A, then
            // "10A", then "0A". If an exception occurs, whatever was built so far is returned. Any
            // isUpper other than 1 gives lowercase.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(string.getBytes("utf-8"));
            for (byte b : hash) {
                int i = (b & 0xFF) | 0x100;
                hexString.append(Integer.toHexString(i).toUpperCase(Locale.getDefault()).substring(1, 3));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(isUpper==1){
            return hexString.toString().toUpperCase(Locale.getDefault());
        }else{
            return hexString.toString().toLowerCase(Locale.getDefault());
        }
    }

    /**
     * 获取指定URL请求数据
     * @param urlString 请求
     * @return JSON格式
     */
    public String get(String urlString){
        // Lines are joined without line breaks. Any failure returns null, including an error
        // status, since getInputStream throws then. The connection is let go either way.
        HttpURLConnection conn=null;
        try {
            System.out.println("!!!1@@@"+urlString);


            URL url=new URL(urlString);
            conn=(HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30*1000);
            conn.setReadTimeout(30*1000);

            StringBuilder builder = new StringBuilder();
            // No charset is given, so the body is decoded with the platform default.
            BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String readLine;
            while((readLine=reader.readLine())!=null){
                builder.append(readLine);
            }

            System.out.println("!!!3@@@"+builder);

            reader.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if(conn!=null){
                conn.disconnect();
            }
        }
    }

    /**
     * 获取参数
     * @param context context
     * @param param 参数
     * @return 值
     */
    public String getSharedPreferencesParam(Context context,String param){
        // All preference helpers share the private "settings" file, so String and int values live
        // in one key space. Reading a key with the other type's getter throws ClassCastException.
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        return sharedPreferences.getString(param,null);
    }

    /**
     * 获取参数
     * @param context context
     * @param param 参数
     * @return 值
     */
    public int getSharedPreferencesParamInt(Context context,String param){
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        // Returns -1 when the key is absent, so a stored -1 cannot be told apart from a missing
        // one.
        return sharedPreferences.getInt(param,-1);
    }

    /**
     * 保存参数
     * @param context context
     * @param param 参数
     * @param value 值
     */
    public void setSharedPreferencesParam(Context context,String param, String value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(param,value);
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // straight after sees the new value.
        editor.apply();
    }

    /**
     * 保存参数
     * @param context context
     * @param param 参数
     * @param value 值
     */
    public void setSharedPreferencesParam(Context context,String param, int value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putInt(param,value);
        editor.apply();
    }

    /**
     * 检查权限
     * @param context context
     * @param permissionList 权限列表
     */
    public void checkPermission(Context context, List<String> permissionList) {
        // Granted entries are collected first and removed afterwards, because removing from
        // permissionList inside its own for-each would throw ConcurrentModificationException. The
        // caller's list is changed in place and keeps only ungranted permissions.
        List<String> tempList = new ArrayList<>();

        //判断授权情况
        for (String perm : permissionList) {
            if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED) {
                //已经同意某个权限的话，就将其从申请列表中剔除
                tempList.add(perm);
            }
        }

        for (String perm : tempList) {
            permissionList.remove(perm);
        }
    }

    /**
     * 一次性授权结果
     * @param activity activity
     * @param permissionList 权限列表
     * @param permissions 权限
     * @param grantResults 授权结果
     * @param requestCode 请求码
     * @return 是否授权成功
     */
    public boolean isPermission(Activity activity,List<String> permissionList,String[] permissions, int[] grantResults, int requestCode){
        // Empty result arrays count as not granted, and no dialog is shown.
        if(permissions.length==0||grantResults.length==0){
            return false;
        }

        // Results are walked in order. Each granted one is removed so that a request from the
        // dialog asks only for what is left. The walk stops at the first denial: for [granted,
        // denied, granted] only the first is removed, a dialog opens for the second, and the third
        // stays in the list.
        for(int i=0;i<grantResults.length;i++){
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                //没有授权
                showPermissionDialog(activity,permissionList,permissions[i],requestCode);
                return false;
            }else{
                permissionList.remove(permissions[i]);
            }
        }

        return true;
    }

    /**
     * 无权限弹出框
     * @param context context
     * @param permissionList 权限列表
     * @param permission 权限
     * @param permissionRequestCode 权限请求码
     */
    private void showPermissionDialog(final Activity context, final List<String> permissionList, String permission, final int permissionRequestCode){
        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.alertDialog).create();
        // The dialog cannot be cancelled, so the user has to press confirm.
        alertDialog.setCancelable(false);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.alert_dialog_warn);
            TextView titleText = window.findViewById(R.id.titleText);
            TextView confirmText = window.findViewById(R.id.confirmText);

            //显示文本
            if(ActivityCompat.shouldShowRequestPermissionRationale(context,permission)){
                //不是永久拒绝
                titleText.setText(R.string.appPermissionNoNormal);
                // The rationale check is true when a denial can still be asked again. Confirm then
                // requests the remaining list with the same request code, so the answer returns
                // through the activity's result callback, where isPermission can run again.
                confirmText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        ActivityCompat.requestPermissions(context, permissionList.toArray(new String[0]), permissionRequestCode);
                    }
                });
            }else{
                //永久拒绝
                titleText.setText(R.string.appPermissionNoNever);
                // With no rationale to show, confirm finishes the activity instead of asking
                // again.
                confirmText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        context.finish();
                    }
                });
            }
        }
    }

    /**
     * 格式化文件大小
     * @param size 大小
     * @return 文件大小字符串
     */
    public String formatFileSize(long size){
        String fileSizeString;
        // "#.00" always shows two decimals and needs no integer digit: 0 gives ".00B", 512 gives
        // "512.00B", and 1536 / 1024 gives "1.50KB". The thresholds are 1024, 1024² and 1024³, and
        // the decimal separator follows the default locale.
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        if (size < 1024) {
            //以B显示
            fileSizeString = decimalFormat.format((double) size) + "B";
        } else if (size < 1048576) {
            //B到KB
            fileSizeString = decimalFormat.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            //B到MB
            fileSizeString = decimalFormat.format((double) size / 1048576) + "MB";
        } else {
            //B到GB
            fileSizeString = decimalFormat.format((double) size / 1073741824) + "GB";
        }
        return fileSizeString;
    }
}

/*
 * Shows and edits the signed-in user's profile: avatar, nickname, sex, birthday, textbook and
 * phone, plus a logout. onCreate builds or restores the avatar file paths and asks for storage
 * permission. Once it is granted, permissionFinish creates the avatar folder and requests the
 * textbook list. Each server reply comes back to MyHandler on the main thread, tagged whatGet or
 * whatSave. A successful save replaces the shared UserInfo and redraws the views through
 * updateUserInfo, which onResume also calls. Avatar changes go camera or album, then crop, then
 * upload, and are linked by request codes in onActivityResult.
 */
package com.talneza.xiniuenglish.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.model.UserInfo;
import com.talneza.xiniuenglish.service.MainFileService;
import com.talneza.xiniuenglish.service.MainService;
import com.talneza.xiniuenglish.util.ApplicationAttrs;
import com.talneza.xiniuenglish.util.GlideApp;
import com.talneza.xiniuenglish.util.MethodUtil;
import com.talneza.xiniuenglish.weidget.LoadingDialog;
import com.talneza.xiniuenglish.weidget.SelectorDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SdCardPath")
public class MainUserActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Holds this activity. It is nulled in onDestroy, so callbacks that arrive after destruction
     * must not use it.
     */
    private Activity context;               //上下文
    private ImageView portraitImg;          //头像图片View
    private TextView nickText;              //昵称字符View
    private TextView sexText;               //性别字符View
    private TextView birthText;             //生日字符View
    private TextView textbookText;          //教材字符View
    private TextView telText;               //手机号字符View
    /**
     * Modal loading dialog shown while the textbook list is fetched. MyHandler dismisses it on
     * both success and failure.
     */
    private LoadingDialog dialog;           //取得教材列表加载对话框
    /**
     * Built on the looper of the thread that runs onCreate, which is the main thread, so replies
     * posted to it can touch views. It is nulled in onDestroy, and handleMessage uses that null as
     * its signal to ignore late replies.
     */
    private MyHandler myHandler;            //消息执行对象
    private MethodUtil methodUtil = new MethodUtil();   //方法工具对象
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell the camera,
     * album and crop results apart.
     */
    private final int CAMERA = 0x01;        //拍照
    private final int ALBUM = 0x02;         //相册
    private final int CUT = 0x03;           //剪裁
    private final int permissionRequestCode = 1;    //权限请求码
    /**
     * Per-user avatar folder on external storage. It must exist before the camera or crop can
     * write into it, and permissionFinish creates it.
     */
    private String dirPath;                 //图片所在文件夹路径
    /**
     * Target of the cropped 150x150 PNG. It is also the file uploaded when the crop returns.
     */
    private String filePath;                //图片路径
    /**
     * Where the camera writes the full photo before cropping. It is derived from filePath so both
     * files share one generated name.
     */
    private String cameraPath;              //拍照获得图片的路径
    /**
     * Starts empty. onCreate adds the storage permission, and after the check only entries still
     * present are requested. The same list is later handed to isPermission to judge the grant
     * result.
     */
    private List<String> permissionList = new ArrayList<>();    //缺少的权限列表
    /**
     * Fallback date for the picker when birthText does not hold a "yyyy-MM-dd" value. The month is
     * zero-based as DatePicker expects, so 0 means January. These fields are also compared against
     * picker changes to decide when to close and save.
     */
    private int lastYear = 2000;            //最后生日年份
    private int lastMonth = 0;              //最后生日月份
    private int lastDay = 1;                //最后生日日期
    /**
     * Two-level textbook tree built from the server reply. Each item is {id, name, arr2}, and arr2
     * lists that book's grades as {id, name}. SelectorDialog displays it.
     */
    private JSONArray arr1 = new JSONArray();    //数组
    /**
     * Positions in arr1 and its arr2 of the user's current grade. -1 means unknown, and then the
     * textbook dialog opens with no preset selection.
     */
    private int index1 = -1;                //一级选择序号
    private int index2 = -1;                //二级选择序号

    //子线程传递过来的返回值代码--通信控制代码
    private final int whatGet = 1;      //取得教材列表
    /**
     * Reply tag for every editUser request, whether sex, birthday, textbook or avatar. All share
     * one success path.
     */
    private final int whatSave = 2;     //保存数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //视图初始化
        setContentView(R.layout.activity_main_user);
        //状态栏颜色变化
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
        //变量初始化
        context = this;
        dialog = new LoadingDialog(context,false, null);
        // Example of the paths: a user id of 42 and a uid of "abc" give ".../face/42/abc.png" and
        // ".../face/42/abc_camera.png".
        myHandler = new MyHandler(Looper.myLooper());
        //根据savedInstanceState为空判断用户是否杀死程序
        if(savedInstanceState == null) {
            //设置图片路径
            dirPath = Environment.getExternalStorageDirectory() + getString(R.string.appDirectory) + "/face/" + ApplicationAttrs.getInstance().getUserInfo().getId() + "/";
            // A fresh uid per activity start gives each avatar upload its own file name.
            filePath = dirPath + methodUtil.getUid() + ".png";
            cameraPath = filePath.replace(".png", "_camera.png");
        } else {
            //取回路径超连接
            dirPath = savedInstanceState.getString("dirPath");
            // Restored paths must equal those used before recreation. If the camera wrote to
            // cameraPath while this activity was gone, onActivityResult must still find that file.
            // A newly generated uid would point elsewhere.
            filePath = savedInstanceState.getString("filePath");
            cameraPath = savedInstanceState.getString("cameraPath");
        }
        //视图变量初始化
        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        RelativeLayout portraitLayout = findViewById(R.id.portraitLayout);
        RelativeLayout nickLayout = findViewById(R.id.nickLayout);
        RelativeLayout sexLayout = findViewById(R.id.sexLayout);
        RelativeLayout birthLayout = findViewById(R.id.birthLayout);
        RelativeLayout textbookLayout = findViewById(R.id.textbookLayout);
        RelativeLayout passwordLayout = findViewById(R.id.passwordLayout);
        RelativeLayout telLayout = findViewById(R.id.telLayout);
        TextView exitText = findViewById(R.id.exitText);
        portraitImg = findViewById(R.id.portraitImg);
        nickText = findViewById(R.id.nickText);
        sexText = findViewById(R.id.sexText);
        birthText = findViewById(R.id.birthText);
        textbookText = findViewById(R.id.textbookText);
        telText = findViewById(R.id.telText);
        //视图配置
        returnImg.setOnClickListener(this);
        titleText.setText(R.string.activityMainUser);
        portraitLayout.setOnClickListener(this);
        nickLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        birthLayout.setOnClickListener(this);
        textbookLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        telLayout.setOnClickListener(this);
        exitText.setOnClickListener(this);
        //取得访问SDCard的权限
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Checks which permissions are already held. Only entries left in the list after this call
        // are requested. An empty list means everything is granted, and setup goes straight to
        // permissionFinish.
        methodUtil.checkPermission(context,permissionList);
        if(permissionList.size() > 0){
            ActivityCompat.requestPermissions(context,permissionList.toArray(new String[permissionList.size()]),permissionRequestCode);
        } else {
            permissionFinish();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Ends here when isPermission returns false, so permissionFinish never runs. In that case
        // the folder is not created and no textbook list is loaded.
        if(!methodUtil.isPermission(context,permissionList,permissions,grantResults,permissionRequestCode)){
            return;
        }
        permissionFinish();
    }

    /**
     * 权限获取完成后进行的操作
     */
    private void permissionFinish(){
        File file = new File(dirPath);
        // Succeeds when the folder already exists or can be created. A storage failure shows a
        // toast and closes the screen, because the camera and crop steps both write into this
        // folder.
        boolean isSuccess = file.exists() || file.mkdirs();
        if(!isSuccess) {
            Toast.makeText(context, R.string.appPermissionNoNormal, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        //取得教材列表
        dialog.show();
        MainService mainService = new MainService();
        // Passes no parameters. The reply reaches myHandler with what = whatGet.
        mainService.post(context,"/data/getAppGradeTextBookList",null,myHandler,whatGet);
    }
    @Override
    protected void onResume() {
        // Refreshes on every resume, so edits made in the nickname or verify screens opened from
        // here appear on return.
        super.onResume();
        //更新用户信息
        updateUserInfo();
    }

    /**
     * 更新用户信息
     */
    private void updateUserInfo(){
        UserInfo userInfo = ApplicationAttrs.getInstance().getUserInfo();
        nickText.setText(userInfo.getName());
        birthText.setText(userInfo.getBirthday());
        textbookText.setText(userInfo.getNowBookName());
        telText.setText(userInfo.getTel());
        // Only the values 1 and 2 set the text. Any other value leaves whatever sexText already
        // shows.
        if(userInfo.getSex() == 1) {
            sexText.setText(getString(R.string.appMale));
        } else if(userInfo.getSex() == 2) {
            sexText.setText(getString(R.string.appFemale));
        }
        // The stored head portrait is a path appended to the upload base URL. The session id is
        // sent as a Cookie header so the image request carries the login session. The picture is
        // drawn as a circle.
        if(userInfo.getHeadPortrait() != null) {
            GlideApp.with(context).load(new GlideUrl(getString(R.string.appIpUpload) + userInfo.getHeadPortrait(),new LazyHeaders.Builder().addHeader("Cookie", ApplicationAttrs.getInstance().getSessionId()).build())).circleCrop().into(portraitImg);
        } else {
            // With no uploaded picture, a default drawable stands in. Every sex value other than
            // 1, including unknown ones, gets the female drawable.
            if(userInfo.getSex() == 1) {
                portraitImg.setImageResource(R.drawable.activity_login_profile_male);
            } else {
                portraitImg.setImageResource(R.drawable.activity_login_profile_female);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.returnImg :
                finish();
                break;
            case R.id.portraitLayout :
                // Bottom sheet with camera, album and cancel choices. A tap on the outer layout or
                // on cancel closes it without action.
                final AlertDialog portraitDialog= new AlertDialog.Builder(context,R.style.alertDialog).create();
                portraitDialog.setCanceledOnTouchOutside(true);
                portraitDialog.show();
                Window portraitWindow = portraitDialog.getWindow();
                if(portraitWindow != null) {
                    portraitWindow.setContentView(R.layout.activity_main_user_dialog_portrait);
                    RelativeLayout dialogLayout = portraitWindow.findViewById(R.id.dialogLayout);
                    TextView photoText = portraitWindow.findViewById(R.id.photoText);
                    TextView albumText = portraitWindow.findViewById(R.id.albumText);
                    TextView cancelText = portraitWindow.findViewById(R.id.cancelText);
                    photoText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startPhoto();
                            portraitDialog.dismiss();
                        }
                    });
                    albumText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the system image picker. The chosen image's Uri comes back
                            // through onActivityResult with the ALBUM code and is then cropped.
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, ALBUM);
                            portraitDialog.dismiss();
                        }
                    });
                    dialogLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            portraitDialog.dismiss();
                        }
                    });
                    cancelText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            portraitDialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.nickLayout :
                startActivity(new Intent(context, MainUserNickActivity.class));
                break;
            case R.id.sexLayout :      //性别选择对话框
                // Builds the two options inline. Position 0 carries id 1 (male) and position 1
                // carries id 2 (female), matching the sex codes used by updateUserInfo.
                final SelectorDialog sexDialog = new SelectorDialog(context,JSON.parseArray("[{'id':1,name:'" + getString(R.string.appMale) + "'},{'id':2,name:'" + getString(R.string.appFemale) + "'}]"));
                sexDialog.show();
                // Preselects the row for the current sex. Any other value leaves the dialog's
                // default selection.
                if(ApplicationAttrs.getInstance().getUserInfo().getSex() == 1) {
                    sexDialog.setSelectedIndex(0,-1,-1);
                } else if(ApplicationAttrs.getInstance().getUserInfo().getSex() == 2) {
                    sexDialog.setSelectedIndex(1,-1,-1);
                }
                sexDialog.setOnSelectorListener(new SelectorDialog.OnSelectorListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onConfirmed(int selectedIndex1, int selectedIndex2, int selectedIndex3) {
                        // Turns the zero-based row into the server's sex code. Row 0 sends 1 and
                        // row 1 sends 2.
                        int id = selectedIndex1 + 1;
                        if (id == 1) {
                            sexText.setText(getString(R.string.appMale));
                        } else if (id == 2) {
                            sexText.setText(getString(R.string.appFemale));
                        }
                        //保存数据到服务器
                        Map<String,Object> map = new HashMap<>();
                        map.put("sex",id);
                        MainFileService fileService = new MainFileService();
                        fileService.post(context,"/data/user/editUser",null,map,myHandler,whatSave);
                        sexDialog.dismiss();
                    }
                    @Override
                    public void onCanceled() {
                        sexDialog.dismiss();
                    }
                });
                break;
            case R.id.birthLayout :
                final AlertDialog alertDialog = new AlertDialog.Builder(context,R.style.alertDialog).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                Window window = alertDialog.getWindow();
                if(window != null) {
                    window.setContentView(R.layout.alert_dialog_datepicker);
                    DatePicker datePicker = window.findViewById(R.id.datePicker);
                    // Parses the shown birthday, such as "2010-03-07", into 2010, 2 (zero-based
                    // March) and 7. Text without at least three dash-separated parts keeps the
                    // previous lastYear, lastMonth and lastDay.
                    String[] date = birthText.getText().toString().split("-");
                    if(date.length > 2) {
                        lastYear = Integer.parseInt(date[0]);
                        lastMonth = Integer.parseInt(date[1]) - 1;
                        lastDay = Integer.parseInt(date[2]);
                    }
                    datePicker.init(lastYear, lastMonth, lastDay, new DatePicker.OnDateChangedListener() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Writes the date as yyyy-MM-dd with zero padding. For example, 2010,
                            // month index 2 and day 7 become "2010-03-07", which is the same
                            // format parsed when the dialog opens.
                            int month = monthOfYear + 1;
                            birthText.setText(year + "-" + ((month < 10) ? "0"+month : month) + "-" + ((dayOfMonth < 10) ? "0"+dayOfMonth : dayOfMonth));
                            // A change of month or day closes the dialog and saves. When only the
                            // year changes, month and day still equal the last values, so the
                            // dialog stays open and nothing is sent yet. The user can then go on
                            // to pick the day.
                            if(lastMonth != monthOfYear || lastDay != dayOfMonth) {
                                alertDialog.dismiss();
                                //保存数据到服务器
                                Map<String,Object> map = new HashMap<>();
                                map.put("birthday",birthText.getText().toString());
                                MainFileService fileService = new MainFileService();
                                fileService.post(context,"/data/user/editUser",null,map,myHandler,whatSave);
                            } else {
                                lastMonth = monthOfYear;
                                lastDay = dayOfMonth;
                            }
                        }
                    });
                }
                break;
            case R.id.textbookLayout :      //教材选择对话框
                // The selector is built from arr1. If the list reply has not arrived, or failed,
                // this tree is empty.
                final SelectorDialog textbookDialog = new SelectorDialog(context,arr1);
                textbookDialog.show();
                // Preselects the user's current book and grade only when both indices were found
                // while building arr1.
                if(index1 > -1 && index2 > -1) {
                    textbookDialog.setSelectedIndex(index1, index2, -1);
                }
                textbookDialog.setOnSelectorListener(new SelectorDialog.OnSelectorListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onConfirmed(int selectedIndex1, int selectedIndex2, int selectedIndex3) {
                        // Stores the confirmed positions so the next opening of the dialog
                        // preselects them.
                        index1 = selectedIndex1;
                        index2 = selectedIndex2;
                        if(selectedIndex1 >= 0) {
                            JSONObject object = arr1.getJSONObject(selectedIndex1);
                            textbookText.setText(object.getString("name"));
                            // Choosing a textbook with no grade only updates the label, as in
                            // "Book A". A grade appends its name, as in "Book A Grade 3", and
                            // saves that grade's id as nowBookID. So the saved id is a grade id,
                            // not a book id.
                            if(selectedIndex2 >= 0) {
                                textbookText.setText(textbookText.getText().toString() + " " + object.getJSONArray("arr2").getJSONObject(selectedIndex2).getString("name"));

                                //保存数据到服务器
                                Map<String,Object> map = new HashMap<>();
                                map.put("nowBookID",arr1.getJSONObject(selectedIndex1).getJSONArray("arr2").getJSONObject(selectedIndex2).getString("id"));
                                MainFileService fileService = new MainFileService();
                                fileService.post(context,"/data/user/editUser",null,map,myHandler,whatSave);

                            }
                        }
                        textbookDialog.dismiss();
                    }
                    @Override
                    public void onCanceled() {
                        textbookDialog.dismiss();
                    }
                });
                break;
            case R.id.passwordLayout :    //进行密码变化向导向导
                // One verify screen serves both the password and phone flows. The "type" extra
                // tells it which one to run, and "title" gives its heading.
                Intent intent = new Intent(context, MainUserVerifyActivity.class);
                intent.putExtra("type","password");
                intent.putExtra("title",getString(R.string.activityMainUserPasswordVerify));
                startActivity(intent);
                break;
            case R.id.telLayout :           //进行手机号变化向导
                Intent telIntent = new Intent(context, MainUserVerifyActivity.class);
                telIntent.putExtra("type","tel");
                telIntent.putExtra("title",getString(R.string.activityMainUserTelVerify));
                startActivity(telIntent);
                break;
            case R.id.exitText :
                final AlertDialog exitDialog = new AlertDialog.Builder(context,R.style.alertDialog).create();
                // Cannot be dismissed by back or outside touch, so only the two buttons close it.
                exitDialog.setCancelable(false);
                exitDialog.show();
                Window exitWindow = exitDialog.getWindow();
                if(exitWindow != null) {
                    exitWindow.setContentView(R.layout.alert_dialog);
                    TextView titleText = exitWindow.findViewById(R.id.titleText);
                    titleText.setText(getString(R.string.activityMainUserExitHint));
                    exitWindow.findViewById(R.id.cancelText).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                        }
                    });
                    exitWindow.findViewById(R.id.confirmText).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the stored login type and phone so the next launch does not
                            // sign in automatically. It then opens the login screen before
                            // resetApp tears down the app state.
                            exitDialog.dismiss();
                            //重置登录方式变量
                            new MethodUtil().setSharedPreferencesParam(context,"loginType", -1);
                            //重置登录手机号变量
                            new MethodUtil().setSharedPreferencesParam(context,"loginTel",null);
                            //返回登录界面
                            MainUserActivity.this.context.startActivity(new Intent(MainUserActivity.this.context, LoginActivity.class));
                            //杀掉程序
                            ApplicationAttrs.getInstance().resetApp();
                        }
                    });
                }
                break;
            default :
                break;
        }
    }
    /**
     * Asks the camera to write its full-size photo to cameraPath. Below Android N a file Uri is
     * passed. From N on, a file Uri handed to another app throws FileUriExposedException, so a
     * FileProvider content Uri is used. The authority must match the provider declared in the
     * manifest.
     */
    private void startPhoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(new File(cameraPath));
        } else {
            uri = FileProvider.getUriForFile(context, "com.talneza.xiniuenglish.fileprovider", new File(cameraPath));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, CAMERA);
    }
    /**
     * Asks the system crop activity for a square 150x150 PNG written to filePath. With return-data
     * set to false the image is saved to that file and not returned inside the result Intent. The
     * read-grant flag lets the crop app open FileProvider content Uris from the camera step.
     */
    private void startCut(Uri uri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
        startActivityForResult(intent, CUT);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the generated paths so a recreated activity reuses them; see the restore branch in
        // onCreate.
        outState.putString("dirPath",dirPath);
        outState.putString("filePath",filePath);
        outState.putString("cameraPath",cameraPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving the current avatar unchanged.
        if(resultCode == RESULT_OK) {
            // The camera result's Intent may carry no data when EXTRA_OUTPUT was set, so the Uri
            // is rebuilt from cameraPath the same way startPhoto built it.
            if(requestCode == CAMERA) {
                Uri photoUri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    photoUri = Uri.fromFile(new File(cameraPath));
                } else {
                    photoUri = FileProvider.getUriForFile(context, "com.talneza.xiniuenglish.fileprovider",
                            new File(cameraPath));
                }
                startCut(photoUri);
            } else if(requestCode == ALBUM) {
                // The picker returns the chosen image's Uri in data. With no data, nothing is
                // cropped.
                if(data != null) {
                    startCut(data.getData());
                }
            } else if(requestCode == CUT) {
                //保存数据到服务器
                Map<String,Object> map = new HashMap<>();
                MainFileService fileService = new MainFileService();
                // This is the only editUser call that passes a file path. The cropped PNG at
                // filePath is posted with an empty field map, and the new head portrait comes back
                // in the user object of the reply.
                fileService.post(context,"/data/user/editUser",filePath,map,myHandler,whatSave);
            }
        }
    }

    /**
     * 消息执行类
     */
    private class MyHandler extends Handler{
        private MyHandler(Looper mainLooper) {
            super(mainLooper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // myHandler is nulled in onDestroy. A reply that arrives after the activity is
            // destroyed is dropped here, before it would touch nulled views or the dialog.
            if (myHandler == null) return;
            // A null obj is treated like a failed reply by both branches below.
            JSONObject jsonObject = (JSONObject) msg.obj;
            if(msg.what == whatGet) {       //取得教材列表
                // A state of 0 means success. Any other state, or a missing body, closes the
                // screen with a toast, since the textbook selector cannot work without this list.
                if(jsonObject != null && jsonObject.getIntValue("state") == 0) {
                    dialog.dismiss();
                    JSONArray textBookList = jsonObject.getJSONArray("textBookList");
                    // Maps each book's id and textName, and each grade's id and gradeName, into
                    // the id/name shape SelectorDialog reads.
                    for(int i = 0;i < textBookList.size();i ++ ) {
                        JSONObject textBook = textBookList.getJSONObject(i);
                        JSONObject item1 = new JSONObject();
                        item1.put("id",textBook.getString("id"));
                        item1.put("name",textBook.getString("textName"));
                        JSONArray arr2 = new JSONArray();
                        JSONArray gradeList = textBook.getJSONArray("wordHelperGradeNameList");
                        for(int j = 0;j < gradeList.size();j ++) {
                            JSONObject grade = gradeList.getJSONObject(j);
                            JSONObject item2 = new JSONObject();
                            item2.put("id",grade.getString("id"));
                            item2.put("name",grade.getString("gradeName"));
                            arr2.add(item2);
                            // Records where the user's current grade sits. For example, a
                            // nowBookID equal to the id of the first grade of the third book gives
                            // index1 = 2 and index2 = 0. If no id matches, both stay -1.
                            if(ApplicationAttrs.getInstance().getUserInfo().getNowBookID() != null && ApplicationAttrs.getInstance().getUserInfo().getNowBookID().equals(grade.getString("id"))) {
                                index1 = i;
                                index2 = j;
                            }
                        }
                        item1.put("arr2",arr2);
                        // Items are appended, not replaced, so arr1 grows with every whatGet reply
                        // handled.
                        arr1.add(item1);
                    }
                } else {
                    dialog.dismiss();
                    Toast.makeText(context,R.string.appToastFailed,Toast.LENGTH_LONG).show();
                    finish();
                }
            } else if(msg.what == whatSave) {       //保存数据
                if(jsonObject != null && jsonObject.getIntValue("state") == 0) {
                    // The reply's "user" object replaces the shared UserInfo, so every screen
                    // reading ApplicationAttrs sees the saved values.
                    ApplicationAttrs.getInstance().setUserInfo(jsonObject.getObject("user",UserInfo.class));
                    updateUserInfo();
                    JSONObject json = new JSONObject();
                    json.put("type","refresh");
                    // Broadcasts with action "MainActivity" and a JSON message of type "refresh",
                    // so a receiver registered for that action can reload its copy of the user.
                    Intent intent = new Intent("MainActivity");
                    intent.putExtra("msg", JSON.toJSONString(json));
                    sendBroadcast(intent);
                } else {
                    Toast.makeText(context,R.string.appToastFailed,Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 重置变量
     */
    @Override
    protected void onDestroy() {
        // Clears view and state references when the activity is destroyed. Nulling myHandler is
        // what makes MyHandler drop replies still in flight.
        context = null;
        portraitImg = null;
        nickText = null;
        sexText = null;
        birthText = null;
        textbookText = null;
        telText = null;
        dialog = null;
        myHandler = null;
        methodUtil = null;
        dirPath = null;
        filePath = null;
        cameraPath = null;
        permissionList = null;
        arr1 = null;
        super.onDestroy();
    }
}

/*
 * Collects a new user's profile (nickname, sex, birthday, textbook and grade, and an optional
 * portrait) and uploads it together with the portrait file. onCreate restores or builds the
 * portrait file paths and asks for external storage write permission. Once permission is settled,
 * permissionFinish creates the portrait directory and requests the textbook list, which MyHandler
 * turns into the two-level arr1 shown by the selector dialog. A portrait goes from camera or album
 * through the system crop screen into filePath, which is displayed and later sent on save. A
 * successful save reply stores the returned user and opens MainActivity.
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
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
public class LoginProfileActivity extends AppCompatActivity implements View.OnClickListener
{
    private Activity context;
    private LoadingDialog dialog;
    /**
     * Receives the replies of both server requests on the main looper; msg.what tells the list
     * reply (whatGet) from the save reply (whatSave).
     */
    private MyHandler myHandler;
    private MethodUtil methodUtil=new MethodUtil();

    private ImageView portraitImg;
    private EditText nickEdit;
    private ImageView maleImg;
    private ImageView femaleImg;
    private TextView maleText;
    private TextView femaleText;
    private TextView birthText;
    private TextView textbookText;

    /**
     * Set to 1 by the male image or label and to 2 by the female ones, and sent unchanged as the
     * "sex" field.
     */
    private int sex=1;
    /**
     * Starting date for the date picker; the month is zero-based as DatePicker expects, and all
     * three are overwritten from birthText once it holds a dash-separated date.
     */
    private int lastYear = 2000;
    private int lastMonth = 0;
    private int lastDay = 1;

    /**
     * Positions of the chosen textbook in arr1 and of the chosen grade in its arr2; -1 means
     * nothing is chosen, and saving is refused until both are 0 or more.
     */
    private int index1=-1;
    private int index2=-1;

    private final int whatGet=1;
    private final int whatSave=2;
    /**
     * Each entry is {id, name, arr2:[{id, name}, ...]}, built from the list reply; until that
     * reply arrives it is empty, so the selector has nothing to show.
     */
    private JSONArray arr1=new JSONArray();

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private final int CAMERA = 1;
    private final int ALBUM = 2;
    private final int CUT = 3;
    /**
     * dirPath is a per-user folder; filePath is the cropped image that is uploaded; cameraPath is
     * the raw camera shot. For example, if getUid returns "abc", filePath ends in "abc.png" and
     * cameraPath ends in "abc_camera.png".
     */
    private String dirPath;
    private String filePath;
    private String cameraPath;

    private final int permissionRequestCode =1;
    /**
     * Starts with the write permission; whatever is left in the list after checkPermission is what
     * gets requested.
     */
    private List<String> permissionList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_profile);
        StatusBarCompat.setStatusBarColor(this,ContextCompat.getColor(this,R.color.white));

        context=this;

        dialog=new LoadingDialog(context,false,null);

        myHandler=new MyHandler(Looper.myLooper());

        // On recreation the paths come back from the bundle written in onSaveInstanceState, so a
        // camera or crop result delivered to a new instance still reads and writes the same files.
        if (savedInstanceState==null)
        {
            // Needs the user info in ApplicationAttrs to be set already, since the user id is part
            // of the folder.
            dirPath= Environment.getExternalStorageDirectory()+getString(R.string.appDirectory)+"/face/"+ApplicationAttrs.getInstance().getUserInfo().getId()+"/";
            filePath=dirPath+methodUtil.getUid()+".png";
            cameraPath=filePath.replace(".png","_camera.png");
        }
        else
        {
            dirPath=savedInstanceState.getString("dirPath");
            filePath=savedInstanceState.getString("filePath");
            cameraPath=savedInstanceState.getString("cameraPath");
        }

        portraitImg=findViewById(R.id.portraitImg);
        nickEdit=findViewById(R.id.nickEdit);
        maleImg=findViewById(R.id.maleImg);
        maleText=findViewById(R.id.maleText);
        femaleImg=findViewById(R.id.femaleImg);
        femaleText=findViewById(R.id.femaleText);
        birthText=findViewById(R.id.birthText);
        textbookText=findViewById(R.id.textbookText);
        TextView btnText=findViewById(R.id.btnText);

        portraitImg.setOnClickListener(this);
        maleImg.setOnClickListener(this);
        maleText.setOnClickListener(this);
        femaleImg.setOnClickListener(this);
        femaleText.setOnClickListener(this);
        birthText.setOnClickListener(this);
        textbookText.setOnClickListener(this);
        btnText.setOnClickListener(this);

        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        methodUtil.checkPermission(context,permissionList);
        // A non-empty list means something still has to be granted; the flow then continues in
        // onRequestPermissionsResult instead of here.
        if (permissionList.size()>0)
        {
            ActivityCompat.requestPermissions(context,permissionList.toArray(new String[0]), permissionRequestCode);
        }
        else
        {
            permissionFinish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // When isPermission reports a failure the screen stays open without loading the textbook
        // list.
        if (!methodUtil.isPermission(context,permissionList,permissions,grantResults, permissionRequestCode))
        {
            return;
        }
        permissionFinish();
    }

    /**
     * The portrait folder must exist before the camera or crop screen can write into it; if it
     * cannot be made, the screen shows a message and closes. The loading dialog shown here is
     * dismissed by the whatGet reply.
     */
    private void permissionFinish()
    {
        File dirFile=new File(dirPath);
        if (!dirFile.exists())
        {
            if (!dirFile.mkdirs())
            {
                Toast.makeText(context,R.string.appPermissionNoNormal,Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        dialog.show();
        // No parameters are sent; the reply arrives in MyHandler with what set to whatGet.
        new MainService().post(context,"/data/getAppGradeTextBookList",null,myHandler,whatGet);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The image and the label of each sex share a branch, so tapping either one selects it
            // and swaps both highlight drawables and text colors.
            case R.id.maleImg:
            case R.id.maleText:
                sex=1;
                maleImg.setImageResource(R.drawable.activity_login_profile_male_hit);
                maleText.setTextColor(ContextCompat.getColor(context,R.color.c666666));
                femaleImg.setImageResource(R.drawable.activity_login_profile_female);
                femaleText.setTextColor(ContextCompat.getColor(context,R.color.cccccc));
                break;
            case R.id.femaleImg:
            case R.id.femaleText:
                sex=2;
                maleImg.setImageResource(R.drawable.activity_login_profile_male);
                maleText.setTextColor(ContextCompat.getColor(context,R.color.cccccc));
                femaleImg.setImageResource(R.drawable.activity_login_profile_female_hit);
                femaleText.setTextColor(ContextCompat.getColor(context,R.color.c666666));
                break;
            case R.id.birthText:
                final AlertDialog dateDialog = new AlertDialog.Builder(context,R.style.alertDialog).create();
                dateDialog.setCanceledOnTouchOutside(true);
                dateDialog.show();
                Window windowDate=dateDialog.getWindow();
                if (windowDate!=null)
                {
                    windowDate.setContentView(R.layout.alert_dialog_datepicker);
                    DatePicker datePicker=windowDate.findViewById(R.id.datePicker);
                    String birthday=birthText.getText().toString();
                    // Only text with at least three dash-separated parts is parsed, for example
                    // "2009-03-05" gives 2009, 2 and 5; any other text leaves the picker at the
                    // last values.
                    String[] strArr = birthday.split("-");
                    if (strArr.length > 2) {
                        lastYear = Integer.parseInt(strArr[0]);
                        lastMonth = Integer.parseInt(strArr[1]) - 1;
                        lastDay = Integer.parseInt(strArr[2]);
                    }
                    datePicker.init(lastYear, lastMonth, lastDay, new DatePicker.OnDateChangedListener() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onDateChanged(DatePicker view, int currentYear, int currentMonth, int currentDay)
                        {
                            birthText.setTextColor(ContextCompat.getColor(context,R.color.c666666));
                            // Pads month and day to two digits: year 2009, month index 2 and day 5
                            // give "2009-03-05", the form that the parsing above reads back.
                            birthText.setText(currentYear+"-"+(currentMonth+1<10?"0"+(currentMonth+1):(currentMonth+1))+"-"+(currentDay<10?"0"+currentDay:currentDay));
                            // If month and day still equal the opening values, only the year
                            // moved, so the dialog stays open for more picking; a change of month
                            // or day closes it.
                            if (lastMonth == currentMonth && lastDay == currentDay) {
                                lastMonth = currentMonth;
                                lastDay = currentDay;
                                return;
                            }
                            dateDialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.textbookText:
                // The selector shows arr1 as textbook and grade wheels; a previous choice is
                // restored only when both indices are set, and -1 is passed for the unused third
                // level.
                final SelectorDialog textbookDialog=new SelectorDialog(context,arr1);
                textbookDialog.show();
                if (index1>-1 && index2>-1)
                {
                    textbookDialog.setSelectedIndex(index1,index2,-1);
                }
                textbookDialog.setOnSelectorListener(new SelectorDialog.OnSelectorListener()
                {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onConfirmed(int index1, int index2, int index3)
                    {
                        // The indices are stored even when negative, and a negative value makes
                        // the save button refuse.
                        LoginProfileActivity.this.index1=index1;
                        LoginProfileActivity.this.index2=index2;
                        if (index1>=0)
                        {
                            JSONObject item1=arr1.getJSONObject(index1);
                            textbookText.setText(item1.getString("name"));
                            if (index2>=0)
                            {
                                // The shown text becomes the textbook name, a space, and the grade
                                // name.
                                textbookText.setText(textbookText.getText().toString()+" "+item1.getJSONArray("arr2").getJSONObject(index2).getString("name"));
                            }
                            textbookText.setTextColor(ContextCompat.getColor(context,R.color.c666666));
                        }
                        textbookDialog.dismiss();
                    }

                    @Override
                    public void onCanceled()
                    {
                        textbookDialog.dismiss();
                    }
                });
                break;
            case R.id.portraitImg:
                // Offers camera, album or cancel; tapping the outer layout also closes the dialog.
                final AlertDialog portraitDialog = new AlertDialog.Builder(context,R.style.alertDialog).create();
                portraitDialog.setCanceledOnTouchOutside(true);
                portraitDialog.show();
                Window windowPortrait=portraitDialog.getWindow();
                if (windowPortrait!=null)
                {
                    windowPortrait.setContentView(R.layout.activity_main_user_dialog_portrait);
                    RelativeLayout dialogLayout=windowPortrait.findViewById(R.id.dialogLayout);
                    TextView photoText=windowPortrait.findViewById(R.id.photoText);
                    TextView albumText=windowPortrait.findViewById(R.id.albumText);
                    TextView cancelText=windowPortrait.findViewById(R.id.cancelText);
                    photoText.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            startPhoto();
                            portraitDialog.dismiss();
                        }
                    });
                    albumText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // The picked image comes back in onActivityResult under ALBUM and goes
                            // to the crop step.
                            Intent intentCut = new Intent(Intent.ACTION_PICK, null);
                            intentCut.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intentCut, ALBUM);
                            portraitDialog.dismiss();
                        }
                    });
                    dialogLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            portraitDialog.dismiss();
                        }
                    });
                    cancelText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            portraitDialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.btnText:
                // Three checks run in order, and each shows its own message and stops: a non-empty
                // nickname, a chosen birthday, and a chosen textbook and grade.
                if (nickEdit.getText().toString().trim().equals(""))
                {
                    Toast.makeText(context,R.string.activityLoginProfileNick,Toast.LENGTH_LONG).show();
                    return;
                }
                // An unset birthday is detected by the label still equalling the hint string.
                if (birthText.getText().toString().trim().equals(getString(R.string.activityLoginProfileBirthHint)))
                {
                    Toast.makeText(context,R.string.activityLoginProfileBirthHint,Toast.LENGTH_LONG).show();
                    return;
                }
                if (index1<0 || index2<0)
                {
                    Toast.makeText(context,R.string.activityLoginProfileTextbookHint,Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.show();
                Map<String,Object> map=new HashMap<>();
                map.put("name",nickEdit.getText().toString().trim());
                map.put("sex",sex);
                map.put("birthday",birthText.getText().toString());
                // The id sent as nowBookID is the grade entry's id from arr2, not the textbook's
                // id.
                JSONObject item2=arr1.getJSONObject(index1).getJSONArray("arr2").getJSONObject(index2);
                map.put("nowBookID",item2.getString("id"));
                map.put("nowBookType",1);
                // The form fields travel with filePath in one request; the reply arrives in
                // MyHandler with what set to whatSave.
                new MainFileService().post(context,"/data/user/editUser",filePath,map,myHandler,whatSave);
                break;
        }
    }

    private void startPhoto()
    {
        Uri contentUri;
        // From Android N on, file URIs handed to another app throw FileUriExposedException, so a
        // FileProvider content URI is used; its authority string must match the provider declared
        // for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            contentUri = FileProvider.getUriForFile(context,"com.talneza.xiniuenglish.fileprovider", new File(cameraPath));
        }
        else
        {
            contentUri = Uri.fromFile(new File(cameraPath));
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to cameraPath instead of returning a
        // thumbnail.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        startActivityForResult(cameraIntent, CAMERA);
    }

    private void startCut(Uri uri)
    {
        Intent intentCut = new Intent("com.android.camera.action.CROP");
        intentCut.setDataAndType(uri, "image/*");
        // The read grant lets the crop app open a content URI from the FileProvider or the album.
        intentCut.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Asks for a square crop scaled to 150 by 150 and saved as PNG into filePath.
        intentCut.putExtra("crop", "true");
        intentCut.putExtra("aspectX", 1);
        intentCut.putExtra("aspectY", 1);
        intentCut.putExtra("outputX", 150);
        intentCut.putExtra("outputY", 150);
        intentCut.putExtra("scale", true);
        // With return-data false the result is read from filePath rather than from the returned
        // intent.
        intentCut.putExtra("return-data", false);
        intentCut.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intentCut.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
        startActivityForResult(intentCut, CUT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Keeps the paths across recreation while the camera or crop screen is in front.
        outState.putString("dirPath",dirPath);
        outState.putString("filePath",filePath);
        outState.putString("cameraPath",cameraPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are ignored, and the portrait shown stays as it was.
        if (resultCode==RESULT_OK)
        {
            if (requestCode==CAMERA)
            {
                Uri uri;
                // The camera result carries no URI of the file, so it is rebuilt the same way as
                // in startPhoto.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    uri = FileProvider.getUriForFile(context,"com.talneza.xiniuenglish.fileprovider",new File(cameraPath));
                }
                else
                {
                    uri = Uri.fromFile(new File(cameraPath));
                }
                startCut(uri);
            }
            else if (requestCode==ALBUM)
            {
                // Without returned data there is no picked image, and nothing happens.
                if (data!=null)
                {
                    startCut(data.getData());
                }
            }
            else if (requestCode==CUT)
            {
                // Shows the cropped file as a circle; the same file is what the save request
                // uploads.
                GlideApp.with(context).load(filePath).circleCrop().into(portraitImg);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Fields are nulled and pending handler messages removed, so a reply that is still queued
        // does not run against cleared views.
        context=null;
        dialog=null;
        myHandler.removeCallbacksAndMessages(null);
        myHandler=null;
        methodUtil=null;

        portraitImg=null;
        nickEdit=null;
        maleImg=null;
        femaleImg=null;
        maleText=null;
        femaleText=null;
        birthText=null;
        textbookText=null;

        arr1=null;

        dirPath=null;
        filePath=null;
        cameraPath=null;

        permissionList=null;

        super.onDestroy();
    }

    private class MyHandler extends Handler
    {
        MyHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // myHandler is null only after onDestroy, so a late reply is dropped.
            if (myHandler==null){return;}
            JSONObject data=(JSONObject)msg.obj;
            if (msg.what==whatGet)
            {
                // A failed list is told, as in the whatSave branch, and leaves the wheels empty.
                dialog.dismiss();
                if (data==null || data.getIntValue("state")!=0)
                {
                    Toast.makeText(context,R.string.appToastFailed,Toast.LENGTH_LONG).show();
                    return;
                }
                // Maps textName to name and wordHelperGradeNameList to arr2, with each grade's
                // gradeName becoming name; this is the shape the selector and the save step read.
                JSONArray textBookList=data.getJSONArray("textBookList");
                JSONObject item,r1;
                JSONArray arr2,gradeList;
                JSONObject r2;
                for (int i=0;i<textBookList.size();i++)
                {
                    item=textBookList.getJSONObject(i);
                    r1=new JSONObject();
                    r1.put("id",item.getString("id"));
                    r1.put("name",item.getString("textName"));
                    arr2=new JSONArray();
                    gradeList=item.getJSONArray("wordHelperGradeNameList");
                    for (int j=0;j<gradeList.size();j++)
                    {
                        item=gradeList.getJSONObject(j);
                        r2=new JSONObject();
                        r2.put("id",item.getString("id"));
                        r2.put("name",item.getString("gradeName"));
                        arr2.add(r2);
                    }
                    r1.put("arr2",arr2);
                    arr1.add(r1);
                }
            }
            else if (msg.what==whatSave)
            {
                dialog.dismiss();
                if (data!=null && data.getIntValue("state")==0)
                {
                    // The user returned by the server replaces the stored one before MainActivity
                    // opens, and finish keeps this screen out of the back stack.
                    ApplicationAttrs.getInstance().setUserInfo(data.getObject("user", UserInfo.class));
                    startActivity(new Intent(context,MainActivity.class));
                    finish();
                }
                else
                {
                    Toast.makeText(context,R.string.appToastFailed,Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

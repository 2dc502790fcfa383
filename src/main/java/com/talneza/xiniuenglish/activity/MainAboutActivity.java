/*
 * Shows the about screen: a title bar whose return icon closes it, and a line built from a string
 * format filled with the app's version name.
 */
package com.talneza.xiniuenglish.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;

public class MainAboutActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_about);
        StatusBarCompat.setStatusBarColor(this,ContextCompat.getColor(this,R.color.mainColor));

        ImageView returnImg=findViewById(R.id.returnImg);
        TextView titleText=findViewById(R.id.titleText);
        returnImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        titleText.setText(R.string.activityMainLeftAbout);

        TextView nameText=findViewById(R.id.nameText);

        try
        {
            // Reads this app's own package info with no extra flags; if that fails, the stack
            // trace is printed and nameText keeps its layout text.
            PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(),0);
            nameText.setText(String.format(getString(R.string.activityMainAboutName),pi.versionName));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

/*
 * Shows a full-width dialog pinned to the bottom of the screen, with up to three cascading
 * WheelView columns built from one JSON tree: each element of arr1 may hold an "arr2" array, and
 * each element of that may hold an "arr3" array. Choosing a row in one column reloads the columns
 * below it from the chosen node. Those columns reset to their first item, or are hidden when the
 * node has no children. The three index fields hold the shared selection state, with -1 meaning no
 * choice at that level, and the confirm button reports them through OnSelectorListener. Column
 * widths are recomputed from the number of visible columns after show() and after each selection
 * in the first two columns.
 */
package com.talneza.xiniuenglish.weidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.util.DisplayUtil;

/**
 * Acts as its own click listener for the cancel and confirm texts.
 */
public class SelectorDialog extends Dialog implements View.OnClickListener {

    /**
     * Used for colour lookups and to read the screen size; changeWidth casts it to Activity
     * without checking, and show checks first.
     */
    private Context context;
    /**
     * Root of the tree; it is never replaced after construction, so every listener walks down from
     * here again using the stored indices.
     */
    private JSONArray arr1;
    private WheelView wheelView1;
    private WheelView wheelView2;
    private WheelView wheelView3;

    private OnSelectorListener listener;
    private DisplayUtil displayUtil=new DisplayUtil();

    /**
     * Selected position in each column, or -1 when that column has no items; confirm passes these
     * three values on as they stand.
     */
    private int index1=-1,index2=-1,index3=-1;

    public SelectorDialog(Context context,JSONArray arr1) {
        super(context, R.style.alertDialogSelector);
        if(getWindow()!=null)  {
            getWindow().setGravity(Gravity.BOTTOM);
        }
        this.context=context;
        this.arr1=arr1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog_selector);

        TextView cancelText=findViewById(R.id.cancelText);
        TextView confirmText=findViewById(R.id.confirmText);
        cancelText.setOnClickListener(this);
        confirmText.setOnClickListener(this);


        // The three wheels are styled identically, so a change to one block usually belongs in all
        // three.
        wheelView1=findViewById(R.id.wheelView1);
        wheelView1.setTextSize(16);
        wheelView1.setLineSpaceMultiplier(3);
        wheelView1.setCycleDisable(true);
        wheelView1.setVisibleItemCount(9);
        wheelView1.setTextColor(ContextCompat.getColor(context, R.color.c666666));
        wheelView1.setDividerColor(ContextCompat.getColor(context,R.color.eeeeee));

        wheelView2=findViewById(R.id.wheelView2);
        wheelView2.setTextSize(16);
        wheelView2.setLineSpaceMultiplier(3);
        wheelView2.setCycleDisable(true);
        wheelView2.setVisibleItemCount(9);
        wheelView2.setTextColor(ContextCompat.getColor(context, R.color.c666666));
        wheelView2.setDividerColor(ContextCompat.getColor(context,R.color.eeeeee));

        wheelView3=findViewById(R.id.wheelView3);
        wheelView3.setTextSize(16);
        wheelView3.setLineSpaceMultiplier(3);
        wheelView3.setCycleDisable(true);
        wheelView3.setVisibleItemCount(9);
        wheelView3.setTextColor(ContextCompat.getColor(context, R.color.c666666));
        wheelView3.setDividerColor(ContextCompat.getColor(context,R.color.eeeeee));


        System.out.println((arr1!=null ? arr1.size() : 0)+"!!!!!!!!!!!!!!!!!!!!");
        // With a non-empty root, each level selects index 0 and reads the next level from that
        // first node. A missing or empty child array hides that wheel and every wheel below it,
        // and their indices stay at -1.
        if(arr1!=null && arr1.size()>0){

            //第一个
            index1=0;
            wheelView1.setItems(arr1);
            wheelView1.setSelectedIndex(0);
            wheelView1.setVisibility(View.VISIBLE);

            //第二个
            JSONArray arr2=arr1.getJSONObject(0).getJSONArray("arr2");
            if(arr2!=null && arr2.size()>0){

                index2=0;
                wheelView2.setItems(arr2);
                wheelView2.setSelectedIndex(0);
                wheelView2.setVisibility(View.VISIBLE);

                //第三个
                JSONArray arr3=arr2.getJSONObject(0).getJSONArray("arr3");
                if(arr3!=null && arr3.size()>0){
                    index3=0;
                    wheelView3.setItems(arr3);
                    wheelView3.setSelectedIndex(0);
                    wheelView3.setVisibility(View.VISIBLE);
                }else{
                    wheelView3.setVisibility(View.GONE);
                }
            }else{
                wheelView2.setVisibility(View.GONE);
                wheelView3.setVisibility(View.GONE);
            }
        }else{
            wheelView1.setVisibility(View.GONE);
            wheelView2.setVisibility(View.GONE);
            wheelView3.setVisibility(View.GONE);
        }

        // Re-selecting the same row is ignored, so the lower columns keep their positions; only a
        // real change resets wheels 2 and 3. Example: moving from row 0 to row 2 loads
        // arr1[2].arr2 into wheel 2 at index 0, then loads the "arr3" of that array's first
        // element into wheel 3.
        wheelView1.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onSelected(int index) {
                if(index1!=index){
                    index1=index;

                    //第二个
                    JSONArray arr2=SelectorDialog.this.arr1.getJSONObject(index1).getJSONArray("arr2");
                    if(arr2!=null && arr2.size()>0){

                        index2=0;
                        wheelView2.setItems(arr2);
                        wheelView2.setSelectedIndex(0);
                        wheelView2.setVisibility(View.VISIBLE);

                        //第三个
                        JSONArray arr3=arr2.getJSONObject(0).getJSONArray("arr3");
                        if(arr3!=null && arr3.size()>0){
                            index3=0;
                            wheelView3.setItems(arr3);
                            wheelView3.setSelectedIndex(0);
                            wheelView3.setVisibility(View.VISIBLE);
                        }else{
                            index3=-1;
                            wheelView3.setItems(new JSONArray());
                            wheelView3.setVisibility(View.GONE);
                        }
                    }else{
                        index2=-1;
                        index3=-1;
                        wheelView2.setItems(new JSONArray());
                        wheelView2.setVisibility(View.GONE);
                        wheelView3.setVisibility(View.GONE);
                    }
                }

                // Called after every selection, changed or not, so the widths follow the current
                // set of shown columns.
                changeWidth();
            }
        });

        wheelView2.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onSelected(int index) {
                if(index2!=index){
                    index2=index;

                    //第三个
                    JSONArray arr3=SelectorDialog.this.arr1.getJSONObject(index1).getJSONArray("arr2").getJSONObject(index2).getJSONArray("arr3");
                    if(arr3!=null && arr3.size()>0){
                        index3=0;
                        wheelView3.setItems(arr3);
                        wheelView3.setSelectedIndex(0);
                        wheelView3.setVisibility(View.VISIBLE);
                    }else{
                        index3=-1;
                        wheelView3.setItems(new JSONArray());
                        wheelView3.setVisibility(View.GONE);
                    }
                }

                changeWidth();
            }
        });


        wheelView3.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onSelected(int index) {
                // Last level: only the position is recorded, because no other column or width
                // depends on it.
                if(index3!=index){
                    index3=index;
                }
            }
        });
    }


    /**
     * Splits the first value from getDisplayWindow evenly among the wheels currently shown. For
     * example, 1080 with two visible wheels gives each 540. All three get the same width, hidden
     * ones included. isShown is false until the dialog window is visible, so this is only
     * meaningful after show().
     */
    private void changeWidth(){
        int num=0;

        if(wheelView1.isShown()){
            num=1;
        }

        if(wheelView2.isShown()){
            num++;
        }

        if(wheelView3.isShown()){
            num++;
        }

        // Requires the dialog's context to be an Activity, since the cast here is unconditional.
        int[] arr= displayUtil.getDisplayWindow((Activity)context);

        // With no wheel shown, widths fall back to thirds, which also avoids dividing by zero.
        if(num>0){
            wheelView1.setLayoutParams(new LinearLayout.LayoutParams(arr[0]/num, LinearLayout.LayoutParams.WRAP_CONTENT));
            wheelView2.setLayoutParams(new LinearLayout.LayoutParams(arr[0]/num, LinearLayout.LayoutParams.WRAP_CONTENT));
            wheelView3.setLayoutParams(new LinearLayout.LayoutParams(arr[0]/num, LinearLayout.LayoutParams.WRAP_CONTENT));
        }else{
            wheelView1.setLayoutParams(new LinearLayout.LayoutParams(arr[0]/3, LinearLayout.LayoutParams.WRAP_CONTENT));
            wheelView2.setLayoutParams(new LinearLayout.LayoutParams(arr[0]/3, LinearLayout.LayoutParams.WRAP_CONTENT));
            wheelView3.setLayoutParams(new LinearLayout.LayoutParams(arr[0]/3, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }


    /**
     * Restores a selection, such as values from an earlier onConfirmed. The indices are stored as
     * given before any check, so a -1 at one level hides that wheel and every deeper one. Each
     * non-negative index must lie within its array, because getJSONObject is called with it. The
     * wheels exist only after onCreate, so call this once the dialog has been shown. Widths are
     * not recomputed here.
     */
    public void setSelectedIndex(int index1,int index2,int index3){

        this.index1 = index1;
        this.index2 = index2;
        this.index3 = index3;

        //第一个
        if(arr1!=null && arr1.size()>0 && index1>-1){
            wheelView1.setItems(arr1);
            wheelView1.setSelectedIndex(index1);
            wheelView1.setVisibility(View.VISIBLE);

            //第二个
            JSONArray arr2=arr1.getJSONObject(index1).getJSONArray("arr2");
            if(arr2!=null && arr2.size()>0 && index2>-1){
                wheelView2.setItems(arr2);
                wheelView2.setSelectedIndex(index2);
                wheelView2.setVisibility(View.VISIBLE);

                //第三个
                JSONArray arr3=arr2.getJSONObject(index2).getJSONArray("arr3");
                if(arr3!=null && arr3.size()>0 && index3>-1){
                    wheelView3.setItems(arr3);
                    wheelView3.setSelectedIndex(index3);
                    wheelView3.setVisibility(View.VISIBLE);
                }else{
                    wheelView3.setVisibility(View.GONE);
                }
            }else{
                wheelView2.setVisibility(View.GONE);
                wheelView3.setVisibility(View.GONE);
            }
        }else{
            wheelView1.setVisibility(View.GONE);
            wheelView2.setVisibility(View.GONE);
            wheelView3.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancelText:
                if(listener!=null){
                    listener.onCanceled();
                }
                break;

            case R.id.confirmText:
                if(listener!=null){
                    listener.onConfirmed(index1,index2,index3);
                }
                break;
        }
    }

    public void setOnSelectorListener(OnSelectorListener listener){
        this.listener=listener;
    }

    @Override
    public void show() {
        // super.show() runs onCreate on first display, so the wheels exist before changeWidth
        // below uses them.
        super.show();

        if (context instanceof Activity) {
            Display d = ((Activity) context).getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
            if(getWindow()!=null){
                android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
                // Sets the dialog window to the display width, matching the total that changeWidth
                // divides among the columns.
                p.width=d.getWidth();
                getWindow().setAttributes(p);
            }
        }

        changeWidth();
    }

    /**
     * onConfirmed receives the three stored indices, with -1 at any level that has no items.
     */
    public interface OnSelectorListener {
        void onCanceled();
        void onConfirmed(int index1,int index2,int index3);
    }
}

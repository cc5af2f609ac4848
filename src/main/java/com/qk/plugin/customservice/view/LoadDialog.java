/*
 * Shows a loading indicator as one dialog shared through static fields. showDialog builds the
 * dialog the first time it is called for a Context and shows it again on later calls with the same
 * Context. cancelDialog dismisses it and clears the static references to the dialog, its Context
 * and its layout. The constructor lays out a square panel that holds either the shared mView or a
 * ProgressBar.
 */
package com.qk.plugin.customservice.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.qk.plugin.customservice.utils.QKResourceUtil;

public class LoadDialog extends Dialog {
	static Context mContext;
	static View mView;
	static String mMsg="加载中";
	/**
	 * Sizes are in dp; the padding is mSize/8, which is 10 dp at the default 80.
	 */
	static int mSize=80;//宽度和高度
	static LoadDialog dialog;
	static LinearLayout linearLayout;
	public LoadDialog(Context context) {
		super(context);
		Window window = getWindow();
		// With a transparent background and no dimming, only the panel shows over the screen.
		window.setBackgroundDrawableResource(android.R.color.transparent);
		
		window.setDimAmount(0);
		
		linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER);
		    linearLayout.setOrientation(LinearLayout.VERTICAL);
		    linearLayout.setPadding(dip2px(context, mSize/8), dip2px(context, mSize/8), dip2px(context, mSize/8), dip2px(context, mSize/8));
		    ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(dip2px(context, mSize),dip2px(context, mSize));
		    linearLayout.setLayoutParams(llp);
		    
			ViewGroup.LayoutParams llpc = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			if(mView==null){
				ProgressBar progressBar = new ProgressBar(context);
				progressBar.setLayoutParams(llpc);
                progressBar.setPadding(dip2px(context,10), dip2px(context,10), dip2px(context, 10), dip2px(context, 10));
                // The spinner uses the drawable id that QKResourceUtil gives for
                // "qk_cs_progressbar".
                progressBar.setIndeterminateDrawable(context.getResources().getDrawable(QKResourceUtil.getDrawableId(context, "qk_cs_progressbar")));
                linearLayout.addView(progressBar);
			}else {
				mView.setLayoutParams(llpc);
				linearLayout.addView(mView);
			}
			onBackPressed();
			
			setContentView(linearLayout);
			
			setCanceledOnTouchOutside(false);
	}
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 1.75 is
		// 17.5 + 0.5, which gives 18 px.
		return (int) (dpValue * scale + 0.5f);
	}
	public static void cancelDialog(){
		if (dialog!=null&&dialog.isShowing()) {
			dialog.dismiss();
		}
		// The static references are cleared even when the dialog was not showing, so the old
		// Context is no longer held.
		dialog=null;
		mContext=null;
		linearLayout=null;
	}
	public static void checkDialog(){
		if (dialog!=null&&dialog.isShowing()) {
			cancelDialog();
		}
	}
	public static void showDialog(Context context){
		// A dialog made for another screen is dropped: its window goes when that screen closes.
		if (context!=mContext) {
			cancelDialog();
		}
		mContext=context;
		if (mContext==null) {
			return;
		}
		// Later calls for the same screen only show the cached dialog again.
		if (dialog==null) {
			dialog=new LoadDialog(mContext);
			dialog.setCanceledOnTouchOutside(false);
			// With cancelable off, neither the back key nor an outside touch closes it; only
			// cancelDialog or checkDialog does.
			dialog.setCancelable(false);
			dialog.show();
		}else {
			dialog.show();
		}
	}
}

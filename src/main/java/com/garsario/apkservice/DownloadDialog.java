/*
 * Builds and shows a white, vertically stacked dialog describing one Ad: an icon with name and
 * description rows, a scrollable detail text, and two buttons whose touch listeners act on this
 * dialog. The download button's listener calls startDownload, which queues a DownloadTask on the
 * shared TaskExecutor pool; that task reads this dialog's ad and handler fields when it runs. The
 * package-visible fields context, resources, handler and ad are read directly by those helper
 * classes. A static cancelMode, shared by every instance, decides in onCancel whether cancelling
 * the dialog also ends the process.
 */
package com.garsario.apkservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsario.apkservice.util.AssetBitmapLoader;
import com.garsario.apkservice.task.TaskExecutor;

public final class DownloadDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnTouchListener {
    /**
     * Shared by all dialogs rather than held per instance: it starts at 0 and the full constructor
     * sets it to 2, so the most recently built dialog decides the mode for every one; onCancel
     * ends the process only when it is 1.
     */
    private static int cancelMode = 0;
    
    ImageView iconView;
    Bitmap icon;
    Context context;
    Resources resources;
	Handler handler;
	Ad ad;

    /**
     * Stores the collaborators only: no content view is built, no cancel listener is registered
     * and cancelMode is left unchanged, so cancelling such an instance never reaches onCancel.
     */
    public DownloadDialog(Context _context, Resources resources, Ad ad, Handler handler) {
        super(_context);
    	this.resources = resources;
        this.context = _context;
        this.handler = handler;
        this.ad = ad;
    }
    
    /**
     * Builds the whole view tree in code and sets it as content; the context must be an Activity
     * because the screen density is read through its window manager, and ad must be non-null since
     * its title, description and detail are read here.
     */
    public DownloadDialog(final Context _context, Resources resources, final Ad ad, Bitmap icon, Handler handler) {
        super(_context);
        
        this.resources = resources;
        
        DownloadDialog.cancelMode = 2;
    	
        this.context = _context;
    	this.handler = handler;
        this.ad = ad;
        
        // Registering itself makes onCancel run whenever the dialog is cancelled, whether by the
        // back key or by DownloadTouchListener calling cancel().
        setOnCancelListener(this);
        
        // 设置图标
        this.icon = icon;
        
        // 设置标题
        setTitle(ad.getTitle());
        
        // 需要显示的内容
        LinearLayout ll = new LinearLayout(_context);
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                new RelativeLayout.LayoutParams(
                		LayoutParams.FILL_PARENT,
                		LayoutParams.FILL_PARENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(15, 15, 15, 15);
        ll.setBackgroundColor(Color.WHITE);
        ll.setLayoutParams(lllp);
        
        LinearLayout l = new LinearLayout(_context);
        l.setLayoutParams(new LinearLayout.LayoutParams(
                new RelativeLayout.LayoutParams(
                		LayoutParams.FILL_PARENT,
                		LayoutParams.WRAP_CONTENT)));
        l.setOrientation(LinearLayout.HORIZONTAL);
        
        // 显示icon
        iconView = new ImageView(_context);

    	// The display's densityDpi is passed with the asset name to AssetBitmapLoader, and the
    	// loaded asset becomes the view background, so it stays visible behind the ad bitmap or
    	// alone when there is none.
    	Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
    	DisplayMetrics displayMetrics = new DisplayMetrics();
    	display.getMetrics(displayMetrics);
        iconView.setBackgroundDrawable(AssetBitmapLoader.loadAssetBitmap(context, "icon.png", displayMetrics.densityDpi));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        		new RelativeLayout.LayoutParams(
        				LayoutParams.WRAP_CONTENT,
        				LayoutParams.WRAP_CONTENT));
        iconView.setLayoutParams(lp);
        // Setting the margin after setLayoutParams still works because the view keeps this same
        // params object and has not been laid out yet.
        lp.rightMargin = 15;
        l.addView(iconView);
        ll.addView(l);
        
        // 如果icon存在的话就显示icon
        if (icon != null) {
            iconView.setImageBitmap(icon);
        }
        
        // 名称
        TextView tv_name = new TextView(_context);
        tv_name.setTextSize(16);
        // Ids 3 and 4, with 2 on infoLayout, let the RelativeLayout rules below refer to these
        // labels, so they must stay distinct within infoLayout.
        tv_name.setId(3);
        tv_name.setTextColor(Color.BLACK);
        tv_name.setText(StringResources.getString(resources, "APP_NAME") + "：");
        tv_name.setLayoutParams(new RelativeLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT));
        
        TextView tv_name2 = new TextView(_context);
        tv_name2.setTextSize(16);
        tv_name2.setText(ad.getTitle());
        tv_name2.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams d_name2_layoutparams = new RelativeLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT);
        // Puts the ad title on the first row, just right of the localized name label.
        d_name2_layoutparams.addRule(RelativeLayout.RIGHT_OF, tv_name.getId());
        tv_name2.setLayoutParams(d_name2_layoutparams);
        
        // 描述
        TextView tv_desc = new TextView(_context);
        tv_desc.setTextSize(16);
        tv_desc.setId(4);
        // Opaque mid-grey (122, 122, 122) sets the description label apart from the black values.
        int c = Color.argb(0xff, 0x7a, 0x7a, 0x7a);
        tv_desc.setTextColor(c);
        RelativeLayout.LayoutParams d_desc = new RelativeLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT);
        d_desc.addRule(RelativeLayout.BELOW, tv_name.getId());
        tv_desc.setLayoutParams(d_desc);
        tv_desc.setText(StringResources.getString(resources, "APP_DESC") + "：");
        
        TextView tv_desc2 = new TextView(_context);
        tv_desc2.setText(ad.getDesc());
        tv_desc2.setTextSize(16);
        RelativeLayout.LayoutParams tv_desc2_layoutparams = new RelativeLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT);
        tv_desc2.setTextColor(Color.BLACK);
        // Together these rules place the description value on the second row, right of its grey
        // label, mirroring the name row above it.
        tv_desc2_layoutparams.addRule(RelativeLayout.BELOW, tv_name.getId());
        tv_desc2_layoutparams.addRule(RelativeLayout.RIGHT_OF, tv_desc.getId());
        tv_desc2.setLayoutParams(tv_desc2_layoutparams);

        RelativeLayout infoLayout = new RelativeLayout(_context);
        RelativeLayout.LayoutParams infoParam = new RelativeLayout.LayoutParams(
        		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        infoLayout.setId(2);
        infoParam.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        infoParam.addRule(RelativeLayout.CENTER_VERTICAL);
        infoParam.leftMargin = 15;
        infoLayout.setLayoutParams(infoParam);
        
        infoLayout.addView(tv_name);
        infoLayout.addView(tv_name2);
        infoLayout.addView(tv_desc);
        infoLayout.addView(tv_desc2);
        
        l.addView(infoLayout);
        

        // 详细描述
        LinearLayout detailLayout = new LinearLayout(_context);
        detailLayout.setLayoutParams(new LinearLayout.LayoutParams(
                new RelativeLayout.LayoutParams(
                		LayoutParams.FILL_PARENT,
                		LayoutParams.WRAP_CONTENT)));
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        
        // Wrapping the detail text in a ScrollView lets text longer than the space it gets be
        // scrolled rather than cut off.
        ScrollView sv = new ScrollView(_context);
        sv.setLayoutParams(new LinearLayout.LayoutParams(
                new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)));
        TextView d_detail = new TextView(_context);
        d_detail.setTextColor(Color.BLACK);
        d_detail.setText(ad.getDetail());
        d_detail.setLayoutParams(new LinearLayout.LayoutParams(
                new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)));
        sv.addView(d_detail);
        detailLayout.addView(sv);

        ll.addView(detailLayout);
        

        
        
        // 布局
        LinearLayout buttonLayout = new LinearLayout(_context);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                new RelativeLayout.LayoutParams(
                		LayoutParams.FILL_PARENT,
                		LayoutParams.FILL_PARENT)));
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Both buttons share this one params object, so any change to it affects both.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
        		new RelativeLayout.LayoutParams(
        				LayoutParams.WRAP_CONTENT,
        				LayoutParams.WRAP_CONTENT));
        
        Button downloadButton = new Button(_context);
        downloadButton.setText(StringResources.getString(resources, "RIGHT_NOW"));
        downloadButton.setLayoutParams(bp);
        // The listeners keep this dialog and act on touch rather than click; DownloadTouchListener
        // starts the download, shows a toast and cancels the dialog when the SD card is mounted.
        downloadButton.setOnTouchListener(new DownloadTouchListener(this));

        Button marketButton = new Button(_context);
        marketButton.setText(StringResources.getString(resources, "FROM_MARKET"));
        marketButton.setLayoutParams(bp);
        marketButton.setOnTouchListener(new MarketTouchListener(this));
        
        buttonLayout.addView(downloadButton);
        buttonLayout.addView(marketButton);
        ll.addView(buttonLayout);
       

        this.setContentView(ll);
        
        
    }

    
    /**
     * Replaces the stored ad before queuing because DownloadTask reads dialog.ad on a pool thread
     * when it runs, not when it is created; the call returns at once.
     */
    public final void startDownload(Ad ad) {
        this.ad = ad;

        TaskExecutor.execute(new DownloadTask(this));
    }
    
    

    
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed, so normal touch handling goes on.
		return false;
	}
	
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Mode 1 ends the whole process with System.exit(0); any other mode, including 2 from the
		// full constructor, lets the cancel finish as a plain dismissal.
		switch (DownloadDialog.cancelMode) {
			case 1:
				System.exit(0);
			default:
				break;
		}
	}
}

/*
 * Shows a full-screen loading screen inside a host Activity passed through setActivity. onCreate
 * strips the title, goes full screen, installs an empty container and shows a spinner. It then
 * starts an AutoDismissTimer and posts an OtherActivityInitTask 50 ms later on a handler created
 * on the calling thread. Touching the screen finishes the host, keys finish it only once
 * finishAllowed is set, and onDestroy clears a preferences file when adUnion was set.
 */
package com.garsario.apkservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import com.garsario.apkservice.util.FileUtils;

public class RecoShowOtherActivity extends Activity implements View.OnTouchListener {
    private String logTag = "RecoShowOtherActivity";

    private boolean started = false;
    private boolean loading = true;
    private Handler handler = null;
    ProgressDialog progressDialog = null;
    boolean finishAllowed = false;
    AdUnionManager adUnion = null;
    LinearLayout container = null;
    ArrayList adList = null;
    private int retryCount = 0;
    private boolean paused = false;
    Activity activity;
    private View inflateLayout(int id) {
        View view = null;
        try {
            view = activity.getLayoutInflater().inflate(getResources().getLayout(id), null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
    
    public static boolean running = false;
 
    @Override
    public Resources getResources() {
        return this.activity.getResources();
    }

    @Override
    public Window getWindow() {
        return this.activity.getWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        // Both window changes have to come before setContentView below, because requestFeature
        // throws once content has been set.
        this.activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FileUtils.init(activity);
        
        container = new LinearLayout(this.activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 
                    ViewGroup.LayoutParams.FILL_PARENT);
        this.container.setLayoutParams(params);  
        // The container fills the host window; it is the view that onTouchEvent later empties.
        this.activity.setContentView(container);
       
        showProgress();
        
        new AutoDismissTimer(this).start();
        
        // The inner blocks catch Exception and the outer one catches Error, so neither creating
        // the handler nor posting the task can throw out of onCreate.
        try {
        	try {
	            handler = new Handler();
	            Log.e(logTag,"entry  onCreate");
        	}catch (Exception e) {
        		e.printStackTrace();
        	}
            
            try{
            	  Log.e(logTag,  "2");
            	if (activity != null) {
                   
                    // The 50 ms delay lets onCreate return and the container and spinner appear
                    // before the init task runs on this handler.
                    handler.postDelayed(new OtherActivityInitTask(this), 50);
                }
            	Log.e(logTag, "3");
            }catch (Exception e) {
            	e.printStackTrace();
            }
        } catch (Error e) {
			e.printStackTrace();
		}
    }
    
    
	/**
	 * Creates the spinner dialog on first use and reuses it afterwards; it is non-cancelable, so
	 * back does not dismiss it.
	 */
	private void showProgress()   
    {  
        if (progressDialog == null)   
        {  
            progressDialog = new ProgressDialog(this.activity);   
            progressDialog.setCancelable(false);  
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);   
            progressDialog.setMessage("Loading....");             
        }  
        progressDialog.show();   
    }  
    
	
	@Override
	protected void onPause()
	{
	}
	
	@Override
	protected void onStart()   
	{   
	}
	
    @Override
    protected void onDestroy() {

        
        // Clears every entry in "JoyAdUnionPluginStr.cfg" only when adUnion was set; commit writes
        // the change synchronously, and any Exception or Error is printed and ignored.
        if(adUnion != null){
            try {
                SharedPreferences settings =  activity.getSharedPreferences("JoyAdUnionPluginStr.cfg", Context.MODE_PRIVATE);
                if(settings != null){
                    settings.edit().clear().commit();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            catch (Error e) {
                e.printStackTrace();
            } 
            
        }
		
	}

    /**
     * A touch on any view using this listener finishes the host; returning false leaves the event
     * unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        this.activity.finish();

        return false;
    }
    
    /**
     * Touches reaching the activity empty the container and finish the host; with no container
     * nothing happens, but the event is still consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        if(container != null)
        {            
            container.removeAllViewsInLayout();
            this.activity.finish();
        }
            
        
        return true;
    }

    /**
     * Back, menu and home finish the host only after finishAllowed is set. Other keys, or any key
     * before that, go to default handling, whose result is dropped because false is always
     * returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        if(finishAllowed && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME))
              this.activity.finish();
        else
            super.onKeyDown(keyCode, event);
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.activity.onWindowFocusChanged(hasFocus);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Both setContentView overloads install content in the host window rather than in this
     * object's own.
     */
    @Override
    public void setContentView(int id) {
        getWindow().setContentView(inflateLayout(id));
    }

    @Override
    public void setContentView(View view) {
        getWindow().setContentView(view);
    }
}

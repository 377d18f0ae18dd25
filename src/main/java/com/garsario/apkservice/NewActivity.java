/*
 * Presents a message panel inside a host Activity supplied through setActivity, reading its
 * settings from the host intent's "json" extra and acting on the user's choice. onCreate parses
 * the JSON and builds a skinned view from named package resources and image files via
 * createDialogView, or falls back to an AlertDialog, then slides the panel in from the left. Ok
 * and close buttons, dialog buttons and swipes routed through SwipeGestureListener all end in
 * runAction or slideOut. Those start another component or animate the panel off-screen before
 * finishing the host. setActivity must be called before onCreate, since resources, window and
 * intent all come from the host.
 */
package com.garsario.apkservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.garsario.apkservice.util.FileUtils;
import com.garsario.apkservice.util.LtDebug;

public class NewActivity extends Activity {
    /**
     * Screen size in pixels and density, read from the host's display metrics in onCreate; the
     * slide distances are products of these.
     */
    private int screenHeight = 0;
    private int screenWidth = 0;
    private float density = 0;
    private int tapCount = 0;
    
    /**
     * Passed as the path argument to FileUtils.loadDrawable for every skin image; taken from the
     * JSON key "path".
     */
    private String path;
    /**
     * Action string run by OkClickListener and PositiveClickListener; the accepted formats are
     * those handled in runAction.
     */
    String okAction;
    /**
     * Set to "close" in onCreate unless the JSON gives "close_action"; "close" makes runAction
     * slide the panel out to the right.
     */
    String closeAction;
    private String cancelAction;  
    private String content;
    private String okActionDest;
    private String okActionDestData;
    
    private View contentView;
    private GestureDetector gestureDetector;
    
    /**
     * Host activity that owns the real window; UI, intent and finish calls in this class go
     * through it.
     */
    Activity activity;
    /**
     * Activity class started by runAction for http, market: and file: actions, with the action
     * string as its "json" extra.
     */
    Class webActivity;
    boolean dismissed=false;
    /**
     * Receives dismissTask right away and message 0 from DismissRunnable after 2000 ms;
     * SlideAnimationListener removes pending dismissTask posts when the slide-out ends.
     */
    Handler handler = new OkButtonHandler(this);
    Runnable dismissTask = new OkButtonTask(this);
    
    private ImageView titleImage = null;
    private TextView titleText = null;
    private ImageButton okButtonView = null;
    private ImageButton cancelButtonView = null;
    private ImageView boxImage = null;
    private TextView boxText = null;
    private AnimationDrawable okAnimation = null;
    private ImageView extraImage = null;

    protected int lastState = -1;
    protected int lastCode = -1;
    protected DisplayMetrics metrics = null;
    protected ImageView iconView = null;

    protected int offsetX = 0;
    protected int offsetY = 0;
    protected float scale = 1.0f;
    private int pendingState = -1;
    
    
    protected int pageCount = -1;
    protected int pageIndex = -1;
    
    protected int itemCount = -1;
    protected int itemIndex = -1;
    
    protected int columnCount = -1;
    protected int rowCount = -1;
    
    final int codeOk = 1;
    final int codeCancel = 2;
    final int codeClose = 3;
    final int codeDismiss = 4;
    final int codeRetry = 5;    
    
    /**
     * Builds the skinned panel. It looks up the layout and child ids by name in the host package
     * and inflates the layout through RemoteViews against the host, then paints backgrounds from
     * image files under path. Any exception, including a missing content TextView, is logged and
     * yields null, which makes onCreate fall back to an AlertDialog.
     */
    private View createDialogView() {
        View rootView = null;
        try {
            
            int viewLayoutId = this.activity.getApplicationContext().getResources().getIdentifier("zzzzjoy_message_skin", "layout", this.activity.getPackageName());
            // Child ids are looked up under the resource type "zzzzjoymsgid"; getIdentifier
            // returns 0 for a missing name, and the null checks below skip a title, box, ok or
            // close view that is not found.
            int titleId = this.activity.getApplicationContext()
                    .getResources().getIdentifier("joy_msg_imgtitle",
                            "zzzzjoymsgid", this.activity.getPackageName());
            int boxId = this.activity.getApplicationContext()
                    .getResources().getIdentifier("joy_msg_box_layout",
                            "zzzzjoymsgid", this.activity.getPackageName());
            int okId = this.activity.getApplicationContext()
                    .getResources().getIdentifier("joy_msg_ok", "zzzzjoymsgid",
                            this.activity.getPackageName());
            int closeId = this.activity.getApplicationContext()
                    .getResources().getIdentifier("joy_msg_close",
                            "zzzzjoymsgid", this.activity.getPackageName());
            int contentId = this.activity.getApplicationContext()
                    .getResources().getIdentifier("joy_msg_text_content",
                            "zzzzjoymsgid", this.activity.getPackageName());

            RemoteViews dialogViews = new RemoteViews(this.activity.getPackageName(), viewLayoutId);
            
            // apply inflates real views with the host activity as context; the null parent leaves
            // them detached until onCreate hands the root to setContentView.
            rootView = dialogViews.apply(this.activity, null);
                                        
            ImageView titleImage = (ImageView) rootView.findViewById(titleId);
            if (titleImage != null) {                
                titleImage.setBackgroundDrawable(FileUtils.loadDrawable(this.activity, path, "title_bg.png"));
            }
            LinearLayout layoutBox = (LinearLayout) rootView.findViewById(boxId);
            if (layoutBox != null) {
                layoutBox.setBackgroundDrawable(FileUtils.loadDrawable(this.activity, path, "box_bg.png"));
            }

            this.okButton = (ImageButton) rootView.findViewById(okId);
            if (this.okButton != null) {
                this.okButton.setOnClickListener(new OkClickListener(this));
                // Two frames of 300 ms each, looping, so the button alternates between ok_bg.png
                // and ok_flip_bg.png every 300 ms once started.
                okFrames = new AnimationDrawable();
                okFrames.addFrame(FileUtils.loadDrawable(this.activity, path, "ok_bg.png"), 300);
                okFrames.addFrame(FileUtils.loadDrawable(this.activity, path, "ok_flip_bg.png"), 300);       
                okFrames.setOneShot(false);
                // okBg and okFlipBg hold separately loaded copies of the same two images, apart
                // from the animation frames.
                okBg=FileUtils.loadDrawable(this.activity, path, "ok_bg.png");
                okFlipBg=FileUtils.loadDrawable(this.activity, path, "ok_flip_bg.png"); 
                // Queues dismissTask at once and DismissRunnable 2000 ms later on the same
                // handler; neither is queued when there is no ok button.
                handler.post(dismissTask);
                handler.postDelayed(new DismissRunnable(this), 2000);
            }

            Button closeButton = (Button) rootView.findViewById(closeId);
            if (closeButton != null) {
                closeButton.setOnClickListener(new CloseClickListener(this));
                closeButton.setBackgroundDrawable(FileUtils.loadDrawable(this.activity, path, "close_bg.png"));
            }
            
            // No null check here: if the content view is missing, the exception is caught below
            // and the whole skinned view is dropped.
            TextView textView = (TextView) rootView.findViewById(contentId);
            textView.setText(this.content);
        }
        catch (Exception e) {
            LtDebug.logInfo(e.toString());
            rootView = null;
        }
        return rootView;
    }  
    
    /**
     * Inflates a layout by id with the host's inflater and resources; any failure is printed and
     * returns null, which setContentView still passes to the window.
     */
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

    // Shows the flashing frames on the ok button
    void startOkAnimation() {
        // Swaps the ok button background to the looping frames and starts them; exceptions such as
        // a null okButton or okFrames are ignored.
        try {
            okButton.setBackgroundDrawable(okFrames);
            okFrames.start();
        }
        catch (Exception e) {}
    }

    /**
     * Dispatches one action string. "action:NAME:TYPE[:PACKAGE[:key=value...]]" builds an intent
     * and starts it as an activity or service, then finishes the host. "self:" relaunches the host
     * package, while http, market: and file: go to webActivity. A "close" prefix or an empty
     * string slides out right, anything else is logged and finishes the host, and null does
     * nothing.
     */
    void runAction(String action) {
        LtDebug.logInfo(action);
        
        if (action != null) {
            
            if (action.toLowerCase().startsWith("action:")) {
                // Splitting on ':' means no field can contain a colon, and split drops trailing
                // empty fields, so "action:X:service:" gives three fields and no package. Example:
                // "action:app.OPEN:activity:com.pkg:id=7" gives five fields: name app.OPEN, type
                // activity, package com.pkg and extra id=7.
                String[] fieldArray = action.split("\\:");
                
                if (fieldArray.length < 3) {
                    LtDebug.logError("action(required):action_name(required):service/activity(required):dest_service_name/dest_activity_name(optional):data_key1=data_value1(optional):data_key2=data_value2(optional) :data_key3=data_value3(optional) ....split by:");
                } else {
                    
                    // trim never returns null, so only the empty check can fire; an empty name
                    // logs an error and nothing is started or finished.
                    String actionName = fieldArray[1].trim();
                    if (actionName == null || actionName.equals("")) {
                        LtDebug.logError("Invalid action name :" + actionName);
                    } else {

                        String destination = "";
                        Map<String, String> dataMap = new HashMap<String, String>();
                        
                        // With exactly four fields the package is used untrimmed; with five or
                        // more it is trimmed and every further field is parsed as a key=value
                        // pair.
                        if (fieldArray.length == 4) {
                            destination = fieldArray[3];
                            
                        } else if (fieldArray.length >= 5) { // has data             
                            destination = fieldArray[3].trim();
                            for (int index = 4; index<fieldArray.length; ++index) {
                                String keyValue = fieldArray[index].trim();
                                if (keyValue == null || keyValue.equals("")) {
                                    LtDebug.logError("Invalid action data :" + keyValue);
                                } else {
                                    // A pair must split into exactly two non-blank parts: "id=7"
                                    // is kept, while "id=" or "a=b=c" is logged and skipped. A
                                    // repeated key keeps its last value because HashMap.put
                                    // replaces it.
                                    String[] keyValueArray = keyValue.split("=");
                                    if (keyValueArray.length == 2 && (!keyValueArray[0].trim().equals("")) && (!keyValueArray[1].trim().equals(""))) {
                                        dataMap.put(keyValueArray[0].trim(), keyValueArray[1].trim());
                                    } else {
                                        LtDebug.logError("An Invalid key=value pair :" + keyValue);
                                    }
                                }
                            }
                        }

                        Intent intent = new Intent();
                        intent.setAction(actionName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                        // Only a non-empty package restricts the intent to that package; otherwise
                        // the system resolves NAME among all apps.
                        if (!destination.equals("")) {
                            intent.setPackage(destination);
                        }

                        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                            intent.putExtra(entry.getKey(), entry.getValue());
                        }
                        
                        // TYPE is matched case-insensitively after trimming; an unknown type is
                        // logged, but the host is still finished below.
                        if (fieldArray[2].toLowerCase().trim().equals("activity")) {
                            
                            activity.startActivity(intent);                            
                        } else if (fieldArray[2].toLowerCase().trim().equals("service")) {
                            
                            activity.startService(intent);
                        } else {
                            LtDebug.logError("action type error " +  fieldArray[2]);
                        }

                        activity.finish();
                    }
                }
            } else if (action.startsWith("self:")) {
                // Starts the host package's own launcher entry, then finishes this screen.
                Intent intent = this.activity.getPackageManager().getLaunchIntentForPackage(this.activity.getPackageName());
                this.activity.startActivity(intent);
                activity.finish();
            } else if (action.startsWith("http")
                    || action.startsWith("market:")
                    || action.startsWith("file:")) {

                Intent intent = new Intent();
                intent.setClass(activity, webActivity);
                intent.putExtra("json", action);
                activity.startActivity(intent);

                activity.finish();
            }else if(action.startsWith("close") || action.equals("")){
                slideOut(SlideDirection.RIGHT);
            }
            else{
                LtDebug.logError("Unknow action " + action);              
                activity.finish();
            }
        }
    }
    
    /**
     * Animates contentView off-screen for 800 ms, with DOWN as the fallback branch, and
     * SlideAnimationListener finishes the host when it ends. The distance is screen size times
     * density: a 720 px wide screen at density 2.0 moves 1440 px. Without contentView, as on the
     * dialog path, the host is finished at once.
     */
    void slideOut(SlideDirection direction)
    {        
        TranslateAnimation anim = null;
        if(direction == SlideDirection.RIGHT)
        {
            anim = new TranslateAnimation(0f, screenWidth * density, 0f, 0f);
        }
        else if(direction == SlideDirection.LEFT)
        {
            anim = new TranslateAnimation(0f, -screenWidth * density, 0f, 0f);
        }
        else if(direction == SlideDirection.UP)
        {
            anim = new TranslateAnimation(0f, 0f, 0f, -screenHeight * density); 
        }
        else
        {
            anim = new TranslateAnimation(0f, 0f, 0f, screenHeight * density);
        }
        
        anim.setDuration(800);        
        anim.setAnimationListener(new SlideAnimationListener(this));
        
        if(contentView != null)
            contentView.startAnimation(anim);
        else
            activity.finish();
    }

    /**
     * Resources and window come from the host, so inherited code and inflateLayout resolve against
     * the host's real ones.
     */
    @Override
    public Resources getResources() {
        return this.activity.getResources();
    }

    @Override
    public Window getWindow() {
        return this.activity.getWindow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    /**
     * Display metrics are read first because the slide-in and slideOut use them; without a
     * non-empty "json" extra the host is finished and nothing is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        density = getResources().getDisplayMetrics().density;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        
        String content = this.activity.getIntent().getStringExtra("json");
        LtDebug.logInfo("new activity :" + content);
        if (content != null && !content.equals("")) {
            try {
                JSONObject json = new JSONObject(content);
                // path, ok_action and content are required: getString throws for a missing key,
                // and the empty catch stops parsing there. Later fields then keep their previous
                // values, so closeAction stays null and close actions do nothing.
                path = json.getString("path");
                okAction = json.getString("ok_action");
                this.content = json.getString("content");
                cancelAction = "";
                // The optional key is spelled "canncel_action" and is only read under that exact
                // name.
                if(json.has("canncel_action")){
                    cancelAction = json.getString("canncel_action");
                }
                closeAction = "close";
                if(json.has("close_action")){
                    closeAction = json.getString("close_action");
                }
                okActionDest = "";
                if(json.has("ok_action_dest")) {
                    okActionDest = json.getString("ok_action_dest");
                }
                okActionDestData = "";
                if(json.has("ok_action_dest_data")) {
                    okActionDestData = json.getString("ok_action_dest_data");
                }
            }
            catch (Exception e) {}
            
            contentView = createDialogView();   
            if(contentView != null){     
                activity.setContentView(contentView);
            }
            else{
                // When the skinned view can't be built, a non-cancelable AlertDialog shows the
                // content text; its ok button runs okAction and its no button runs closeAction.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);                
                builder.setMessage(this.content)
                       .setCancelable(false)
                       .setPositiveButton(android.R.string.ok, new PositiveClickListener(this))
                       .setNeutralButton(android.R.string.no, new NeutralClickListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();      
            }
            
            //add gesture
            gestureDetector = new GestureDetector(new SwipeGestureListener(this));

            //add animation
            TranslateAnimation anim = new TranslateAnimation(-screenWidth * density, 0f, 0f, 0f);
            // Slide-in from one scaled screen width off the left edge to rest over 800 ms,
            // matching slideOut's duration; skipped on the dialog path.
            anim.setDuration(800);
            if(contentView != null)
                contentView.startAnimation(anim);
        }
        else { 
            activity.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {        
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Feeds each touch to the gesture detector so flings reach SwipeGestureListener; the detector
     * is created only in onCreate's json branch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Forwards focus changes to the host and starts the ok frames here, once the window has focus,
     * because the frames are built before the view is shown.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.activity.onWindowFocusChanged(hasFocus);
        if (okFrames != null)
            okFrames.start();
    }

    /**
     * Must be called before onCreate, since the host calls in this class go through this field.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Inflates id against the host's resources and installs it in the host window.
     */
    @Override
    public void setContentView(int id) {
        getWindow().setContentView(inflateLayout(id));
    }

    public void setWebActivity(Class c) {
        this.webActivity = c;
    }
    
    /**
     * Filled by createDialogView; okFrames stays null on the dialog path, so onWindowFocusChanged
     * then skips starting it.
     */
    ImageButton okButton;
    AnimationDrawable okFrames;
    Drawable okBg;
    Drawable okFlipBg;
    
}

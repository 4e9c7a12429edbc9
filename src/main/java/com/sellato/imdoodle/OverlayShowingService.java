package com.sellato.imdoodle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellato.imdoodle.ImageLoader.ImageLoader;
import com.jit.dooddle.Doodle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Started service that keeps a draggable floating doodle window on top of other apps. It also
 * holds the pick-saved-doodle dialog and a directory browser for choosing another folder.
 */
public class OverlayShowingService extends Service{
	private WindowManager windowManager;
	
    private View popwindow;
    Dialog pickimagedialog;
        
    LinearLayout extracontrol;
    LinearLayout extracontrol2;
    Doodle mDoodle;
    ImageView iv_doodle;
    LinearLayout extracontrol3;
    RelativeLayout webpanel;
    public static boolean bDoodleTouch=false;
    
    Button  btn_next,btn_directexit,btn_import,btn_setting,btn_undo,btn_save,btn_exit;
    Button  btn_color,btn_bold;
    Button  btn_speak,btn_updir,btn_scale,btn_detail;
	Dialog changedirdialog;
    
	private Handler handler;
	private Handler handler2;
	
	int deltax,deltay;
	private boolean moving;
	boolean bWindowsMoved=false;
	int accudeltax=0,accudeltay=0;
	SharedPreferences settings;
	
	int ColorIndex=0;
	PopupWindow popup_palette=null;
	PopupWindow popup_bold=null;
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    boolean bLongPress=false;
    
    int boldindex=1;
    /**
     * Stroke widths in dp, indexed 0 to 4 to match the five bold buttons and the ic_bold_0 to
     * ic_bold_4 icons. Index 1 gives the initial 4 dp.
     */
    int[] boldarray={1,4,6,9,15};
    ArrayList<File> mydoodlelist =new  ArrayList<File>();
    @SuppressLint("ClickableViewAccessibility") @Override
    public void onCreate() {
    	super.onCreate();
        settings = getSharedPreferences("imdoodle_Preference", Context.MODE_PRIVATE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popwindow = inflater.inflate(R.layout.floatdoodle, null);
        
        iv_doodle=(ImageView) popwindow.findViewById(R.id.iv_doodle);
        
        extracontrol=(LinearLayout)popwindow.findViewById(R.id.ll_extrapannel);
        extracontrol.setVisibility(View.GONE);
        extracontrol2=(LinearLayout)popwindow.findViewById(R.id.ll_extrapannel2);
        extracontrol2.setVisibility(View.GONE);
        extracontrol3=(LinearLayout)popwindow.findViewById(R.id.ll_extrapannel3);
        extracontrol3.setVisibility(View.GONE);
        extracontrol3.setOnClickListener(new OnClickListener_color());
        extracontrol3.setOnClickListener(new OnClickListener_bold());

        webpanel=(RelativeLayout)popwindow.findViewById(R.id.rl_webpanel);
        webpanel.setVisibility(View.GONE);
        
        mDoodle=(Doodle) popwindow.findViewById(R.id.doodle_surfaceview);
        mDoodle.setSize(DPPixels(boldarray[boldindex]));
        mDoodle.setVisibility(View.GONE);
        mDoodle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret=false;
		        // Strokes are taken only while the panel is open. Otherwise false is returned and
		        // the touch is not consumed.
		        if (webpanel.getVisibility()==View.VISIBLE)
		        	ret=mDoodle.onTouchEvent(event);
		        return ret;
			}
		});

        btn_next=(Button) popwindow.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				mDoodle.LoadImageFilePath="";
				mDoodle.clearall();
			}
		});
        
        btn_directexit=(Button)popwindow.findViewById(R.id.btn_directexit);
        btn_directexit.setVisibility(View.GONE);
        btn_directexit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       	// Persisted synchronously before the service stops. The static context must be an
		       	// Activity for the cast to succeed.
		       	settings.edit().putBoolean("AlarmEnabled", false).commit();
		       	
		       	if (MainActivity.mcontext!=null)
		       		((Activity) MainActivity.mcontext).finish();

			    stopSelf();
			    
			    Toast.makeText(OverlayShowingService.this.getApplicationContext(), "已快速關閉飄浮塗鴉", Toast.LENGTH_SHORT).show();
                     
			}
		});
	        
        btn_import=(Button)popwindow.findViewById(R.id.btn_translate);
        btn_import.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				try{
		        	mydoodlelist.clear();
		        	File fileList = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/imdoodle2");
		        	if (fileList != null){
		        		File[] filenames = fileList.listFiles(new FilenameFilter() {			
		        			@Override
		        			public boolean accept(File dir, String name) {	
		        				// Case-insensitive match on .bmp, .jpg, .jpeg and .png.
		        				return (name.toLowerCase().endsWith(".bmp") || name.toLowerCase().endsWith(".jpg")|| name.toLowerCase().endsWith(".jpeg")|| name.toLowerCase().endsWith(".png"));
		        			}
		        		});
		        		// listFiles returns null when the folder is missing or cannot be read,
		        		// which leaves the list empty and leads to the toast.
		        		if (filenames != null){
		        			for (File tmpf : filenames)					        				
		        				mydoodlelist.add(tmpf);
		        		}
		        	}
		        	// Reverses whatever order listFiles returned; no sort is applied.
		        	Collections.reverse(mydoodlelist);

		        	
		        	if (mydoodlelist.size()==0){
		        		Toast.makeText(OverlayShowingService.this.getApplicationContext(), "目前沒有已保存的塗鴉可供載入", Toast.LENGTH_SHORT).show();
		        	}else{
		        		
		        		
                        pickimagedialog = new Dialog(OverlayShowingService.this);
		        		pickimagedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        		// A transparent window background lets only the layout's own background
		        		// show.
		        		pickimagedialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
		        		pickimagedialog.setContentView(R.layout.pickdoodlelayout);

		        		pickimagedialog.setCancelable(true);
		        		
			    		GridView gridview=(GridView)pickimagedialog.findViewById(R.id.gridview);
			    		ContentViewAdapter adapter=new ContentViewAdapter();
			    		gridview.setAdapter(adapter);

			    		Button btn_dir=(Button)pickimagedialog.findViewById(R.id.btn_dir);
			    		btn_dir.setOnClickListener(new OnClickListener_changedir());

			    		btn_exit=(Button)pickimagedialog.findViewById(R.id.btn_exit);
			    		btn_exit.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (pickimagedialog!=null){
									pickimagedialog.dismiss();
									pickimagedialog=null;
								}
									
							}
						});
		        		// A dialog shown from a service has no activity window token, so it needs
		        		// a system window type, set before show().
		        		pickimagedialog.getWindow().setType(  WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    		    	pickimagedialog.show();	

		        	}
			   }catch (Exception e) {}
			}
		});
        
        InitColorButton();
        InitBoldButton();
        
        
        btn_undo=(Button) popwindow.findViewById(R.id.btn_undo);
        btn_undo.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				mDoodle.back();
			}
		});

        btn_save=(Button) popwindow.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// Names the file by the current time in milliseconds. mkdir creates only the
				// imdoodle2 folder, not its parents.
				String path =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/imdoodle2/"+System.currentTimeMillis()+".png";
		        if (!new File(path).exists())  
		        	new File(path).getParentFile().mkdir();  	
		        if (OverlayShowingService.savePicByPNG(mDoodle.getBitmap(), path))
		        	addImageToGallery(path,OverlayShowingService.this);
		        else
		        	Toast.makeText(OverlayShowingService.this, "權限不足無法儲存", Toast.LENGTH_SHORT).show();
				// These five views always change visibility together, and every collapse also
				// dismisses both popups. Keep all the copies of this sequence in step.
				extracontrol.setVisibility(View.GONE);
				extracontrol2.setVisibility(View.GONE);
				extracontrol3.setVisibility(View.GONE);
				webpanel.setVisibility(View.GONE);
				mDoodle.setVisibility(View.GONE);
		        if (popup_palette!=null)
		            popup_palette.dismiss();
	    		if (popup_bold!=null)
	    			popup_bold.dismiss();
	        	        
			}
		});
        btn_save.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(OverlayShowingService.this, "分享塗鴉中...", Toast.LENGTH_SHORT).show();
                shareBitmap(mDoodle.getBitmap(), "飄浮圖鴉");
				extracontrol.setVisibility(View.GONE);
				extracontrol2.setVisibility(View.GONE);
				extracontrol3.setVisibility(View.GONE);
				webpanel.setVisibility(View.GONE);
				mDoodle.setVisibility(View.GONE);
                if (popup_palette!=null)
                    popup_palette.dismiss();
                if (popup_bold!=null)
                    popup_bold.dismiss();

                // Returning false leaves the long press unconsumed, so the click listener also
                // runs when the finger is lifted.
                return false;
            }
        });
        
        btn_setting=(Button) popwindow.findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClassName("com.sellato.imdoodle", "com.sellato.imdoodle.MainActivity");
				// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				extracontrol.setVisibility(View.GONE);
				extracontrol2.setVisibility(View.GONE);
				extracontrol3.setVisibility(View.GONE);
				webpanel.setVisibility(View.GONE);
				mDoodle.setVisibility(View.GONE);
		        if (popup_palette!=null)
		            popup_palette.dismiss();
	    		if (popup_bold!=null)
	    			popup_bold.dismiss();
	        	        
			}
		});
        
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE); 
        
        // With BOTTOM gravity, y is measured upward from the bottom edge, while raw touch y grows
        // downward. That is why every vertical offset here is subtracted: a finger moving 40 px
        // down lowers params.y by 40 and moves the window down 40 px.
        myParams.gravity = Gravity.BOTTOM|Gravity.CENTER;
        
        int lastdeltax=settings.getInt("lastdeltax",0);
        int lastdeltay=settings.getInt("lastdeltay",0);

        myParams.x = 0+lastdeltax;
        // The stored vertical offset is in screen direction (down is positive), so it is
        // subtracted from the 150 dp bottom margin. The horizontal offset is added as is.
        myParams.y = DPPixels(150)-lastdeltay;
        
        popwindow.setOnTouchListener(new View.OnTouchListener() {
        	// Same object as myParams, so drag updates also change the params used by the rest of
        	// the service.
        	WindowManager.LayoutParams params = myParams;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long touchStartTime = 0;
            float pureinitialTouchX=0;
            float pureinitialTouchY=0;
            
            boolean purestart=true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	boolean ret = false;
            	// While this static flag is set, every touch goes to the doodle surface and the
            	// window cannot be dragged. In this class it is only read.
            	if (bDoodleTouch){
                	ret=(mDoodle.onTouchEvent(event));
                	return ret;
            	}
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    	bLongPress=false;
                    	btn_directexit.setAnimation(null); 
        				btn_directexit.setVisibility(View.GONE);
                    	
     				   // Pulses between 100% and 120% for as long as the finger is down. A later
     				   // startAnimation call on the same view replaces it.
     				   ScaleAnimation animation_scale = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
    					animation_scale.setDuration(300);
    					animation_scale.setRepeatCount(Animation.INFINITE);
    					animation_scale.setRepeatMode(Animation.REVERSE);
    					iv_doodle.startAnimation(animation_scale);
                    	
     					deltax=0;
     					deltay=0;
                        
                        // Captured only on the first press in this service's lifetime, so the
                        // accumulated deltas span every drag until onDestroy saves them.
                        if (purestart){ //紀錄位置
                        	pureinitialTouchX = event.getRawX();
                            pureinitialTouchY = event.getRawY();
                            purestart=false;
                        }

        				
                        mButtonMove=false;
                        // Runs about 1000 ms after the press. It shows the exit button only if
                        // nothing counted as a move and more than 1000 ms have passed since
                        // touchStartTime. The runnable is never removed; a release sets
                        // mButtonMove to true, which is what keeps it from firing after the finger
                        // lifts.
                        Runnable longPressRunnable = new Runnable() {
        					public void run() {
        		                long curtime = System.currentTimeMillis();
        		                long deltatime= curtime-touchStartTime;
        				        if (mButtonMove == false && deltatime > 1000 ){
        				        	bLongPress=true;
        				        	btn_directexit.setVisibility(View.VISIBLE);
        				        	   ScaleAnimation animation_scale = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        									animation_scale.setDuration(200);
        									animation_scale.setRepeatCount(Animation.INFINITE);
        									animation_scale.setRepeatMode(Animation.REVERSE);
        									btn_directexit.startAnimation(animation_scale);
        			                          Runnable autodisableRunnable = new Runnable() {
        								         public void run() {
        										btn_directexit.setAnimation(null);  
        						 				btn_directexit.setVisibility(View.GONE);
        						 				mButtonMove=false; 
        								         }
        							        };
        							        handler2=new Handler();
        							        // The exit button and its pulse hide themselves 1500
        							        // ms after appearing.
        							        handler2.postDelayed(autodisableRunnable,1500);
        				        }
        				        mButtonMove=false;
        				        
        					}
        				};
        				
        		        handler = new Handler();
        		        handler.postDelayed(longPressRunnable,  1000);   
        		        touchStartTime = System.currentTimeMillis();

                                               
                        initialX = myParams.x;
                        initialY = myParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                    	// Marks the gesture as ended so a still-pending long-press runnable does
                    	// nothing.
                    	mButtonMove=true; 
                    	// After a long press the release is ignored, so the panel is not toggled
                    	// and the exit button stays up.
                    	if (!bLongPress){
                    		paletteAnimation(6);
                            // A tap is a gesture that stayed within 5 dp on both axes. deltax and
                            // deltay are zeroed on every press, so a press with no MOVE always
                            // counts as a tap.
                            if ( (Math.abs(deltax) < DPPixels(5)) && (Math.abs(deltay) < DPPixels(5))) {
                            	if (extracontrol.getVisibility()==View.GONE){
			                	  extracontrol.setVisibility(View.VISIBLE);
			                	  extracontrol2.setVisibility(View.VISIBLE);
			                	  extracontrol3.setVisibility(View.VISIBLE);
			                	  webpanel.setVisibility(View.VISIBLE);
			                	  mDoodle.setVisibility(View.VISIBLE);

                            	}else{
			   				   		extracontrol.setVisibility(View.GONE);
			   				   		extracontrol2.setVisibility(View.GONE);
			   				   		extracontrol3.setVisibility(View.GONE); 
			   				   		webpanel.setVisibility(View.GONE); 
			   				   		mDoodle.setVisibility(View.GONE); 
			   				        if (popup_palette!=null)
			   				            popup_palette.dismiss();
			   				        if (popup_bold!=null)
			   				        	popup_bold.dismiss();
                            }
                    	}}
                        
                        break;
                    case MotionEvent.ACTION_MOVE:
 		            	bWindowsMoved=true;
                        // deltax and deltay are measured from this gesture's ACTION_DOWN. The
                        // accumulated values add how far this gesture started from the first
                        // gesture's start. Example: first down at (100,500), this down at
                        // (130,520), finger now at (150,560) gives delta (20,40) and accumulated
                        // (50,60).
                        deltax=(int) (event.getRawX() - initialTouchX); 
                        deltay=(int) (event.getRawY() - initialTouchY); 
                        accudeltax=(int) (deltax+ ( initialTouchX-pureinitialTouchX ));
                        accudeltay=(int) (deltay+ ( initialTouchY-pureinitialTouchY ));
                        params.x = initialX + deltax;
                        params.y = initialY - deltay;
                        
                        // Movement inside the 5 dp tap radius still counts as stationary, so small
                        // jitter does not cancel the long press.
                        if ( (Math.abs(deltax) < DPPixels(5)) && (Math.abs(deltay) < DPPixels(5))) {
                        	mButtonMove=false; 
                        }else
                           	mButtonMove=true; 

                        windowManager.updateViewLayout(v, params);
                        break;
                }
                return ret;
            }
        });    
        paletteAnimation(6);
        // Added last, after every listener and the position are set. Without the overlay
        // permission this call throws.
        windowManager.addView(popwindow, myParams);
        
        // On the onHomePressed callback everything collapses and both dialogs are dismissed. The
        // dialog fields are not nulled here.
        HomeWatcher mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
            @Override
            public void onHomePressed() {
            	paletteAnimation(6);
			   	  extracontrol.setVisibility(View.GONE);
			   	  extracontrol2.setVisibility(View.GONE);
			   	  extracontrol3.setVisibility(View.GONE);
			   	  webpanel.setVisibility(View.GONE);
			   	  mDoodle.setVisibility(View.GONE);
			      if (popup_palette!=null)
			          popup_palette.dismiss();
			      if (popup_bold!=null)
			    	  popup_bold.dismiss();
			      if (pickimagedialog!=null)
			    	  pickimagedialog.dismiss();
			      if (changedirdialog!=null)
			    	  changedirdialog.dismiss();
			      
            }
            @Override
            public void onHomeLongPressed() {
            }
        });
        mHomeWatcher.startWatch();
        
    	
    }
    /**
     * Field initializers run when the service object is constructed, before onCreate, so myParams
     * is ready there even though it is declared further down. TYPE_PHONE needs the
     * draw-over-other-apps permission, and FLAG_NOT_FOCUSABLE sends key input to the app
     * underneath while touches on the window still arrive.
     */
    final WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
    
    boolean mButtonMove=false;
    /**
     * Rotates from 10 degrees back to 0 in 300 ms and reverses on each repeat. Passing 6 gives 7
     * passes, about 2.1 s.
     */
    public void paletteAnimation(int i){
    	RotateAnimation animation_move = new RotateAnimation( 10,0,RotateAnimation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		animation_move.setDuration(300);
		animation_move.setRepeatCount(i);
		animation_move.setRepeatMode(Animation.REVERSE);
		iv_doodle.startAnimation(animation_move);
    }
    private void shareBitmap(Bitmap bitmap,String fileName){
        try {
            File file = new File(this.getCacheDir(), fileName+".png");
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            file.setReadable(true, false);
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType("image/png");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Both the send intent and the chooser need NEW_TASK because they are started from a
            // service, which has no activity task.
            startActivity(Intent.createChooser(intent, "Share image using").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same toggle rule as the palette. Only one of the two popups is open at a time.
     */
    public class OnClickListener_bold implements View.OnClickListener{
    	public void onClick(View v) {
		   	  
				if (popup_palette!=null && popup_palette.isShowing()){
					popup_palette.dismiss();
				}else if (popup_bold!=null && popup_bold.isShowing()){
					popup_bold.dismiss();
				} else {
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.popup_bold, null);
					popup_bold = new PopupWindow(view);
					popup_bold.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
					popup_bold.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					popup_bold.showAsDropDown(btn_bold);
					Button btn_00=(Button)view.findViewById(R.id.Button00);
					Button btn_01=(Button)view.findViewById(R.id.Button01);
					Button btn_02=(Button)view.findViewById(R.id.Button02);
					Button btn_03=(Button)view.findViewById(R.id.Button03);
					Button btn_04=(Button)view.findViewById(R.id.Button04);
											
					btn_00.setOnClickListener(new ClickListener_bold(0,popup_bold)); 
					btn_01.setOnClickListener(new ClickListener_bold(1,popup_bold)); 
					btn_02.setOnClickListener(new ClickListener_bold(2,popup_bold)); 
					btn_03.setOnClickListener(new ClickListener_bold(3,popup_bold)); 
					btn_04.setOnClickListener(new ClickListener_bold(4,popup_bold)); 					
				}

		   }
    }
    public void InitBoldButton(){
    	 btn_bold=(Button) popwindow.findViewById(R.id.btn_bold);
    	 btn_bold.setOnClickListener(new OnClickListener_bold());
    }
    
    /**
     * A tap first closes whichever popup is open. A new palette is built only when neither popup
     * is showing.
     */
    public class OnClickListener_color implements View.OnClickListener{
		   public void onClick(View v) {
			   	  
			if (popup_palette!=null && popup_palette.isShowing()){
				popup_palette.dismiss();
			}else if (popup_bold!=null && popup_bold.isShowing()){
				popup_bold.dismiss();
			} else {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.popup_palette, null);
				popup_palette = new PopupWindow(view);
				popup_palette.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				popup_palette.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				popup_palette.showAsDropDown(btn_color);
				Button btn_00=(Button)view.findViewById(R.id.Button00);
				Button btn_01=(Button)view.findViewById(R.id.Button01);
				Button btn_02=(Button)view.findViewById(R.id.Button02);
				Button btn_03=(Button)view.findViewById(R.id.Button03);
				Button btn_04=(Button)view.findViewById(R.id.Button04);
				Button btn_05=(Button)view.findViewById(R.id.Button05);
				Button btn_06=(Button)view.findViewById(R.id.Button06);
				Button btn_07=(Button)view.findViewById(R.id.Button07);
				Button btn_08=(Button)view.findViewById(R.id.Button08);
				Button btn_09=(Button)view.findViewById(R.id.Button09);
				Button btn_10=(Button)view.findViewById(R.id.Button10);
				Button btn_11=(Button)view.findViewById(R.id.Button11);
				Button btn_12=(Button)view.findViewById(R.id.Button12);
				Button btn_13=(Button)view.findViewById(R.id.Button13);
				Button btn_14=(Button)view.findViewById(R.id.Button14);
				Button btn_15=(Button)view.findViewById(R.id.Button15);
											
				// Each swatch's background and the colour it applies are set separately. For
				// Button01 and Button06 the two values differ.
				btn_00.setBackgroundColor(Color.BLACK);
				btn_00.setOnClickListener(new ClickListener_color(Color.BLACK,popup_palette)); 
				btn_01.setBackgroundColor(Color.rgb(238, 223, 0));
				btn_01.setOnClickListener(new ClickListener_color(Color.rgb(255, 239, 0),popup_palette)); 
				btn_02.setBackgroundColor(Color.rgb(0, 0, 238));
				btn_02.setOnClickListener(new ClickListener_color(Color.rgb(0, 0, 238),popup_palette)); 
				btn_03.setBackgroundColor(Color.CYAN);
				btn_03.setOnClickListener(new ClickListener_color(Color.CYAN,popup_palette)); 
				btn_04.setBackgroundColor(Color.rgb(250, 88, 208));
				btn_04.setOnClickListener(new ClickListener_color(Color.rgb(250, 88, 208),popup_palette)); 
				btn_05.setBackgroundColor(Color.rgb(0, 191, 255));
				btn_05.setOnClickListener(new ClickListener_color(Color.rgb(0, 191, 255),popup_palette)); 
				btn_06.setBackgroundColor(Color.rgb(0, 221, 0));
				btn_06.setOnClickListener(new ClickListener_color(Color.rgb(0, 238, 0),popup_palette)); 
				btn_07.setBackgroundColor(Color.rgb(170, 170, 170));
				btn_07.setOnClickListener(new ClickListener_color(Color.rgb(170, 170, 170),popup_palette)); 
				btn_08.setBackgroundColor(Color.rgb(255, 0, 255));
				btn_08.setOnClickListener(new ClickListener_color(Color.rgb(255, 0, 255),popup_palette)); 
				btn_09.setBackgroundColor(Color.rgb(255, 0, 0));
				btn_09.setOnClickListener(new ClickListener_color(Color.rgb(255, 0, 0),popup_palette)); 
				btn_10.setBackgroundColor(Color.WHITE);
				btn_10.setOnClickListener(new ClickListener_color(Color.WHITE,popup_palette)); 
				btn_11.setBackgroundColor(Color.rgb(255, 191, 0));
				btn_11.setOnClickListener(new ClickListener_color(Color.rgb(255, 191, 0),popup_palette)); 
				btn_12.setBackgroundColor(Color.rgb(191, 0, 255));
				btn_12.setOnClickListener(new ClickListener_color(Color.rgb(191, 0, 255),popup_palette)); 
				btn_13.setBackgroundColor(Color.rgb(160, 0, 0));
				btn_13.setOnClickListener(new ClickListener_color(Color.rgb(160, 0, 0),popup_palette)); 
				btn_14.setBackgroundColor(Color.rgb(253, 212, 171));
				btn_14.setOnClickListener(new ClickListener_color(Color.rgb(253, 212, 171),popup_palette)); 
				btn_15.setBackgroundColor(Color.rgb(0, 170, 0));
				btn_15.setOnClickListener(new ClickListener_color(Color.rgb(0, 170, 0),popup_palette)); 
			}
		   }
	}
    /**
     * Its boldindex and popup_bold fields shadow the service's fields, so the service's boldindex
     * stays at its initial value. The index must be 0 to 4 to stay inside boldarray.
     */
    public class ClickListener_bold implements View.OnClickListener{
		   int boldindex;
		   PopupWindow popup_bold;
		 
		   public ClickListener_bold(final int boldindex,final PopupWindow popup_bold){
			   this.boldindex=boldindex;
			   this.popup_bold=popup_bold;
		   }
		   public void onClick(View v) {
			   mDoodle.setSize(DPPixels(boldarray[boldindex]));
			   switch (boldindex) {
				case 0:
					   btn_bold.setBackgroundResource(R.drawable.ic_bold_0);
					break;
				case 1:
					   btn_bold.setBackgroundResource(R.drawable.ic_bold_1);
					break;
				case 2:
					   btn_bold.setBackgroundResource(R.drawable.ic_bold_2);
					break;
				case 3:
					   btn_bold.setBackgroundResource(R.drawable.ic_bold_3);
					break;
				case 4:
					   btn_bold.setBackgroundResource(R.drawable.ic_bold_4);
					break;
				}
	           popup_bold.dismiss();
		   }
	}
    /**
     * Applies the stroke colour, repaints the colour button with it and closes the palette.
     */
    public class ClickListener_color implements View.OnClickListener{
		   int color;
		   PopupWindow popup_palette;
		 
		   public ClickListener_color(final int color,final PopupWindow popup_palette){
			   this.color=color;
			   this.popup_palette=popup_palette;
		   }
		   public void onClick(View v) {
			   mDoodle.setColor(color);
			   btn_color.setBackgroundColor(color);
	           popup_palette.dismiss();
		   }
	}
    public void InitColorButton(){
   	 btn_color=(Button) popwindow.findViewById(R.id.btn_color);
   	 btn_color.setOnClickListener(new OnClickListener_color());
    }
    /**
     * removeView is guarded because the view may never have been attached. The drag offsets are
     * saved only if the window was moved in this session.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (popwindow != null) {
        	try{
        		windowManager.removeView(popwindow);
        	}catch(Exception e){e.printStackTrace();}
                
    	    popwindow=null;
    	    if (bWindowsMoved){
	            int lastdeltax=settings.getInt("lastdeltax",0);
	            int lastdeltay=settings.getInt("lastdeltay",0);
			    // The stored offset grows by this session's total drag. Example: stored x 30 and a
			    // drag of 20 gives 50, which matches where the window was left, because the
			    // restore in onCreate starts from the stored value.
			    settings.edit().putInt("lastdeltax", accudeltax+lastdeltax).commit();
			    settings.edit().putInt("lastdeltay", accudeltay+lastdeltay).commit();
			    bWindowsMoved=false;
	    	}
	    	bWindowsMoved=false;
        }
    }
    /**
     * PNG is lossless, so the quality value 90 has no effect. Returns false when the file could
     * not be written, and the caller then registers nothing with the gallery.
     */
    public static boolean savePicByPNG(Bitmap b,String filePath){  
        try {
            FileOutputStream fos = new FileOutputStream(filePath);  
            if (fos != null){
                boolean saved = b.compress(Bitmap.CompressFormat.PNG , 90, fos);  
                fos.flush();  
                fos.close(); 
                return saved;
            }            
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
        return false;
    }  


   	/**
   	 * Inserts a MediaStore row that points at the saved file by path. If the insert throws, the
   	 * second toast is shown instead of the first.
   	 */
   	public void addImageToGallery(final String filePath, final Context context){
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.MediaColumns.DATA, filePath);
		try {
			context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Toast.makeText(OverlayShowingService.this, "塗鴉已保存", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(OverlayShowingService.this, "權限不足無法儲存", Toast.LENGTH_SHORT).show();
		}
	}
    /**
     * Rounds to the nearest pixel for positive input. Example: 5 dp at density 2.625 is 13.125 +
     * 0.5, truncated to 13 px.
     */
    public int DPPixels(int numberofdp) 
    {
        Resources r = getResources();
        float px = numberofdp * r.getDisplayMetrics().density + 0.5f;
        return (int)px;
    } 
    
    private String chosenFile;
    private static final int SELECT_DIRECTORY = 1;
    private static final int SELECT_FILE = 2;
    public static final String INTENT_ACTION_SELECT_DIR = "ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION";
    public static final String INTENT_ACTION_SELECT_FILE = "ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION";
    public static final String startDirectoryParameter = "ua.com.vassiliev.androidfilebrowser.directoryPath";
    public static final String returnDirectoryParameter = "ua.com.vassiliev.androidfilebrowser.directoryPathRet";
    public static final String returnFileParameter = "ua.com.vassiliev.androidfilebrowser.filePathRet";
    public static final String showCannotReadParameter = "ua.com.vassiliev.androidfilebrowser.showCannotRead";
    public static final String filterExtension = "ua.com.vassiliev.androidfilebrowser.filterExtension";
    
    private static int currentAction = -1;
    
    private static final String LOGTAG = "F_PATH";
    ArrayAdapter<Item> adapter;
    
    /**
     * The adapter wraps fileList by reference. Every reload clears and refills that same list and
     * then calls notifyDataSetChanged, so fileList must never be replaced with a new list.
     */
    private void createFileListAdapter() {
        adapter = new ArrayAdapter<Item>(this, android.R.layout.select_dialog_item,android.R.id.text1, fileList)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // creates view
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                // put the image on the text view
                
                if (fileList.get(position).icon!=-1){
	                Drawable img =ContextCompat.getDrawable(OverlayShowingService.this, fileList.get(position).icon );
	                img.setBounds(0, 0, DPPixels(30), DPPixels(30));	                
	                textView.setCompoundDrawables(img, null, null, null);
	                textView.setTextColor(Color.parseColor("#444444"));
	                textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                
                textView.setEllipsize(null); 
                final float scale = getResources().getDisplayMetrics().density;
                int pixels = (int) (3 * scale + 0.5f);
                
                textView.setCompoundDrawablePadding(pixels);
                     
                // Set last, so this translucent white wins over the opaque white set above.
                textView.setBackgroundColor(Color.parseColor("#80FFFFFF"));
                return view;
            }
          };
    }
    
    public static long getFreeSpace(final String path) {
        StatFs stat = new StatFs(path);
        // Both factors are widened to long before multiplying. 2,000,000 blocks of 4096 bytes is
        // about 8.2e9, which would overflow an int.
        long availSize = (long)stat.getAvailableBlocks()*(long)stat.getBlockSize();
        return availSize;
    }
    
    /**
     * Thresholds are strict and the bytes left below 1 KB are dropped once KB is printed.
     * Examples: 1024 gives "1024 bytes", 3000 gives "2KB", and 1610612736 gives "1GB 512MB 0
     * bytes".
     */
    public static String formatBytes(long bytesInput) {
        String retStr = "";
        // One binary gigabyte equals 1,073,741,824 bytes.
        if (bytesInput > 1073741824L) { //Add GB
            long gbs = bytesInput / 1073741824L;
            retStr += (new Long(gbs)).toString() + "GB ";
            bytesInput = bytesInput - (gbs * 1073741824L);            
        }
        // One MB - 1048576 bytes
        if (bytesInput > 1048576L) { //Add MB
            long mbs = bytesInput / 1048576L;
            retStr += (new Long(mbs)).toString() + "MB ";
            bytesInput = bytesInput - (mbs * 1048576L);
        }
        if (bytesInput > 1024L) { //Add KB
            long kbs = bytesInput / 1024L;
            retStr += (new Long(kbs)).toString() + "KB";
            bytesInput = bytesInput - (kbs * 1024L);
        } else {
            retStr += (new Long(bytesInput)).toString() + " bytes";
        }
        return retStr;
    }
    
    /**
     * icon is an Integer parameter unboxed into an int, so passing null throws.
     */
    private class Item {
        public String file;
        public int icon;
        public boolean canRead;
        public Item(String file, Integer icon, boolean canRead) {
            this.file = file;
            this.icon = icon;
        }
        
        @Override
        public String toString() {
            return file;
        }
    }
    private List<Item> fileList = new ArrayList<Item>();
    private File path = null ;
    /**
     * While this is true, showReadableFile is always true, so unreadable entries are listed too.
     * Unreadable directories get the light folder icon.
     */
    private boolean showHiddenFilesAndDirs = true; 
    
    private boolean directoryShownIsEmpty = false;
    private String filterFileExtension = null;
    ArrayList<String> pathDirsList = new ArrayList<String>();
        
    /**
     * mkdirs runs first, so a missing directory is created before it is listed. The listing is
     * cleared in place because the adapter holds this list.
     */
    private void loadFileList() {
            try {
                path.mkdirs();
            }
            catch(SecurityException e) {
                Log.e(LOGTAG, "unable to write on the sd card ");
            }
            fileList.clear();
            
            if (path.exists() && path.canRead()) 
            {
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir, filename);
                        boolean showReadableFile = showHiddenFilesAndDirs || sel.canRead();
                        // With SELECT_DIRECTORY only subdirectories pass. With SELECT_FILE, files
                        // must end with filterFileExtension when one is set. Any other action lets
                        // every entry pass.
                        if (currentAction == SELECT_DIRECTORY){
                            return (sel.isDirectory() && showReadableFile);
                        }
                        if (currentAction == SELECT_FILE){
                            if (sel.isFile() && filterFileExtension!=null){
                                return (showReadableFile && sel.getName().endsWith(filterFileExtension));
                            }
                            return (showReadableFile);
                        }
                        return true;
                    }
                };
                
                String[] fList = path.list(filter);
                this.directoryShownIsEmpty = false;
                for (int i = 0; i < fList.length; i++)
                {
                    File sel = new File(path, fList[i]);
                    int drawableID = R.drawable.file_icon;
                    boolean canRead = sel.canRead();
                    
                    Log.d(LOGTAG, "File:" + fList[i] + " readable:" + canRead );
                    if (sel.isDirectory()) {
                    	if (canRead){
                    		drawableID = R.drawable.folder_icon;
                    	}else{
                    		drawableID = R.drawable.folder_icon_light;
                    	}
                    }
                    fileList.add(i, new Item(fList[i], drawableID, canRead));
                }
                if (fileList.size() != 0)
                {
                    // Sorted case-insensitively by name, using the default locale's lower-casing.
                    Collections.sort(fileList, new ItemFileNameComparator());
                }
            } else {
            	
                Log.e(LOGTAG, "path does not exist or cannot be read");
            }   
        }
        
        /**
         * Starts from DCIM/imdoodle2 whenever it is a directory. If it is not, the path from the
         * previous browse, if any, is kept; only when there is none does it fall back to external
         * storage, or to "/".
         */
        private void setInitialDirectory(){
        	
        	String defaultDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/imdoodle2";
            String requestedStartDir = defaultDir;
            if(requestedStartDir!=null && requestedStartDir.length()>0){
                File tempFile = new File(requestedStartDir);
                if(tempFile.isDirectory())
                    this.path = tempFile;
            }
            
            if(this.path==null) {            	
                if(Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canRead())
                    this.path = Environment.getExternalStorageDirectory();
                else
                    this.path = new File("/");
            }
        }
        
        /**
         * Splitting an absolute path keeps a leading empty segment: "/storage/emulated/0" gives
         * ["", "storage", "emulated", "0"]. The display and the up button rely on it to rebuild
         * the leading slash. "/" alone gives an empty list.
         */
        private void parseDirectoryPath(){
            pathDirsList.clear();
            String pathString = path.getAbsolutePath();
            String[] parts = pathString.split("/");
            int i = 0;
            while(i < parts.length) {
                pathDirsList.add(parts[i]);
                i++;
            }
        }
        
        private void initializeButtons(){
            Button upDirButton = (Button)changedirdialog.findViewById(R.id.upDirectoryButton);
            upDirButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Log.d(LOGTAG,"onclick for upDirButton");
                    loadDirectoryUp();
                    loadFileList();
                    adapter.notifyDataSetChanged();
                    updateCurrentDirectoryTextView();
                }
            });
            
            Button selectFolderButton = (Button)changedirdialog.findViewById(R.id.selectCurrentDirectoryButton);
            if (currentAction == SELECT_DIRECTORY){
                selectFolderButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                    	// Takes every entry of the chosen directory, with no extension filter. It
                    	// rebuilds the grid of the pick dialog that is already open, since this
                    	// browser is opened from that dialog. An empty directory only shows a
                    	// toast and leaves the browser open.
                    	mydoodlelist.clear();
           	        	File fileList = new File(path.getAbsolutePath());
           	        	if (fileList != null){
           	        		File[] filenames = fileList.listFiles();
           	        		if (filenames != null){
           	        			for (File tmpf : filenames)					        				
           	        				mydoodlelist.add(tmpf);
           	        		}
           	        	}
           	        	Collections.reverse(mydoodlelist);
		        	
		        	
			        	if (mydoodlelist.size()==0){
			        		Toast.makeText(OverlayShowingService.this.getApplicationContext(), "該目錄沒有圖片可供載入", Toast.LENGTH_SHORT).show();
			        	}else{
			        		
				    		GridView gridview=(GridView)pickimagedialog.findViewById(R.id.gridview);
				    		ContentViewAdapter adapter=new ContentViewAdapter();
				    		gridview.setAdapter(adapter);
				    		changedirdialog.dismiss();
			        	}
                    }
                });
            }else{
            	selectFolderButton.setVisibility(View.GONE);
            }
        }
        /**
         * Drops the last path segment and cuts the path at its last occurrence. Example:
         * "/storage/emulated/0" becomes "/storage/emulated/". At "/" with the list holding only
         * the leading empty segment, lastIndexOf("") is the string length, so the path stays "/"
         * and the list becomes empty, which disables the up button.
         */
        private void loadDirectoryUp() {
            // present directory removed from list
            String s = pathDirsList.remove(pathDirsList.size() - 1);
            // path modified to exclude present directory
            path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));
            fileList.clear();
        }
        
        private void  updateCurrentDirectoryTextView(){
            int i = 0;
            String curDirString = "";
            // Rejoins the segments with a trailing slash, for example "/storage/emulated/0/".
            while(i < pathDirsList.size()) {
                curDirString += pathDirsList.get(i) + "/";
                i++;
            }
            if(pathDirsList.size() == 0){
                ((Button)changedirdialog.findViewById(R.id.upDirectoryButton)).setEnabled(false);
                curDirString = "/";                
            }else
                ((Button)changedirdialog.findViewById(R.id.upDirectoryButton)).setEnabled(true);
            
            
            long freeSpace = getFreeSpace(curDirString);
            String humanReadableFreeSpace = formatBytes(freeSpace);
            if (freeSpace == 0) {
            	Log.d(LOGTAG, "NO FREE SPACE");
				File currentDir = new File(curDirString);
            	if (!currentDir.canWrite()){
            		
            	}
            	
            }
        	Toast.makeText(getApplicationContext(), "請透過上方功能鍵切換目錄，並在選定目錄後，點選打勾確定鍵。", Toast.LENGTH_SHORT).show();
            
        	
        	((TextView)changedirdialog.findViewById(R.id.currentDirectoryTextView)).setText("目前位置： "+curDirString);
        	
        }
        
       
        
        
        private void initializeFileListView() {
            ListView lView = (ListView)changedirdialog.findViewById(R.id.fileListView);
            lView.setBackgroundColor(Color.LTGRAY); 
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                   LinearLayout.LayoutParams.FILL_PARENT,
                   LinearLayout.LayoutParams.FILL_PARENT);
            lParam.setMargins(15, 5, 15, 5);
            lView.setAdapter(this.adapter);
            lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    chosenFile = fileList.get(position).file;
                    File sel = new File(path + "/" + chosenFile);
                    Log.d(LOGTAG,"Clicked:" + chosenFile);
                    // Only readable directories can be entered. Clicking a file does nothing.
                    if (sel.isDirectory()) {
                        
                        if(sel.canRead()) {   
                                // Adds chosen directory to list
                                pathDirsList.add(chosenFile);
                                path = new File(sel + "");
                                Log.d(LOGTAG, "Just reloading the list");
                                loadFileList();
                                adapter.notifyDataSetChanged();
                                updateCurrentDirectoryTextView();
                                
                                Log.d(LOGTAG, path.getAbsolutePath());
                        }else{
                            showToast("Path does not exist or cannot be read");
                        }
                    }
                }
            });
        }
        public class OnClickListener_changedir implements View.OnClickListener{
     	   public void onClick(View v) {

     		  changedirdialog = new Dialog(OverlayShowingService.this);
      		  changedirdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      		  changedirdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
      		  changedirdialog.setContentView(R.layout.ua_com_vassiliev_filebrowser_layout);
      		  changedirdialog.getWindow().setType(  WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      		  Button btn_close=(Button)changedirdialog.findViewById(R.id.btn_close);
      		  btn_close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changedirdialog.dismiss();	
				}
			});
      		  
           		  btn_updir=(Button)changedirdialog.findViewById(R.id.upDirectoryButton);
                  Drawable img_dirup =ContextCompat.getDrawable(OverlayShowingService.this, R.drawable.dir_up );
                  img_dirup.setBounds(0, 0, DPPixels(30), DPPixels(30));	                
                  btn_updir.setCompoundDrawables(img_dirup, null, null, null);
              		        	    
                  // Order matters. currentAction must be set before loadFileList so that only
                  // directories are listed. path must be set before it is parsed. The adapter must
                  // exist before the list view is bound. The segment list must be filled before
                  // the path text is drawn.
                  currentAction = SELECT_DIRECTORY;
                  setInitialDirectory();
                  parseDirectoryPath();
                  loadFileList();
                  createFileListAdapter();
                  initializeButtons();
                  initializeFileListView();
                  updateCurrentDirectoryTextView();
                  


       		Log.d(LOGTAG, path.getAbsolutePath());
       		
       		changedirdialog.show();
     	   }
        }
        
        /**
         * Grid over mydoodlelist. getItem returns the position and not the file.
         */
        public class ContentViewAdapter extends BaseAdapter  {

        	ImageLoader imageloader;
            String iconType;
            public ContentViewAdapter() {
            	imageloader = new ImageLoader(OverlayShowingService.this);
            }

            @Override
            public int getCount() {
            	return mydoodlelist.size();
            }

            @Override
            public Object getItem(int position) {
                    return position;
            }

            @Override
            public long getItemId(int position) {
                    return position;
            }

            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
            	ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.pickimage_item, null);
                    holder.posterA = (ImageView) convertView.findViewById(R.id.imageview);
                    convertView.setTag(holder);
                } else {
                     holder = (ViewHolder) convertView.getTag();
                }
 
                final int _position = position;

           		try{

	                	 String path =mydoodlelist.get(_position).getPath();
           	        	 if (!path.equals("")){
           	        		 imageloader.ScaleForReady=ImageView.ScaleType.FIT_XY;
           	        		imageloader.DisplayImage(path, holder.posterA);
           	        	
           	        	 }
           	        	 
           	        	 
           		}catch (Exception e) {}

     
                    // The listener is reattached on every bind with the current position, so a
                    // recycled cell loads the file it now shows.
                    holder.posterA.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            	// The picker closes before the image loads. Nulling the field lets
                            	// later checks treat it as gone.
                            	if (pickimagedialog!=null){
                            		pickimagedialog.dismiss();
                            		pickimagedialog=null;
                            	}
                            	
                            	// LoadImage takes no argument, so the path field must be set
                            	// before calling it.
                            	mDoodle.LoadImageFilePath=mydoodlelist.get(_position).getPath();
                            	mDoodle.LoadImage();
                            	
                            	
                        		Toast.makeText(OverlayShowingService.this.getApplicationContext(), "已載入塗鴉", Toast.LENGTH_SHORT).show();

                                    
                            }
                    });

                  
                    
                    return convertView;
            }


            class ViewHolder {
                    ImageView posterA;
            }

	}

	private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
	/**
	 * Compares names case-insensitively.
	 */
	private class ItemFileNameComparator implements Comparator<Item>
    {
        public int compare(Item lhs, Item rhs) {
                return lhs.file.toLowerCase().compareTo(rhs.file.toLowerCase());
            }
    }
}

/*
 * Shows a floating word card over other apps each time an alarm broadcast arrives with the screen
 * on, and keeps the chain of alarms going. onReceive builds the card, schedules the next alarm,
 * starts a Handler timer that closes the card, and wires the buttons and drag handling. Most
 * actions reset that timer through SetDefaultDelayCloseTimer, and every close path runs
 * CloseWindowProcess, which sets the next alarm and stores the drag offset. Shared state lives in
 * instance fields that the window's listeners keep using after onReceive returns, and all settings
 * are read from the "imdoodle_Preference" preferences file.
 */
package com.sellato.imdoodle;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellato.imdoodle.common.CommonOperation;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.Locale;

/**
 * Also acts as its own TextToSpeech init listener, so any engine created here reports back to
 * onInit, which speaks the word shown at that moment.
 */
public class AlarmReceiver extends BroadcastReceiver implements TextToSpeech.OnInitListener {

	Button btn_cancel;
	Button btn_setting;
	TextToSpeech tts;
	Button btn_speak;
	SharedPreferences settings;
	Context mcontext;
	/**
	 * Both defaults are in seconds and are multiplied by 1000 wherever they reach the Handler or
	 * SetAlarm.
	 */
	int DEFAULT_FREQUENCY=30;
	int DEFAULT_DURATION=7;
	Button btn_save;
	Button btn_detail;
	Button btn_next;
	Button btn_rest;
	Button btn_translate;
	Button btn_goweb;
	Button btn_translateclose;
	WebView webview;
	RelativeLayout webpanel;
	LinearLayout extracontrol;
	AdView mAdView;
	TextView message_textview;
	public void onReceive(final Context context, Intent intent)  {

		mcontext=context;
		settings = context.getSharedPreferences("imdoodle_Preference", Context.MODE_PRIVATE);
		// When AlarmEnabled is false nothing else runs, so no next alarm is scheduled here and the
		// chain started by this receiver stops.
		final boolean bAlarmEnabled=settings.getBoolean("AlarmEnabled", false);

		final Bundle bData = intent.getExtras();

		if(bAlarmEnabled)
		{
			// With the screen off no card is built; a retry alarm is set for five minutes ahead,
			// and the background service is started if the running-service list doesn't show it.
			if(!isScreenOn(context))
			{
				CommonOperation.SetAlarm(mcontext,1000*60*5);		//5分鐘後強制重開 
				if(!isMyServiceRunning(context, BackgroundService.class))
				{
					try {
						context.startService(new Intent(context, BackgroundService.class));
					}catch(Exception e)
					{
					}	

				}
			}
			else
			{
				// Only a broadcast whose "msg" extra equals this exact string builds the card;
				// with the screen on and any other value, no alarm is rescheduled here.
				if (bData.get("msg").equals("alarm_com.sellato.imdoodle"))
				{
					wordinfo=CommonOperation.GetRandomWordFromDB(mcontext);

					// The Handler is bound to the main looper so myTask, and the view changes it
					// makes through CloseWindowProcess, run on the UI thread.
					mHandler = new Handler(Looper.getMainLooper());
					//最長停留時間 超過時間的話 會切換下一個單字
					int window_duration = settings.getInt("window_duration", DEFAULT_DURATION);
					mHandler.postDelayed(myTask, window_duration*1000);

					int window_frequency = settings.getInt("window_frequency", DEFAULT_FREQUENCY);
					// The next alarm is set for the display time plus the gap, e.g. the defaults
					// give (7 + 30) * 1000 = 37000 ms.
					CommonOperation.SetAlarm(mcontext,(window_duration+window_frequency)*1000);

					// The text is word, space, pronunciation, space, description; the bold span
					// covers the word and the color span covers the pronunciation, e.g. word "cat"
					// and pronunciation "/kat/" give bold 0–3 and color 4–9.
					SpannableString styledString = new SpannableString(wordinfo.word+" "+wordinfo.pronunciation+" "+wordinfo.desc);
					styledString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, wordinfo.word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledString.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 255, 128)), wordinfo.word.length()+1,wordinfo.word.length()+1+wordinfo.pronunciation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					popwindow = li.inflate(R.layout.floattingpanel, null);
					btn_cancel= (Button)popwindow.findViewById(R.id.btn_cancel);
					btn_rest= (Button)popwindow.findViewById(R.id.btn_rest);
					message_textview= (TextView)popwindow.findViewById(R.id.message_textview);
					btn_translate= (Button)popwindow.findViewById(R.id.btn_translate);
					btn_speak= (Button)popwindow.findViewById(R.id.btn_speak);
					btn_setting= (Button)popwindow.findViewById(R.id.btn_setting);
					btn_detail= (Button)popwindow.findViewById(R.id.btn_detail);
					btn_next= (Button)popwindow.findViewById(R.id.btn_next);
					btn_save= (Button)popwindow.findViewById(R.id.btn_save);

					extracontrol= (LinearLayout)popwindow.findViewById(R.id.ll_extrapannel);
					// The extra controls and rest button start hidden; a tap on the card shows
					// them.
					extracontrol.setVisibility(View.GONE);
					btn_rest.setVisibility(View.GONE);

					// The stored size label picks 15, 23, or 19 for any other value, including the
					// default.
					String saved_windowtxtsize = settings.getString("saved_windowtxtsize", "中");
					if(saved_windowtxtsize.equals("小"))
						message_textview.setTextSize(15);
					else if(saved_windowtxtsize.equals("大"))
						message_textview.setTextSize(23);
					else
						message_textview.setTextSize(19);

					LinearLayout root_layout=(LinearLayout)popwindow.findViewById(R.id.root_layout);
					// A stored color that matches none of these labels leaves the layout's own
					// background in place.
					String saved_windowcolor = settings.getString("saved_windowcolor", "藍");
					if(saved_windowcolor.equals("藍"))
					{
						root_layout.setBackgroundResource(R.drawable.background_kitkat_blue); 
					}
					else if(saved_windowcolor.equals("紅"))
					{
						root_layout.setBackgroundResource(R.drawable.background_kitkat_red);
					}
					else if(saved_windowcolor.equals("綠"))
					{
						root_layout.setBackgroundResource(R.drawable.background_kitkat_green);
					}
					else if(saved_windowcolor.equals("橘"))
					{
						root_layout.setBackgroundResource(R.drawable.background_kitkat_orange);
					}
					else if(saved_windowcolor.equals("黑"))
					{
						root_layout.setBackgroundResource(R.drawable.background_kitkat_black);
					}
					else if(saved_windowcolor.equals("紫"))
					{
						root_layout.setBackgroundResource(R.drawable.background_kitkat_purple);
					}
					else if(saved_windowcolor.equals("灰"))
					{
						root_layout.setBackgroundResource(R.drawable.background_kitkat_gray);
					}
					else if(saved_windowcolor.equals("自動"))
					{
						final Date javaDate = new Date();
						long javaTime = javaDate.getTime();
						// The automatic choice takes the current epoch milliseconds mod 7, so it
						// covers 0 to 6 and each value maps to one of the seven backgrounds.
						long mydate=javaTime%7;   

						if(mydate==0)
						{
							root_layout.setBackgroundResource(R.drawable.background_kitkat_blue);
						}
						else if(mydate==1)
						{
							root_layout.setBackgroundResource(R.drawable.background_kitkat_red);
						}
						else if(mydate==2)
						{
							root_layout.setBackgroundResource(R.drawable.background_kitkat_green);
						}
						else if(mydate==3)
						{
							root_layout.setBackgroundResource(R.drawable.background_kitkat_orange);
						}
						else if(mydate==4)
						{
							root_layout.setBackgroundResource(R.drawable.background_kitkat_black);
						}
						else if(mydate==5)
						{
							root_layout.setBackgroundResource(R.drawable.background_kitkat_purple);
						}
						else if(mydate==6)
						{
							root_layout.setBackgroundResource(R.drawable.background_kitkat_gray);
						} 
					}


					// Each press moves the current word one step through three states, keyed by
					// the exact word, desc and type triple: in neither bank → saved in MyWordBank
					// → moved to BlackWordBank → in neither again.
					btn_save.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							if(!wordinfo.word.equals(""))
							{
								String mywordbank=settings.getString("MyWordBank", "");
								// Each bank is one string of records "word●desc●type●", so after
								// splitting, a record starts at every third token.
								String[] tokens= mywordbank.split("●");
								int k=0;
								boolean bfound=false;
								String foundstring="";
								for(k=0;k<tokens.length;k=k+3)
								{
									// An empty bank splits into one empty token, so this break
									// skips the search instead of reading past the array.
									if(tokens.length<=1)
										break;
									if((wordinfo.word.equals(tokens[k])) && (wordinfo.desc.equals(tokens[k+1])) && (wordinfo.type.equals(tokens[k+2])))
									{
										bfound=true;
										foundstring=tokens[k]+"●"+tokens[k+1]+"●"+tokens[k+2]+"●";
										break;
									}	
								}

								String blackwordbank=settings.getString("BlackWordBank", "");
								tokens= blackwordbank.split("●");
								boolean bfoundblack=false;
								String foundblackstring="";
								for(k=0;k<tokens.length;k=k+3)
								{
									if(tokens.length<=1)
										break;
									if((wordinfo.word.equals(tokens[k])) && (wordinfo.desc.equals(tokens[k+1])) && (wordinfo.type.equals(tokens[k+2])))
									{
										bfoundblack=true;
										foundblackstring=tokens[k]+"●"+tokens[k+1]+"●"+tokens[k+2]+"●";
										break;
									}	
								}

								// New records are put at the front of the bank, and the
								// pronunciation is stored under word, desc and type joined
								// together, the same key used for the deletes below.
								if(bfound==false&&bfoundblack==false)
								{
									mywordbank=wordinfo.word+"●"+wordinfo.desc+"●"+wordinfo.type+"●"+mywordbank;
									settings.edit().putString("MyWordBank", mywordbank).commit();
									CommonOperation.AddPronunciation(mcontext, wordinfo.word+wordinfo.desc+wordinfo.type, wordinfo.pronunciation);
								}
								else if(bfoundblack==true)
								{
									// The word is in the black bank: it is removed from both
									// banks, which brings it back to the unmarked state.
									mywordbank=mywordbank.replace(foundstring,"");
									settings.edit().putString("MyWordBank", mywordbank).commit();

									CommonOperation.DeletePronunciation(mcontext, wordinfo.word+wordinfo.desc+wordinfo.type);

									blackwordbank=blackwordbank.replace(foundblackstring,"");
									settings.edit().putString("BlackWordBank", blackwordbank).commit();
								}				
								else
								{	
									// The word is only in MyWordBank: it is taken out there and
									// put at the front of the black bank.
									mywordbank=mywordbank.replace(foundstring,"");
									settings.edit().putString("MyWordBank", mywordbank).commit();

									CommonOperation.DeletePronunciation(mcontext, wordinfo.word+wordinfo.desc+wordinfo.type);

									blackwordbank=wordinfo.word+"●"+wordinfo.desc+"●"+wordinfo.type+"●"+blackwordbank;

									settings.edit().putString("BlackWordBank", blackwordbank).commit();
								}		

								updateSaveButton();
							}
							else
							{
								Toast.makeText(mcontext, "無法將該單字加入我的單字庫", Toast.LENGTH_SHORT ).show();
							}
						}
					});

					// The heart icon has to match the first word before the card is shown.
					updateSaveButton();

					webview= (WebView)popwindow.findViewById(R.id.webview);
					webpanel= (RelativeLayout)popwindow.findViewById(R.id.rl_webpanel);
					webpanel.setVisibility(View.GONE);
					btn_translateclose= (Button)popwindow.findViewById(R.id.btn_translateclose);
					btn_translateclose.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							webpanel.setVisibility(View.GONE);
						}
					});

					btn_goweb= (Button)popwindow.findViewById(R.id.btn_goweb);
					btn_goweb.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							webpanel.setVisibility(View.GONE);

							// The "saved_webdict" value "y" picks the search page, and any other
							// value, including the default "g", picks the translation page; the
							// same choice is made by the in-card translate button.
							if(settings.getString("saved_webdict", "g").equals("y"))
							{
								String url = "https://tw.search.yahoo.com/search?fr=ush_dict&ei=utf-8&v=0&p="+wordinfo.word;
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								// A receiver context isn't an activity, so the browser is started
								// with FLAG_ACTIVITY_NEW_TASK; the setting button below uses the
								// same flag.
								browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mcontext.startActivity(browserIntent);

							}
							else
							{
								String url = "https://translate.google.com.tw/?hl=zh-TW#en/zh-TW/"+wordinfo.word;
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mcontext.startActivity(browserIntent);

							}	

						}
					});

					windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					// The card is a wrap-content overlay window that can't take focus, so key
					// input still goes to the app underneath.
					final WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT, 
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ,
							PixelFormat.TRANSLUCENT);

					// With bottom gravity, y measures upward from the bottom edge, so the stored
					// downward drag is subtracted; at density 2 with lastdeltay 40, y = 140 − 40 =
					// 100 px.
					myParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
					int lastdeltax = settings.getInt("lastdeltax", 0);
					int lastdeltay = settings.getInt("lastdeltay", 0);
					myParams.x=0+lastdeltax;
					myParams.y=DPPixels(70)-lastdeltay;


					try
					{
						final Context _context = context;

						// If adding the overlay throws, the catch below skips the listeners, text
						// and voice setup, but the close timer and next alarm set above still
						// stand.
						windowManager.addView(popwindow, myParams); 

						btn_cancel.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v)
							{
								// Cancel stops the pending auto-close before closing, and closing
								// with delay 0 sets the next alarm one full gap ahead.
								mHandler.removeCallbacks(myTask);
								CloseWindowProcess(0);
							}
						});

						btn_rest.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v)
							{
								mHandler.removeCallbacks(myTask);
								int closetime=0;
								int window_frequency = settings.getInt("window_frequency", DEFAULT_FREQUENCY);
								// A rest waits five times the gap but at least 60 seconds: a 30 s
								// gap gives 150 s, and a 12 s gap gives 60 s because 60 is not
								// above 60.
								if(window_frequency*5>60)
									closetime=window_frequency*5;
								else
									closetime=60;	

								CloseWindowProcess(closetime);

								Toast.makeText(_context, "Take a break. (約"+closetime+"秒)",Toast.LENGTH_SHORT).show();
							}
						});



						message_textview.setText(styledString);




						btn_detail.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v)
							{
								Toast.makeText(_context, wordinfo.type,Toast.LENGTH_LONG ).show();
							}
						});

						btn_translate.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v)
							{
								// The button toggles the in-card web panel; either way the card
								// then stays up for 120 seconds.
								if(webpanel.getVisibility()==View.GONE)
								{	
									webpanel.setVisibility(View.VISIBLE);
									String myURL="https://translate.google.com.tw/?hl=zh-TW#en/zh-TW/"+wordinfo.word;

									if(settings.getString("saved_webdict", "g").equals("y"))
										myURL="https://tw.search.yahoo.com/search?fr=ush_dict&ei=utf-8&v=0&p="+wordinfo.word;
									else
										myURL="https://translate.google.com.tw/?hl=zh-TW#en/zh-TW/"+wordinfo.word;


									WebSettings websettings= webview.getSettings();
									websettings.setSupportZoom(true);
									websettings.setBuiltInZoomControls(true);
									websettings.setJavaScriptEnabled(true);
									webview.setWebViewClient(new WebViewClient());
									webview.loadUrl(myURL);
								}
								else
								{
									webpanel.setVisibility(View.GONE);
								}

								SetDefaultDelayCloseTimer(120);

							}
						});

						btn_setting.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v)
							{
								Intent i = new Intent();
								i.setClassName("com.sellato.imdoodle", "com.sellato.imdoodle.MainActivity");
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								_context.startActivity(i);
								SetDefaultDelayCloseTimer(10);
							}
						});

						btn_speak.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v)
							{


								try {

									// Each press shuts down the previous engine before making a
									// new one, so only the newest engine stays open.
									Context myContext = _context.createPackageContext("com.sellato.imdoodle", 0);

									// Each press shuts the last engine down and makes a new one.
									// onInit speaks the current word once it is ready.
									if(tts!=null)
										tts.shutdown();
									tts = new TextToSpeech(myContext, AlarmReceiver.this);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}	


								SetDefaultDelayCloseTimer(30);
							}
						});

						btn_next.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v)
							{
								webpanel.setVisibility(View.GONE);



								// Next swaps the word in place and rebuilds the same two spans,
								// then gives the card another 30 seconds.
								wordinfo=CommonOperation.GetRandomWordFromDB(mcontext);

								SpannableString styledString = new SpannableString(wordinfo.word+" "+wordinfo.pronunciation+" "+wordinfo.desc);
								styledString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, wordinfo.word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								styledString.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 255, 128)), wordinfo.word.length()+1,wordinfo.word.length()+1+wordinfo.pronunciation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								message_textview.setText(styledString);

								updateSaveButton();

								SetDefaultDelayCloseTimer(30);

								// The voice setting is read again on each press, so changing it in
								// the settings screen takes effect on the next word.
								String saved_autovoice = settings.getString("saved_autovoice", "關閉");
								if(saved_autovoice.equals("開啟"))
								{
									try {

										Context myContext = _context.createPackageContext("com.sellato.imdoodle", 0);

										if(tts!=null)
											tts.shutdown();
										tts = new TextToSpeech(myContext, AlarmReceiver.this);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}	

								}
							}
						});


						popwindow.setOnTouchListener(new View.OnTouchListener() { 
							// Drag and tap handling share the LayoutParams used for addView;
							// moving the card changes those params and pushes them to the window
							// manager.
							private WindowManager.LayoutParams paramsT = myParams; 
							private long touchStartTime = 0;
							float pureinitialTouchX=0,pureinitialTouchY=0;
							boolean purestart=true;



							public boolean onTouch(final View v, final MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN: 

									// The first touch on this card is recorded once and is the
									// base point for the accumulated offset saved on close.
									if(purestart)
									{
										pureinitialTouchX=event.getRawX();
										pureinitialTouchY=event.getRawY();
										purestart=false;
									}

									touchStartTime = System.currentTimeMillis(); 
									deltax=0; deltay=0;
									initialX = myParams.x; 
									initialY = myParams.y; 
									initialTouchX = event.getRawX(); 
									initialTouchY = event.getRawY(); 
									break; 
								case MotionEvent.ACTION_UP:  

									// A release that has moved less than 5 dp on both axes counts
									// as a tap; deltax and deltay are cleared on each touch-down
									// so an earlier drag doesn't carry over.
									if(Math.abs(deltax)<DPPixels(5)&&Math.abs(deltay)<DPPixels(5))
									{
										if(extracontrol.getVisibility()==View.GONE)
										{
											extracontrol.setVisibility(View.VISIBLE);
											btn_rest.setVisibility(View.VISIBLE);
											SetDefaultDelayCloseTimer(30);
										}		
										else
										{	
											extracontrol.setVisibility(View.GONE);
											btn_rest.setVisibility(View.GONE);

											// Hiding the controls restarts the normal display-time
											// countdown instead of keeping the longer one.
											mHandler.removeCallbacks(myTask);
											int window_duration = settings.getInt("window_duration", DEFAULT_DURATION);
											mHandler.postDelayed(myTask, window_duration*1000);
										}	

									}	
									break; 
								case MotionEvent.ACTION_MOVE: 
									bWindowsMoved=true;
									deltax=(int) (event.getRawX() - initialTouchX);
									deltay= (int) (event.getRawY()- initialTouchY);
									// The accumulated offset works out to the current raw point
									// minus the first touch point on this card, e.g. first touch
									// at x 100 and finger now at 180 gives 80.
									accudeltax=(int) ((int) (event.getRawX() - initialTouchX) + (initialTouchX-pureinitialTouchX));
									accudeltay=(int) ((int) (event.getRawY()- initialTouchY) + (initialTouchY-pureinitialTouchY));

									myParams.x=initialX + deltax;
									// y is subtracted because the gravity is bottom, so dragging
									// down lowers y.
									myParams.y=initialY - deltay;

									windowManager.updateViewLayout(v, myParams); 

									break; 
								} 
								// Returning false leaves the event unconsumed by this listener.
								return false; 
							} 
						}); 




						// With automatic voice on, the first word is spoken once the engine's
						// onInit reports success.
						String saved_autovoice = settings.getString("saved_autovoice", "關閉");
						if(saved_autovoice.equals("開啟"))
						{
							try {

								Context myContext = _context.createPackageContext("com.sellato.imdoodle", 0);

								tts = new TextToSpeech(myContext, this);
							} catch (PackageManager.NameNotFoundException e1) {
								e1.printStackTrace();
							}	

						}

					}
					catch(Exception e)
					{
						e.printStackTrace();
					}


					// The notification bar is set up even when adding the window failed, because
					// this runs after the try block.
					String shownotification = settings.getString("saved_shownotification", "show");
					if(shownotification.equals("show"))
					{
						CommonOperation.SetupNotificationBar(context);
					}

				}
			}	



		}


	}

	/**
	 * Recomputes the heart icon for the current word from both banks; the black bank wins if the
	 * triple is in both, and not-found means the empty heart.
	 */
	void updateSaveButton()
	{
		btn_save.setBackgroundResource(R.drawable.ic_nolove);

		String mywordbank=settings.getString("MyWordBank", "");
		String[] tokens= mywordbank.split("●");

		int k=0;
		boolean bfound=false;
		for(k=0;k<tokens.length;k=k+3)
		{
			if(tokens.length<=1)
				break;
			if((wordinfo.word.equals(tokens[k])) && (wordinfo.desc.equals(tokens[k+1]))&& (wordinfo.type.equals(tokens[k+2])))
			{
				bfound=true;
				break;
			}	
		}

		boolean bfoundblack=false;
		String blackwordbank=settings.getString("BlackWordBank", "");
		tokens= blackwordbank.split("●");
		for(k=0;k<tokens.length;k=k+3)
		{
			if(tokens.length<=1)
				break;
			if((wordinfo.word.equals(tokens[k])) && (wordinfo.desc.equals(tokens[k+1]))&& (wordinfo.type.equals(tokens[k+2])))
			{
				bfoundblack=true;
				break;	
			}	


		}


		if(bfoundblack==true)
			btn_save.setBackgroundResource(R.drawable.ic_dislove); 
		else if(bfound==true)
			btn_save.setBackgroundResource(R.drawable.ic_love);	

	}


	WordInfo wordinfo;
	private View popwindow;
	private WindowManager windowManager;	
	private Handler mHandler;
	int deltax,deltay;
	int accudeltax=0,accudeltay=0;

	int ADRATE=15;

	/**
	 * Closes the card and sets the next alarm: a delay of 0 means one full gap, any other value is
	 * used as the number of seconds.
	 */
	void CloseWindowProcess(int delayseconds)
	{

		int window_frequency = settings.getInt("window_frequency", DEFAULT_FREQUENCY);

		if(delayseconds==0)
			CommonOperation.SetAlarm(mcontext,window_frequency*1000);
		else
			CommonOperation.SetAlarm(mcontext,delayseconds*1000);

		// The web view is cleared and set to null, so a second close skips this block.
		if ( webview != null )
		{
			webview.clearHistory();
			webview.clearCache( true );

			// Loading a blank page is optional, but will ensure that the WebView isn't doing anything when you destroy it.
			webview.loadUrl( "about:blank" );
			webview.freeMemory();
			webview = null;
		}


		if(popwindow!=null)
		{
			// The speech engine is shut down before the view is removed, so a pending onInit can't
			// speak after the card is gone.
			if(tts!=null)
				tts.shutdown();
			try
			{
				windowManager.removeView(popwindow);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			popwindow=null;

			// The drag offset of this card is added to the stored one, so the next card opens
			// where this one was left.
			if(bWindowsMoved==true)
			{
				int lastdeltax = settings.getInt("lastdeltax", 0);
				int lastdeltay = settings.getInt("lastdeltay", 0);
				settings.edit().putInt("lastdeltax", accudeltax+lastdeltax).commit();
				settings.edit().putInt("lastdeltay", accudeltay+lastdeltay).commit();
				bWindowsMoved=false;
			}	


		}

	}

	/**
	 * Moves the auto-close to the given number of seconds from now and sets the next alarm that
	 * long plus the gap, keeping the alarm after the card's closing.
	 */
	void SetDefaultDelayCloseTimer(int seconds)
	{

		mHandler.removeCallbacks(myTask);
		mHandler.postDelayed(myTask, seconds*1000);

		int window_frequency = settings.getInt("window_frequency", DEFAULT_FREQUENCY);
		CommonOperation.SetAlarm(mcontext,(seconds+window_frequency)*1000); 
	}	


	/**
	 * Set by any move event and cleared after the offset is saved, so a card that was only tapped
	 * doesn't change the stored position.
	 */
	boolean bWindowsMoved=false;
	//拖曳視窗時用的	
	private int initialX; 
	private int initialY; 
	private float initialTouchX; 
	private float initialTouchY;

	/**
	 * Auto-close task posted on mHandler; it closes with the default gap, the same as cancel.
	 */
	Runnable myTask = new Runnable() {
		public void run() {
			CloseWindowProcess(0);	
		}
	};	


	/**
	 * Converts dp to pixels rounded to nearest: 5 dp at density 2.75 gives 13.75 + 0.5 = 14.25,
	 * cast to 14.
	 */
	public int DPPixels(int dp){
		float scale = mcontext.getResources().getDisplayMetrics().density;
		int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}



	@Override
	public void onInit(int status) {
		// Speaks only when the engine started and a current engine exists, at 0.8 speed in US
		// English, and drops anything already queued.
		if (status == TextToSpeech.SUCCESS && tts != null) {

			tts.setSpeechRate(0.8f);
			int result = tts.setLanguage(Locale.US);

			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.d("ct", "Language is not available");
			} else {

				tts.speak(wordinfo.word,TextToSpeech.QUEUE_FLUSH, null);

			}
		}

	}

	@SuppressLint("NewApi")
	public boolean isScreenOn(Context context) {
		// From API 20 the screen counts as on when any display is in a state other than off; older
		// versions ask the PowerManager.
		if (Build.VERSION.SDK_INT >= 20) {
			DisplayManager dm = (DisplayManager)
					context.getSystemService(Context.DISPLAY_SERVICE);

			boolean screenOn = false;
			for (Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					screenOn = true;
				}
			}
			return screenOn;
		} else {
			PowerManager pm = (PowerManager)
					context.getSystemService(Context.POWER_SERVICE);

			boolean screenOn = pm.isScreenOn();
			return screenOn;
		}
	}


	/**
	 * Matches the given class name against every running service that the ActivityManager reports.
	 */
	private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


}

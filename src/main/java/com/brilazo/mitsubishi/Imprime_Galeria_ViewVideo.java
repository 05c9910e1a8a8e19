/*
 * Plays one video from a gallery directory passed in the launching intent and returns to the
 * gallery when done. onCreate reads the Directori, a position index and the isSmartPrinter flag
 * from the extras, picks the path at that index and starts it in a VideoView with no media
 * controller. If the directory is missing or setup throws, a non-cancelable error dialog sends the
 * user back instead. The Back key and the dialog button both go through backPressed. The screen
 * stays on from onCreate until onDestroy, and onResume/onPause keep an appVisible flag in shared
 * preferences current.
 */
package com.brilazo.mitsubishi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilazo.pack.Directori;

public class Imprime_Galeria_ViewVideo extends Activity {
	
	//--Google Analytics
	GoogleAnalyticsTracker tracker;
	
	Directori directori;
	VideoView videoView;
	private String path;
	private int position = 0;
	private Context context;
	private SharedPreferences prefs;
	
	/**
	 * Defaults to false when no extras arrive. backPressed passes it on unchanged, so the gallery
	 * keeps the same printer mode.
	 */
	private boolean isSmartPrinter = false;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.imprime_galeria_viewvideo);
        keepScreenOn();
        context = this;
        // The first attempt assumes a tracker session already exists. If tracking throws a
        // RuntimeException, a new session is started on this activity and the page view is sent
        // again.
        try{
        	tracker = GoogleAnalyticsTracker.getInstance();
  	  		tracker.trackPageView("KioskPrints - Gallery");
        }catch(final RuntimeException e){
        	tracker = GoogleAnalyticsTracker.getInstance();
   		   tracker.startNewSession("UA-00000000-0", 10, this);
   		   tracker.trackPageView("KioskPrints - Gallery");
        }
        //--SHARED PREF
		prefs = getSharedPreferences("MisPreferenciasKiosk", Context.MODE_PRIVATE);
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			directori = (Directori) extras.getSerializable("Directori");
			// Bundle.getInt returns 0 when the key is absent, so a missing position plays the
			// first video in the list.
			position = extras.getInt("position");
			isSmartPrinter = extras.getBoolean("isSmartPrinter");
		}
		if(directori != null){
			try{
				// A position out of range throws here and lands in the error dialog below.
				path = directori.getArrPathVideos().get(position);
				videoView = (VideoView) findViewById(R.id.video);
				// Clearing the touch listener and media controller leaves playback without
				// on-screen controls; the video just plays from the start.
				videoView.setOnTouchListener(null);
				videoView.setVideoURI(Uri.parse(path));
				videoView.setMediaController(null);
				videoView.setVisibility(View.VISIBLE);
				videoView.requestFocus();
				videoView.start();
			}catch(Exception e){
				AlertDialog.Builder adb;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					adb = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
					else
					adb = new AlertDialog.Builder(context);
					// The dialog is non-cancelable, so the only way out is the accept button,
					// which dismisses it and returns to the gallery.
					adb.setCancelable(false);	
					adb.setMessage(context.getString(R.string.errorphoto));
					adb.setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface d, int arg1) {d.dismiss();
						backPressed();}
					});
					adb.show();
			}
		}else{
			//--No se ha trobat els videos
			AlertDialog.Builder adb;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				adb = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
				else
				adb = new AlertDialog.Builder(context);
				adb.setCancelable(false);	
				adb.setMessage(context.getString(R.string.errorphoto));
				adb.setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface d, int arg1) {d.dismiss();
					backPressed();}
				});
				adb.show();
		}
	}//ON CREATE

	@Override
	public void onDestroy(){
		Log.v("Mitsubishi","On Destroy MainActivity");
		stopKeepingScreenOn();
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		Log.v("Mitsubishi","On Resume MainActivity");
		// commit writes synchronously, so the flag is stored before resuming completes. onPause
		// stores false again, so the value is true only while this screen is in the foreground.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("appVisible", true); 
		editor.commit();
		super.onResume();
	}
	
	@Override
	public void onPause(){
		Log.v("Mitsubishi","On PAuse MainActivity");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("appVisible", false); 
		editor.commit();
		super.onPause();
	}
	
	public void backPressed(){
		// Starts a fresh gallery activity carrying the directory and flag rather than relying on
		// the back stack. It then finishes this one, which stops playback with it.
		Intent intent = new Intent(this,Galeria_View.class); 
		intent.putExtra("Directori", directori);
		intent.putExtra("isSmartPrinter", isSmartPrinter);
		startActivity(intent); 
		finish();
	}
	
	public void keepScreenOn() {
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public void stopKeepingScreenOn() {
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning true for every key code consumes all key presses here; only Back triggers
	    // navigation.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	backPressed();
	    }

	    return true;
	    
	}
}

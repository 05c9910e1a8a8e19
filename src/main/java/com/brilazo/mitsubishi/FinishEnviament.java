/*
 * Shows the end-of-transfer screen for the current kiosk session, which is read from the "Sessio"
 * JSON in shared preferences, and returns to MainActivity straight away when no session is stored.
 * The screen says either that the session can close or how many photos and videos are still
 * needed. The send buttons open ListFolders, and the close controls run EndSessionTask, which
 * calls the gateway's EndSession endpoint, clears the session keys, disconnects Wi-Fi and opens
 * MainActivity. CheckWifiTask polls GetSessionStatus about once a second and does the same cleanup
 * and navigation when a request fails with an IOException. The shared flags isActive and
 * canceledCheckWifi stop that polling once the user closes the session or the activity is
 * destroyed.
 */
package com.brilazo.mitsubishi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brilazo.pack.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FinishEnviament extends Activity {
	private String gateway;
	private SharedPreferences prefs;
	/**
	 * Session decoded in onCreate; its id is put in the query string of both the EndSession and
	 * GetSessionStatus requests, which run on background threads.
	 */
	private Session sessio;
	
	WifiManager wifiManager;
	TextView textoextra;
	EndSessionTask cerrarSession;
	CheckWifiTask checkWifiSession;
	
	RelativeLayout btn_enviarmas, btn_cerrarsesion ;
	/**
	 * Set in onCreate and cleared by EndSessionTask.onPreExecute or onDestroy; the polling loop
	 * and its onPostExecute read it to decide whether to keep going and whether to navigate.
	 */
	private boolean isActive = false;
	
	
	/**
	 * Set only when the user ends the session, so the poller stops and its onPostExecute does not
	 * also open MainActivity.
	 */
	private boolean canceledCheckWifi = false;
	private Context c;
	@SuppressLint("NewApi")
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finish_enviament);
		keepScreenOn();
		isActive = true;
		c= this;
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		prefs = getSharedPreferences("MisPreferenciasKiosk", Context.MODE_PRIVATE);
		Typeface tipografia = Typeface.createFromAsset(getAssets(),"fonts/quicksand_Bold.otf");
		TextView titgracias = (TextView)findViewById(R.id.titgracias);
		textoextra = (TextView)findViewById(R.id.textoextra);
		titgracias.setTypeface(tipografia);
		textoextra.setTypeface(tipografia);
		btn_enviarmas= (RelativeLayout)findViewById(R.id.btnenviarmas);
		btn_cerrarsesion= (RelativeLayout)findViewById(R.id.btncerrar);
		Button enviar = (Button)findViewById(R.id.btnenviar);
		enviar.setTypeface(tipografia);
		Button cerrar = (Button)findViewById(R.id.btncerrarimg);
		cerrar.setTypeface(tipografia);
		// getTextSize returns pixels but setTextSize(float) takes sp, so the size is converted
		// first. For example, 36 px at scaledDensity 2 gives 18 sp, and the button is set to 16
		// sp.
		if(Locale.getDefault().toString().contains("fr")){
			float sizeText = enviar.getTextSize(); 
			float sizeSp = pixelsToSp(c, sizeText);
			sizeSp= sizeSp - 2;
			enviar.setTextSize(sizeSp);
		}
		gateway = prefs.getString("gateway", "192.168.1.1");
		
		Gson gson= new Gson();
		String json= prefs.getString("Sessio", "");
		// A missing or empty JSON string, or one that decodes to null, sends the user back to
		// MainActivity through backPressed.
		if(json != null	&& !TextUtils.isEmpty(json)){
			sessio = gson.fromJson(json, Session.class);
			if(sessio != null){
				minimNumComplert();
				
				// Both close controls start the same task. On Honeycomb and later, plain execute
				// runs tasks one at a time, so this task would queue behind the endless polling
				// loop; executeOnExecutor lets it run alongside.
				btn_cerrarsesion.setOnClickListener(new View.OnClickListener() {
					
					@SuppressLint("NewApi")
					public void onClick(View v) {
						Log.v("Finish", "Cerrar sesion");
						cerrarSession = new EndSessionTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							cerrarSession.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, c);
						else
							 cerrarSession.execute(c);	
					}
				});
				cerrar.setOnClickListener(new View.OnClickListener() {
					
					@SuppressLint("NewApi")
					public void onClick(View v) {
						Log.v("Finish", "Cerrar sesion");
						cerrarSession = new EndSessionTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							cerrarSession.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, c);
						else
							 cerrarSession.execute(c);	
					}
				});
				// Leaves the stored session in place and finishes this screen; onDestroy then
				// clears isActive, so the poller stops without navigating.
				enviar.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Log.v("Finish", "intent to ListFolders");
						Intent intent = new Intent(FinishEnviament.this, ListFolders.class);
						intent.putExtra("finishenviament", true);
	    	            startActivity(intent);
	    	            finish();
					}
				});
				btn_enviarmas.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Log.v("Finish", "intent to ListFolders");
						Intent intent = new Intent(FinishEnviament.this, ListFolders.class);
						intent.putExtra("finishenviament", true);
	    	            startActivity(intent);
	    	            finish();
					}
				});
			}
			else{
				backPressed();
			}
				
		}
		else{
			backPressed();
		}
		// Polling starts in every branch, including after backPressed has been called.
		checkWifiSession =  new CheckWifiTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			checkWifiSession.executeOnExecutor(
			AsyncTask.THREAD_POOL_EXECUTOR, c);
		else
			checkWifiSession.execute(c);
		
	}
	
	/**
	 * Divides by scaledDensity, so the result accounts for the user's font scale as well as screen
	 * density.
	 */
	public float pixelsToSp(Context context, float px) {
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return px/scaledDensity;
	}
	
	 /**
	  * Reads the session again from preferences rather than using the sessio field. It then picks
	  * the close text or the continue text. With the continue text it appends the remaining counts
	  * and hides the close layout.
	  */
	 private void minimNumComplert(){
	    	Log.v("Control", "minimNumComplert");
	    	String text;
	    	SharedPreferences prefs = getSharedPreferences("MisPreferenciasKiosk", Context.MODE_PRIVATE);
	    	Gson gson= new Gson();
			String json= prefs.getString("Sessio", "");
			Session s = gson.fromJson(json, Session.class);
			// In this branch only the image total counts. For example, with getNumImg 10 and 7
			// sent, the text ends with the photo label and "3".
			if(s.isLastVersion()){
				Log.v("Control", "s.isLastVersion()");
				
				Log.v("Control", "s.getImagesEnviades()=" + s.getImagesEnviades());
				Log.v("Control", "s.getNumImg()=" + s.getNumImg());
				if(s.getImagesEnviades() >= s.getNumImg()){
					text= getString(R.string.kioskupdate_imagenesenviadasclose);
					textoextra.setText(text);
				}
				else{
					text= getString(R.string.kioskupdate_imagenesenviadascontinue);
					if(s.getImagesEnviades() < s.getNumImg()){
			    		if((s.getNumImg() - s.getImagesEnviades()) > 0){
			    			text = text.concat("\n\n" + getString(R.string.fotosconcat) + " " + (s.getNumImg() - s.getImagesEnviades()));
			    		}
			    		textoextra.setText(text);
					}
					btn_cerrarsesion.setVisibility(View.INVISIBLE);
				}
					
				
			}
			else{
				// Both minimums must be met, whatever the enabled flags say; the flags only decide
				// which remaining counts are appended. For example, with minImages 5 and 3 sent,
				// the photo line shows 2.
				if(s.getVideosEnviats() >= s.getMinVideos() && s.getImagesEnviades() >= s.getMinImages()){
					text= getString(R.string.kioskupdate_imagenesenviadasclose);
					textoextra.setText(text);
				}
				else{
					Log.v("Control", "2 no correcte");
					text= getString(R.string.kioskupdate_imagenesenviadascontinue);
					if(s.isImageEnabled() && s.getImagesEnviades() < s.getMinImages()){
			    		if((s.getMinImages() - s.getImagesEnviades()) > 0)
			    			text = text.concat("\n\n" + getString(R.string.fotosconcat) + " " + (s.getMinImages() - s.getImagesEnviades()));
					}
					if(s.isVideosEnabled() && s.getVideosEnviats() < s.getMinVideos()){
			    		if((s.getMinVideos() - s.getVideosEnviats()) > 0)
			    			text = text.concat("\n" + getString(R.string.videosconcat) + " " + (s.getMinVideos() - s.getVideosEnviats()));
					}
					textoextra.setText(text);
					btn_cerrarsesion.setVisibility(View.INVISIBLE);
				}
				
			}
	    	
	    	
	    }
	 /**
	  * Ends the session on the gateway behind a progress dialog that cannot be cancelled, then
	  * resets the kiosk state and returns to the start screen.
	  */
	 private class EndSessionTask extends
	 AsyncTask<Context, String, Integer> {
		 ProgressDialog progresEndSession;
			@SuppressLint("InlinedApi")
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// These flags are set on the UI thread before the request starts, so the poller
				// cannot navigate at the same moment.
				canceledCheckWifi = true;
				isActive = false;
				Log.v("Control", "EndSessionTask");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					progresEndSession = new ProgressDialog(c,ProgressDialog.THEME_HOLO_LIGHT);
				} else {
					progresEndSession = new ProgressDialog(c);
				}
				progresEndSession.setTitle(c.getString(R.string.esperar));
				progresEndSession.setCancelable(false);
				progresEndSession.setMessage(c.getString(R.string.kioskupdate_cerrando_sesion));
				progresEndSession.show();
			}

			protected Integer doInBackground(
					Context... context) {
				Log.v("Control", "EndSessionTask doInBackground"); 
				// Whether endSession succeeded is not passed back; the task always returns 0.
				endSession();
				
				return 0;
			}

			protected void onPostExecute(Integer result) {
				Log.v("Control", "EndSessionTask onPostExecute");
				WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
				// This runs whether or not the request succeeded. Dismiss exceptions are
				// swallowed, and only sesionIniciada and idPhoto are reset here; "Sessio" is
				// cleared only by endSession when the request succeeds.
				wifiManager.disconnect();
				try{
					progresEndSession.dismiss();
				}
				catch(Exception e){
				}
				
				 
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putBoolean("sesionIniciada", false);
    			editor.putString("idPhoto", "");
    			editor.commit();
    			Intent intent = new Intent(FinishEnviament.this, MainActivity.class);
    			intent.putExtra("firstTime", false);
	            startActivity(intent);
	            finish();
			}
			
	 }
	  /**
	   * Sends a GET to EndSession with the session id and reads the body to the end without using
	   * it. On success it clears sesionIniciada, idPhoto and Sessio with a synchronous commit. On
	   * an IOException it only logs. It runs on the task's background thread.
	   */
	  private void endSession(){
	    	boolean error = false;
	  		BufferedReader in = null;
	  		try {
	  			HttpClient client = new DefaultHttpClient();
	  			
	  	        HttpGet request = new HttpGet();
	  	        
	  	        try {
	  	        	request.setURI(new URI("http://" + gateway + ":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/EndSession?sessionId=" + sessio.getId()) );
	  	        }
	  	        catch (URISyntaxException e1) {
	  	        }
	  	        
	  	        HttpResponse response = client.execute(request);
	  	        
	  	        
	  	        
	  	      	in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	  	        
	  		    StringBuffer sb = new StringBuffer("");  
	  	        String line = "";  
	  	        String NL = System.getProperty("line.separator");  
	  	        
	  	        while ((line = in.readLine()) != null) {  
	  	             sb.append(line + NL);  
	  	        }  
	  	        in.close();  
	  	        
	  	        
	  		} catch (IOException e) {
	  			error = true;
	  		} finally {  
	  	        if (in != null) {  
	  	            try {  
	  	                in.close();  
	  	            } catch (IOException e) {  
	  	            	error = true;
	  	            }  
	  	        }
	  	        
	  	        
	  	    }
	  		
	  		if(!error){
	  			Log.v("Control", "!error tancans sessio");
	  			SharedPreferences.Editor editor = prefs.edit();
	  			editor.putBoolean("sesionIniciada", false);
	  			editor.putString("idPhoto", "");
	  			editor.putString("Sessio", "");
	  			editor.commit();
	  			
	  		}
	  		else{
	  			Log.v("Control", "error al tancar la sessio");
	  		}
	    }
	 /**
	  * Polls until isActive or canceledCheckWifi turns off, or until GetSessionStatus returns 4.
	  * The flags are checked before each one-second sleep. Status codes 0 to 3 keep the loop
	  * running, and any other exception ends it through the outer catch.
	  */
	 private class CheckWifiTask extends
	 AsyncTask<Context, String, Integer> {
		
			
			@SuppressLint("InlinedApi")
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected Integer doInBackground(
					Context... context) {
				
				
				try {
					while(true){
						if(!isActive || canceledCheckWifi){
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(4 == GetSessionStatus()){
							break;
						}
					}
				}catch (Exception e) {
					Log.v("ProvesWifi", "Exception wifi e= " + e.getMessage());
			
				}
				return 0;
			}

			/**
			 * Navigates only when the loop ended while the screen was still active and the user
			 * had not closed it, which happens after status 4 or an exception. It clears all three
			 * session keys.
			 */
			protected void onPostExecute(Integer result) {
				if(isActive && !canceledCheckWifi){
		    		SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("sesionIniciada", false);
					editor.putString("idPhoto", "");
					editor.putString("Sessio", "");
					editor.commit();
					Intent intent = new Intent(FinishEnviament.this, MainActivity.class);
					intent.putExtra("firstTime", false);
		            startActivity(intent);
		            finish();
		    	}
			}
			
	 }
	  /**
	   * Returns the text between the first '>' and the next '<'. For example,
	   * "<string>sessionconfirmed</string>" gives "sessionconfirmed" and code 0.
	   * "sessionidnonvalid" gives 1, "sessionnonconfirmed" gives 3 and any other text gives 2. A
	   * body without '>' gives 3, and an IOException gives 4.
	   */
	  private int GetSessionStatus(){
	    	
		    BufferedReader in = null;
	    	try {
	    		HttpClient client = new DefaultHttpClient();
		  			
	  	        HttpGet request = new HttpGet();
	  	        
	  	        
	  			try {
					request.setURI(new URI("http://" + gateway + ":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/GetSessionStatus?sessionId=" + sessio.getId()));
				} catch (URISyntaxException e) {
					
				}
	  	        
	  	        HttpResponse response = client.execute(request);
	  	        
	  	        
	  	      	in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	  	        
	  		    StringBuffer sb = new StringBuffer("");  
	  	        String line = "";  
	  	        String NL = System.getProperty("line.separator");  
	  	        
	  	        while ((line = in.readLine()) != null) {  
	  	             sb.append(line + NL);  
	  	        }  
	  	        in.close();  
		    	String[] tagParts= sb.toString().split(">");
	    		if(tagParts.length>1){
	    			String[] statusParts= tagParts[1].split("<");
	    			if(statusParts.length>0){
	    				Log.v("Sessio", "FinishEnviament Sessio =" + statusParts[0]);
	    				// "sessionnonconfirmed" does not contain "sessionconfirmed", so testing
	    				// for "sessionconfirmed" first does not catch it.
	    				return statusParts[0].contains("sessionconfirmed")?0:statusParts[0].contains("sessionidnonvalid")?1:statusParts[0].contains("sessionnonconfirmed")?3:2;
	    			}
	    		}
	    		return 3;
	    	}catch (IOException e) {
	    		Log.v("Sessio", "IOException exception return 4 ");
	    		return 4;
	    	}
	    	finally {  
	  	        if (in != null) {  
	  	            try {  
	  	                in.close();  
	  	            } catch (IOException e) {  
	  	            	
	  	            }  
	  	        }
	  	    }
	    }
	public void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	
	public void stopKeepingScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void backPressed(){
		Intent intent = new Intent(FinishEnviament.this, MainActivity.class);
		intent.putExtra("firstTime", false);
        startActivity(intent);
        finish();
	}
	
	@Override
	public void onDestroy() {
		// Clearing the flag makes the polling loop exit within about a second and keeps its
		// onPostExecute from navigating.
		isActive = false;
		Log.v("Mitsubishi", "On Destroy MainActivity");
		stopKeepingScreenOn();
		super.onDestroy();
	}
	
	/**
	 * Consumes every key, including back, so this screen can only be left through its buttons or
	 * the session tasks.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
}

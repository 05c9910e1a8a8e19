/*
 * Shows one image from a Directori passed in the intent at full-screen size, picked by "position"
 * from parallel lists of content URIs and file paths. The file is decoded scaled down to the
 * screen and rotated by its MediaStore orientation. It is placed hidden in a zoomable view, and
 * InitTaskCargarImagen shows a progress dialog for about a second, then centres and reveals it. If
 * decoding fails, a dialog sends the user back to Galeria_View. Back navigation passes the same
 * Directori and isSmartPrinter flag, and onResume/onPause record the "appVisible" preference.
 */
package com.brilazo.mitsubishi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilazo.pack.Directori;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Classe que mostra la imatge a gran resolucio.
 */
public class Galeria_View_Image extends Activity {
		
	/**
	 * Received in the intent and handed back unchanged to Galeria_View in backPressed.
	 */
	Directori directori;
	private ImageViewTouch mImageView;
	/**
	 * Index into both getUris and getArrPath; it stays 0 when the intent has no extras.
	 */
	private int position = 0;
	private String path;
	private boolean isSmartPrinter = false;
	protected InitTaskCargarImagen cargarImagen;
	
	/**
	 * Screen size in pixels, set in onCreate before decodeFile uses it as the bounds for
	 * downscaling.
	 */
	private int screenHeight;
	private int screenWidth;
	private Context c;
	/**
	 * Content URI of the displayed image, used only to look up its orientation.
	 */
	private Uri uri;
	private SharedPreferences prefs;
	
	GoogleAnalyticsTracker tracker;
	
	@SuppressLint("NewApi")
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imprime_galeria_viewimage);
		keepScreenOn();
		c= this;
		
		
		// If tracking the page view on the current tracker throws a RuntimeException, a new
		// tracker session is started and the view is tracked again.
		try{
			tracker = GoogleAnalyticsTracker.getInstance();
	        tracker.trackPageView("KioskPrints - Gallery");
		}catch(RuntimeException e){
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession("UA-XXXXXXXX-X", 10, this);
	        tracker.trackPageView("KioskPrints - Gallery");
		}
		
		prefs = getSharedPreferences("MisPreferenciasKiosk", Context.MODE_PRIVATE);
		
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);        
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
		
		Bundle extras = getIntent().getExtras();
		// Without extras, directori stays null and nothing is loaded, so the screen stays empty.
		if (extras != null) {
			 directori = (Directori)extras.getSerializable("Directori");
			 position = extras.getInt("position");
			 isSmartPrinter = extras.getBoolean("isSmartPrinter");
		}
		
		if(directori != null){
			// The same index is used for both lists, so they must line up entry for entry.
			uri = Uri.parse(directori.getUris().get(position));
			path = directori.getArrPath().get(position);
			
			mImageView = (ImageViewTouch) findViewById(R.id.photo);
			File imgFile = new File(path);
			 
			Bitmap myBitmap =  decodeFile(imgFile);
			if(myBitmap != null){
				// The bitmap is set while the view is hidden; InitTaskCargarImagen centres it and
				// makes it visible after its delay.
				mImageView.setImageBitmapReset(myBitmap, true);
				mImageView.setVisibility(View.INVISIBLE);
				cargarImagen = new InitTaskCargarImagen();
				cargarImagen.execute(this);
			}
			else{
				
				// The dialog cannot be cancelled, so the only way out is its button, which goes
				// back to the gallery.
				AlertDialog.Builder adb;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
				}else{
					adb = new AlertDialog.Builder(c);
				}
				adb.setCancelable(false);
				adb.setMessage(c.getString(R.string.errorphoto));
				adb.setPositiveButton(c.getString(R.string.aceptar),	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
						backPressed();
					}
				});
				adb.show();

			}
				
		}
		
	}
	
	/**
	 * The first pass reads only the dimensions. For 90 or 270 degrees, width and height are
	 * swapped so the size is compared with the screen as it will be displayed. The ratio is
	 * truncated to an int for inSampleSize. For example, 4000x3000 on a 1280x800 screen gives
	 * max(3.125, 3.75) = 3.75, so the sample size is 3. Ratios below 2 decode at full size.
	 * Returns null if the file is missing or can't be read.
	 */
	private Bitmap decodeFile(File fFile) {
	    Bitmap returnBitmap = null;
	    try {
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream input = new FileInputStream(fFile);
	        BitmapFactory.decodeStream(input, null, o);
	        input.close();

	        int inputWidth;
			int inputHeight; 
			// The orientation is also used after decoding to rotate the bitmap.
			int orientation = getOrientation(c,uri);
	    	if(orientation == 90 || orientation == 270){
	    		inputWidth = o.outHeight;
	    		inputHeight = o.outWidth; 
	    	}
	    	else{
	    		inputWidth = o.outWidth;
	    		inputHeight = o.outHeight;
	    	}
			
			if (inputWidth > screenWidth  || inputHeight > screenHeight) {
				// Determine how much to scale down the image
				float widthRatio = inputWidth	/ (float) screenWidth;
				float heightRatio = inputHeight/ (float) screenHeight ;
	
				float ratio = Math.max(widthRatio, heightRatio);
				// Decode full-sized bitmap to create the short-sized image
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = (int)  ratio;
				input = new FileInputStream(fFile);
				returnBitmap = BitmapFactory.decodeStream(input, null, options);
			}
			else {
				input = new FileInputStream(fFile);
				returnBitmap = BitmapFactory.decodeStream(input);
			} 
			input.close();
	        
	        // A value of 0 skips rotation. Otherwise the sampled bitmap is redrawn through a
	        // rotation matrix with filtering, so a 90-degree image ends up with width and height
	        // swapped.
	        if(orientation > 0 && returnBitmap != null){
				Matrix matrix = new Matrix();
		        matrix.postRotate( orientation );

		        returnBitmap = Bitmap.createBitmap(returnBitmap, 0, 0, returnBitmap.getWidth(), returnBitmap.getHeight(), matrix, true);
	        }

	    } catch (IOException e) {
	    	returnBitmap = null;
	    }
	    return returnBitmap;
	}
	
	/**
	 * Returns the ORIENTATION column for the image in degrees, or 0 when the query returns no
	 * cursor or no row.
	 */
	public int getOrientation(Context context, Uri photoUri) {
	    
	    // DATA and _ID are in the projection, but only ORIENTATION is read.
	    Cursor cursor = context.getContentResolver().query(photoUri,
	            new String[] { MediaStore.Images.ImageColumns.DATA ,MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

	    int orientation = 0;
	    if (cursor != null && cursor.moveToFirst()) {
	        orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
	    }
	    if (cursor != null) cursor.close();
	    return orientation;
	}
    
    
    @Override
    public void onDestroy() {
    	Log.v("Mitsubishi", "On Destroy MainActivity");
		stopKeepingScreenOn();
        super.onDestroy();
    }
    
    @Override
	public void onResume() {
    	Log.v("Mitsubishi", "On Resume MainActivity");
    	// appVisible is true while this screen is in the foreground and false after onPause;
    	// commit writes it synchronously.
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("appVisible", true);
		editor.commit();
		super.onResume();
	
	}
    
    @Override
	public void onPause() {
    	Log.v("Mitsubishi", "On PAuse MainActivity");
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("appVisible", false);
		editor.commit();
		super.onPause();
	}
	
	
	public void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	
	public void stopKeepingScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void backPressed(){
		Intent intent = new Intent(Galeria_View_Image.this, Galeria_View.class);
		intent.putExtra("Directori", directori);
		intent.putExtra("isSmartPrinter", isSmartPrinter);
        startActivity(intent);
        finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Only the back key navigates, but returning true consumes every key.
       if (keyCode == KeyEvent.KEYCODE_BACK) {
    	   
		   backPressed();
       }

       return true;
    }
	
	/**
	 * doInBackground only sleeps for one second. The task mainly holds the progress dialog over
	 * the hidden image before onPostExecute shows it.
	 */
	protected class InitTaskCargarImagen extends AsyncTask<Context, Integer, String> { 
		private ProgressDialog mProgressDialog;
		Context t; 
		
		
		@SuppressLint("InlinedApi")
		@Override  
		      
		protected void onPreExecute() {  
		          super.onPreExecute();    
		          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        	  mProgressDialog = new ProgressDialog(c, ProgressDialog.THEME_HOLO_LIGHT);
		          }else{
		        	  mProgressDialog = new ProgressDialog(c);
		          }
		          mProgressDialog.setTitle(c.getString(R.string.esperar));
		          mProgressDialog.setCancelable(false);
		          mProgressDialog.setMessage(c.getString(R.string.loadingfoto));
		          mProgressDialog.show();
		   }

			@Override
		    protected String doInBackground(Context... params) {
		        try{
		        	Thread.sleep(1000);
		        }
		        catch(InterruptedException  e){    
		        }  
		        return "TERMINADO!";
		    }

			@Override
		    protected void onProgressUpdate(Integer... values) {  
		         super.onProgressUpdate(values);  
		   }  

			@Override
		    protected void onCancelled() {  
		        super.onCancelled();  
		        
		   }  

			@Override
		    protected void onPostExecute(String result) {  
				super.onPostExecute(result);  
				
				// The image is centred on both axes before it is made visible, so it never appears
				// at its reset position.
				mImageView.center(true, true);
				mImageView.setVisibility(View.VISIBLE);
				
				mProgressDialog.dismiss();
			   
		    }  
		 
		}
	
	
	
}

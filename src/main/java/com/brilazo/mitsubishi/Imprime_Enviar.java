/*
 * Uploads a list of photo or video files to a transfer service at the stored gateway address on
 * port 8733, and shows progress on screen while it does so. onCreate reads the file lists and the
 * stored session, checks the session's limits and then starts SendFotosTask. That task sends
 * StartTransfer, then sends each file and then EndTransfer. Photos are streamed whole in one POST
 * each, and videos are cut into 64 KiB packets, each Base64-encoded inside its own XML POST. The
 * background thread and the UI share the error, offset, packet and file-index fields. Any failure
 * leads to a dialog and then EndSessionTask, which ends the session, disconnects Wi-Fi, clears the
 * stored session and returns to MainActivity.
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
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;
import net.iharder.Base64;
import com.brilazo.pack.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * The fields below hold the state of one upload. The background thread of SendFotosTask writes
 * them, and the UI thread reads them in setProgress and onPostExecute.
 */
public class Imprime_Enviar extends Activity{

	/**
	 * The preference file "MisPreferenciasKiosk" holds the session flag, the serialized Session,
	 * idPhoto, the gateway and the appVisible flag that this activity keeps up to date.
	 */
	private SharedPreferences prefs;
	/**
	 * Set to the activity itself, and used as the Context for dialogs, strings and task
	 * parameters.
	 */
	private Context c;
	private Typeface tipografia;
	TextView enviando, porcentaje;
	ImageView listImage;
	Bitmap bm;
	public int screenWidth;
	ByteArrayOutputStream stream;
	Drawable drawable;
	ArrayList<String> listPath = new ArrayList<String>();
	ArrayList<String>listNoms = new ArrayList<String>();
	/**
	 * A 1-based index into image, computed by setProgress; it is never left at 0.
	 */
	int imagelevel = 0;
	/**
	 * The 1-based number of the file being sent. It appears in the "n/total" text, in the
	 * imageNumber XML element and in the stream URL.
	 */
	private int imgActual = 0;
	/**
	 * The session id sent with every request. The value from the extras is replaced in onCreate by
	 * the stored "idPhoto" preference.
	 */
	private String idPhoto = "";
	private String idSession = "";
	/**
	 * Set by enviarImagen for each file; loadDataFromFile reads pathActual to locate the bytes of
	 * each packet.
	 */
	private String nomActual = "";
	private String pathActual = "";
	SendFotosTask enviarFotos ;
	EndSessionTask cerrarSession;
	GoogleAnalyticsTracker tracker;
	/**
	 * The number of packets for the current video, computed in enviarImagen; video progress
	 * divides by it.
	 */
	int paquets = 1;
	int paquetActual = 0;
	
	/**
	 * Chooses the multi-packet branch in getXML; enviarImagen sets it when a file needs more than
	 * one packet.
	 */
	boolean mesPaquets = false;
	/**
	 * The byte position of the next packet within the current file. enviarImagen resets it to 0
	 * for each file and getXML advances it.
	 */
	private int offset = 0;
	/**
	 * When set, onPostExecute shows the cancellation message instead of the sending-error message.
	 */
	private boolean cancel = false;
	/**
	 * Set by onCancelled; enviarImagen checks it to stop sending further packets.
	 */
	private boolean cancelado = false;
	/**
	 * Set by any failed request. It stops the file and packet loops, makes CoutingOutputStream
	 * drop writes, and leads to the error dialog in onPostExecute.
	 */
	private boolean error = false;
	/**
	 * When true, EndSessionTask skips the EndSession request but still clears the stored session.
	 */
	private boolean sessionalreadyinitiated = false;
	/**
	 * Fifty progress frames; index 0 is shown when the task starts and index 49 at 100%.
	 */
	int[]image={	R.drawable.send1,R.drawable.send2,R.drawable.send3,R.drawable.send4,R.drawable.send5,
					R.drawable.send6,R.drawable.send7,R.drawable.send8,R.drawable.send9,R.drawable.send10,
					R.drawable.send11,R.drawable.send12,R.drawable.send13,R.drawable.send14,R.drawable.send15,
					R.drawable.send16,R.drawable.send17,R.drawable.send18,R.drawable.send19,R.drawable.send20,
					R.drawable.send21,R.drawable.send22,R.drawable.send23,R.drawable.send24,R.drawable.send25,
					R.drawable.send26,R.drawable.send27,R.drawable.send28,R.drawable.send29,R.drawable.send30,
					R.drawable.send31,R.drawable.send32,R.drawable.send33,R.drawable.send34,R.drawable.send35,
					R.drawable.send36,R.drawable.send37,R.drawable.send38,R.drawable.send39,R.drawable.send40,
					R.drawable.send41,R.drawable.send42,R.drawable.send43,R.drawable.send44,R.drawable.send45,
					R.drawable.send46,R.drawable.send47,R.drawable.send48,R.drawable.send49,R.drawable.send50};
	/**
	 * setProgress scales percentages by this value, so it must not exceed image.length.
	 */
	private int numLoading = 50;

	/**
	 * Raw bytes per video packet, before Base64 encoding.
	 */
	private int bufferSize = 65536;
	/**
	 * The length of the current file, recomputed by enviarImagen for each file.
	 */
	private long tamanyTotal = 0;
	/**
	 * Defaults to true and is replaced by the "videos" extra when extras are present.
	 */
	private boolean isVideo = true;	
	private String gateway;
	/**
	 * Holds the upload limits and the sent counters. It is decoded from the "Sessio" preference in
	 * onCreate and written back in onPostExecute.
	 */
	private Session sessio;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.imprime_enviar);
		// The screen stays on for the whole upload; onDestroy clears the flag.
		keepScreenOn();
		
		Debug.getNativeHeapAllocatedSize();
		
		c = this;

		// If tracking the page view throws, a new tracker session is started and the view is
		// tracked a second time.
		try{
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.trackPageView("KioskPrints - Send Photo to print");
		}catch (RuntimeException e){
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession("UA-XXXXXXXX-X",10, this);
			tracker.trackPageView("KioskPrints - Send Photo to print");
		}

		tipografia = Typeface.createFromAsset(getAssets(), "fonts/quicksand_Bold.otf");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		numLoading = 50;
		prefs=getSharedPreferences("MisPreferenciasKiosk",MODE_PRIVATE);
		TextView sendingtext = (TextView) findViewById(R.id.sendingtext);
		sendingtext.setTypeface(tipografia);
		enviando = (TextView) findViewById(R.id.enviando);
		porcentaje = (TextView) findViewById(R.id.porcentaje);
		enviando.setTypeface(tipografia);
		porcentaje.setTypeface(tipografia);
		listImage = (ImageView)findViewById(R.id.listimage);

		// listPath and listNoms are parallel lists, so name i is sent for path i. Without extras
		// both stay empty, and SendFotosTask then sends nothing.
		Bundle extras = getIntent().getExtras();
		if(extras !=null){
			listPath = extras.getStringArrayList("lista");
			listNoms = extras.getStringArrayList("noms");
			idPhoto = extras.getString("idsession");
			isVideo = extras.getBoolean("videos");
		}
		
		gateway = prefs.getString("gateway", "192.168.1.1");
		System.gc();
		
		// Without an active session the activity hands over to MainActivity and finishes without
		// starting any upload.
		if(!prefs.getBoolean("sesionIniciada", false)){
			Intent intent = new Intent(Imprime_Enviar.this, MainActivity.class);
			intent.putExtra("firstTime", false);
			startActivity(intent);
			finish();
		}else{
		
			Gson gson = new Gson();
			String json = prefs.getString("Sessio", "");
			sessio = gson.fromJson(json, Session.class);
	
			idPhoto = prefs.getString("idPhoto","");
	
			// When isLastVersion is true, photos are sent without the checks in checkNumFiles and
			// videos are refused with a dialog. In every other case checkNumFiles must pass first.
			if(sessio.isLastVersion() && !isVideo){
				enviarFotos = new SendFotosTask();
				// On Honeycomb and later, execute() runs tasks one after another on a serial
				// executor, so the thread pool is used here to let this task run alongside other
				// AsyncTasks.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					enviarFotos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
				else
					enviarFotos.execute(c);
			}
			else if(sessio.isLastVersion() && isVideo){
				dialogCloseSession(c.getString(R.string.videosdisabled),false);
			}
			else{				
				if(checkNumFiles()){					
					Log.v("Sessio", "!sessio.needConfirmed()");
					enviarFotos = new SendFotosTask();
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						enviarFotos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
					else
						enviarFotos.execute(c);					
				}
			}
		}
	}

	/**
	 * The checks run in this order: the file type is enabled, the count is within the maximum, and
	 * each file is within the size limit. The first failure shows one dialog and returns false.
	 * For example, 12 photo paths with a limit of 10 give the "moreimages" message. Every dialog
	 * here passes close=false, so the session stays open and the user is sent back to
	 * MainActivity.
	 */
	private boolean checkNumFiles(){
		boolean correcte = true;

		if(!isVideo){
			if(!sessio.isImageEnabled()){
				dialogCloseSession(c.getString(R.string.imatgesdisabled),false);
				correcte = false;
			}else{
				if(listPath.size() > sessio.getMaxImages()){
					dialogCloseSession(c.getString(R.string.moreimages),false);
					correcte = false;
				}else{
					boolean bigfile = false;
					// The scan stops at the first file longer than the limit, so only one dialog
					// appears whatever the number of oversized files.
					for(String path : listPath){
						File file =  new File(path);
						Log.v("Control", "Nou file tamany= "+ file.length());
						if(file.length() > sessio.getMaxSizeImages()){
							bigfile = true;
							break;
						}
					}
					if(bigfile){
						dialogCloseSession(c.getString(R.string.bigimage),false);
						correcte = false;
					}
				}
			}
		}else{
			if(!sessio.isVideosEnabled()){
				dialogCloseSession(c.getString(R.string.videosdisabled),false);
				correcte = false;
			}else{
				if(listPath.size() > sessio.getMaxVideos()){
					dialogCloseSession(c.getString(R.string.morevideos),false);
					correcte = false;
				}else{
					boolean bigfile = false;
					for(String path : listPath){
						File file =  new File(path);
						Log.v("Control", "Nou file tamany= "+ file.length());
						if(file.length() > sessio.getMaxSizeVideos()){
							bigfile = true;
							break;
						}
					}
					if(bigfile){
						dialogCloseSession(c.getString(R.string.bigvideo),false);
						correcte = false;
					}
				}
			}
		}

		return correcte;
	}

	/**
	 * Shows a dialog that cannot be cancelled and whose only button returns to MainActivity and
	 * finishes this activity. When close is true, the stored session flag and idPhoto are cleared
	 * and EndSessionTask is started before leaving.
	 */
	@SuppressLint("NewApi")
	private void dialogCloseSession(String text, final boolean close){
		AlertDialog.Builder adb;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){			
			adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);						
		}else{
			adb = new AlertDialog.Builder(c);
		}

		adb.setCancelable(false);
		adb.setMessage(text);
		adb.setPositiveButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(close){
					SharedPreferences.Editor editor=prefs.edit();
					editor.putBoolean("sesionIniciada", false);
					editor.putString("idPhoto", "");
					editor.commit();
					cerrarSession = new EndSessionTask();
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						cerrarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
					else
						cerrarSession.execute(c);
				}

				Intent intent = new Intent(Imprime_Enviar.this, MainActivity.class);
				intent.putExtra("firstTime", false);
				startActivity(intent);
				finish();
			}
		});

		adb.show();
	}

	/**
	 * Runs on the UI thread through onProgressUpdate. It maps the current progress to a percentage
	 * and to one of the frames in image.
	 */
	private void setProgress(String nom){

		Log.v("Imagen", "setProgress Numero de imagen enviada="+ imgActual);

		if(isVideo){
			enviando.setText(nomActual);

			// Video progress counts packets, not bytes. For example, packet 2 of 3 gives 66%, and
			// 50*66/100 = 33 selects image[32]. At 100% the level is 50, which is image[49], the
			// last frame, so numLoading must not exceed image.length. A file with no packets counts as done.
			int por = paquets > 0 ? paquetActual * 100 / paquets : 100;
			porcentaje.setText(por+"%");
			imagelevel = numLoading * por / 100;
			// Forcing at least 1 keeps the index image[imagelevel-1] from going negative when
			// progress rounds down to 0.
			if(imagelevel == 0)
				imagelevel = 1;

			drawable = getResources().getDrawable(image[imagelevel-1]);
			listImage.setImageDrawable(drawable);

		}else{			
			enviando.setText(imgActual+"/"+listPath.size());
			// Photo progress counts finished files. For example, 3 of 8 files gives 3*100/8 = 37%,
			// and 37*50/100 = 18 selects image[17]. listPath cannot be empty here, because the
			// task publishes progress only after sending an entry.
			int por = imgActual * 100 / listPath.size();
			Log.v("Imagen", "setProgress  por="+ por);
			porcentaje.setText(por+"%");
			imagelevel = por * numLoading / 100;
			Log.v("Imagen", "setProgress  imagelevel="+ imagelevel);
			if(imagelevel == 0)
				imagelevel = 1;
			
			drawable = getResources().getDrawable(image[imagelevel-1]);
			listImage.setImageDrawable(drawable);
		}
	}

	/**
	 * Does the whole upload on a background thread. The Context argument and the Long result are
	 * not used to carry data, and the result is always 0.
	 */
	private class SendFotosTask extends AsyncTask<Context,String,Long>{

		@Override
		protected void onPreExecute(){
			drawable = getResources().getDrawable(image[0]);
			listImage.setImageDrawable(drawable);
			// Shows file 1 of n and 0% before the first byte is sent.
			enviando.setText("1/"+listPath.size());
			porcentaje.setText("0%");
			super.onPreExecute();
		}

		protected Long doInBackground(Context...contexts){
			long totalSize=0;
			if(listPath != null && listPath.size()>0){
				
				// StartTransfer must succeed first. If it sets error, no file is sent and
				// EndTransfer is skipped.
				initTrasfer();
				if(!error){
					for(int i = 0; !isCancelled() && i< listPath.size(); i++){
						imgActual= i+1;
						if(!isCancelled() && !error){						
							// Blocks until every packet of this file has been sent or a failure
							// has set error.
							enviarImagen(listPath.get(i), listNoms.get(i));
							if(error)
								break;
							Log.v("Imagen", "Numero de imagen enviada="+ imgActual);
	
							// The sent counters are raised only for files that finished without
							// error. onPostExecute then stores them with the Session.
							if(isVideo)
								sessio.incrementaVideosEnviats();
							else
								sessio.incrementaImatgesEnviades();
							
							// Publishes one update per finished file. During video packets
							// CoutingOutputStream also publishes updates.
							this.doProgress("Enviando: Estem al write");
	
						}else{
							break;
						}
					}
				}
	
				if(!error){
					endTransfer();
				}
			}

			return totalSize;
		}

		protected void onProgressUpdate(String... progress) {
			if(!isCancelled()) setProgress(progress[0]);
		}

		public void doProgress(String value){
			publishProgress(value);
		}

		/**
		 * Once cancel() has been called, AsyncTask calls this instead of onPostExecute.
		 */
		protected void onCancelled(){
			cancelado = true;
		}

		@SuppressLint("NewApi")
		protected void onPostExecute(Long result){
			// The Session, with its updated counters, is saved before any outcome is handled, so
			// failed runs keep the count of files already sent.
			Gson gson = new Gson();
			String json = gson.toJson(sessio);
			SharedPreferences.Editor editor=prefs.edit();
			editor.putString("Sessio", json);
			editor.commit();
			
			// Failure shows a dialog whose button starts EndSessionTask; success moves on to
			// FinishEnviament.
			if(cancelado || error){
				if(cancel){
					AlertDialog.Builder adb;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){					
						adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);			
					}else{
						adb = new AlertDialog.Builder(c);
					}

					adb.setCancelable(false);
					adb.setMessage(c.getString(R.string.cancelar));
					adb.setPositiveButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							
							cerrarSession = new EndSessionTask();
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								cerrarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
							else
								cerrarSession.execute(c);
						}
					});
					adb.show();
				}else{
					AlertDialog.Builder adb;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){					
						adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);			
					}else{
						adb = new AlertDialog.Builder(c);
					}

					adb.setCancelable(false);
					adb.setMessage(c.getString(R.string.errorenviando));
					adb.setPositiveButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// The error path clears the session flag and idPhoto before ending the
							// session.
							SharedPreferences.Editor editor=prefs.edit();
							editor.putBoolean("sesionIniciada", false);
							editor.putString("idPhoto", "");
							editor.commit();
							
							cerrarSession = new EndSessionTask();
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								cerrarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
							else
								cerrarSession.execute(c);
						}
					});
					adb.show();
				}
			}else{
				Intent intent = new Intent(Imprime_Enviar.this, FinishEnviament.class);
				intent.putExtra("firstTime", false);
				startActivity(intent);
				finish();
			}
		}
		
	}
	
	
	/**
	 * Accepts an optional minus sign, digits and an optional fraction: "-12.5" matches, while
	 * "1e3", ".5" and "" do not.
	 */
	public static boolean isNumeric(String str){
	    return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}
	
	/**
	 * POSTs a StartTransfer XML body with a 25 s connect timeout and a 20 s read timeout. The
	 * status code is only logged. error is set when the reply contains "sessionidnonvalid" or when
	 * any exception is thrown.
	 */
	private void initTrasfer(){
		
		HttpParams httpParameters = new BasicHttpParams();

		int timeoutConnection = 25000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/StartTransfer");

		httppost.addHeader("Accept", "text/xml");
		httppost.addHeader("Content-Type", "application/xml");

		try {
			StringEntity entity = new StringEntity(getXMLStart(),HTTP.UTF_8);
			entity.setContentType("application/xml");

			httppost.setEntity(entity);

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			Log.v("OrderNumber", "statusLine= "+ statusCode);
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();

			String page = sb.toString();

			Log.v("OrderNumber", "page= "+ page);
			
			if (page.contains("sessionidnonvalid")){		
				error = true;
			}
		} catch (Exception e) {
			error = true;
		}
	}

	/**
	 * Opens the file at pathActual afresh for each call, seeks to startOffset and reads up to
	 * tamany bytes into an array of exactly tamany bytes. No file handle is kept between packets.
	 */
	private byte[] loadDataFromFile(int startOffset, int tamany ) { 
		Log.v("Chunk", "loadDataFromFile startOffset= "+startOffset);
		Log.v("Chunk", "loadDataFromFile tamany= "+tamany);
		RandomAccessFile fp = null; 
		byte[] fileData = null; 
		try { 
			fp = new RandomAccessFile(pathActual, "r"); 
			fp.seek( startOffset); 
			fileData = new byte[tamany]; 

			fp.read(fileData, 0, tamany); 

			if (fp != null) 
				fp.close(); 
		} catch (FileNotFoundException e) { 
		} catch (IOException e) { 
		} 
		return fileData; 
	} 
	
	
	/**
	 * Photos are sent whole by startTransferComplet. Videos are split into packets by rounding up:
	 * 150000 bytes gives 150000/65536 = 2 with 18928 left over, so 3 packets, while 131072 bytes
	 * gives exactly 2.
	 */
	private void enviarImagen(String path, String nom) {
		Log.v("Sessio", "enviarImagen");
		nomActual = nom;
		pathActual = path;
		File file =  new File(path);
		tamanyTotal = file.length();
		if(!isVideo){
			startTransferComplet(nom, file,false);
		}else{
			if(tamanyTotal%bufferSize == 0){
				paquets = (int)(tamanyTotal/bufferSize);
			}else{
				paquets = (int)(tamanyTotal/bufferSize)+1;
			}
			if(paquets > 1)
				mesPaquets = true;
			offset = 0;
			// Without a session id, the server is told to cancel the transfer and the task cancels
			// itself instead of sending packets.
			if(idPhoto != null && !error  ){
				// Each packet is a separate blocking POST. The loop stops as soon as the task is
				// cancelled or a request sets error.
				for(int i=1; i<= paquets  && !enviarFotos.isCancelled() && !cancelado && !error; i++){
					paquetActual = i;
					startTransfer(i,mesPaquets, nom);
				}
			}else{
				cancelTransfer();
				enviarFotos.cancel(true);
			}
		}
	}

	/**
	 * Streams the raw file as the chunked request body, with an unknown length of -1. The URL
	 * carries the session id, the file name, the file number and the file length. The reply is
	 * read to the end and only logged. Timeouts and I/O failures set error.
	 */
	private void startTransferComplet(String nom, File file, boolean savespaces) {
		Log.v("Sessio", "startTransferComplet");
		HttpEntity entity = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			String nomURL = nom;
			if(savespaces)
				nomURL = URLEncoder.encode(nom,"UTF-8").replace("+", "%20");
			
			String url = "http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/TransferImageStream/"+idPhoto+"/"+nomURL+"/"+imgActual+"/"+file.length();
			
			// Spaces in the URL are turned into %20 by hand; other characters in the name are
			// encoded only on the retry below.
			if (url.contains(" ")){
			   url = url.replaceAll(" ", "%20");
			}
			
			Log.v("Foto", "Url to post="+url);
			
			HttpPost httppost = new HttpPost(url); 
			entity = new InputStreamEntity(new FileInputStream(file), -1);
			((InputStreamEntity) entity).setContentType("binary/octet-stream");
			((InputStreamEntity) entity).setChunked(true);
			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder s = new StringBuilder();
			String sResponse;            
            while ((sResponse = reader.readLine()) != null) {
                s = s.append(sResponse);
            }
            Log.v("Foto", "Resposta="+s.toString());
			reader.close();

		}catch (ConnectTimeoutException e){
			Log.v("Foto", "ConnectTimeoutException");
			error = true;
		}catch (IOException e){ 
			Log.v("Foto", "IOException");
			error = true;
		}catch (IllegalArgumentException e){ 
			// URL no valida: es torna a provar amb el nom codificat
			startTransferComplet(nom, file, true);
		}catch(Exception e){
			Log.v("Foto", "IOException");
			error = true;
		}
	}


	/**
	 * POSTs one packet built by getXML. The body is written through CoutingOutputStream so that
	 * progress is published while the request is being sent. A reply containing
	 * "sessionidnonvalid", or any exception, sets error.
	 */
	private void startTransfer(int paquet, boolean mesPaquets, String nom) {
		Log.v("Sessio", "startTransfer");
		try{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/TransferImage");
			httppost.addHeader("Accept", "text/xml");
			httppost.addHeader("Content-Type", "application/xml");

			// getXML runs here, before the request is made, so offset has already advanced past
			// this packet when the POST is sent.
			StringEntity entity = new StringEntity(getXML(paquet,mesPaquets, nom),HTTP.UTF_8)
			{
				@Override 
				public void writeTo(OutputStream outstream) throws IOException {
					super.writeTo(new CoutingOutputStream(outstream)); 
				} 
			};
			entity.setContentType("application/xml");
			httppost.setEntity(entity);

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String page = sb.toString();
			if (page.contains("sessionidnonvalid")){		
				error = true;
			}
		} catch (Exception e) {
			error = true;
		}
	}

	/**
	 * Builds the TransferImage XML for one packet. For a 150000-byte file, packets 1 and 2 read
	 * 65536 bytes from 0 and 65536, and packet 3 reads from 131072 only what is left: 150000 -
	 * 131072 = 18928 bytes. The last read uses offset, which by then equals bufferSize*(paquet-1).
	 * A single-packet file is read whole from 0.
	 */
	private String getXML(int paquet, boolean mesPaquets, String nom) { 
		byte[] byte_arr;
		String image_str;
		int tamano;

		if(mesPaquets){
			if(paquet==paquets){
				// Packet n is read from byte bufferSize*(n-1), so packet 3 starts at 131072. The
				// last packet reads only what is left of the file.
				byte_arr = loadDataFromFile(bufferSize*(paquet-1), (int)(tamanyTotal-offset)); 
				image_str = Base64.encodeBytes(byte_arr, 0, byte_arr.length);
				tamano = byte_arr.length;
			}else{
				byte_arr = loadDataFromFile(bufferSize*(paquet-1), bufferSize); 
				image_str = Base64.encodeBytes(byte_arr, 0, byte_arr.length);
				tamano = byte_arr.length;
			}
		}else{
			byte_arr = loadDataFromFile(bufferSize*(paquet-1), (int)(tamanyTotal-offset)); 
			image_str = Base64.encodeBytes(byte_arr);
			tamano = byte_arr.length;
		}

		String idP="<sessionId>"+idPhoto+"</sessionId>";
		// The name is HTML-escaped so that characters such as & or < in it keep the XML well
		// formed.
		String name="<filename>"+(nom != null ? TextUtils.htmlEncode(nom) : nom)+"</filename>";
		String num="<imageNumber>"+imgActual+"</imageNumber>";
		String len="<bufferSize>"+tamano+"</bufferSize>";
		// The offset element holds the packet's starting position. offset is advanced by the
		// packet length only after this string is built.
		String os="<offset>"+offset+"</offset>";
		String size="<totalSize>"+tamanyTotal+"</totalSize>";
		String cont="<imageBuffer>"+image_str+"</imageBuffer>";
		offset=offset+tamano;
		return "<TransferImage xmlns=\"http://tempuri.org/\">"+idP+name+num+len+os+size+cont+"</TransferImage>";
	}

	
	
	/**
	 * Opens the transfer by sending the session id and the number of files that will follow.
	 */
	private String getXMLStart() { 
		String idP="<sessionId>"+idPhoto+"</sessionId>";
		String numI="<numberImages>"+listPath.size()+"</numberImages>"; 
		return "<StartTransfer xmlns=\"http://tempuri.org/\">"+idP+numI+"</StartTransfer>";
	}

	/**
	 * Sends EndTransfer as a GET and reads the reply without checking it. IOExceptions are
	 * ignored, so the upload counts as successful whatever this returns.
	 */
	private void endTransfer(){
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/EndTransfer?sessionId="+idPhoto));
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

		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Sends the same kind of GET as endTransfer to CancelTransfer, with the id passed as
	 * TransferId; the reply and I/O failures are ignored.
	 */
	private void cancelTransfer(){	
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/CancelTransfer?TransferId="+idPhoto));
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

		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Passes each write through to the wrapped stream and publishes a progress update after it.
	 * Once error is set, writes are dropped without any exception.
	 */
	class CoutingOutputStream extends FilterOutputStream { 

		CoutingOutputStream(OutputStream out) { 
			super(out); 
		} 
		public void write(int b) throws IOException { 
			if(!error){
				out.write(b);			
				enviarFotos.doProgress("Enviando: Estem al write"); 
			}
		} 
		public void write(byte[] b) throws IOException { 
			if(!error){
				out.write(b); 
				enviarFotos.doProgress("Enviando: Estem al write"); 
			}
		} 
		public void write(byte[] b, int off, int len) throws IOException { 
			if(!error){
				out.write(b, off, len); 
				enviarFotos.doProgress("Enviando: Estem al write"); 
			}
		} 
	} 

	/**
	 * Sends a GET to CancelSession with the session id and ignores the reply and any I/O failure.
	 */
	private void cancelSession(){	
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/CancelSession?sessionId="+idPhoto));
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

		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

	}
	
	/**
	 * Sends a GET to EndSession, and clears the stored session flag, idPhoto and Session only when
	 * no IOException occurred.
	 */
	private void endSession(){	
		BufferedReader in = null;
		// This local variable hides the error field, so a failure here never changes the upload's
		// error state.
		boolean error = false;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/EndSession?sessionId="+idPhoto));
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
			SharedPreferences.Editor editor=prefs.edit();
			editor.putBoolean("sesionIniciada", false);
			editor.putString("idPhoto", "");
			editor.putString("Sessio", "");
			editor.commit();
		}else{
			Log.v("Control", "error al tancar la sessio");
		}

	}

	/**
	 * Tasca que tanca la sessió
	 *
	 */
	private class EndSessionTask extends AsyncTask<Context,String,Integer>{

		/**
		 * Shown in onPreExecute as a dialog that cannot be cancelled, and dismissed in
		 * onPostExecute.
		 */
		ProgressDialog progresEndSession;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				progresEndSession = new ProgressDialog(c, AlertDialog.THEME_HOLO_LIGHT);
			}else{
				progresEndSession = new ProgressDialog(c);
			}
			progresEndSession.setTitle(c.getString(R.string.esperar));
			progresEndSession.setCancelable(false);
			progresEndSession.setMessage(c.getString(R.string.kioskupdate_cerrando_sesion));
			progresEndSession.show();
		}

		@Override
		protected Integer doInBackground(Context... params) {
			// When sessionalreadyinitiated is set, the EndSession request is skipped;
			// onPostExecute still runs in full.
			if(!sessionalreadyinitiated)
				endSession();

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Wi-Fi is disconnected after every session end, whether or not the EndSession request
			// worked.
			WifiManager wifiManager = (WifiManager) Imprime_Enviar.this.getSystemService(WIFI_SERVICE);
			wifiManager.disconnect();

			// The dismiss call is guarded so that a dialog whose window is already gone does not
			// stop the rest of this method.
			try{
				progresEndSession.dismiss();
			}catch(Exception e){

			}
			
			// Clears the stored session again without conditions, so it is reset even when
			// endSession kept it because of a failure.
			SharedPreferences.Editor editor=prefs.edit();
			editor.putBoolean("sesionIniciada", false);
			editor.putString("Sessio", "");
			editor.putString("idPhoto", "");
			editor.commit();
			
			Intent intent = new Intent(Imprime_Enviar.this, MainActivity.class);
			intent.putExtra("firstTime", false);
			startActivity(intent);
			finish();
		}
	}
	
	
	@Override
	public void onDestroy(){				
		// The upload is cancelled with interruption before the lists it reads are cleared and
		// released.
		if(enviarFotos != null) enviarFotos.cancel(true);
		listPath.clear();
		listNoms.clear();
		listPath = null;
		listNoms = null;
		image = null;
		drawable = null;
		stopKeepingScreenOn();
		super.onDestroy();
	}

	/**
	 * Records in the preferences that this screen is in the foreground; onPause clears the flag.
	 */
	@Override
	public void onResume(){
		Log.v("Mitsubishi", "On Resume Imprime_Enviar");   
		SharedPreferences.Editor editor=prefs.edit();
		editor.putBoolean("appVisible", true);
		editor.commit();
		super.onResume();
	}

	@Override
	public void onPause(){
		Log.v("Mitsubishi", "On PAuse Imprime_Enviar");
		SharedPreferences.Editor editor=prefs.edit();
		editor.putBoolean("appVisible", false);
		editor.commit();
		super.onPause();
	}
	
	/**
	 * Consumim totes les tecles premudes durant l'enviament
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){         
		// Returning true marks every key press as handled, so the default Back action never runs
		// on this screen.
		return true;
	}  
	
	/**
	 * Together with stopKeepingScreenOn, this brackets the activity's life from onCreate to
	 * onDestroy.
	 */
	public void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}

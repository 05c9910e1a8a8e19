/*
 * Lets a user take shared images, pick a print size and a copy count per image, and send them to a
 * kiosk through a session from the kiosk library. After the first layout it starts a session. The
 * session callback checks the reported status, reads the machine type, keeps only the sizes whose
 * media id the kiosk accepts, and may show a confirmation code. For the one machine type it
 * checks, the send button runs a background task: it encrypts the head of each image, writes an
 * encrypted order XML, packs both into a tar and hands that to SenderFiles. The status of that
 * order is then polled over HTTP for as long as the view lives. For any other machine the images'
 * file paths are sent as they are. Shared preference flags carry the return from the Wi-Fi
 * settings screen across onPause and onResume, and fields such as session, kioskMadreEnabled and
 * isSendingTar link these steps.
 */
package com.brilazo.mitsubishi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilazo.kiosklibrary.ErrorSesion;
import com.brilazo.kiosklibrary.InitSesionCallback;
import com.brilazo.kiosklibrary.SenderFiles;
import com.brilazo.kiosklibrary.SenderFiles.onListenerEndTransfer;
import com.brilazo.kiosklibrary.SenderFiles.onListenerFileNameSending;
import com.brilazo.kiosklibrary.SenderFiles.onListenerProgress;
import com.brilazo.kiosklibrary.Sesion;
import com.brilazo.kiosklibrary.SesionStatesCallback;
import com.brilazo.kiosklibrary.SesionTasks;
import com.brilazo.pack.AES128Cipher;
import com.brilazo.pack.ExifUtil;
import com.brilazo.pack.FotoProducto;
import com.brilazo.pack.Producto;
import com.brilazo.parsers.HandlerOrderStatusParser;
import com.brilazo.qr.CameraTestActivityShare;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarOutputStream;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Fragment_ShareActivity_Principal extends Fragment{
	/**
	 * Target length in pixels for the longer side of a thumbnail. getThumbnail reads it to pick a
	 * power-of-two decode sample size.
	 */
	static int THUMBNAIL_SIZE = 200;
	protected InitTaskGenerateTar generateTarTask;
	protected InitTaskOrderNumber orderNumberTask;
	/**
	 * Static so the static helpers getThumbnail and getRealPathFromDocumentUri's callers can reach
	 * a content resolver. onCreateView must set it before either thumbnail helper runs.
	 */
	static ShareActivity activity;
	ScrollView scrollImages;
	LinearLayout layoutInflate,layoutinflatecantidad,relInflateSize;
	Button selectproducto;
	ProgressBar progress,progressFinish;
	RelativeLayout relTotal,relPopupSend,relPopupAjustes,relPopupScan,relFit,relselectsize,relselectcantidad;
	TextView textsending,porcentajeSendText,resulttext;
	SenderFiles enviador;
	Sesion session;
	SesionTasks sessionTask;
	String[] listProductsDescriptions;
	/**
	 * A copy-on-write list, so filterListProductos can remove products inside a for-each loop. The
	 * iterator walks a snapshot and throws no ConcurrentModificationException.
	 */
	CopyOnWriteArrayList<Producto> listProductos = new CopyOnWriteArrayList<Producto>();
	Producto productoSelect = null;
	ArrayList<Uri> listUris = new ArrayList<Uri>();
	/**
	 * One entry per image row on screen. inflateImages rebuilds it from listUris, and
	 * makeCodificationImages, makeXML and sendFilesNormal read it in list order.
	 */
	List<FotoProducto> listFotoProductos = new ArrayList<FotoProducto>();
	/**
	 * Stamp shared by the order folder, the tar name and the XML CreationDate.
	 * makeCodificationImages resets it, and makeXML and generateTarFile read that same value.
	 */
	Date dataActual = new Date();
	AlertDialog myDialog;
	/**
	 * Set by makeCodificationImages to .../fotossend/ORDER_<day>_<hour>/. makeXML writes into it
	 * and generateTarFile packs it, so it must be set before either runs.
	 */
	File directoriFinal = null;
	File directoriFotos = null;
	File directoriTars = null;
	/**
	 * The tar built by generateTarFile. startTransferenciaTar reads its path, so it must not be
	 * null when a tar transfer starts.
	 */
	File tarToSend = null;
	/**
	 * The two formats make folder names such as ORDER_20240131_0915: day as yyyyMMdd, time as
	 * HHmm.
	 */
	SimpleDateFormat formateadorFolderDay = new SimpleDateFormat("yyyyMMdd",new Locale("es","ES"));
	SimpleDateFormat formateadorFolderHour = new SimpleDateFormat("HHmm",new Locale("es","ES"));
	/**
	 * Name of the tar being written. tarFolder skips any entry with this name.
	 */
	String nameOut = "";
	/**
	 * Becomes true on the first global layout and false in onDestroyView. It gates the
	 * order-status polling loop.
	 */
	private boolean isVisible = false;
	/**
	 * Toggled by the checkbox and written as FitMode 1 or 0 for every job in the order XML.
	 */
	boolean checkFitImages = false, imperial;
	ImageView fitImages, fondoselectcantidadcliclable;
	/**
	 * Upper end of the copies list that inflateCantidad builds, from 1 to this value.
	 */
	int cantidadMaxima = 10;
	FotoProducto fotoProductoSelected = null;
	Button btn_selectCandidad_selected;
	/**
	 * orderNumber and gateway are copied from the session when a transfer succeeds.
	 * InitTaskOrderNumber joins them into the status URL.
	 */
	String orderNumber = "";
	private String gateway;
	/**
	 * On the first session error the scanning activity opens instead of the retry popup. This is
	 * cleared once used.
	 */
	private boolean firstLoggin = true;
	private boolean selectedSize = false;
	View view;
	String[] selectSizeType = new String[2];
	/**
	 * Set by the retry and exit popups. While it is set, onResume does not restart the session
	 * after a return from Wi-Fi settings.
	 */
	boolean isRetryPopupShow = false;
	/**
	 * Set once a tar has been built. A later successful session callback then goes straight to
	 * startTransferenciaTar.
	 */
	boolean isSendingTar = false;
	boolean isSendingFiles = false;
	/**
	 * Allows one automatic session restart after a failed transfer. The second failure shows an
	 * error popup.
	 */
	boolean retryStartSession = true;
	/**
	 * Starts true, so until a session reports the matching machine type the send button uses
	 * sendFilesNormal and the simpler image layout. It is only ever set to false.
	 */
	boolean kioskMadreEnabled = true;
	/**
	 * Set after the confirmation-code dialog is shown. The next session callback is then read as
	 * the answer to that confirmation.
	 */
	boolean waitingConfirmation = false;
	/**
	 * Latched true once a confirmation ends in refusal or error. Every later session callback is
	 * then ignored.
	 */
	boolean cancelOperation = false;
	
	/**
	 * Inflates the screen and wires its controls. It loads the shared image URIs and the product
	 * list from the activity and shows the "starting session" popup. The session itself starts
	 * from the first global layout pass, so the views have been measured when the callback updates
	 * them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_shareactivity_principal, container, false);
		activity = (ShareActivity) getActivity();
		Log.v("Sessio","startApp");
		imperial = activity.checkLocale();
		// Clears both Wi-Fi-settings flags so a value left from an earlier screen cannot make
		// onResume restart a session.
		Editor e = activity.getPrefs().edit();
		e.putBoolean("goingFromAjustes", false);
		e.putBoolean("forceAjustes", false);
		e.commit();
		selectSizeType[0] = "Metric system";
		selectSizeType[1] = "Imperial system";
		
		relTotal = (RelativeLayout) view.findViewById(R.id.reltotalsharemain);
		
		relPopupSend = (RelativeLayout) view.findViewById(R.id.relpopupsend);
		porcentajeSendText = (TextView) view.findViewById(R.id.porcentaje);
		textsending = (TextView) view.findViewById(R.id.textsending);
		textsending.setTypeface(activity.getTipoBold());
		porcentajeSendText.setTypeface(activity.getTipoBold());
		porcentajeSendText.setVisibility(View.INVISIBLE);
		progress = (ProgressBar) view.findViewById(R.id.progress_bar);
		progress.setProgress(0);
		progress.setVisibility(View.INVISIBLE);
		relFit = (RelativeLayout) view.findViewById(R.id.relfit);
		relselectsize = (RelativeLayout) view.findViewById(R.id.relselectsize);
		relInflateSize = (LinearLayout) view.findViewById(R.id.layoutinflatesizes);
		relselectcantidad = (RelativeLayout) view.findViewById(R.id.relselectcantidad);
		layoutinflatecantidad = (LinearLayout) view.findViewById(R.id.layoutinflatecantidad);
		layoutInflate = (LinearLayout) view.findViewById(R.id.layoutinflate);
		fondoselectcantidadcliclable = (ImageView) view.findViewById(R.id.fondoselectcantidadcliclable);
		// The full-screen background behind the copies list closes that list when tapped.
		fondoselectcantidadcliclable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				relselectcantidad.setVisibility(View.INVISIBLE);
				fondoselectcantidadcliclable.setVisibility(View.INVISIBLE);
				// btn_selectCandidad_selected stays null until a copies button has been tapped, so
				// the reset sits inside try.
				try{btn_selectCandidad_selected.setBackgroundResource(R.drawable.dropdown_copies);}catch(Exception ignored){}
			}
		});
		
		listUris = activity.getListImages();
		
		// Product sizes come from the activity's plist extractor. filterListProductos narrows them
		// later to the media ids that the session accepts.
		listProductos = activity.getPlistExtractor().extractProducto(activity);
		
		inflateSizes();
		
		// Runs once only. Its rows are reused for every image, and checkPreviousCopies recolors
		// them each time the list opens.
		inflateCantidad();
		
		fitImages = (ImageView) view.findViewById(R.id.checkbox);
		fitImages.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Flips the fit flag and its checkbox image. The flag is read only when makeXML
				// writes the order.
				if(checkFitImages){
					checkFitImages = false;
					fitImages.setImageResource(R.drawable.checkbox_unselected);
				}else{
					checkFitImages = true;
					fitImages.setImageResource(R.drawable.checkbox_selected);
				}
			}
		});
		
		selectproducto = (Button) view.findViewById(R.id.selectproducto);
		selectproducto.setTypeface(activity.getTipoGotham());
		selectproducto.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(!selectedSize){
					if(selectSizeType != null && selectSizeType.length > 0){
						inflateSizes();
						if(relselectsize.getVisibility() == View.INVISIBLE){
							if(productoSelect != null){
								checkPreviousSize();
							}
							selectproducto.setBackgroundResource(R.drawable.dropdown_size_selected);
							relselectsize.setVisibility(View.VISIBLE);
							selectproducto.setTypeface(activity.getTipoBold());
						}else{
							selectproducto.setBackgroundResource(R.drawable.dropdown_size);
							relselectsize.setVisibility(View.INVISIBLE);
							selectproducto.setTypeface(activity.getTipoGotham());
						}
					}
				}else{
					if(relselectsize.getVisibility() == View.INVISIBLE){
						if(productoSelect != null){
							checkPreviousSize();
						}
						selectproducto.setBackgroundResource(R.drawable.dropdown_size_selected);
						relselectsize.setVisibility(View.VISIBLE);
						selectproducto.setTypeface(activity.getTipoBold());
					}else{
						selectproducto.setBackgroundResource(R.drawable.dropdown_size);
						relselectsize.setVisibility(View.INVISIBLE);
						selectproducto.setTypeface(activity.getTipoGotham());
					}
				}
			}
		});
		
		Button btn_enviar = (Button) view.findViewById(R.id.btn_enviar);
		btn_enviar.setTypeface(activity.getTipoBold());
		btn_enviar.setOnClickListener(new View.OnClickListener() {			
			@SuppressLint("NewApi")
			public void onClick(View v) {
				if(!kioskMadreEnabled){
					if(productoSelect != null){
						generateTarTask = new InitTaskGenerateTar();
						// On Honeycomb and later the task runs on the thread pool rather than the
						// serial default, so other AsyncTasks cannot delay it.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
							generateTarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
						}else{ 
							generateTarTask.execute(activity); 
						}
					}else{
						showPopupError(activity.getString(R.string.kiosk_tarexpansion_error_productonoaceptado));
					}
				}else{
					sendFilesNormal();
				}
			}
		});
		
		TextView textatras = (TextView) view.findViewById(R.id.textback);
		textatras.setTypeface(activity.getTipoBold());
		
		TextView textcheckbox = (TextView) view.findViewById(R.id.textcheckbox);
		textcheckbox.setTypeface(activity.getTipoGotham());
		
		RelativeLayout btn_cancelar = (RelativeLayout) view.findViewById(R.id.atras);
		btn_cancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		ViewTreeObserver vto = relTotal.getViewTreeObserver(); 
		// Starts the session only once, on the first layout, then removes itself. The removal call
		// was renamed at Jelly Bean, hence the version check.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				if(!isVisible){
					isVisible = true;
			        startSession();	        
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		                relTotal.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            } else {
		                relTotal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            }
				}
	        }
	    });
		
		// Shows the image rows at once in the default layout. The session callback rebuilds them
		// once the machine type is known.
		if(listUris != null && listUris.size() > 0){
			inflateImages();
		}
		startPopupInitSession();
		
		return view;
	}
	/**
	 * Reuses the send popup to show the "starting session" text. The session callback hides it
	 * again.
	 */
	private void startPopupInitSession() {
		Log.v("Mitsubishi","startPopupInitSession");
		textsending.setText(activity.getString(R.string.kiosk_tarexpansion_startsession));
		relPopupSend.setVisibility(View.VISIBLE);
	}
	/**
	 * Colors red the size row whose text equals the selected product's text, built exactly as
	 * inflateSizes builds it: description alone, or description, newline and imperial description.
	 * All other rows turn black.
	 */
	private void checkPreviousSize() {
		for(int i=0;i<relInflateSize.getChildCount();i++){
			RelativeLayout relSize = (RelativeLayout) relInflateSize.getChildAt(i);
			TextView text = (TextView) relSize.findViewById(R.id.textsize);
			String texto = text.getText().toString();
			// A failure on one row, for example a null description, is swallowed and that row
			// keeps its color.
			try{
				if(imperial){
					if(texto.compareTo(productoSelect.getDescription()+"\n"+productoSelect.getDesciptionImperial())==0){
						text.setTextColor(Color.argb(255, 216, 32, 39));
					}else{
						text.setTextColor(Color.BLACK);
					}
				}else{
					if(texto.compareTo(productoSelect.getDescription())==0){
						text.setTextColor(Color.argb(255, 216, 32, 39));
					}else{
						text.setTextColor(Color.BLACK);
					}
				}
			}catch(Exception ignored){}
		}
	}
	/**
	 * Clears the size list and adds one row per product left in listProductos. In imperial mode
	 * the row layout differs and the text has two lines.
	 */
	private void inflateSizes() {
		relInflateSize.removeAllViews();
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(final Producto producto: listProductos){
			final RelativeLayout relSize;
			if(imperial){
				relSize = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_shareactivity_principal_inflatesize_en,relInflateSize,false);
			}else{
				relSize = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_shareactivity_principal_inflatesize,relInflateSize,false);
			}
			TextView textsize = (TextView) relSize.findViewById(R.id.textsize);
			textsize.setTypeface(activity.getTipoGotham());
			if(imperial){
				textsize.setText(producto.getDescription()+"\n"+producto.getDesciptionImperial());
			}else{
				textsize.setText(producto.getDescription());
			}
			textsize.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(imperial){
						selectproducto.setText(producto.getDescription()+"\n"+producto.getDesciptionImperial());
					}else{
						selectproducto.setText(producto.getDescription());
					}
					selectproducto.setTypeface(activity.getTipoGotham());
					relselectsize.setVisibility(View.INVISIBLE);
					selectproducto.setBackgroundResource(R.drawable.dropdown_size);
					productoSelect = producto;
				}
			});
			
			relSize.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(imperial){
						selectproducto.setText(producto.getDescription()+"\n"+producto.getDesciptionImperial());
					}else{
						selectproducto.setText(producto.getDescription());
					}
					selectproducto.setTypeface(activity.getTipoGotham());
					relselectsize.setVisibility(View.INVISIBLE);
					selectproducto.setBackgroundResource(R.drawable.dropdown_size);
					productoSelect = producto;
				}
			});
			
			relInflateSize.addView(relSize);
		}
	}
	/**
	 * Adds rows 1 to cantidadMaxima to the copies list. Each row writes its number to whichever
	 * FotoProducto showPopupSelectCopies stored last, so that method must run before a row can be
	 * tapped.
	 */
	private void inflateCantidad() {
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(int i=1;i<=cantidadMaxima;i++){
			final int value = i;
			RelativeLayout relSize = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_shareactivity_principal_inflateqtt,layoutinflatecantidad,false);
			TextView textsize = (TextView) relSize.findViewById(R.id.textsize);
			textsize.setTypeface(activity.getTipoGotham());
			textsize.setText(""+i);
			textsize.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Sets the count on the model and on the button that opened the list, then
					// closes the list and its background.
					fotoProductoSelected.setQttCopies(value);
					btn_selectCandidad_selected.setText(""+value);
					btn_selectCandidad_selected.setBackgroundResource(R.drawable.dropdown_copies);
					relselectcantidad.setVisibility(View.INVISIBLE);
					fondoselectcantidadcliclable.setVisibility(View.INVISIBLE);
				}
			});
			
			relSize.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					fotoProductoSelected.setQttCopies(value);
					btn_selectCandidad_selected.setText(""+value);
					btn_selectCandidad_selected.setBackgroundResource(R.drawable.dropdown_copies);
					relselectcantidad.setVisibility(View.INVISIBLE);
					fondoselectcantidadcliclable.setVisibility(View.INVISIBLE);
				}
			});
			
			layoutinflatecantidad.addView(relSize);
		}
	}
	/**
	 * Hides the send popup and lays a dismissable error overlay over the screen. A tap on the
	 * overlay, its text or its close icon removes it.
	 */
	private void showPopupError(String string) {
		relPopupSend.setVisibility(View.GONE);
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout relPopup = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_shareactivity_principal_popuperror,relTotal,false);		
		TextView texterrorgran = (TextView) relPopup.findViewById(R.id.texterrorgran);
		texterrorgran.setTypeface(activity.getTipoBold());
		TextView textAlert= (TextView) relPopup.findViewById(R.id.textpopup);
		textAlert.setTypeface(activity.getTipoBold());
		textAlert.setText(string);
		relPopup.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				relTotal.removeView(relPopup);
			}
		});
		textAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				relTotal.removeView(relPopup);
			}
		});
		ImageView xgran = (ImageView) relPopup.findViewById(R.id.xgran);
		xgran.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				relTotal.removeView(relPopup);
			}
		});
		relTotal.addView(relPopup);
	}
	/**
	 * Shows an error with a retry button and clears both Wi-Fi flags so onResume does not start a
	 * second session.
	 */
	private void showPopupRetry(String string) {
		isRetryPopupShow = true;
		Editor e = activity.getPrefs().edit();
		e.putBoolean("goingFromAjustes", false);
		e.putBoolean("forceAjustes", false);
		e.commit();
		relPopupSend.setVisibility(View.GONE);
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout relPopup = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_shareactivity_principal_popupretry,relTotal,false);		
		TextView texterrorgran = (TextView) relPopup.findViewById(R.id.texterrorgran);
		texterrorgran.setTypeface(activity.getTipoBold());
		TextView textAlert= (TextView) relPopup.findViewById(R.id.textpopup);
		textAlert.setTypeface(activity.getTipoBold());
		textAlert.setText(string);
		Button btn_iraajustes = (Button) relPopup.findViewById(R.id.btn_iraajustes);
		btn_iraajustes.setTypeface(activity.getTipoBold());
		// Retry removes the popup and restarts the session from the start.
		btn_iraajustes.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				relTotal.removeView(relPopup);
		        startPopupInitSession();
				startSession();
			}
		});
		relTotal.addView(relPopup);
	}
	/**
	 * Uses the retry layout, but the button is relabeled to exit and closes the activity.
	 */
	private void showPopupExit(String string) {
		isRetryPopupShow = true;
		Editor e = activity.getPrefs().edit();
		e.putBoolean("goingFromAjustes", false);
		e.putBoolean("forceAjustes", false);
		e.commit();
		relPopupSend.setVisibility(View.GONE);
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout relPopup = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_shareactivity_principal_popupretry,relTotal,false);		
		TextView texterrorgran = (TextView) relPopup.findViewById(R.id.texterrorgran);
		texterrorgran.setTypeface(activity.getTipoBold());
		TextView textAlert= (TextView) relPopup.findViewById(R.id.textpopup);
		textAlert.setTypeface(activity.getTipoBold());
		textAlert.setText(string);
		Button btn_iraajustes = (Button) relPopup.findViewById(R.id.btn_iraajustes);
		btn_iraajustes.setTypeface(activity.getTipoBold());
		btn_iraajustes.setText(activity.getString(R.string.kiosk_tarexpansion_pantallafinal_salir));
		btn_iraajustes.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		relTotal.addView(relPopup);
	}
	/**
	 * Keeps the popup in relPopupAjustes so onActivityResult can remove it on return.
	 */
	private void showPopupIrAAjustes() {
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		relPopupAjustes = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_shareactivity_principal_popupgotoajustes, relTotal,false);			
		TextView textAlert= (TextView) relPopupAjustes.findViewById(R.id.textpopup);
		textAlert.setTypeface(activity.getTipoBold());		
		TextView texterrorgran = (TextView) relPopupAjustes.findViewById(R.id.texterrorgran);
		texterrorgran.setTypeface(activity.getTipoBold());
		Button btn_iraajustes = (Button) relPopupAjustes.findViewById(R.id.btn_iraajustes);
		btn_iraajustes.setTypeface(activity.getTipoBold());
		btn_iraajustes.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The flag is committed before Wi-Fi settings opens, so onResume restarts the
				// session when the user comes back. Request code 30 has no branch in
				// onActivityResult.
				Editor e = activity.getPrefs().edit();
				e.putBoolean("goingFromAjustes", true);
				e.commit();
				Intent ajustesIntent= new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				activity.startActivityForResult(ajustesIntent,30);
			}
		});
		relTotal.addView(relPopupAjustes);
	}
	/**
	 * Shows the order status from InitTaskOrderNumber and schedules the next poll. An empty status
	 * or the literal text "null" shows the printed message instead. When errorProces is true the
	 * text is left alone, but polling goes on.
	 */
	private void updatePopupStatus(boolean errorProces, String statusOrder) {
		if(!errorProces){
			if(TextUtils.isEmpty(statusOrder) || statusOrder.compareTo("null")==0){
				resulttext.setText(activity.getString(R.string.kiosk_tarexpansion_pantallafinal_printed));
				resulttext.setVisibility(View.VISIBLE);
				progressFinish.setVisibility(View.INVISIBLE);
			}else{
				resulttext.setText(statusOrder);
				resulttext.setVisibility(View.VISIBLE);
				progressFinish.setVisibility(View.INVISIBLE);
			}
		}
		// Polls again 3000 ms later while isVisible holds. The loop stops only once onDestroyView
		// clears isVisible.
		Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable() { 
	         public void run() {
	        	 if(isVisible){
	        		 loadOrderNumber();
	        	 }
	        	 Log.v("Cube", "Finalitza espera de 30 segons");
	         } 
	    }, 3000);
	}
	/**
	 * Shows the end-of-transfer overlay with orderNumber and an exit button. It also sets
	 * progressFinish and resulttext, which updatePopupStatus uses later.
	 */
	private void showPopupEndTransfer(final String statusOrder) {
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout relPopup = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_shareactivity_principal_finishprint,relTotal,false);
		relTotal.addView(relPopup);
		TextView textordernumber = (TextView) relPopup.findViewById(R.id.textordernumber);
		textordernumber.setTypeface(activity.getTipoBold());
		TextView resultordernumber = (TextView) relPopup.findViewById(R.id.resultordernumber);
		resultordernumber.setTypeface(activity.getTipoBold());
		resultordernumber.setText(""+orderNumber);		
		TextView textgracias = (TextView) relPopup.findViewById(R.id.textgracias);
		textgracias.setTypeface(activity.getTipoBold());
		TextView textorder = (TextView) relPopup.findViewById(R.id.textorder);
		textorder.setTypeface(activity.getTipoBold());
		progressFinish = (ProgressBar) relPopup.findViewById(R.id.loadinglist);
		resulttext = (TextView) relPopup.findViewById(R.id.resulttext);
		resulttext.setTypeface(activity.getTipoBold());
		resulttext.setText("");
		TextView textunder = (TextView) relPopup.findViewById(R.id.textunder);
		textunder.setTypeface(activity.getTipoBold());
		Button btn_exit = (Button) relPopup.findViewById(R.id.btn_exit);
		btn_exit.setTypeface(activity.getTipoBold());
		btn_exit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		// The plain image path has no order to track, so the order and status views are hidden and
		// nothing is polled.
		if(kioskMadreEnabled){
			textorder.setVisibility(View.INVISIBLE);
			textordernumber.setVisibility(View.INVISIBLE);
			resultordernumber.setVisibility(View.INVISIBLE);
			progressFinish.setVisibility(View.INVISIBLE);
			textunder.setVisibility(View.INVISIBLE);
			resulttext.setVisibility(View.INVISIBLE);
		}else{
			// Tar path: the first status poll is 2000 ms after the overlay appears.
			Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() {
		        	 if(isVisible){
		        		 loadOrderNumber();
		        	 }
		        	 Log.v("Cube", "Finalitza espera de 30 segons");
		         } 
		    }, 2000);
		}		
	}
	private void provaDesencriptarImatge(){
		directoriTars = new File(Environment.getExternalStorageDirectory()+ "/ProvesMitsubishiTars");
		if (!directoriTars.exists()) {
			directoriTars.mkdirs();
		}
		File file = new File(directoriTars, "foto0.c1.okg");
		File fileOutput = new File(directoriTars, "Image_descompressed.jpg");
		if(fileOutput.exists()){
			fileOutput.delete();
		}
		try {
			InputStream input = activity.getContentResolver().openInputStream(Uri.fromFile(file));
			byte[] data = new byte[4112];
			input.read(data, 0, 4112);
			
			OutputStream output = new FileOutputStream(fileOutput);
			byte[] dataDesCodificada = AES128Cipher.desencriptarECB(AES128Cipher.getKey(),data);
			Log.v("Producto", "dataCodificada tamany= " + dataDesCodificada.length);
			output.write(dataDesCodificada);
			
			byte[] buf = new byte[1024];
			int len;
			while ((len = input.read(buf)) > 0) {
				output.write(buf, 0, len);
			}
			output.close();
			input.close();
		} catch (FileNotFoundException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (BadPaddingException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		}
	}
	private void provaDesencriptarXml(){
		directoriTars = new File(Environment.getExternalStorageDirectory()+ "/ProvesMitsubishiTars");
		if (!directoriTars.exists()) {
			directoriTars.mkdirs();
		}
		File file = new File(directoriTars, "orderinfo.xml");
		File fileOutput = new File(directoriTars, "orderinfodescompressed.xml");
		if(fileOutput.exists()){
			fileOutput.delete();
		}
		try {
			InputStream input = activity.getContentResolver().openInputStream(Uri.fromFile(file));
			byte[] data = new byte[input.available()];
			input.read(data, 0, data.length);
			
			OutputStream output = new FileOutputStream(fileOutput);
			byte[] dataDesCodificada = AES128Cipher.desencriptarECB(AES128Cipher.getKey(),data);
			Log.v("Producto", "dataCodificada tamany= " + dataDesCodificada.length);
			output.write(dataDesCodificada);

			output.close();
			input.close();
		} catch (FileNotFoundException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		} catch (BadPaddingException e) {
			Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Asks SesionTasks for a session and handles the reply in one callback. That callback has
	 * three branches: an answer to a pending confirmation, an error, and a session to check (busy
	 * status, system status, machine type). Only a usable session of the matching machine type
	 * goes on to the product filter or the transfer.
	 */
	private void startSession() {
		Log.v("Mitsubishi","startSession");
		SesionStatesCallback ses = new SesionStatesCallback() {			
			@Override
			public void sesionState(boolean isCancelled, boolean isClose,ErrorSesion error) {
				Log.v("Sessio","sesionState");
			}
		};
		sessionTask = new SesionTasks();
		sessionTask.initSesion(activity,ses,new InitSesionCallback() {	
			@SuppressLint("NewApi")
			@Override
			public void sesionCallback(Sesion sessio, boolean connect,boolean confirmed, ErrorSesion error) {
				relPopupSend.setVisibility(View.INVISIBLE);
				Log.v("Sessio","sesionCallback connect="+connect);
				Log.v("Sessio","sesionCallback confirmed="+confirmed);
				Log.v("Sessio","waitingConfirmation="+waitingConfirmation);
				// Once cancelOperation is latched, every later callback is ignored.
				if(!cancelOperation){
					// Answer to the confirmation dialog. A missing connection or confirmation, or
					// an error, shows a dialog that cannot be cancelled; its button ends the
					// session and closes the activity. Success filters the product list.
					if(waitingConfirmation){
						if(error==null){
							try{myDialog.dismiss();}catch(Exception ignored){}
							if(!connect || !confirmed){
								cancelOperation = true;
								AlertDialog.Builder adb;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									adb = new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_LIGHT);
								}else {
									adb = new AlertDialog.Builder(activity);
								}    	         
								adb.setCancelable(false);
								adb.setMessage(activity.getString(R.string.sesioncancelinserver));  
								adb.setPositiveButton(activity.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										try{sessionTask.endSession(activity);}catch(Exception ignored){}
										activity.finish();							
									}
								});
								adb.show();
							}else filterListProductos(true);
						}else{
							try{myDialog.dismiss();}catch(Exception ignored){}
							try{	
								cancelOperation = true;
								AlertDialog.Builder adb;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									adb= new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_LIGHT);
								}else {
									adb= new AlertDialog.Builder(activity);
								}
								adb.setCancelable(false);
								adb.setMessage(error.getMessageError());
								adb.setPositiveButton(activity.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										try{sessionTask.endSession(activity);}catch(Exception ignored){}
										activity.finish();
									}
								});
								adb.show();
							}catch(Exception ignored){}
						}
					}else{
					  // The first error opens the scanning activity with request code 20, and
					  // onActivityResult takes its result. Later errors show the Wi-Fi retry
					  // popup.
					  if(error!=null){
						if(firstLoggin){ 
						  firstLoggin = false;
						  Intent intent = new Intent(activity,CameraTestActivityShare.class);						
			  			  activity.startActivityForResult(intent, 20);
						}else{
						  Log.v("Sessio","error!=null");
						  try{
							showPopupRetry(activity.getString(R.string.kiosk_tarexpansion_errorwifi));						  	
						  }catch(Exception ignored){}
						}
					  Log.v("Sessio","sessionCallback errorType= "+error.getErrorType()+ " messageError= " + error.getMessageError());
					  }else if(sessio!=null){
					    // The goingFromAjustes flag is cleared so the next onResume does not start
					    // a second session.
					    Editor e = activity.getPrefs().edit();
						e.putBoolean("goingFromAjustes", false);
						e.commit();
						Log.v("Sessio","sessionCallback connect="+connect);
						session = sessio;							
						Log.v("NouSessio","typeOfMachine= "+session.getTypeOfMachine());
						Log.v("NouSessio","setSystemStatus= "+session.getSystemStatus());
						Log.v("NouSessio","setSystemId= "+session.getSystemId());
						Log.v("NouSessio","prints= "+session.getListPrintIds().toString());							
						// A busy status or any system status other than 0 or 50 ends the session,
						// drops the reference and offers a retry.
						if(session.getStatus().compareTo("busy")==0){
							Log.v("NouSessio","busy");
							try{
								showPopupRetry(activity.getString(R.string.kiosk_tarexpansion_error_status));						  	
								sessionTask.endSession(activity);
								session = null;
							}catch(Exception ignored){}
						}else{
							if(session.getSystemStatus()!=0 && session.getSystemStatus()!=50){
								Log.v("NouSessio","getSystemStatus error");
								try{
									showPopupRetry(activity.getString(R.string.kiosk_tarexpansion_error_systemstatus));
									sessionTask.endSession(activity);
									session = null;
								}catch(Exception ignored){}
							}else{
								// Only this machine type switches to the tar path. Any other type
								// ends the session and offers only an exit.
								if(session.getTypeOfMachine()!=null && session.getTypeOfMachine().compareTo("SmartPrinter")==0){
									kioskMadreEnabled = false;
									// A tar is already built and waiting, so the transfer starts
									// here without a second media check.
									if(isSendingTar){
										Log.v("NouSessio","isSendingTar");
										startTransferenciaTar();
									}else{
										// Confirmed: rebuild the rows for the tar layout and
										// filter the sizes. Both firstLoggin branches filter in
										// the same way.
										if(confirmed){
											inflateImages();
											if(firstLoggin){
												firstLoggin = false;
												filterListProductos(true);
											}else{
												filterListProductos(true);
											}
											Log.v("Sessio","sessionCallback confirmed="+confirmed);
										}else{
											// Not yet confirmed: show the session's confirmation
											// id in a dialog that cannot be cancelled. The next
											// callback comes in with waitingConfirmation set.
											inflateImages();
											waitingConfirmation = true;
											String idSession = sessio.getIdConfirmation();
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
												myDialog = new AlertDialog.Builder(activity).create();
											}else {
												myDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create();
											}	  
											myDialog.setCancelable(false);		
											myDialog.setMessage(activity.getString(R.string.kioskupdate_confirmsession)+" "+idSession+"\n"+activity.getString(R.string.kioskupdate_confirmsessionmessage));		
											myDialog.show();				
											myDialog.getWindow().getAttributes();
									        // The message view is looked up after show(), once the
									        // dialog has built its content.
									        TextView messagetext = (TextView) myDialog.findViewById(android.R.id.message);  
									        messagetext.setTextSize(20);
										}
									}
								}else{
									try{
										sessionTask.endSession(activity);
										session = null;
									}catch(Exception ignored){}
									showPopupExit(activity.getString(R.string.kiosk_tarexpansion_nosmartprinterdetected));
								}
							}
						}
					  }else{
						// No error and no session: offer the Wi-Fi retry and end the session.
						Log.v("Sessio","sessio is null");
						try{
							showPopupRetry(activity.getString(R.string.kiosk_tarexpansion_errorwifi));						  	
							sessionTask.endSession(activity);
						}catch(Exception ignored){}
					  }//cierre final else de error == null
					}//cierre final else de waitingConfirmation
				}//cierre final if cancelOperation				
			}
		});	
	}
	/**
	 * With antes true it removes every product whose media id is not in the session's print ids,
	 * then rebuilds the size list. With antes false it checks that the chosen product is still
	 * accepted. If it is, the tar transfer starts. If not, the session ends, an error shows and
	 * the list is pruned in the same way.
	 */
	private void filterListProductos(boolean antes) {
		if(!antes){
			List<Integer> listMediasAccepted = session.getListPrintIds();
			// Example: print ids [1, 3] with a chosen product of media 2 means no transfer, and
			// products of media 2 drop out.
			if(!listMediasAccepted.contains(productoSelect.getMedia())){
				sessionTask.endSession(activity);
				session = null;
				showPopupError(activity.getString(R.string.kiosk_tarexpansion_error_productonoaceptado));
				for(Producto producto:listProductos){
					if(!listMediasAccepted.contains(producto.getMedia())){
						listProductos.remove(producto);
					}
				}
				inflateSizes();			
			}else{
				startTransferenciaTar();
			}
		}else{
			List<Integer> listMediasAccepted = session.getListPrintIds();
			for(Producto producto:listProductos){
				if(!listMediasAccepted.contains(producto.getMedia())){
					listProductos.remove(producto);
				}
			}
			inflateSizes();			
		}
	}
	/**
	 * Lays out the screen for the current mode and rebuilds the image rows. It makes a fresh
	 * FotoProducto per URI, so copy counts set before a rebuild are not carried over.
	 */
	private void inflateImages() {
		//Construir estructura normal de l'app		
		if(kioskMadreEnabled){
			selectproducto.setVisibility(View.INVISIBLE);
			relFit.setVisibility(View.INVISIBLE);
			ImageView linia = (ImageView) view.findViewById(R.id.linia);
			ImageView heather = (ImageView) view.findViewById(R.id.heather);
			RelativeLayout.LayoutParams relLinia1 = (RelativeLayout.LayoutParams) linia.getLayoutParams();
			// addRule with anchor 0 clears the earlier BELOW or ABOVE rule before the new anchor
			// is set. In the plain mode the lines sit under the header and over the buttons.
			relLinia1.addRule(RelativeLayout.BELOW,0);
			relLinia1.addRule(RelativeLayout.BELOW,heather.getId());
			linia.setLayoutParams(relLinia1);
			ImageView linia2 = (ImageView) view.findViewById(R.id.linia2);
			RelativeLayout relbuttons = (RelativeLayout) view.findViewById(R.id.relbuttons);
			RelativeLayout.LayoutParams relLinia2 = (RelativeLayout.LayoutParams) linia2.getLayoutParams();
			relLinia2.addRule(RelativeLayout.ABOVE,0);
			relLinia2.addRule(RelativeLayout.ABOVE,relbuttons.getId());
			linia2.setLayoutParams(relLinia2);
		}else{
			// Tar mode: the lines move to frame the size selector and the fit row that are now
			// shown.
			selectproducto.setVisibility(View.VISIBLE);
			relFit.setVisibility(View.VISIBLE);
			ImageView linia = (ImageView) view.findViewById(R.id.linia);
			RelativeLayout.LayoutParams relLinia1 = (RelativeLayout.LayoutParams) linia.getLayoutParams();
			relLinia1.addRule(RelativeLayout.BELOW,0);
			relLinia1.addRule(RelativeLayout.BELOW,selectproducto.getId());
			linia.setLayoutParams(relLinia1);
			ImageView linia2 = (ImageView) view.findViewById(R.id.linia2);
			RelativeLayout.LayoutParams relLinia2 = (RelativeLayout.LayoutParams) linia2.getLayoutParams();
			relLinia2.addRule(RelativeLayout.ABOVE,0);
			relLinia2.addRule(RelativeLayout.ABOVE,relFit.getId());
			linia2.setLayoutParams(relLinia2);
		}
		listFotoProductos.clear();
		layoutInflate.removeAllViews();
		Log.v("Producto", "inflateImages= " );
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every URI in listUris gets a row. Only the tar layout has a copies button, and that
		// button records itself as the anchor for the copies list.
		for (Uri uri : listUris) {	
			final FotoProducto fotoProducto = new FotoProducto();
			fotoProducto.setResource(uri);
			listFotoProductos.add(fotoProducto);
			final RelativeLayout relfoto;
			if(kioskMadreEnabled){
				relfoto = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_shareactivity_principal_inflatefotos_madre,layoutInflate,false);
			}else{
				relfoto = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_shareactivity_principal_inflatefotos,layoutInflate,false);
				TextView text_copies = (TextView) relfoto.findViewById(R.id.cantidad_tit);
				text_copies.setTypeface(activity.getTipoGotham());
				final Button btn_copies = (Button) relfoto.findViewById(R.id.btn_copies);
				btn_copies.setTypeface(activity.getTipoBold());
				btn_copies.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						btn_selectCandidad_selected = btn_copies;
						btn_selectCandidad_selected.setBackgroundResource(R.drawable.dropdown_copies_selected);
						showPopupSelectCopies(fotoProducto);
					}
				});
			}			
			ImageView btn_eliminar = (ImageView) relfoto.findViewById(R.id.btn_eliminar);
			// Deleting a row also removes its model from listFotoProductos. Removing the last one
			// closes the activity.
			btn_eliminar.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					layoutInflate.removeView(relfoto);
					listFotoProductos.remove(fotoProducto);
					if(listFotoProductos.size()==0)activity.finish();
				}
			});
			ImageView foto = (ImageView) relfoto.findViewById(R.id.foto);
			try {
				// The thumbnail is rotated by ExifUtil using the MediaStore file path. Read errors
				// leave the image view empty.
				foto.setImageBitmap(ExifUtil.rotateBitmap(getRealPathFromDocumentUri(activity, uri),getThumbnail(uri)));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			layoutInflate.addView(relfoto);		
		}
	}
	/**
	 * Stores the image whose count will change, highlights its current count, and opens the copies
	 * list.
	 */
	private void showPopupSelectCopies(FotoProducto fotoProducto) {
		checkPreviousCopies(fotoProducto);
		fotoProductoSelected = fotoProducto;
		int[] viewCoordsOrigen = new int[2];
		btn_selectCandidad_selected.getLocationOnScreen(viewCoordsOrigen);
		// Centers the list on the button vertically. Example: button top 600, height 80 and list
		// height 400 give 600 + 40 - 200 = 440 as the top margin.
		int centerYButton =  viewCoordsOrigen[1]+btn_selectCandidad_selected.getHeight()/2 - relselectcantidad.getHeight()/2; 
		Log.v("PopupCopies", "centerYButton= "+centerYButton);
		RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)relselectcantidad.getLayoutParams();     
		relParams.topMargin = centerYButton;
		relselectcantidad.setLayoutParams(relParams);
		relselectcantidad.setVisibility(View.VISIBLE);
		fondoselectcantidadcliclable.setVisibility(View.VISIBLE);
	}
	/**
	 * Colors the row matching the image's current count red and all other rows black.
	 */
	private void checkPreviousCopies(FotoProducto fotoProducto) {
		for(int i=0;i<layoutinflatecantidad.getChildCount();i++){
			RelativeLayout relJobs = (RelativeLayout) layoutinflatecantidad.getChildAt(i);
			TextView text = (TextView) relJobs.findViewById(R.id.textsize);
			String texto = text.getText().toString();
			if(texto.compareTo(""+fotoProducto.getQttCopies())==0){
				text.setTextColor(Color.argb(255, 216, 32, 39));
			}else{
				text.setTextColor(Color.BLACK);
			}
		}
	}
	/** The whole stream in memory, so that available() is its size: a provider's stream may report less. */
	public static InputStream readWhole(InputStream input) throws IOException{
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		// The loop ends when read returns -1 at the end of the stream, or 0.
		while ((len = input.read(buf)) > 0) {
			whole.write(buf, 0, len);
		}
		// The given stream is closed here, so callers must not close or reuse it.
		input.close();
		return new ByteArrayInputStream(whole.toByteArray());
	}
	/**
	 * Decodes the image twice: once for its bounds only, then at a power-of-two sample size.
	 * Example: a 3000x2000 image gives 3000 / 200 = 15 in integer division, which becomes a sample
	 * size of 8, so the bitmap is 375x250. It returns null when the bounds cannot be read.
	 */
	public static Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException{
	    InputStream input = activity.getContentResolver().openInputStream(uri);

	    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
	    onlyBoundsOptions.inJustDecodeBounds = true;
	    onlyBoundsOptions.inDither=true;
	    onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
	    BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
	    input.close();
	    
	    // BitmapFactory reports -1 for width or height when the stream cannot be decoded.
	    if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
	        return null;

	    int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

	    // An image no longer than THUMBNAIL_SIZE gets ratio 1.0 and is decoded at full size.
	    double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;
	    
	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
	    bitmapOptions.inDither=true;
	    bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
	    // The bounds pass used up the first stream, so a new one is opened.
	    input = activity.getContentResolver().openInputStream(uri);
	    Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
	    input.close();
	    return bitmap;
	}
	/**
	 * Rounds down to a power of two: 15.0 gives 8 and 1.0 gives 1. Any ratio under 1 floors to 0,
	 * which maps to 1.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio){
	    int k = Integer.highestOneBit((int)Math.floor(ratio));
	    if(k==0) return 1;
	    else return k;
	}
	/**
	 * Sends the one tar file at tarToSend through the session's SenderFiles under the "Tars" tag,
	 * with the progress bar showing the percentage reported. It expects sessionTask to hold a live
	 * session.
	 */
	private void startTransferenciaTar() {
		Log.v("Enviador","startTransferenciaTar");
		porcentajeSendText.setVisibility(View.VISIBLE);
		progress.setProgress(0);
		progress.setVisibility(View.VISIBLE);
		relPopupSend.setVisibility(View.VISIBLE);
		
		ArrayList<String> listPath = new ArrayList<String>();
		listPath.add(tarToSend.getAbsolutePath());
			
		enviador = sessionTask.initSenderFiles(activity, listPath, "Tars", false);
		
        enviador.setOnListenerFileNameSending(new onListenerFileNameSending() {
			@Override
			public void onFileNameSending(String filename) {
			}
		});
        enviador.setOnListenerProgress(new onListenerProgress() {			
			@Override
			public void onProgress(int prog) {
				Log.v("Enviador","onProgress= "+prog);
				try{
					porcentajeSendText.setText(prog+" %");
					progress.setProgress(prog);					
				}catch(Exception ignored){}
			}
		});
        enviador.setOnListenerEndTransfer(new onListenerEndTransfer() {			
			@Override
			public void onEndTransfer(Sesion sesionOut,	ErrorSesion errorSesion) {
				// On failure the session ends and progress resets. The first failure starts one
				// new session, with isSendingTar still set, so its callback sends the tar again.
				// Later failures show the Wi-Fi error.
				if(errorSesion!=null){        			
					Log.v("Enviador","error!=null");
					try{
						sessionTask.endSession(activity);
						session = null;
						progress.setProgress(0);
						porcentajeSendText.setText(0+" %");
					}catch(Exception ignored){}
					if(!retryStartSession){
						showPopupError(activity.getString(R.string.kiosk_tarexpansion_errorwifi));
					}else{
						session = null;
						retryStartSession = false;
						Log.v("Enviador","intentem iniciar sesio de nou");
						startSession();
					}
					Log.v("Enviador","sessionCallback errorType= "+errorSesion.getErrorType()+ " messageError= " + errorSesion.getMessageError());
				}else{
					relPopupSend.setVisibility(View.GONE);
					// The order number and gateway are read before endSession, while getSession
					// still returns the finished session. Polling needs both.
					orderNumber = sessionTask.getSession().getOrderNumber();
					gateway = sessionTask.getSession().getGateway();
					try{
						sessionTask.endSession(activity);
						session = null;
					}catch(Exception ignored){}
					showPopupEndTransfer("");
					Log.v("Enviador","Enviat correcte");
				}
			}
		});
        // Listeners are set before the transfer starts, so no progress or end event is missed.
        sessionTask.startTransferFiles();
	}
	/**
	 * Sends each image's MediaStore file path, in list order, under the "Images" tag. The end
	 * handling is the same as for the tar transfer, and on success the overlay shows with no
	 * polling.
	 */
	private void sendFilesNormal() {
		Log.v("Enviador","sendFilesNormal");
		textsending.setText(activity.getString(R.string.kiosk_tarexpansion_sending));
		porcentajeSendText.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		progress.setProgress(0);
		progress.setVisibility(View.VISIBLE);
		relPopupSend.setVisibility(View.VISIBLE);
		
		ArrayList<String> listPath = new ArrayList<String>();
		for(FotoProducto foto: listFotoProductos){
			// A URI that getRealPathFromDocumentUri cannot resolve adds an empty string to the
			// list.
			Log.v("Enviador","Nova foto= "+getRealPathFromDocumentUri(activity, foto.getResource()));
			listPath.add(getRealPathFromDocumentUri(activity, foto.getResource()));
		}
			
		enviador = sessionTask.initSenderFiles(activity, listPath, "Images", true);
		
        enviador.setOnListenerFileNameSending(new onListenerFileNameSending() {
			@Override
			public void onFileNameSending(String filename) {
			}
		});
        enviador.setOnListenerProgress(new onListenerProgress() {			
			@Override
			public void onProgress(int prog) {
				Log.v("Enviador","onProgress= "+prog);
				try{
					porcentajeSendText.setText(prog+" %");
					progress.setProgress(prog);					
				}catch(Exception ignored){}
			}
		});
        enviador.setOnListenerEndTransfer(new onListenerEndTransfer() {			
			@Override
			public void onEndTransfer(Sesion sesionOut,	ErrorSesion errorSesion) {
				if(errorSesion!=null){        			
					Log.v("Enviador","error!=null");
					try{
						sessionTask.endSession(activity);
						session = null;
						progress.setProgress(0);
						porcentajeSendText.setText(0+" %");
					}catch(Exception ignored){}
					if(!retryStartSession){
						showPopupError(activity.getString(R.string.kiosk_tarexpansion_errorwifi));
					}else{
						session = null;
						retryStartSession = false;
						Log.v("Enviador","intentem iniciar sesio de nou");
						startSession();
					}
					Log.v("Enviador","sessionCallback errorType= "+errorSesion.getErrorType()+ " messageError= " + errorSesion.getMessageError());
				}else{
					relPopupSend.setVisibility(View.GONE);
					orderNumber = sessionTask.getSession().getOrderNumber();
					gateway = sessionTask.getSession().getGateway();
					try{
						sessionTask.endSession(activity);
						session = null;
					}catch(Exception ignored){}
					showPopupEndTransfer("");
					Log.v("Enviador","Enviat correcte");
				}
			}
		});
        sessionTask.startTransferFiles();
	}
	/**
	 * Takes the digits at the end of the URI string as a MediaStore image id and queries the DATA
	 * column for that id. Example: ".../media/1234" looks up id 1234. It returns an empty string
	 * when the URI has no trailing digits, the cursor is null, or no row matches.
	 */
	public static String getRealPathFromDocumentUri(Context context, Uri uri) {
        String filePath = "";
        
       Pattern pattern = Pattern.compile("(\\d+)$");
        Matcher matcher = pattern.matcher(uri.toString());

        if (matcher.find()) {

            String imgId = matcher.group();

            String[] column = { MediaStore.Images.Media.DATA };
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{ imgId }, null);

            if (cursor == null) return filePath;
            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }
	/**
	 * A new AsyncTask is made on every poll, since one task instance can run only once.
	 */
	private void loadOrderNumber() {	
		orderNumberTask = new InitTaskOrderNumber();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
			orderNumberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
		}else{ 
			orderNumberTask.execute(activity); 
		}		
	}	
	// Returns true on error. Only the first 4096 bytes of each image are encrypted, the rest is copied as is.
	private boolean makeCodificationImages() {
		// Builds the folder tree .../fotossend/ORDER_<day>_<hour>/Render/ and the tars folder.
		// Each image is written there as Image_<index>.okg, and the name is stored on its
		// FotoProducto so makeXML can list it.
		dataActual = new Date();
		File directory = new File(activity.getDir("Mitsubishi", Context.MODE_PRIVATE)+ "/fotossend/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File directoryTars = new File(activity.getDir("Mitsubishi", Context.MODE_PRIVATE)+ "/tars/");
		if (!directoryTars.exists()) {
			directoryTars.mkdirs();
		}
		Log.v("Producto", "directory= " +directory.getAbsolutePath());	
		directoriTars = new File(directoryTars.getAbsolutePath());
		if (!directoriTars.exists()) {
			directoriTars.mkdirs();
		}
		directoriFinal = new File(directory.getAbsolutePath()+"/ORDER_"+formateadorFolderDay.format(dataActual)+"_"+formateadorFolderHour.format(dataActual)+"/");
		if (!directoriFinal.exists()) {
			directoriFinal.mkdirs();
		}
		directoriFotos = new File(directoriFinal.getAbsolutePath()+"/Render/");
		if (!directoriFotos.exists()) {
			directoriFotos.mkdirs();
		}
		Log.v("Producto", "directoriFinal= " +directoriFinal.getAbsolutePath());	
		
		int i=0;
		for(FotoProducto foto:listFotoProductos){
			Log.v("Producto","listFotoProductos.getPath()= "+foto.getResource().getPath());	
			try {
				byte[] dataCodificada = null;
				// readWhole buffers the whole image in memory, so available() below gives the full
				// byte count.
				InputStream input = readWhole(activity.getContentResolver().openInputStream(foto.getResource()));
				Log.v("Producto","size= "+input.available());
				File file = new File(directoriFotos, "Image_"+i+".okg");
				if(file.exists()){
					file.delete();
				}
				foto.setNom("Image_"+i+".okg");
				OutputStream output = new FileOutputStream(file);
			   
			    // Example: a 10000-byte image encrypts bytes 0 to 4095 and copies the other 5904
			    // after them in 1024-byte chunks. An image of 4096 bytes or less is encrypted
			    // whole.
			    if(input.available()>4096){
				   byte[] data = new byte[4096];
				   input.read(data, 0, 4096);
				   Log.v("Producto", "data llegida tamany= " +data.length);
				   dataCodificada = AES128Cipher.encriptarECB(AES128Cipher.getKey(),data);
			   
				   Log.v("Producto", "dataCodificada tamany= " +dataCodificada.length);
				   output.write(dataCodificada);
				
				   byte[] buf = new byte[1024];
				   int len;
				   while ((len = input.read(buf)) > 0) {
					   output.write(buf, 0, len);
				   }
				   output.close();
				   input.close();
				   Log.v("Producto", "final = "+file.length());
			   }else{
				   byte[] data = new byte[input.available()];
				   input.read(data, 0, input.available());
				   dataCodificada = AES128Cipher.encriptarECB(AES128Cipher.getKey(),data);
				   output.write(dataCodificada);
				   output.close();
				   input.close();
			   }
			
			} catch (IOException e) {
				// The first failure stops the loop. Images already written stay on disk.
				Log.v("Producto", "IOException e= " +e.getMessage());
				e.printStackTrace();
				return true;
			} catch (InvalidKeyException e) {
				Log.v("Producto", "InvalidKeyException e= " +e.getMessage());
				e.printStackTrace();
				return true;
			} catch (NoSuchAlgorithmException e) {
				Log.v("Producto", "NoSuchAlgorithmException e= " +e.getMessage());
				e.printStackTrace();
				return true;
			} catch (NoSuchPaddingException e) {
				Log.v("Producto", "NoSuchPaddingException e= " +e.getMessage());
				e.printStackTrace();
			 	return true;
			} catch (InvalidAlgorithmParameterException e) {
				Log.v("Producto", "IOException e= " +e.getMessage());
				e.printStackTrace();
				return true;
			} catch (IllegalBlockSizeException e) {
				Log.v("Producto", "IllegalBlockSizeException e= " +e.getMessage());
				e.printStackTrace();
				return true;
			} catch (BadPaddingException e) {
				Log.v("Producto", "BadPaddingException e= " +e.getMessage());
				e.printStackTrace();
				return true;
			}
			i++;
		}
		return false;
	}
	// Returns true on error.
	private boolean makeXML() {
		// Starts as true and turns false only after the encrypted XML is written in full.
		boolean isError = true;
		File file = new File(directoriFinal, "orderinfo.xml");
		if(file.exists()){
			file.delete();
		}
		
		StringBuilder sb = new StringBuilder();
		// One order with a single product taken from productoSelect. Its creation date uses the
		// same stamp as the folder and tar names.
		sb.append("<OrderData><Order><Origin>KPRINTSAPP</Origin><Service>TARListener</Service><CreationDate>"+formateadorFolderDay.format(dataActual)+":"+formateadorFolderHour.format(dataActual)+"</CreationDate><Version>1.3</Version><Copies>0</Copies><Prepaid>False</Prepaid><PromotionId></PromotionId><Products><Product>");
		sb.append("<Id>1</Id><Family>"+productoSelect.getFamily()+"</Family><UniversalProductId>"+productoSelect.getProductId()+"</UniversalProductId><ProductDescription>"+productoSelect.getDescription()+"</ProductDescription><PrintSizeID>"+productoSelect.getMedia()+"</PrintSizeID><FlipMode>None</FlipMode><ProductCopies>1</ProductCopies><Jobs>");
		
		for (FotoProducto foto: listFotoProductos ){
			// A count of 0 or less is written back to the model as 1, so every job asks for at
			// least one copy.
			if(foto.getQttCopies() <= 0){
				foto.setQttCopies(1);
			}
			sb.append("<Job><Copies>"+foto.getQttCopies()+"</Copies><FileName>"+foto.getNom()+"</FileName><FitMode>"+(checkFitImages?1:0)+"</FitMode></Job>");
		}
				
		sb.append("</Jobs></Product></Products></Order></OrderData>");
		
		byte[] dataCodificada = null;
		Log.v("Producto", "Xml final= " +sb.toString());
		// The XML string is encoded in the platform default charset before it is encrypted.
		byte[] data = sb.toString().getBytes();
		try {
			dataCodificada = AES128Cipher.encriptarECB(AES128Cipher.getKey(),data);
		} catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
			return isError;
		}

		FileOutputStream o;
		try {
			o = new FileOutputStream(file);
			o.write(dataCodificada);
			o.close();
			isError = false;
		} catch (FileNotFoundException e) {
			Log.v("Producto", "FileNotFoundException e= " +e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("Producto", "IOException e= " +e.getMessage());
			e.printStackTrace();
		}
		
		return isError;
	}
	// Returns true on error.
	private boolean generateTarFile() {	
		// Packs directoriFinal into ORDER_<day>_<hour>.tar in the tars folder and records that
		// file in tarToSend and nameOut. It needs directoriFinal and dataActual set by
		// makeCodificationImages.
		File[] filesToTar = directoriFinal.listFiles();
		Log.v("CreateTar", "listFiles lenggt= " +directoriFinal.length());
		for(int i=0;i<filesToTar.length;i++){
			Log.v("CreateTar", "file path= " +filesToTar[i].getAbsolutePath());
		}
		FileOutputStream dest;
		tarToSend = null;
		try {
			tarToSend = new File(directoriTars, "ORDER_"+formateadorFolderDay.format(dataActual)+"_"+formateadorFolderHour.format(dataActual)+".tar");
			nameOut = "ORDER_"+formateadorFolderDay.format(dataActual)+"_"+formateadorFolderHour.format(dataActual)+".tar";
			dest = new FileOutputStream(tarToSend);
		} catch (FileNotFoundException e) {
			Log.v("CreateTar", "FileNotFoundException e= " +e.getMessage());
			e.printStackTrace();
			return true;
		} catch (IOException e) {
			Log.v("CreateTar", "FileNotFoundException e= " +e.getMessage());
			e.printStackTrace();
			return true;
		}
		
		// The entries are written when the stream is closed after tarFolder, so a failure there
		// returns true.
		TarOutputStream out = new TarOutputStream(new BufferedOutputStream(dest));
        
		try {
			tarFolder(null, directoriFinal.getAbsolutePath(), out);
			out.close();
		} catch (IOException e) {
			Log.v("CreateTar", "IOException e= " +e.getMessage());
			e.printStackTrace();
			return true;
		}
		return false;
	}
	/**
	 * Adds path to the tar under the prefix parent. Files become entries with their bytes.
	 * Non-empty folders recurse with the grown prefix, and empty folders become entries that end
	 * in a slash.
	 */
	public void tarFolder(String parent, String path, TarOutputStream out) throws IOException {
		Log.v("CreateTar", "tarFolder path= " +path);
		File f = new File(path);
		String[] files = f.list();
		
		// For a plain file list() is null, so the file itself becomes the one entry.
		if(files == null) {
			files = new String[]{f.getName()};
		}
		
		String name = "";
		// The top call passes a null parent, so the prefix is the folder name. The check below
		// clears that prefix for directoriFinal. Example: orderinfo.xml stays at the root and the
		// images land under "Render/Image_0.okg".
		if (parent == null) {
			name = f.isFile() ? "" : f.getName() + "/";
		} else {
			name = parent + f.getName() + "/";
		}
		Log.v("CreateTar", "parent= " +name);
		Log.v("CreateTar", "directoriFinal.getName()= " +directoriFinal.getName());
		if(name.compareTo(directoriFinal.getName()+"/")==0){
			name = "";
		}
		for (int i = 0; i < files.length; i++) {
			Log.v("CreateTar", "Adding: " + files[i]);
			// An entry named like the tar being written is skipped.
			if(files[i].compareTo(nameOut)!=0){
				File fe = f;
			
				byte data[] = new byte[4096];
				int count = 0;
				// Each name inside a folder is resolved to a child. With a single file, fe stays
				// that file.
				if (f.isDirectory()) {
					Log.v("CreateTar", "f.isDirectory()=  "+f.getAbsolutePath());
					fe = new File(f, files[i]);
				}
			
				if (!fe.isDirectory()) {
					Log.v("CreateTar", "out.putNextEntry(entry) normal= " +name+ files[i]);
					FileInputStream fi = new FileInputStream(fe);
					BufferedInputStream origin = new BufferedInputStream(fi);
					TarEntry entry = new TarEntry(fe, name + files[i]);
					out.putNextEntry(entry);
					while ((count = origin.read(data)) != -1) {
						out.write(data, 0, count);
					}
					out.flush();
					origin.close();
				}else{
					Log.v("CreateTar", "fe.isDirectory()=  "+fe.getAbsolutePath());
					String[] fl = fe.list();
					if (fl != null && fl.length != 0) {
						Log.v("CreateTar", "fl != null && fl.length != 0");
						tarFolder(name, fe.getPath(), out);
					} else {
						Log.v("CreateTar", "out.putNextEntry(entry)= " +name+ files[i] + "/");
						TarEntry entry = new TarEntry(fe, name + files[i] + "/");
						out.putNextEntry(entry);
					}
				}
			}
		}
	}
	public static List<File> listf(String directoryName) {
		File directory = new File(directoryName);

		// get all the files from a directory
		List<File> resultList = new ArrayList<File>();
		File[] fList = directory.listFiles();
		resultList.addAll(Arrays.asList(fList));
		for (File file : fList) {
			if (file.isFile()) {
				System.out.println(file.getAbsolutePath());
			} else if (file.isDirectory()) {
				resultList.addAll(listf(file.getAbsolutePath()));
			}
		}
		return resultList;
	}
	/**
	 * Runs the encrypt, XML and tar steps in that order off the UI thread. Each step runs only if
	 * the one before it succeeded. onPostExecute reads errorProces, not the returned string.
	 */
	protected class InitTaskGenerateTar extends AsyncTask<Context, Integer, String>{
		boolean errorProces = false;
		
		@Override
		protected void onPreExecute() {
			textsending.setText(activity.getString(R.string.kiosk_tarexpansion_sending));
			porcentajeSendText.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			relPopupSend.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Context... params) {
			errorProces = makeCodificationImages();
			if(!errorProces){
				errorProces = makeXML();
				if(!errorProces){
					errorProces = generateTarFile();
				}else{
					// Popups must be added on the UI thread, so the background step posts the
					// error.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPopupError(getString(R.string.kiosk_tarexpansion_errorwifi));
						}
					});
				}
			}else{
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showPopupError(getString(R.string.kiosk_tarexpansion_errorwifi));
					}
				});
			}			
			return "Correcte";
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A built tar marks the order as pending. With no session, a new one is started and
			// its callback sends the tar. With a live session the chosen product's media is
			// checked before sending.
			if(!errorProces){
				isSendingTar = true;
				isSendingFiles = true;
				if(session==null){
					startSession();
				}else{
					filterListProductos(false);
				}
			}else{
				showPopupError(getString(R.string.kiosk_tarexpansion_errorwifi));
			}
		}
	}
	/**
	 * Requests the order's status from the gateway and passes the parsed result to
	 * updatePopupStatus on the UI thread.
	 */
	protected class InitTaskOrderNumber extends AsyncTask<Context, Integer, String>{
		boolean errorProces = false;
		String statusOrder = "";		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Context... params) {
			Log.v("OrderNumber", "OrderNumber= "+orderNumber);			
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet("http://"+gateway+"/maintenance/orders/"+orderNumber);
			int statusCode = 0;
			try{
				HttpResponse response = httpClient.execute(httpget);
				final StatusLine statusLine = response.getStatusLine();
				statusCode = statusLine.getStatusCode();
				Log.v("OrderNumber", "statusCode="+ statusCode);
				// Only a 200 reply is parsed. Any other status leaves errorProces false and
				// statusOrder empty, so updatePopupStatus shows the printed message.
				if(statusCode==HttpStatus.SC_OK){				
					final HttpEntity entity = response.getEntity();
					String responseBody = EntityUtils.toString(entity);	
					Log.v("OrderNumber", "initComunication response= " + responseBody);				
					SAXParserFactory saxFactory = SAXParserFactory.newInstance();
					SAXParser saxParser = saxFactory.newSAXParser();
					XMLReader xmlReader = saxParser.getXMLReader();
					HandlerOrderStatusParser orderStatusParser = new HandlerOrderStatusParser();
					xmlReader.setContentHandler(orderStatusParser);
					InputSource inputSource = new InputSource();
					inputSource.setEncoding("UTF-8");
					inputSource.setCharacterStream(new StringReader(responseBody));
					xmlReader.parse(inputSource);
					Log.v("OrderNumber", "statusCode= "+ statusCode);
					Log.v("OrderNumber", "OrderNumber resposta= " + responseBody);
					// The status text is whatever HandlerOrderStatusParser gathered from the reply
					// XML.
					statusOrder = orderStatusParser.getResult();
					errorProces = false;
				}
			} catch (Exception e) {
				// Any network or parse failure sets errorProces. The status text is then left as
				// it was, but polling continues.
				errorProces = true; 
				Log.v("OrderNumber", "Exception e= "+ e.getMessage());
			}
			return "Correcte";
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A result that arrives after the view is gone is dropped, and that also ends the
			// polling loop.
			if(isVisible){
				updatePopupStatus(errorProces, statusOrder);
			}
		}
	}
	/**
	 * Handles the scanning activity's result, request code 20. A connected result stores the
	 * gateway in prefs and restarts the session. If the user asked for settings, the forceAjustes
	 * flag is set and Wi-Fi settings opens. Any other outcome shows the go-to-settings popup.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("Mitsubishi", "resultCode= "+resultCode);	
		// Removing a popup that is null or not attached is wrapped in try.
		try{
			relTotal.removeView(relPopupScan);
		}catch(Exception ignored){}
		try{
			relTotal.removeView(relPopupAjustes);
		}catch(Exception ignored){}
		if(requestCode==20){
			if(resultCode==Activity.RESULT_OK){
				Bundle bundle = data != null ? data.getExtras() : null;
				if(bundle!=null){
				  boolean conected = bundle.getBoolean("Conected",false);
				  if(conected){
					// The gateway is saved both to the field and to preferences under "gateway".
					gateway = bundle.getString("Gateway");
					Editor e = activity.getPrefs().edit();
					e.putString("gateway", gateway);
					e.commit();
					Log.v("Mitsubishi", "Gateway rebut= "+gateway);	
				    startPopupInitSession();
					startSession();
					Log.v("Mitsubishi", "return correcte S'ha conectat");
				  }else{
					showPopupIrAAjustes();
				  }
				}else{
					showPopupIrAAjustes();
				}
			}else if(resultCode==Activity.RESULT_CANCELED){
				Bundle bundle = data != null ? data.getExtras() : null;
				if(bundle!=null){
				  boolean gotoajustes = bundle.getBoolean("Ajustes",false);
				  if(gotoajustes){
					Editor e = activity.getPrefs().edit();
					e.putBoolean("forceAjustes", true);
					e.commit();
					// forceAjustes makes the coming onPause set goingFromAjustes, so onResume
					// restarts the session on return.
					activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS),30);
				  }else{
					showPopupIrAAjustes();
				  }
				}else{
					showPopupIrAAjustes();
				}
			}
		}
	}
	/**
	 * After a return from Wi-Fi settings, shown by the goingFromAjustes flag, the session restarts
	 * unless a retry or exit popup already offers a way on.
	 */
	@Override
	public void onResume(){
		Log.v("Mitsubishi", "On Resume MainActivity");
		if(activity.getPrefs().getBoolean("goingFromAjustes", false) && !isRetryPopupShow){
			Log.v("Mitsubishi", "p.getPrefs().getBoolean(goingFromAjustes, false)= "+activity.getPrefs().getBoolean("goingFromAjustes", false));
		    startPopupInitSession();	        
			startSession();			
		}
		super.onResume();
	}
	/**
	 * Moves forceAjustes into goingFromAjustes as the fragment leaves for the settings screen.
	 */
	@Override
	public void onPause(){
		Log.v("Mitsubishi", "On onPause MainActivity");
		if(activity.getPrefs().getBoolean("forceAjustes", false)){
			Editor e = activity.getPrefs().edit();
			e.putBoolean("goingFromAjustes", true);
			e.commit();
		}
		super.onPause();
	}
	/**
	 * Clears both Wi-Fi flags so they do not reach the next screen.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Editor e = activity.getPrefs().edit();
		e.putBoolean("goingFromAjustes", false);
		e.putBoolean("forceAjustes", false);
		e.commit();
        // Clearing isVisible stops the order polling and makes a late status result get ignored.
        isVisible = false;    
    }
}

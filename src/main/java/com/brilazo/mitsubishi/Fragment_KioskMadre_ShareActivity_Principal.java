/*
 * Builds a print order from a list of shared images. The screen shows one thumbnail row per image
 * with a copies dropdown and a delete button, plus a product size dropdown and a fit checkbox.
 * Pressing send runs InitTaskGenerateTar off the UI thread: it encrypts each image into an
 * ORDER_<day>_<time>/Render folder, writes an encrypted orderinfo.xml with product, copies and fit
 * mode, and packs that folder into a tar with the same stamp. On success the tar goes out through
 * the stored session's SenderFiles, and once the transfer ends the order number is shown and its
 * status is polled over HTTP from the session gateway while the view is alive. The steps pass
 * state through fields (dataActual, directoriFinal, directoriTars, tarToSend, nameOut), so they
 * must run in that order.
 */
package com.brilazo.mitsubishi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brilazo.kiosklibrary.ErrorSesion;
import com.brilazo.kiosklibrary.SenderFiles;
import com.brilazo.kiosklibrary.SenderFiles.onListenerEndTransfer;
import com.brilazo.kiosklibrary.SenderFiles.onListenerFileNameSending;
import com.brilazo.kiosklibrary.SenderFiles.onListenerProgress;
import com.brilazo.kiosklibrary.Sesion;
import com.brilazo.kiosklibrary.SesionTasks;
import com.brilazo.pack.AES128Cipher;
import com.brilazo.pack.ExifUtil;
import com.brilazo.pack.FotoProducto;
import com.brilazo.pack.Producto;
import com.brilazo.parsers.HandlerOrderStatusParser;

import java.io.BufferedInputStream;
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

public class Fragment_KioskMadre_ShareActivity_Principal extends Fragment { // when the parent activity is
																			// created, our
	// view will get created too

	View view;
	/**
	 * Held statically so the static getThumbnail can reach a ContentResolver; it is set in
	 * onCreateView, so getThumbnail must not run before the first view has been created.
	 */
	static KioskMadre_ShareActivity activity;

	TextView porcentajeSendText;

	ProgressBar progress;

	/**
	 * Copy-on-write so filterListProductos can remove entries while iterating: each iterator walks
	 * a snapshot and never throws ConcurrentModificationException. Filled from the activity's
	 * plist extractor in onCreateView.
	 */
	CopyOnWriteArrayList<Producto> listProductos = new CopyOnWriteArrayList<Producto>();

	ScrollView scrollImages;

	RelativeLayout relselectsize;
	RelativeLayout relselectcantidad;

	LinearLayout layoutinflatecantidad;
	LinearLayout layoutInflate;

	ImageView fondoselectcantidadcliclable;
	Button selectproducto;

	ImageView fitImages;

	/**
	 * Copies button of the row whose dropdown is open; that row's click handler sets it before
	 * showPopupSelectCopies runs, and the quantity rows and the backdrop use it to write the count
	 * and restore its normal background.
	 */
	Button btn_selectCandidad_selected;

	/**
	 * Product chosen in the size dropdown; while it is null, send shows an error popup instead of
	 * building the order, and makeXML reads family, id, description and media from it.
	 */
	Producto productoSelect = null;

	ArrayList<Uri> listUris = new ArrayList<Uri>();

	LinearLayout relInflateSize;

	String[] listProductsDescriptions;

	/**
	 * One entry per image row, in display order; the index gives the Image_<i>.okg file name and
	 * the Job order in orderinfo.xml, and deleting a row removes its entry here too.
	 */
	List<FotoProducto> listFotoProductos = new ArrayList<FotoProducto>();
	
	/**
	 * Reset at the start of each send; the folder name, the XML CreationDate and the tar name all
	 * format this one value, so the three always agree.
	 */
	Date dataActual = new Date();

	File directoriFinal = null;
	File directoriFotos = null;
	File directoriTars = null;
	static int THUMBNAIL_SIZE = 200;
	File tarToSend = null;

	SimpleDateFormat formateadorFolderDay = new SimpleDateFormat("yyyyMMdd", new Locale("es", "ES"));
	SimpleDateFormat formateadorFolderHour = new SimpleDateFormat("HHmm", new Locale("es", "ES"));

	/**
	 * File name of the tar being built; tarFolder leaves out any entry with exactly this name.
	 */
	String nameOut = "";

	/**
	 * True from the first global layout until onDestroyView; the delayed status polling and the
	 * order-number task only carry on while it is true.
	 */
	private boolean isVisible = false;
	/**
	 * Variables per la transferencia
	 */
	SenderFiles enviador;
	Sesion session;

	TextView resulttext;

	SesionTasks sessionTask;
	protected InitTaskGenerateTar generateTarTask;
	protected InitTaskOrderNumber orderNumberTask;

	RelativeLayout relTotal;
	RelativeLayout relPopupSend;
	RelativeLayout relPopupAjustes;
	RelativeLayout relPopupScan;

	ProgressBar progressFinish;
	TextView textsending;

	private SharedPreferences prefs;
	private String gateway;

	/**
	 * Variables del checkbox pintar les fotos.
	 */
	boolean checkFitImages = false;
	/**
	 * Number of rows inflateCantidad builds, so a photo's copies can be chosen from 1 up to this
	 * value.
	 */
	int cantidadMaxima = 10;
	FotoProducto fotoProductoSelected = null;
	/**
	 * Copied from the session, together with gateway, when a transfer succeeds;
	 * InitTaskOrderNumber builds its status request from both.
	 */
	String orderNumber = "";
	private boolean firstLoggin = true;
	/**
	 * Never set to true in this class, so each press of the size button takes the branch that
	 * rebuilds the size rows first.
	 */
	private boolean selectedSize = false;

	String[] selectSizeType = new String[2];

	/**
	 * Taken from activity.checkLocale(); when true each size label carries the metric and the
	 * imperial description on two lines, and checkPreviousSize compares against that same two-line
	 * text.
	 */
	boolean imperial;

	boolean isRetryPopupShow = false;

	boolean isSendingTar = false;
	boolean isSendingFiles = false;

	boolean retryStartSession = true;

	/**
	 * Wires the whole screen: it reads the image URIs and products from the host, builds the
	 * copies rows once, and sets up the size dropdown, fit checkbox, send and back buttons. It
	 * then inflates the image rows and restores the saved session. The cast requires the host to
	 * be a KioskMadre_ShareActivity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_shareactivity_principal, container, false);
		activity = (KioskMadre_ShareActivity) getActivity();
		prefs = activity.getSharedPreferences("MisPreferenciasKiosk", Context.MODE_PRIVATE);
		Log.v("Sessio", "startApp");

		imperial = activity.checkLocale();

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

		relselectsize = (RelativeLayout) view.findViewById(R.id.relselectsize);
		relInflateSize = (LinearLayout) view.findViewById(R.id.layoutinflatesizes);

		relselectcantidad = (RelativeLayout) view.findViewById(R.id.relselectcantidad);
		layoutinflatecantidad = (LinearLayout) view.findViewById(R.id.layoutinflatecantidad);

		layoutInflate = (LinearLayout) view.findViewById(R.id.layoutinflate);

		fondoselectcantidadcliclable = (ImageView) view.findViewById(R.id.fondoselectcantidadcliclable);
		fondoselectcantidadcliclable.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The full-screen backdrop closes the copies popup without changing the count; the
				// catch covers a tap before any copies button was pressed, when
				// btn_selectCandidad_selected is still null.
				relselectcantidad.setVisibility(View.INVISIBLE);
				fondoselectcantidadcliclable.setVisibility(View.INVISIBLE);
				try {
					btn_selectCandidad_selected.setBackgroundResource(R.drawable.dropdown_copies);
				} catch (Exception e) {
				}
			}
		});

		// Images and products are read before any rows are built; the copies rows are built once
		// here, and the same rows serve every image because only fotoProductoSelected changes
		// between photos.
		listUris = activity.getListImages();
		listProductos = activity.getPlistExtractor().extractProducto(activity);
		inflateCantidad();

		fitImages = (ImageView) view.findViewById(R.id.checkbox);
		fitImages.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles fit mode; makeXML writes FitMode 1 on every Job when checked and 0
				// otherwise.
				if (checkFitImages) {
					checkFitImages = false;
					fitImages.setImageResource(R.drawable.checkbox_unselected);
				} else {
					checkFitImages = true;
					fitImages.setImageResource(R.drawable.checkbox_selected);
				}
			}
		});

		selectproducto = (Button) view.findViewById(R.id.selectproducto);
		selectproducto.setTypeface(activity.getTipoGotham());
		selectproducto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens or closes the size dropdown. Opening highlights the current product in red
				// through checkPreviousSize and switches to the bold font; closing restores the
				// normal background and font.
				if (!selectedSize) {
					if (selectSizeType != null && selectSizeType.length > 0) {
						// Rebuilt on each press, so the rows show listProductos as it stands after
						// any filtering.
						inflateSizes();
						if (relselectsize.getVisibility() == View.INVISIBLE) {
							if (productoSelect != null)
								checkPreviousSize();

							selectproducto.setBackgroundResource(R.drawable.dropdown_size_selected);
							relselectsize.setVisibility(View.VISIBLE);
							selectproducto.setTypeface(activity.getTipoBold());

						} else {
							selectproducto.setBackgroundResource(R.drawable.dropdown_size);
							relselectsize.setVisibility(View.INVISIBLE);
							selectproducto.setTypeface(activity.getTipoGotham());

						}
					}
				} else {
					if (relselectsize.getVisibility() == View.INVISIBLE) {
						if (productoSelect != null)
							checkPreviousSize();
						selectproducto.setBackgroundResource(R.drawable.dropdown_size_selected);
						relselectsize.setVisibility(View.VISIBLE);
						selectproducto.setTypeface(activity.getTipoBold());
					} else {
						selectproducto.setBackgroundResource(R.drawable.dropdown_size);
						relselectsize.setVisibility(View.INVISIBLE);
						selectproducto.setTypeface(activity.getTipoGotham());
					}
				}
			}
		});

		Button btn_enviar = (Button) view.findViewById(R.id.btn_enviar);
		btn_enviar.setTypeface(activity.getTipoBold());
		btn_enviar.setOnClickListener(new OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				// Sending needs a product. From Honeycomb on, the tar task runs on the thread-pool
				// executor so it does not queue behind other AsyncTasks on the default serial
				// executor.
				if (productoSelect != null) {
					generateTarTask = new InitTaskGenerateTar();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						generateTarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
					} else {
						generateTarTask.execute(activity);
					}
				} else {
					showPopupError(activity.getString(R.string.kiosk_tarexpansion_error_productonoaceptado), false);
				}
			}
		});

		TextView textatras = (TextView) view.findViewById(R.id.textback);
		textatras.setTypeface(activity.getTipoBold());
		TextView textcheckbox = (TextView) view.findViewById(R.id.textcheckbox);
		textcheckbox.setTypeface(activity.getTipoGotham());

		RelativeLayout btn_cancelar = (RelativeLayout) view.findViewById(R.id.atras);
		btn_cancelar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.returnBack();
			}
		});

		// One-shot layout listener: on the first layout pass it marks the view visible and
		// unregisters itself. Below Jelly Bean it uses the older removal method, because the newer
		// one does not exist there.
		ViewTreeObserver vto = relTotal.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				if (!isVisible) {
					isVisible = true;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						relTotal.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						relTotal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			}
		});

		// Image rows are built only when at least one URI was passed in.
		if (listUris != null && listUris.size() > 0)
			inflateImages();

		// Restores the session saved as JSON under the Sessio key. An empty or missing value
		// leaves session and sessionTask null and the product list unfiltered; a value that Gson
		// maps to null sends the user back.
		Gson gson = new Gson();
		String json = prefs.getString("Sessio", "");
		if (json != null && !TextUtils.isEmpty(json)) {
			session = gson.fromJson(json, Sesion.class);
			if (session != null) {
				sessionTask = new SesionTasks();
				sessionTask.setSession(session);
				
				filterListProductos();
			} else {
				activity.returnBack();
			}
		}

		return view;
	}

	/**
	 * Shows the send popup with the start-session message, reusing relPopupSend, the same overlay
	 * that carries the transfer progress.
	 */
	private void startPopupInitSession() {
		Log.v("Mitsubishi", "startPopupInitSession");
		textsending.setText(activity.getString(R.string.kiosk_tarexpansion_startsession));
		relPopupSend.setVisibility(View.VISIBLE);
	}

	/**
	 * Colours red the size row whose text equals the label built for productoSelect and colours
	 * the others black. The label uses the same one- or two-line format as inflateSizes, so both
	 * must change together. An exception on a row is swallowed and leaves that row's colour as it
	 * was.
	 */
	private void checkPreviousSize() {
		for (int i = 0; i < relInflateSize.getChildCount(); i++) {
			TextView text = (TextView) ((RelativeLayout) relInflateSize.getChildAt(i)).findViewById(R.id.textsize);
			String texto = text.getText().toString();
			try {
				if (imperial) {
					if (texto
							.compareTo(productoSelect.getDescription() + "\n" + productoSelect.getDesciptionImperial()) == 0) {
						text.setTextColor(Color.argb(255, 216, 32, 39));
					} else {
						text.setTextColor(Color.BLACK);
					}
				} else {
					if (texto.compareTo(productoSelect.getDescription()) == 0) {
						text.setTextColor(Color.argb(255, 216, 32, 39));
					} else {
						text.setTextColor(Color.BLACK);
					}
				}
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Clears and rebuilds one row per product in listProductos, using the _en row layout when
	 * imperial. Tapping the text or the row does the same thing: it copies the label onto the size
	 * button, closes the dropdown and makes that product productoSelect.
	 */
	private void inflateSizes() {
		relInflateSize.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (final Producto producto : listProductos) {
			RelativeLayout relSize;
			if (imperial) {
				relSize = (RelativeLayout) inflater.inflate(R.layout.fragment_shareactivity_principal_inflatesize_en,
						relInflateSize, false);
			} else {
				relSize = (RelativeLayout) inflater.inflate(R.layout.fragment_shareactivity_principal_inflatesize,
						relInflateSize, false);
			}

			TextView textsize = (TextView) relSize.findViewById(R.id.textsize);
			textsize.setTypeface(activity.getTipoGotham());
			if (imperial) {
				textsize.setText(producto.getDescription() + "\n" + producto.getDesciptionImperial());
			} else {
				textsize.setText(producto.getDescription());
			}

			textsize.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (imperial) {
						selectproducto.setText(producto.getDescription() + "\n" + producto.getDesciptionImperial());
					} else {
						selectproducto.setText(producto.getDescription());
					}
					selectproducto.setTypeface(activity.getTipoGotham());
					relselectsize.setVisibility(View.INVISIBLE);
					selectproducto.setBackgroundResource(R.drawable.dropdown_size);
					productoSelect = producto;
				}
			});

			relSize.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (imperial) {
						selectproducto.setText(producto.getDescription() + "\n" + producto.getDesciptionImperial());
					} else {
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
	 * Adds rows numbered 1 to cantidadMaxima. A tap stores the number on fotoProductoSelected and
	 * shows it on the open copies button, then hides the popup and the backdrop. Both targets are
	 * set by a copies button press before the popup becomes visible.
	 */
	private void inflateCantidad() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 1; i <= cantidadMaxima; i++) {
			final int value = i;
			RelativeLayout relSize = (RelativeLayout) inflater.inflate(R.layout.fragment_shareactivity_principal_inflateqtt,
					layoutinflatecantidad, false);
			TextView textsize = (TextView) relSize.findViewById(R.id.textsize);
			textsize.setTypeface(activity.getTipoGotham());
			// i + "" gives the plain decimal text that checkPreviousCopies later compares with the
			// stored count.
			textsize.setText(i + "");

			textsize.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					fotoProductoSelected.setQttCopies(value);
					btn_selectCandidad_selected.setText(value +"");
					btn_selectCandidad_selected.setBackgroundResource(R.drawable.dropdown_copies);

					relselectcantidad.setVisibility(View.INVISIBLE);
					fondoselectcantidadcliclable.setVisibility(View.INVISIBLE);
				}
			});

			relSize.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					fotoProductoSelected.setQttCopies(value);
					btn_selectCandidad_selected.setText(value +"");
					btn_selectCandidad_selected.setBackgroundResource(R.drawable.dropdown_copies);
					relselectcantidad.setVisibility(View.INVISIBLE);
					fondoselectcantidadcliclable.setVisibility(View.INVISIBLE);
				}
			});

			layoutinflatecantidad.addView(relSize);
		}
	}

	/**
	 * Hides the send popup and adds a new error overlay on top of relTotal; each call adds its own
	 * overlay. Tapping the overlay, its text or its close icon returns home when returnHome is
	 * true, and otherwise removes just this overlay.
	 */
	private void showPopupError(String error, final boolean returnHome) {
		relPopupSend.setVisibility(View.GONE);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout relPopup = (RelativeLayout) inflater.inflate(
				R.layout.fragment_shareactivity_principal_popuperror, relTotal, false);

		TextView texterrorgran = (TextView) relPopup.findViewById(R.id.texterrorgran);
		texterrorgran.setTypeface(activity.getTipoBold());
		
		TextView textAlert = (TextView) relPopup.findViewById(R.id.textpopup);
		textAlert.setTypeface(activity.getTipoBold());
		textAlert.setText(error);

		relPopup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (returnHome) {
					activity.returnHome();
				} else {
					relTotal.removeView(relPopup);
				}
			}
		});

		textAlert.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (returnHome) {
					activity.returnHome();
				} else {
					relTotal.removeView(relPopup);
				}
			}
		});
		
		ImageView xgran = (ImageView)relPopup.findViewById(R.id.xgran);
		xgran.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (returnHome) {
					activity.returnHome();
				} else {
					relTotal.removeView(relPopup);
				}
			}
		});

		relTotal.addView(relPopup);
	}

	/**
	 * Adds an overlay whose button opens the system Wi-Fi settings.
	 */
	private void showPopupIrAAjustes() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		relPopupAjustes = (RelativeLayout) inflater.inflate(
				R.layout.fragment_shareactivity_principal_popupgotoajustes, relTotal, false);

		TextView textAlert = (TextView) relPopupAjustes.findViewById(R.id.textpopup);
		textAlert.setTypeface(activity.getTipoBold());

		TextView texterrorgran = (TextView) relPopupAjustes.findViewById(R.id.texterrorgran);
		texterrorgran.setTypeface(activity.getTipoBold());

		Button btn_iraajustes = (Button) relPopupAjustes.findViewById(R.id.btn_iraajustes);
		btn_iraajustes.setTypeface(activity.getTipoBold());

		btn_iraajustes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is committed synchronously before the settings screen starts, so it is
				// stored by the time the app is left; the host activity receives the result under
				// request code 30.
				Editor editor = activity.getPrefs().edit();
				editor.putBoolean("goingFromAjustes", true);
				editor.commit();
				activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 30);

			}
		});

		relTotal.addView(relPopupAjustes);
	}

	/**
	 * Shows the polled status, or the printed message when the status is empty, null or the text
	 * "null"; a non-200 reply, for example, leaves statusOrder as "" and shows the printed
	 * message. After a failed request the text is left unchanged. In every case the next poll is
	 * scheduled 3000 ms later, so polling repeats until isVisible turns false.
	 */
	private void updatePopupStatus(boolean errorProces, String statusOrder) {
		if (!errorProces) {
			if (statusOrder != null && !TextUtils.isEmpty(statusOrder) && statusOrder.compareTo("null") != 0) {
				resulttext.setText(statusOrder);
				resulttext.setVisibility(View.VISIBLE);
				progressFinish.setVisibility(View.INVISIBLE);
			} else {
				resulttext.setText(activity.getString(R.string.kiosk_tarexpansion_pantallafinal_printed));
				resulttext.setVisibility(View.VISIBLE);
				progressFinish.setVisibility(View.INVISIBLE);
			}
		}

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isVisible) {
					loadOrderNumber();
				}
				Log.v("Cube", "Finalitza espera de 30 segons");
			}
		}, 3000);
	}

	/**
	 * Adds the final overlay with the order number and Exit, which finishes the host. It stores
	 * the overlay's progress bar and result text, which updatePopupStatus writes to, so status can
	 * only be shown after this popup exists. The first status poll starts 2000 ms later.
	 */
	private void showPopupEndTransfer(String statusOrder) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout relPopup = (RelativeLayout) inflater.inflate(
				R.layout.fragment_shareactivity_principal_finishprint, relTotal, false);
		relTotal.addView(relPopup);
		TextView textordernumber = (TextView) relPopup.findViewById(R.id.textordernumber);
		textordernumber.setTypeface(activity.getTipoBold());

		TextView resultordernumber = (TextView) relPopup.findViewById(R.id.resultordernumber);
		resultordernumber.setTypeface(activity.getTipoBold());
		resultordernumber.setText("" + orderNumber);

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
		btn_exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isVisible) {
					loadOrderNumber();
				}
				Log.v("Cube", "Finalitza espera de 30 segons");
			}
		}, 2000);

	}

	/**
	 * Reads a fixed 4112-byte head from foto0.c1.okg in a test folder on external storage and
	 * decrypts it with the key makeCodificationImages uses. It writes that head, followed by the
	 * remaining bytes copied unchanged, to Image_descompressed.jpg, matching the
	 * head-plus-plain-tail layout of those images. Every failure is only logged.
	 */
	private void provaDesencriptarImatge() {
		directoriTars = new File(Environment.getExternalStorageDirectory() + "/ProvesMitsubishiTars");
		if (!directoriTars.exists()) {
			directoriTars.mkdirs();
		}
		File file = new File(directoriTars, "foto0.c1.okg");
		File fileOutput = new File(directoriTars, "Image_descompressed.jpg");
		if (fileOutput.exists()) {
			fileOutput.delete();
		}
		try {
			InputStream input = activity.getContentResolver().openInputStream(Uri.fromFile(file));

			// The head length must equal the size of the encrypted head exactly, or the tail copy
			// starts at the wrong offset.
			byte[] data = new byte[4112];
			input.read(data, 0, 4112);
			OutputStream output = new FileOutputStream(fileOutput);

			byte[] dataDesCodificada = AES128Cipher.desencriptarECB(AES128Cipher.getKey(), data);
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

	/**
	 * Reads the whole orderinfo.xml from the test folder, sized by available(), decrypts it as one
	 * block and writes the plaintext beside it; makeXML encrypts the XML in the same way, as one
	 * block.
	 */
	private void provaDesencriptarXml() {
		directoriTars = new File(Environment.getExternalStorageDirectory() + "/ProvesMitsubishiTars");
		if (!directoriTars.exists()) {
			directoriTars.mkdirs();
		}
		File file = new File(directoriTars, "orderinfo.xml");
		File fileOutput = new File(directoriTars, "orderinfodescompressed.xml");
		if (fileOutput.exists()) {
			fileOutput.delete();
		}
		try {
			InputStream input = activity.getContentResolver().openInputStream(Uri.fromFile(file));

			byte[] data = new byte[input.available()];
			input.read(data, 0, data.length);
			OutputStream output = new FileOutputStream(fileOutput);

			byte[] dataDesCodificada = AES128Cipher.desencriptarECB(AES128Cipher.getKey(), data);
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
	 * Keeps only products whose media id is in the session's print-id list, then rebuilds the size
	 * rows; for example, with print ids [3, 7] a product with media 5 is dropped. It needs a
	 * non-null session and is called only after that check.
	 */
	private void filterListProductos() {
		List<Integer> listMediasAccepted = session.getListPrintIds();
		for (Producto producto : listProductos) {
			if (!listMediasAccepted.contains(producto.getMedia())) {
				listProductos.remove(producto);
			}
		}
		inflateSizes();
	}

	/**
	 * Rebuilds the image rows from listUris, creating one FotoProducto per URI and adding it to
	 * listFotoProductos in the same order. Each row's copies button opens the shared quantity
	 * popup for that row's FotoProducto. Its delete button removes both the row and the entry, and
	 * finishes the activity once no image remains.
	 */
	private void inflateImages() {
		listFotoProductos.clear();
		layoutInflate.removeAllViews();
		Log.v("Producto", "inflateImages= ");
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < listUris.size(); i++) {
			final FotoProducto fotoProducto = new FotoProducto();
			Uri uri = listUris.get(i);
			fotoProducto.setResource(uri);
			listFotoProductos.add(fotoProducto);
			final RelativeLayout relfoto = (RelativeLayout) layoutInflater.inflate(
					R.layout.fragment_shareactivity_principal_inflatefotos, layoutInflate, false);

			TextView text_copies = (TextView) relfoto.findViewById(R.id.cantidad_tit);
			text_copies.setTypeface(activity.getTipoGotham());
			
			
			final Button btn_copies = (Button) relfoto.findViewById(R.id.btn_copies);
			btn_copies.setTypeface(activity.getTipoBold());
			btn_copies.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					btn_selectCandidad_selected = btn_copies;
					btn_selectCandidad_selected.setBackgroundResource(R.drawable.dropdown_copies_selected);

					showPopupSelectCopies(fotoProducto);
				}
			});

			ImageView btn_eliminar = (ImageView) relfoto.findViewById(R.id.btn_eliminar);
			btn_eliminar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					layoutInflate.removeView(relfoto);
					listFotoProductos.remove(fotoProducto);
					if (listFotoProductos.size() == 0) {
						activity.finish();
					}
				}
			});

			final ImageView foto = (ImageView) relfoto.findViewById(R.id.foto);

			try {
				// ExifUtil rotates the thumbnail using the file path looked up from MediaStore; a
				// read failure leaves the ImageView empty, but the row is still added.
				foto.setImageBitmap(ExifUtil.rotateBitmap(getRealPathFromDocumentUri(activity, uri), getThumbnail(uri)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			layoutInflate.addView(relfoto);
		}
	}

	/**
	 * Highlights the photo's current count and records which photo the popup edits; both must
	 * happen before the quantity rows can be tapped.
	 */
	private void showPopupSelectCopies(FotoProducto fotoProducto) {
		checkPreviousCopies(fotoProducto);
		fotoProductoSelected = fotoProducto;
		int[] viewCoordsOrigen = new int[2];
		btn_selectCandidad_selected.getLocationOnScreen(viewCoordsOrigen);
		// centre the copies popup vertically on the pressed button
		int centerYButton = viewCoordsOrigen[1] + (btn_selectCandidad_selected.getHeight() / 2)
				- (relselectcantidad.getHeight() / 2);
		Log.v("PopupCopies", "centerYButton= " + centerYButton);

		// Example: a button at screen y 800 that is 100 high, with a 400-high popup, gives
		// topMargin 800 + 50 - 200 = 650.
		RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) relselectcantidad.getLayoutParams();
		relParams.topMargin = centerYButton;
		relselectcantidad.setLayoutParams(relParams);
		relselectcantidad.setVisibility(View.VISIBLE);
		fondoselectcantidadcliclable.setVisibility(View.VISIBLE);
	}

	/**
	 * Colours red the row whose number text equals the photo's stored count and colours the others
	 * black; a count outside 1..cantidadMaxima matches no row, so every row stays black.
	 */
	private void checkPreviousCopies(FotoProducto fotoProducto) {
		for (int i = 0; i < layoutinflatecantidad.getChildCount(); i++) {
			TextView text = (TextView) ((RelativeLayout) layoutinflatecantidad.getChildAt(i))
					.findViewById(R.id.textsize);
			String texto = text.getText().toString();
			if (texto.compareTo("" + fotoProducto.getQttCopies()) == 0) {
				text.setTextColor(Color.argb(255, 216, 32, 39));
			} else {
				text.setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * Decodes a reduced bitmap in two passes: a bounds-only decode reads the size, then the real
	 * decode uses a power-of-two inSampleSize. It returns null when the bounds cannot be read.
	 * Example: 3000x2000 gives 3000 / 200 = 15 by integer division, highestOneBit(15) = 8, so the
	 * image decodes at 375x250; a longest side of 399 or less decodes at full size.
	 */
	public static Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
		Bitmap bitmap = null;
		InputStream input = activity.getContentResolver().openInputStream(uri);

		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;// optional
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		// The stream is closed and opened again because the bounds pass has already consumed it.
		input.close();
		if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
			return bitmap;

		}
		int originalSize;
		if (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) {
			originalSize = onlyBoundsOptions.outHeight;
		} else {
			originalSize = onlyBoundsOptions.outWidth;
		}
		double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		bitmapOptions.inDither = true;// optional
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		input = activity.getContentResolver().openInputStream(uri);
		bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		input.close();
		return bitmap;
	}

	/**
	 * Rounds the ratio down to a power of two, so 15.0 gives 8 and 20.0 gives 16; a ratio below 1
	 * floors to 0, whose highest bit is 0, and 1 is returned instead.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio) {
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		if (k == 0)
			return 1;
		else
			return k;
	}

	/**
	 * Shows the progress popup and hands the single tar path to the session's SenderFiles under
	 * the Tars target. Listeners are attached before startTransferFiles so no progress or end
	 * callback is missed. The end callback ends the session whether or not the transfer failed.
	 */
	private void startTransferenciaTar() {
		Log.v("Enviador", "startTransferenciaTar");
		porcentajeSendText.setVisibility(View.VISIBLE);

		progress.setProgress(0);
		progress.setVisibility(View.VISIBLE);
		relPopupSend.setVisibility(View.VISIBLE);

		ArrayList<String> listPath = new ArrayList<>();

		listPath.add(tarToSend.getAbsolutePath());

		enviador = sessionTask.initSenderFiles(activity, listPath, "Tars", false);
		enviador.setOnListenerFileNameSending(new onListenerFileNameSending() {

			@Override
			public void onFileNameSending(String fileName) {
			}
		});
		enviador.setOnListenerProgress(new onListenerProgress() {

			@Override
			public void onProgress(int progres) {
				Log.v("Enviador", "onProgress= " + progres);
				try {
					porcentajeSendText.setText(progres + " %");
					progress.setProgress(progres);
				} catch (Exception e) {
				}
			}
		});
		enviador.setOnListenerEndTransfer(new onListenerEndTransfer() {

			@Override
			public void onEndTransfer(Sesion sesion, ErrorSesion error) {
				// On error the session is ended and dropped, progress is reset and the Wi-Fi error
				// popup is shown; since returnHome is true, dismissing it goes home whatever
				// retryStartSession holds.
				if (error != null) {
					Log.v("Enviador", "error!=null");
					try {
						sessionTask.endSession(activity);
						session = null;
						progress.setProgress(0);
						porcentajeSendText.setText("0 %");
					} catch (Exception e) {
					}

					if (!retryStartSession) {
						showPopupError(activity.getString(R.string.kiosk_tarexpansion_errorwifi),
								true);
					} else {
						showPopupError(activity.getString(R.string.kiosk_tarexpansion_errorwifi),
								true);
					}
					Log.v("Enviador", "sessionCallback errorType= " + error.getErrorType() + " messageError= "
							+ error.getMessageError());
				} else {
					relPopupSend.setVisibility(View.GONE);
					// Order number and gateway are copied out before endSession runs, because the
					// status polling needs them after the session has ended.
					orderNumber = sessionTask.getSession().getOrderNumber();
					gateway = sessionTask.getSession().getGateway();
					try {
						sessionTask.endSession(activity);
						session = null;
					} catch (Exception e) {
					}
					showPopupEndTransfer("");
					Log.v("Enviador", "Enviat correcte");
				}
			}
		});
		sessionTask.startTransferFiles();
	}

	/**
	 * Takes the trailing digits of the URI string as a MediaStore image _ID and reads the DATA
	 * column of that row; for example, a URI ending in 42 queries _ID = 42. Returns "" when the
	 * URI has no trailing digits, the query gives no cursor, or no row matches.
	 */
	public static String getRealPathFromDocumentUri(Context context, Uri uri) {
		String filePath = "";
		Pattern pattern = Pattern.compile("(\\d+)$");
		Matcher matcher = pattern.matcher(uri.toString());

		if (matcher.find()) {
			String imgId = matcher.group();

			String[] column = { MediaStore.Images.Media.DATA };
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
					new String[] { imgId }, null);

			if (cursor == null) return filePath;
			int columnIndex = cursor.getColumnIndex(column[0]);

			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}

			cursor.close();
		}

		return filePath;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.v("Mitsubishi", "On onPause MainActivity");
		super.onPause();
	}

	/**
	 * Clearing isVisible stops the status polling, because pending runnables and finishing tasks
	 * check it before doing anything more.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isVisible = false;

	}

	/**
	 * A new InitTaskOrderNumber is created on every poll because an AsyncTask instance runs only
	 * once; it uses the same executor choice as the tar task.
	 */
	private void loadOrderNumber() {
		orderNumberTask = new InitTaskOrderNumber();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			orderNumberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
		} else {
			orderNumberTask.execute(activity);
		}
	}

	/**
	 * Creates the private fotossend/ORDER_<day>_<time>/Render and tars folders, then writes each
	 * image as Image_<i>.okg and records that name on its FotoProducto for makeXML. Returns true
	 * at the first failure and false once every image is written, the same error-is-true
	 * convention that makeXML and generateTarFile follow.
	 */
	private boolean makeCodificationImages() {
		dataActual = new Date();
		File directory = new File(activity.getDir("Mitsubishi", Context.MODE_PRIVATE) + "/fotossend/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		
		File directoryTars = new File(activity.getDir("Mitsubishi", Context.MODE_PRIVATE) + "/tars/");
		if (!directoryTars.exists()) {
			directoryTars.mkdirs();
		}
		
		Log.v("Producto", "directory= " + directory.getAbsolutePath());
		directoriTars = new File(directoryTars.getAbsolutePath());
		if (!directoriTars.exists()) {
			directoriTars.mkdirs();
		}
		// Two sends within the same minute resolve to the same folder and tar name; the deletes
		// before each write replace the earlier send's files.
		directoriFinal = new File(directory.getAbsolutePath() + "/ORDER_" + formateadorFolderDay.format(dataActual) + "_"
				+ formateadorFolderHour.format(dataActual) + "/");
		if (!directoriFinal.exists()) {
			directoriFinal.mkdirs();
		}
		directoriFotos = new File(directoriFinal.getAbsolutePath() + "/Render/");
		if (!directoriFotos.exists()) {
			directoriFotos.mkdirs();
		}
		Log.v("Producto", "directoriFinal= " + directoriFinal.getAbsolutePath());
		for (int i = 0; i < listFotoProductos.size(); i++) {
			FotoProducto foto = listFotoProductos.get(i);
			Log.v("Producto", "listFotoProductos.getPath()= " + foto.getResource().getPath());
			try {
				// The image is read through readWhole, and the branch below is chosen from
				// available() on the stream it returns.
				InputStream input = Fragment_ShareActivity_Principal.readWhole(activity.getContentResolver().openInputStream(foto.getResource()));
				Log.v("Producto", "size= " + input.available());
				File file = new File(directoriFotos, "Image_" + i +".okg");
				if (file.exists()) {
					file.delete();
				}
				foto.setNom("Image_" + i + ".okg");

				OutputStream output = new FileOutputStream(file);

				// algoritme de 128 bits
				if (input.available() > 4096) {
					// only the first 4096 bytes are encrypted, the rest is copied as is
					byte[] data = new byte[4096];
					input.read(data, 0, 4096);
					Log.v("Producto", "data llegida tamany= " + data.length);
					byte[] dataCodificada = AES128Cipher.encriptarECB(AES128Cipher.getKey(), data);
					Log.v("Producto", "dataCodificada tamany= " + dataCodificada.length);
					output.write(dataCodificada);

					byte[] buf = new byte[1024];
					int len;
					while ((len = input.read(buf)) > 0) {
						output.write(buf, 0, len);
					}
					output.close();
					input.close();
					Log.v("Producto", "final = " + file.length());
				} else {
					// An image of 4096 bytes or less is encrypted whole, with no plain tail.
					byte[] data = new byte[input.available()];
					input.read(data, 0, input.available());
					byte[] dataCodificada = AES128Cipher.encriptarECB(AES128Cipher.getKey(), data);
					output.write(dataCodificada);
					output.close();
					input.close();
				}

			} catch (IOException e) {
				Log.v("Producto", "IOException e= " + e.getMessage());
				e.printStackTrace();
				return true;
			} catch (InvalidKeyException e) {
				Log.v("Producto", "InvalidKeyException e= " + e.getMessage());
				e.printStackTrace();
				return true;
			} catch (NoSuchAlgorithmException e) {
				Log.v("Producto", "NoSuchAlgorithmException e= " + e.getMessage());
				e.printStackTrace();
				return true;
			} catch (NoSuchPaddingException e) {
				Log.v("Producto", "NoSuchPaddingException e= " + e.getMessage());
				e.printStackTrace();
				return true;
			} catch (InvalidAlgorithmParameterException e) {
				Log.v("Producto", "IOException e= " + e.getMessage());
				e.printStackTrace();
				return true;
			} catch (IllegalBlockSizeException e) {
				Log.v("Producto", "IllegalBlockSizeException e= " + e.getMessage());
				e.printStackTrace();
				return true;
			} catch (BadPaddingException e) {
				Log.v("Producto", "BadPaddingException e= " + e.getMessage());
				e.printStackTrace();
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the order XML: one Product for productoSelect with ProductCopies 1, and one Job per
	 * photo with its copies, its Image_<i>.okg name and the fit flag. The names come from
	 * makeCodificationImages, so this must run after it. The text is encrypted as one block into
	 * orderinfo.xml in directoriFinal. Returns false only when the file was written.
	 */
	private boolean makeXML() {
		File file = new File(directoriFinal, "orderinfo.xml");
		if (file.exists()) {
			file.delete();
		}

		StringBuilder sb = new StringBuilder();
		// CreationDate joins the folder's day and time with a colon, giving yyyyMMdd:HHmm from the
		// same dataActual as the folder name.
		sb.append(
				"<OrderData><Order><Origin>KPRINTSAPP</Origin><Service>TARListener</Service><CreationDate>" + formateadorFolderDay.format(dataActual) + ":" + formateadorFolderHour.format(dataActual)
						+ "</CreationDate><Version>1.3</Version><Copies>0</Copies><Prepaid>False</Prepaid><PromotionId></PromotionId><Products><Product>");
		sb.append("<Id>1</Id>" + "<Family>" + productoSelect.getFamily() + "</Family>"
				+ "<UniversalProductId>" + productoSelect.getProductId() + "</UniversalProductId>"
				+ "<ProductDescription>" + productoSelect.getDescription() + "</ProductDescription>"
				+ "<PrintSizeID>" + productoSelect.getMedia() + "</PrintSizeID>" + "<FlipMode>None</FlipMode>"
				+ "<ProductCopies>1</ProductCopies>" + "<Jobs>");

		for (int i = 0; i < listFotoProductos.size(); i++) {
			FotoProducto foto = listFotoProductos.get(i);
			// A count of zero or less is written as 1, and the photo is updated to match.
			if (foto.getQttCopies() <= 0)
				foto.setQttCopies(1);
			sb.append("<Job><Copies>" + foto.getQttCopies() + "</Copies><FileName>" + foto.getNom()
					+ "</FileName><FitMode>" + (checkFitImages ? 1 : 0) + "</FitMode>" + "</Job>");
		}

		sb.append("</Jobs></Product></Products></Order></OrderData>");
		Log.v("Producto", "Xml final= " + sb.toString());
		try {
			// getBytes uses the platform default charset.
			byte[] data = sb.toString().getBytes();

			byte[] dataCodificada = AES128Cipher.encriptarECB(AES128Cipher.getKey(), data);

			try {
				FileOutputStream stream = new FileOutputStream(file);
				stream.write(dataCodificada);
				stream.close();
				return false;
			} catch (FileNotFoundException e) {
				Log.v("Producto", "FileNotFoundException e= " + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.v("Producto", "IOException e= " + e.getMessage());
				e.printStackTrace();
			}

		} catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException
				| NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException
				| BadPaddingException e) {
			return true;
		}

		return true;
	}

	/**
	 * Writes ORDER_<day>_<time>.tar into directoriTars from the contents of directoriFinal. It
	 * stores the File in tarToSend for startTransferenciaTar and the name in nameOut for
	 * tarFolder. Returns true when the file cannot be opened or tarring fails, and false once the
	 * archive is closed.
	 */
	private boolean generateTarFile() {
		// This listing is only logged; tarFolder lists the folder again itself.
		File[] filesToTar = directoriFinal.listFiles();
		Log.v("CreateTar", "listFiles lenggt= " + directoriFinal.length());
		for (int i = 0; i < filesToTar.length; i++) {
			Log.v("CreateTar", "file path= " + filesToTar[i].getAbsolutePath());
		}
		 tarToSend = null;
		FileOutputStream dest;
		try {
			tarToSend = new File(directoriTars,
					"ORDER_" + formateadorFolderDay.format(dataActual) + "_" + formateadorFolderHour.format(dataActual) + ".tar");
			 nameOut=
					"ORDER_" + formateadorFolderDay.format(dataActual) + "_" + formateadorFolderHour.format(dataActual) + ".tar";
			dest = new FileOutputStream(tarToSend);
		} catch (FileNotFoundException e) {
			Log.v("CreateTar", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
			return true;
		} catch (IOException e) {
			Log.v("CreateTar", "FileNotFoundException e= " + e.getMessage());
			e.printStackTrace();
			return true;
		}

		// close() completes the archive, so success is reported only after it returns.
		TarOutputStream out = new TarOutputStream(new BufferedOutputStream(dest));
		try {
			tarFolder(null, directoriFinal.getAbsolutePath(), out);
			out.close();
			return false;
		} catch (IOException e) {
			Log.v("CreateTar", "IOException e= " + e.getMessage());
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Adds path to the tar, recursing into subfolders, with entry names relative to
	 * directoriFinal. A root holding orderinfo.xml and Render/Image_0.okg gives the entries
	 * orderinfo.xml and Render/Image_0.okg. An empty folder gets a single name/ entry, and a file
	 * given as path is added under its bare name.
	 */
	public void tarFolder(String parent, String path, TarOutputStream out) throws IOException {
		Log.v("CreateTar", "tarFolder path= " + path);
		BufferedInputStream origin = null;
		File f = new File(path);
		String files[] = f.list();

		// is file
		if (files == null) {
			files = new String[1];
			files[0] = f.getName();
		}

		String tmpPath="";
		if(parent==null)
		{
			if(f.isFile())
			{
				tmpPath="";
			}else{
				tmpPath=f.getName() +"/";
			}
		}else
		{
			tmpPath=parent+f.getName()+"/";
		}
		Log.v("CreateTar", "parent= " + tmpPath);
		Log.v("CreateTar", "directoriFinal.getName()= " + directoriFinal.getName());
		// Drops the root folder's own prefix, so its files sit at the top of the archive while
		// deeper calls pass the accumulated prefix, such as Render/.
		if(tmpPath.compareTo(directoriFinal.getName()+"/")==0){
			tmpPath="";
		}
		for (int i = 0; i < files.length; i++) {
			Log.v("CreateTar", "Adding: " + files[i]);
			// An entry named like the output tar is left out, so the archive cannot contain
			// itself.
			if(files[i].compareTo(nameOut)==0){
				//No deixem afegir l'arxiu nom
				continue;
			}

			
			File fe = f;
			byte data[] = new byte[4096];

			// Inside a folder each name is resolved against it; for a plain file, fe stays the
			// file itself.
			if (f.isDirectory()) {
				Log.v("CreateTar", "f.isDirectory()=  " + f.getAbsolutePath());
				fe = new File(f, files[i]);
				
			} 
			if(!fe.isDirectory()){
				Log.v("CreateTar", "out.putNextEntry(entry) normal= " + tmpPath + files[i]);
				FileInputStream fi = new FileInputStream(fe);
				 origin = new BufferedInputStream(fi);
				TarEntry entry = new TarEntry(fe, tmpPath + files[i]);
				out.putNextEntry(entry);
				int count;
	
				// Copies the file into the current entry in 4096-byte chunks.
				while ((count = origin.read(data)) != -1) {
					out.write(data, 0, count);
				}
	
				out.flush();
				origin.close();
			}else{
				Log.v("CreateTar", "fe.isDirectory()=  " + fe.getAbsolutePath());
				final String[] fl = fe.list();
				// A non-empty folder recurses with its prefix; an empty one gets a directory entry
				// of its own so that it still appears in the archive.
				if (fl != null && fl.length != 0) {
					Log.v("CreateTar", "fl != null && fl.length != 0");
					tarFolder(tmpPath, fe.getPath(), out);
				}else{
					Log.v("CreateTar", "out.putNextEntry(entry)= " + tmpPath + files[i]+"/");
					TarEntry entry = new TarEntry(fe, tmpPath + files[i]+"/");
					out.putNextEntry(entry);
				}

			}
		}
	}

	/**
	 * Returns every file and folder under directoryName: each level's entries come first, followed
	 * by the contents of each subfolder, and file paths are printed along the way. directoryName
	 * must be a readable folder, because the listFiles result is used directly.
	 */
	public static List<File> listf(String directoryName) {
		File directory = new File(directoryName);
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
	 * Fetches the order status with a GET on /maintenance/orders/<orderNumber> at the gateway host
	 * and parses a 200 reply with HandlerOrderStatusParser. Any exception sets errorProces, and
	 * other status codes leave statusOrder empty. The returned string is constant; the outcome
	 * reaches updatePopupStatus through the two fields, and only while the view is visible.
	 */
	protected class InitTaskOrderNumber extends AsyncTask<Context, Integer, String> {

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
			Log.v("OrderNumber", "OrderNumber= " + orderNumber);
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet("http://" + gateway + "/maintenance/orders/" + orderNumber);
			try {

				HttpResponse response = httpClient.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				Log.v("OrderNumber", "statusCode=" + statusCode);
				if (statusCode == HttpStatus.SC_OK) {

					HttpEntity entity = response.getEntity();
					String responseBody = EntityUtils.toString(entity);
					Log.v("OrderNumber", "initComunication response= " + responseBody);
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp;
					sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// do not resolve external entities in the server response
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception e) {
					}
					HandlerOrderStatusParser orderStatusParser = new HandlerOrderStatusParser();

					xr.setContentHandler(orderStatusParser);
					InputSource inputSource = new InputSource();
					inputSource.setEncoding("UTF-8");
					inputSource.setCharacterStream(new StringReader(responseBody));
					xr.parse(inputSource);

					Log.v("OrderNumber", "statusCode= " + statusCode);
					Log.v("OrderNumber", "OrderNumber resposta= " + responseBody);
					statusOrder = orderStatusParser.getResult();
					errorProces = false;

				}

			} catch (Exception e) {
				errorProces = true;
				Log.v("OrderNumber", "Exception e= " + e.getMessage());
			}

			return "Correcte";
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			if (isVisible)
				updatePopupStatus(errorProces, statusOrder);

		}
	}

	/**
	 * Shows the sending popup, then in the background encrypts the images, writes the XML and
	 * builds the tar, running each step only if the ones before it succeeded. Failures in the
	 * first two steps post the error popup through runOnUiThread, because doInBackground runs off
	 * the UI thread.
	 */
	protected class InitTaskGenerateTar extends AsyncTask<Context, Integer, String> {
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
			if (!errorProces) {
				errorProces = makeXML();
				if (!errorProces) {
					errorProces = generateTarFile();
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPopupError(getString(R.string.kiosk_tarexpansion_errorwifi),
									false);
						}
					});
				}
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showPopupError(getString(R.string.kiosk_tarexpansion_errorwifi),
								false);
					}
				});
			}
			return "Correcte";
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// errorProces holds the result of the last step reached, so it is false only when all
			// three steps succeeded; the send flags are then set and the transfer starts on the UI
			// thread.
			if (!errorProces) {
				isSendingTar = true;
				isSendingFiles = true;
				startTransferenciaTar();
			} else {
				showPopupError(getString(R.string.kiosk_tarexpansion_errorwifi),
						false);
			}
		}
	}
}

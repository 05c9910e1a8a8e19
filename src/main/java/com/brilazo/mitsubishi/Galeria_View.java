/*
 * Shows the photos or videos of the folder passed in as a Directori extra in a grid, lets the user
 * tick items and highlight one, and hands the result to the next screen. loadImages and loadVideos
 * run AsyncTasks that fill the shared arrays uris, oriList, pathsVideos and thumbnailsselection on
 * a worker thread. Their onPostExecute then attaches a fresh ImageAdapter that reads those arrays.
 * tipoArchivo (0 photos, 1 videos) decides which Directori lists every step uses, and a session
 * stored in SharedPreferences sets count and size limits on ticks. Outside smart-printer mode with
 * a session started, a background task polls the gateway once a second and returns to MainActivity
 * once a poll fails with an IOException.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;
import com.brilazo.extraclass.ImageLoaderPicker;
import com.brilazo.kiosklibrary.Sesion;
import com.brilazo.pack.Directori;
import com.brilazo.pack.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Galeria_View extends Activity {

	private Typeface tipografia;
	private TextView select;
	GridView imagegrid;
	Directori directori;
	private Button photos, videos;
	/**
	 * Video file paths, indexed in step with uris while tipoArchivo is 1; each cell passes its
	 * entry to the image loader to get a thumbnail.
	 */
	private String[] pathsVideos;
	/**
	 * One tick flag per grid cell, with the same length as uris. Each load rebuilds it with every
	 * entry false, so switching between photos and videos drops all ticks.
	 */
	private Boolean[] thumbnailsselection;
	/**
	 * Per-photo value passed with each URI to ImageLoaderPicker.DisplayImage; indexed in step with
	 * uris.
	 */
	private Integer[] oriList;
	protected InitTaskLoadImages getImages;
	protected InitTaskLoadVideos getVideos;
	private ImageAdapter imageAdapter;
	/**
	 * Items shown in the grid. ImageAdapter.getCount returns its length, so it must be filled
	 * before an adapter is attached.
	 */
	private Uri[] uris;
	/**
	 * Index of the bordered item that the select text opens, or -1 when no item is highlighted.
	 */
	private int itemPreSelected = -1;
	/**
	 * ImageView that currently shows the border, kept so the next click can remove the border from
	 * it.
	 */
	private View lastSelectedView = null;
	/**
	 * 0 shows photos and 1 shows videos; loading, sending, size checks and thumbnails all branch
	 * on it.
	 */
	int tipoArchivo = 0;
	/**
	 * Set only when startLoadAll parses a stored session; the count and size limits on ticking
	 * apply only while it is true.
	 */
	private boolean sessionOpened = false;
	Session sessio;
	int imatgesEnviades = 0;
	int maxImatges = 0;
	int videosEnviats = 0;
	int maxVideos = 0;
	/**
	 * Remaining quota, computed as max minus sent; for example maxImatges 20 with 5 sent gives 15.
	 */
	int restoImatges = 0;
	int restoVideos = 0;
	/**
	 * Distance in pixels that the tab bar slides between the two tabs. It stays 100 unless the
	 * screen density matches one of the cases in onCreate.
	 */
	int qttTranslate = 100;
	private SharedPreferences prefs;
	GoogleAnalyticsTracker tracker;
	private String gateway;
	private boolean isVideoEnabled = true, isImageEnabled = true;
	ImageView barra;
	WifiManager wifiManager;
	/**
	 * True from onCreate until onDestroy. The wifi polling loop runs while it holds, and that task
	 * navigates away only if it still holds.
	 */
	private boolean isActive = false;
	/**
	 * Makes startLoadAll run once, on the first layout pass of the bar.
	 */
	private boolean isVisible = false;
	private Context c;
	CheckWifiTask checkWifiSession;
	private boolean firstCall = true;
	private boolean haveVideos = false;
	private boolean haveImages = false;

	private boolean isSmartPrinter = false;
	private Sesion sessionSmartPrinter;
	public ImageLoaderPicker imageLoader;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imprime_galeria);

		// The screen stays on until onDestroy clears the flag.
		keepScreenOn();

		c = this;

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		isActive = true;
		tipografia = Typeface.createFromAsset(getAssets(),
				"fonts/quicksand_Bold.otf");

		// If the page view throws a RuntimeException, the catch starts a new tracker session and
		// then sends the same page view again.
		try {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.trackPageView("KioskPrints - Print Select photos");
		} catch (RuntimeException e1) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession("UA-00000000-0", 10, this);
			tracker.trackPageView("KioskPrints - Print Select photos");
		}

		prefs = getSharedPreferences("MisPreferenciasKiosk", Context.MODE_PRIVATE);
		// Host used by GetSessionStatus, read from the stored preferences with a built-in default.
		gateway = prefs.getString("gateway", "192.168.1.1");

		// Without extras directori stays null; startLoadAll then returns to the folder list when
		// no session is started.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			directori = (Directori) extras.getSerializable("Directori");
			isSmartPrinter = extras.getBoolean("isSmartPrinter");
		}

		imageLoader = new ImageLoaderPicker(c);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Densities outside these five cases keep the default of 100. For example, a high-density
		// screen slides the bar 120 pixels.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			qttTranslate = 60;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			qttTranslate = 80;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			qttTranslate = 120;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			qttTranslate = 165;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			qttTranslate = 235;
			break;
		}

		barra = (ImageView) findViewById(R.id.barra);
		photos = (Button) findViewById(R.id.photos);
		videos = (Button) findViewById(R.id.videos);


		photos.setTypeface(tipografia);
		videos.setTypeface(tipografia);
		// The photos tab starts highlighted because tipoArchivo starts at 0.
		photos.setBackgroundResource(R.drawable.rectangle_select);

		photos.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Acts only while videos are shown; tapping photos in photo mode does nothing.
				if (tipoArchivo == 1) {
					Log.v("Galeria", "On click photos tipoArchivo="
							+ tipoArchivo);
					// With ticks pending, the dialog offers to stay, to send the ticked videos
					// now, or to discard them and switch. Discarding works because loadImages
					// rebuilds thumbnailsselection with every entry false.
					if (checkSelection()) {
						AlertDialog.Builder adb = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							adb = new AlertDialog.Builder(c,
									AlertDialog.THEME_HOLO_LIGHT);
						} else {
							adb = new AlertDialog.Builder(c);
						}
						adb.setCancelable(false);
						adb.setMessage(c.getString(R.string.descartarseleccion));
						adb.setPositiveButton(
								c.getString(R.string.descartarseleccion_cancelar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						adb.setNeutralButton(
								c.getString(R.string.descartarseleccion_enviar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										gestionesEnviar();
										dialog.dismiss();
									}
								});
						adb.setNegativeButton(
								c.getString(R.string.descartarseleccion_continuar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										moveToPhotos();
										// The highlighted index belongs to the video list, so it
										// is cleared before the photo list replaces it.
										itemPreSelected = -1;
										tipoArchivo = 0;
										photos.setBackgroundResource(R.drawable.rectangle_select);
										videos.setBackgroundDrawable(null);
										loadImages();
										dialog.dismiss();
									}
								});
						adb.show();
					} else {
						moveToPhotos();
						itemPreSelected = -1;
						tipoArchivo = 0;
						photos.setBackgroundResource(R.drawable.rectangle_select);
						videos.setBackgroundDrawable(null);
						loadImages();
					}

				}

			}
		});

		videos.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Mirrors the photos handler: acts only while photos are shown and offers the same
				// three choices when photos are ticked.
				if (tipoArchivo == 0) {

					if (checkSelection()) {
						AlertDialog.Builder adb = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							adb = new AlertDialog.Builder(c,
									AlertDialog.THEME_HOLO_LIGHT);
						} else {
							adb = new AlertDialog.Builder(c);
						}
						adb.setCancelable(false);
						adb.setMessage(c.getString(R.string.descartarseleccion));
						adb.setPositiveButton(
								c.getString(R.string.descartarseleccion_cancelar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						adb.setNeutralButton(
								c.getString(R.string.descartarseleccion_enviar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										gestionesEnviar();
										dialog.dismiss();
									}
								});
						adb.setNegativeButton(
								c.getString(R.string.descartarseleccion_continuar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										moveToVideos();
										tipoArchivo = 1;
										itemPreSelected = -1;
										videos.setBackgroundResource(R.drawable.rectangle_select);
										photos.setBackgroundDrawable(null);
										loadVideos();
										dialog.dismiss();
									}
								});
						adb.show();
					} else {
						moveToVideos();
						tipoArchivo = 1;
						itemPreSelected = -1;
						videos.setBackgroundResource(R.drawable.rectangle_select);
						photos.setBackgroundDrawable(null);
						loadVideos();
					}

				}

			}
		});

		select = (TextView) findViewById(R.id.checkSelect);
		select.setTypeface(tipografia);
		select.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Opens the single highlighted item full screen, not the ticked ones: the photo
				// viewer for 0 and the video viewer for 1. The current tick flags are copied into
				// directori so the next screen receives them with the folder.
				if (tipoArchivo == 0) {
					if (itemPreSelected != -1) {
						Intent intent = new Intent(Galeria_View.this,
								Galeria_View_Image.class);
						directori.setThumbnailsselection(Arrays
								.asList(thumbnailsselection));
						intent.putExtra("Directori", directori);
						intent.putExtra("position", itemPreSelected);
						intent.putExtra("isSmartPrinter", isSmartPrinter);
						startActivity(intent);
						// This screen is finished, so a return to it builds it again through
						// onCreate and a new load.
						finish();
					} else {
						AlertDialog.Builder adb = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							adb = new AlertDialog.Builder(c,
									AlertDialog.THEME_HOLO_LIGHT);
						} else {
							adb = new AlertDialog.Builder(c);
						}
						adb.setCancelable(false);
						adb.setMessage(c.getString(R.string.seleccionarfoto));
						adb.setPositiveButton(c.getString(R.string.aceptar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						adb.show();
					}
				} else if (tipoArchivo == 1) {
					if (itemPreSelected != -1) {
						Intent intent = new Intent(Galeria_View.this,
								Imprime_Galeria_ViewVideo.class);
						directori.setThumbnailsselection(Arrays
								.asList(thumbnailsselection));
						intent.putExtra("Directori", directori);
						intent.putExtra("position", itemPreSelected);
						intent.putExtra("isSmartPrinter", isSmartPrinter);
						startActivity(intent);
						finish();
					} else {
						AlertDialog.Builder adb = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							adb = new AlertDialog.Builder(c,
									AlertDialog.THEME_HOLO_LIGHT);
						} else {
							adb = new AlertDialog.Builder(c);
						}
						adb.setCancelable(false);
						adb.setMessage(c.getString(R.string.seleccionarfoto));
						adb.setPositiveButton(c.getString(R.string.aceptar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						adb.show();
					}
				}

			}
		});

		Button enviarBtn = (Button) findViewById(R.id.enviar);
		enviarBtn.setTypeface(tipografia);
		
		// The send button label depends on the mode; both branches share the same click handler.
		if (isSmartPrinter)
			enviarBtn.setText(getString(R.string.btnenviarkioskprints));
		else
			enviarBtn.setText(getString(R.string.btnenviar));
		
		enviarBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				gestionesEnviar();
			}
		});

		// Loading waits for the first layout of the bar, so the views startLoadAll shows or hides
		// are laid out by then. The listener removes itself, and isVisible blocks any repeat call.
		// Releases before Jelly Bean only have the older removeGlobalOnLayoutListener name.
		ViewTreeObserver vto = barra.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				if (!isVisible) {
					isVisible = true;
					startLoadAll();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						barra.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					} else {
						barra.getViewTreeObserver().removeOnGlobalLayoutListener(
								this);
					}
				}
			}
		});

		System.gc();
		
		
		// The wifi session check only runs outside smart-printer mode with a session started,
		// because it needs the kiosk session id from sessio.
		if (!isSmartPrinter && prefs.getBoolean("sesionIniciada", false)) {
			// From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared serial
			// executor. This polling loop may never end, so it goes to the thread pool and the
			// load tasks are not queued behind it.
			checkWifiSession = new CheckWifiTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				checkWifiSession.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, c);
			} else {
				checkWifiSession.execute(c);
			}
		}

	}

	/**
	 * Divides by the scaled density. For example, 30 px at a scaledDensity of 1.5 gives 20 sp.
	 */
	public float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}

	/**
	 * Picks what to load from the "sesionIniciada" preference and the mode. Without a session,
	 * photos load if directori exists; otherwise the screen goes back to the folder list. With a
	 * session outside smart-printer mode, the Session JSON sets limits and which tabs appear. In
	 * smart-printer mode the Sesion JSON enables photos only.
	 */
	private void startLoadAll() {

		if (!prefs.getBoolean("sesionIniciada", false)) {
			if (directori != null) {
				loadImages();
			} else {
				backPressed();
			}
		} else {
			if (isSmartPrinter == false) {
				
				
				Gson gson = new Gson();
				String json = prefs.getString("Sessio", "");
				// If the stored JSON is empty or parses to null, nothing is loaded and the grid
				// stays empty.
				if (json != null && !TextUtils.isEmpty(json)) {
					sessio = gson.fromJson(json, Session.class);
					if (sessio != null) {
						sessionOpened = true;
						imatgesEnviades = sessio.getImgEnv();
						maxImatges = (int) sessio.getMaxImages();
						videosEnviats = sessio.getVideosEnviats();
						maxVideos = (int) sessio.getMaxVideos();
						restoImatges = maxImatges - imatgesEnviades;
						restoVideos = maxVideos - videosEnviats;
						isVideoEnabled = sessio.isVideosEnabled();
						isImageEnabled = sessio.isImageEnabled();
						// When only one type is allowed, the tab bar is hidden and that type loads
						// directly.
						if (!isImageEnabled && isVideoEnabled) {
							Log.v("Session", "!isImageEnabled&&isVideoEnabled");
							barra.setVisibility(View.INVISIBLE);
							photos.setVisibility(View.INVISIBLE);
							photos.setEnabled(false);
							videos.setVisibility(View.INVISIBLE);
							videos.setEnabled(false);
							tipoArchivo = 1;
							loadVideos();
						} else if (!isVideoEnabled && isImageEnabled) {
							Log.v("Session", "!isVideoEnabled&&isImageEnabled");
							barra.setVisibility(View.INVISIBLE);
							photos.setVisibility(View.INVISIBLE);
							photos.setEnabled(false);
							videos.setVisibility(View.INVISIBLE);
							videos.setEnabled(false);
							tipoArchivo = 0;
							loadImages();
						}

						else if (isImageEnabled && isVideoEnabled) {
							Log.v("Session", "isImageEnabled&&isVideoEnabled");

							if (directori.getUrisVideos() != null
									&& directori.getUrisVideos().size() > 0) {
								videos.setVisibility(View.VISIBLE);
								videos.setEnabled(true);
								haveVideos = true;
							} else {
								videos.setVisibility(View.INVISIBLE);
								videos.setEnabled(false);
								haveVideos = false;
							}

							if (directori.getUris() != null
									&& directori.getUris().size() > 0) {
								photos.setVisibility(View.VISIBLE);
								photos.setEnabled(true);
								haveImages = true;
							} else {
								photos.setVisibility(View.INVISIBLE);
								photos.setEnabled(false);
								haveImages = false;
							}

							// When both kinds exist, the screen starts on photos. Otherwise the
							// tabs are hidden and whichever kind exists is loaded; with neither,
							// no load starts.
							if (haveImages&&haveVideos) {
								tipoArchivo = 0;
								photos.setTextColor(Color.WHITE);
								loadImages();
							} else {
								barra.setVisibility(View.INVISIBLE);
								photos.setVisibility(View.INVISIBLE);
								photos.setEnabled(false);
								videos.setVisibility(View.INVISIBLE);
								videos.setEnabled(false);
								if (haveImages) {
									tipoArchivo = 0;
									loadImages();
								} else if (haveVideos) {
									tipoArchivo = 1;
									loadVideos();
								}
							}

						}
					}
				} 

			} else {
				if (isSmartPrinter == true) {
					Gson gson = new Gson();
					String json = prefs.getString("Sessio", "");
					if (json != null && !TextUtils.isEmpty(json)) {
						sessionSmartPrinter = gson.fromJson(json, Sesion.class);
						if (sessionSmartPrinter != null) {
							// Smart-printer mode allows photos only, with a tick cap of 10000 and
							// nothing sent yet, so restoImatges becomes 10000.
							isVideoEnabled = false;
							isImageEnabled = true;
							sessionOpened = true;
							imatgesEnviades = 0;
							maxImatges = 10000;
							restoImatges = maxImatges - imatgesEnviades;
							barra.setVisibility(View.INVISIBLE);
							photos.setVisibility(View.INVISIBLE);
							photos.setEnabled(false);
							videos.setVisibility(View.INVISIBLE);
							videos.setEnabled(false);
							tipoArchivo = 0;
							loadImages();
						}
					}
				}
			}
		}
	}

	/**
	 * Slides the bar from qttTranslate back to x=1 over 200 ms. setFillAfter keeps the bar at the
	 * end position, because a view animation does not move the view itself. The listener callbacks
	 * are empty.
	 */
	private void moveToPhotos() {
		TranslateAnimation animTranslate = new TranslateAnimation(
				qttTranslate, 1, 0, 0);
		animTranslate.setFillAfter(true);
		animTranslate.setDuration(200);
		animTranslate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});

		barra.startAnimation(animTranslate);
	}

	private void moveToVideos() {
		// Same animation in the opposite direction, from x=1 to qttTranslate, placing the bar
		// under the videos tab.
		TranslateAnimation animTranslate = new TranslateAnimation(1, qttTranslate, 0, 0);
		animTranslate.setFillAfter(true);
		animTranslate.setDuration(200);
		animTranslate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});

		barra.startAnimation(animTranslate);
	}

	/**
	 * Collects the ticked entries, by index, from directori's lists for the current type. Outside
	 * smart-printer mode, file paths and names go to Imprime_Enviar with a "videos" flag. In
	 * smart-printer mode, URIs go to KioskMadre_ShareActivity together with directori and its tick
	 * flags. With no ticks a "select" dialog appears; with no loaded array, a "no photos" dialog
	 * appears.
	 */
	@SuppressLint("NewApi")
	private void gestionesEnviar() {

		if (!isSmartPrinter) {
			ArrayList<String> listPath = new ArrayList<String>();
			ArrayList<String> listNoms = new ArrayList<String>();

			if (thumbnailsselection != null) {
				final int len = thumbnailsselection.length;
				for (int i = 0; i < len; i++) {
					// Index i of thumbnailsselection is used directly in directori's path, name
					// and URI lists, so those lists must share one order. For example, ticks
					// [false, true, true] send entries 1 and 2.
					if (thumbnailsselection[i]) {
						if (tipoArchivo == 1) {
							listPath.add(directori.getArrPathVideos().get(i));
							listNoms.add(directori.getNomsVideos().get(i));
						} else {
							listPath.add(directori.getArrPath().get(i));
							listNoms.add(directori.getNoms().get(i));
						}
					}
				}

				if (listPath != null) {
					if (listPath.size() > 0) {
						Intent intent = new Intent(this, Imprime_Enviar.class);
						intent.putStringArrayListExtra("lista", listPath);
						intent.putStringArrayListExtra("noms", listNoms);
						// The receiving screen learns the media type only from this flag, since
						// paths and names carry no type.
						if (tipoArchivo == 1) {
							intent.putExtra("videos", true);
						} else {
							intent.putExtra("videos", false);
						}
						intent.putExtra("isSmartPrinter", isSmartPrinter);
						startActivity(intent);
						finish();
					} else {
						AlertDialog.Builder adb = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							adb = new AlertDialog.Builder(c,
									AlertDialog.THEME_HOLO_LIGHT);
						} else {
							adb = new AlertDialog.Builder(c);
						}
						adb.setCancelable(false);
						adb.setMessage(c.getString(R.string.seleccionarfotos));
						adb.setPositiveButton(c.getString(R.string.aceptar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						adb.show();
					}
				}
			} else {
				AlertDialog.Builder adb = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adb = new AlertDialog.Builder(c,
							AlertDialog.THEME_HOLO_LIGHT);
				} else {
					adb = new AlertDialog.Builder(c);
				}
				adb.setCancelable(false);
				adb.setMessage(c.getString(R.string.nohayfotos));
				adb.setPositiveButton(c.getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				adb.show();
			}
		} else {
			ArrayList<String> listUri = new ArrayList<String>();
			if (thumbnailsselection != null) {
				final int len = thumbnailsselection.length;
				for (int i = 0; i < len; i++) {
					if (thumbnailsselection[i]) {
						if (tipoArchivo == 1) {
							listUri.add(directori.getUrisVideos().get(i));
						} else {
							listUri.add(directori.getUris().get(i));
						}

					}
				}

				if (listUri != null) {
					if (listUri.size() > 0) {

						Intent intent = new Intent(this,
								KioskMadre_ShareActivity.class);

						// The full tick flags go along with the URI list, so the share screen
						// receives both the selection and the folder.
						directori.setThumbnailsselection(Arrays
								.asList(thumbnailsselection));
						intent.putExtra("Directori", directori);
						intent.putExtra("isSmartPrinter", isSmartPrinter);
						intent.putExtra("position", itemPreSelected);
						intent.putStringArrayListExtra("lista", listUri);
						startActivity(intent);
						finish();

					} else {
						AlertDialog.Builder adb = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							adb = new AlertDialog.Builder(c,
									AlertDialog.THEME_HOLO_LIGHT);
						} else {
							adb = new AlertDialog.Builder(c);
						}
						adb.setCancelable(false);
						adb.setMessage(c.getString(R.string.seleccionarfotos));
						adb.setPositiveButton(c.getString(R.string.aceptar),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						adb.show();
					}
				}
			} else {
				AlertDialog.Builder adb = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adb = new AlertDialog.Builder(c,
							AlertDialog.THEME_HOLO_LIGHT);
				} else {
					adb = new AlertDialog.Builder(c);
				}
				adb.setCancelable(false);
				adb.setMessage(c.getString(R.string.nohayfotos));
				adb.setPositiveButton(c.getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				adb.show();
			}
		}

	}

	/**
	 * Runs on the thread pool from Honeycomb on, so it is not queued behind the polling task on
	 * the serial executor.
	 */
	@SuppressLint("NewApi")
	private void loadImages() {
		Log.v("Images", "Load images in background");
		getImages = new InitTaskLoadImages();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getImages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
		} else {
			getImages.execute(c);
		}
	}


	/**
	 * Stops at the first tick found. A null array, before any load has finished, counts as no
	 * selection.
	 */
	private boolean checkSelection() {
		boolean selection = false;
		int len = thumbnailsselection == null ? 0 : thumbnailsselection.length;
		for (int i = 0; i < len; i++) {
			if (thumbnailsselection[i]) {
				selection = true;
				break;
			}
		}

		return selection;
	}

	/**
	 * Counts the ticks by a full pass; it is called only from grid clicks, when a load has already
	 * set the array.
	 */
	private int qttChecked() {
		int qtt = 0;
		int len = thumbnailsselection.length;
		for (int i = 0; i < len; i++) {
			if (thumbnailsselection[i]) {
				qtt++;
			}
		}
		return qtt;
	}

	@SuppressLint("NewApi")
	private void loadVideos() {
		getVideos = new InitTaskLoadVideos();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getVideos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
		} else {
			getVideos.execute(c);
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, fills the video arrays on a worker thread,
	 * then attaches a new adapter on the main thread. Any exception from dismissing the dialog is
	 * ignored.
	 */
	protected class InitTaskLoadVideos extends AsyncTask<Context, String, String> {
		private ProgressDialog ProgresGetContent;

		@SuppressLint("InlinedApi")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.v("VideosTest", "InitTaskLoadVideos onPreExecute");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ProgresGetContent = new ProgressDialog(c,
						AlertDialog.THEME_HOLO_LIGHT);
			} else {
				ProgresGetContent = new ProgressDialog(c);
			}
			ProgresGetContent.setTitle(c.getString(R.string.esperar));
			ProgresGetContent.setCancelable(false);
			ProgresGetContent.setMessage(c.getString(R.string.loadingvideos));
			ProgresGetContent.show();
		}

		@Override
		protected String doInBackground(Context... params) {
			Log.v("VideosTest", "InitTaskLoadVideos doInBackground");
			loadVideosBackground();
			return "completo";
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String unused) {
			// A new adapter on every load makes the grid read the new uris length and tick array.
			imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
			imageAdapter = new ImageAdapter();
			imagegrid.setAdapter(imageAdapter);

			try {
				ProgresGetContent.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns true when the file at the position is larger than the session limit for the current
	 * type, comparing File.length in bytes. In smart-printer mode it always returns false, since
	 * sessio is only set outside that mode. A missing file has length 0 and passes.
	 */
	private boolean checkFileSize(int position) {
		boolean sizeError = false;
		
		if(isSmartPrinter == false) {
		
			if (tipoArchivo == 1) {
				File file = new File(directori.getArrPathVideos().get(position));
				if (file.length() > sessio.getMaxSizeVideos()) {
					sizeError = true;
				}
			} else if (tipoArchivo == 0) {
				File file = new File(directori.getArrPath().get(position));
				if (file.length() > sessio.getMaxSizeImages()) {
					sizeError = true;
				}
			}
		}
		return sizeError;
	}

	/**
	 * Goes back to the folder list, keeps the mode, and finishes this screen.
	 */
	public void backPressed() {
		Intent intent = new Intent(this, ListFolders.class);
		intent.putExtra("isSmartPrinter", isSmartPrinter);
		startActivity(intent);
		finish();
	}

	/**
	 * Every key is reported as consumed, but only Back leads anywhere.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backPressed();
			break;
		}
		return true;
	}

	public void onDestroy() {

		// Cleared before anything else, so the polling loop ends and its onPostExecute does not
		// navigate from a destroyed screen.
		isActive = false;
		freeMemory();
		System.gc();
		stopKeepingScreenOn();
		super.onDestroy();
	}

	/**
	 * Drops the large arrays and clears the loader cache. A NullPointerException is swallowed, for
	 * example when imageLoader was never set.
	 */
	private void freeMemory() {
		try {
			thumbnailsselection = null;
			uris = null;
			oriList = null;
			directori = null;
			imageLoader.clearCache();
			imageLoader = null;
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Grid adapter over uris. An item and its id are just its position, and each cell reads the
	 * shared arrays by that index.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return uris.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses cells through ViewHolder. A reused cell gets its border reset, because it may
		 * have been the bordered one. The ids of both child views are set to the position, so the
		 * click listener reads the index back through v.getId().
		 */
		@SuppressLint("NewApi")
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.gestor_galleryitem, null);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.itemCheckBox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.imageview.setBackgroundResource(R.drawable.noborder);

			}

			holder.checkbox.setId(position);
			holder.imageview.setId(position);
			// The checkbox only shows state; ticking happens through the image click.
			holder.checkbox.setClickable(false);
			holder.checkbox.setFocusable(false);
			holder.checkbox.setFocusableInTouchMode(false);
			holder.imageview.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View v) {
					int id = v.getId();

					// Tapping a ticked item unticks it if it is the highlighted one; otherwise the
					// border moves to it. Tapping an unticked item ticks it unless a limit dialog
					// appears, and the border moves to it in both cases. For example, with
					// maxImatges 3 and 3 photos ticked, a fourth tap shows a dialog and adds no
					// tick, but the item becomes highlighted.
					if (thumbnailsselection[id]) {
						Log.v("Control", "thumbnailsselection[id]");
						if (id == itemPreSelected) {
							Log.v("Control", "thumbnailsselection[id]");
							holder.checkbox.setChecked(false);
							thumbnailsselection[id] = false;
							holder.imageview
									.setBackgroundResource(R.drawable.noborder);
							lastSelectedView = null;
							itemPreSelected = -1;
						} else {
							if (lastSelectedView == null) {
								lastSelectedView = holder.imageview;
								holder.imageview
										.setBackgroundResource(R.drawable.border);
								itemPreSelected = id;

							} else {
								lastSelectedView
										.setBackgroundResource(R.drawable.noborder);
								holder.imageview
										.setBackgroundResource(R.drawable.border);
								lastSelectedView = holder.imageview;
								itemPreSelected = id;

							}
						}

					} else {
						if (thumbnailsselection[id]) {
							holder.checkbox.setChecked(false);
							thumbnailsselection[id] = false;
						} else {
							// Limits apply only with a parsed session. The count check comes
							// before the size check, so a full quota is reported even for a file
							// that is too large.
							if (sessionOpened && tipoArchivo == 0
									&& qttChecked() >= maxImatges) {
								AlertDialog.Builder adb = null;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									adb = new AlertDialog.Builder(c,
											AlertDialog.THEME_HOLO_LIGHT);
								} else {
									adb = new AlertDialog.Builder(c);
								}
								adb.setCancelable(false);
								adb.setMessage(c
										.getString(R.string.selectmaximages));
								adb.setPositiveButton(
										c.getString(R.string.aceptar),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								adb.show();

							} else if (sessionOpened && tipoArchivo == 0
									&& checkFileSize(position)) {
								AlertDialog.Builder adb = null;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									adb = new AlertDialog.Builder(c,
											AlertDialog.THEME_HOLO_LIGHT);
								} else {
									adb = new AlertDialog.Builder(c);
								}
								adb.setCancelable(false);
								adb.setMessage(c.getString(R.string.bigimage));
								adb.setPositiveButton(
										c.getString(R.string.aceptar),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								adb.show();

							} else if (sessionOpened && tipoArchivo == 1
									&& qttChecked() >= maxVideos) {
								AlertDialog.Builder adb = null;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									adb = new AlertDialog.Builder(c,
											AlertDialog.THEME_HOLO_LIGHT);
								} else {
									adb = new AlertDialog.Builder(c);
								}
								adb.setCancelable(false);
								adb.setMessage(c
										.getString(R.string.selectmaxvideos));
								adb.setPositiveButton(
										c.getString(R.string.aceptar),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								adb.show();

							} else if (sessionOpened && tipoArchivo == 1
									&& checkFileSize(position)) {
								AlertDialog.Builder adb = null;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									adb = new AlertDialog.Builder(c,
											AlertDialog.THEME_HOLO_LIGHT);
								} else {
									adb = new AlertDialog.Builder(c);
								}
								adb.setCancelable(false);
								adb.setMessage(c.getString(R.string.bigvideo));
								adb.setPositiveButton(
										c.getString(R.string.aceptar),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								adb.show();
							}

							else {
								holder.checkbox.setChecked(true);
								thumbnailsselection[id] = true;
							}
						}
						if (lastSelectedView == null) {
							lastSelectedView = holder.imageview;
							holder.imageview.setBackgroundResource(R.drawable.border);
							itemPreSelected = id;

						} else {
							lastSelectedView.setBackgroundResource(R.drawable.noborder);
							holder.imageview.setBackgroundResource(R.drawable.border);
							lastSelectedView = holder.imageview;
							itemPreSelected = id;

						}
					}

				}
			});

			// Video thumbnails are keyed by file path with value 0 and false. Photo thumbnails use
			// the URI with the matching oriList value and true. The key is also stored as the view
			// tag. Any exception is ignored and leaves the cell without an image.
			if (tipoArchivo == 1) {
				try {
					holder.imageview.setTag(pathsVideos[position].toString());
					imageLoader.DisplayImage(pathsVideos[position].toString(),
							0, Galeria_View.this, holder.imageview, false); 
				} catch (Exception e) {
					
				}
			} else {
				try {
					holder.imageview.setTag(uris[position].toString());
					imageLoader.DisplayImage(uris[position].toString(),
							oriList[position], Galeria_View.this,
							holder.imageview, true);
				} catch (Exception e) {

				}
			}

			// A reused cell may still show another item's tick, so the state is reset from the
			// array for this position.
			holder.checkbox.setChecked(thumbnailsselection[position]);
			holder.id = position;

			return convertView;
		}
	}

	/**
	 * Caches the inflated cell's image and checkbox so recycled cells skip findViewById; id holds
	 * the cell's position.
	 */
	class ViewHolder {
		ImageView imageview;
		CheckBox checkbox;
		int id;
	}

	/**
	 * Same flow as the video task, with a photo message on the dialog and loadImagesBackground
	 * doing the work.
	 */
	protected class InitTaskLoadImages extends AsyncTask<Context, String, String> {
		private ProgressDialog ProgresGetContent;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ProgresGetContent = new ProgressDialog(c,
						AlertDialog.THEME_HOLO_LIGHT);
			} else {
				ProgresGetContent = new ProgressDialog(c);
			}
			ProgresGetContent.setTitle(c.getString(R.string.esperar));
			ProgresGetContent.setCancelable(false);
			ProgresGetContent.setMessage(c.getString(R.string.loadingphotos));
			ProgresGetContent.show();
		}

		@Override
		protected String doInBackground(Context... params) {

			loadImagesBackground();
			return "completo";
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String unused) {
			imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
			imageAdapter = new ImageAdapter();
			imagegrid.setAdapter(imageAdapter);

			try {
				ProgresGetContent.dismiss();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Runs on the worker thread. It fills uris and pathsVideos from Directori and clears every
	 * selection. A stored selection list of the same length is reused, with all entries false.
	 */
	private void loadVideosBackground() {
		List<Uri> urisList = new ArrayList<Uri>();
	

		for (String uri : directori.getUrisVideos()) {
			urisList.add(Uri.parse(uri));
		}

		uris = urisList.toArray(new Uri[urisList.size()]);

		List<String> pathList = new ArrayList<String>();
		for (String path : directori.getArrPathVideos()) {
			pathList.add(path);
		}

		// The array is sized from the URI count, so it matches uris only when directori's path and
		// URI video lists are the same length.
		pathsVideos = pathList.toArray(new String[urisList.size()]);

		List<Boolean> sel = directori.getThumbnailsselection();
		if (sel != null && sel.size() == urisList.size()) {
			thumbnailsselection = sel.toArray(new Boolean[sel.size()]);

			for (int i = 0; i < thumbnailsselection.length; i++) {
				thumbnailsselection[i] = false;
			}

		} else {
			thumbnailsselection = new Boolean[directori.getUrisVideos()
					.size()];
			for (int i = 0; i < thumbnailsselection.length; i++) {
				thumbnailsselection[i] = false;
			}
		}

	}

	/**
	 * Runs on the worker thread. It rebuilds uris and oriList from directori's photo lists and
	 * leaves every tick false. It reuses the stored selection list only when its length matches
	 * the photo count.
	 */
	private void loadImagesBackground() {
		List<Uri> urisList = new ArrayList<Uri>();

		for (String uri : directori.getUris()) {
			urisList.add(Uri.parse(uri));
		}
		uris = urisList.toArray(new Uri[urisList.size()]);
		oriList = directori.getOriList().toArray(
				new Integer[directori.getOriList().size()]);

		List<Boolean> sel = directori.getThumbnailsselection();
		if (sel != null && sel.size() == uris.length) {
			thumbnailsselection = sel.toArray(new Boolean[sel.size()]);

			for (int i = 0; i < thumbnailsselection.length; i++) {
				thumbnailsselection[i] = false;
			}

		} else {
			thumbnailsselection = new Boolean[directori.getUris().size()];
			for (int i = 0; i < thumbnailsselection.length; i++) {
				thumbnailsselection[i] = false;
			}
		}

	}

	/**
	 * Paired with stopKeepingScreenOn, called from onDestroy.
	 */
	public void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void stopKeepingScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Polls once a second while isActive. It ends only when GetSessionStatus returns 4 or throws
	 * another exception; statuses 0 to 3 keep it polling. onPostExecute, if the screen is still
	 * active, clears "sesionIniciada" and "idPhoto" and opens MainActivity.
	 */
	private class CheckWifiTask extends AsyncTask<Context, String, Integer> {

		@SuppressLint("InlinedApi")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Thread.sleep runs before each poll, so the first request goes out about one second after
		 * start.
		 */
		@Override
		protected Integer doInBackground(Context... contexts) {

			try {
				while (isActive) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (GetSessionStatus() == 4) {
						break;
					}
				}
			} catch (Exception e) {
				Log.v("ProvesWifi", "Exception wifi e= " + e.getMessage());
			}

			return 0;

		}

		@Override
		protected void onPostExecute(Integer result) {
			if (isActive) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("sesionIniciada", false);
				editor.putString("idPhoto", "");
				editor.commit();
				Intent intent = new Intent(Galeria_View.this, MainActivity.class);
				intent.putExtra("firstTime", false);
				intent.putExtra("isSmartPrinter", isSmartPrinter);
				startActivity(intent);
				finish();
			}

		}
	}

	/**
	 * Sends a GET request to the gateway with the session id, reads the whole body and takes the
	 * text between the first '>' and the next '<'. For example, a body
	 * "<string>sessionconfirmed</string>" splits to "sessionconfirmed" and returns 0. Codes: 0
	 * confirmed, 1 invalid id, 3 not confirmed, 2 any other text, 4 an IOException. A body without
	 * '>' reaches the final return of 3.
	 */
	private int GetSessionStatus() {
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();

			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://" + gateway
						+ ":8733/com.mee.kioskgifts.interfaces.wssource/"
						+ "SourceTransferManagerService/Web/GetSessionStatus?sessionId="
						+ sessio.getId()));
			} catch (URISyntaxException e) {
			}
			HttpResponse response = client.execute(request);

			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));

			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();

			String page = sb.toString();

			String[] tagParts = page.split(">");
			if (tagParts.length > 1) {
				String[] statusParts = tagParts[1].split("<");
				if (statusParts.length > 0) {
					Log.v("Sessio", "GaleriaView Sessio =" + statusParts[0]);
					// "sessionnonconfirmed" does not contain "sessionconfirmed", so the order of
					// these checks does not change the result.
					if (statusParts[0].contains("sessionconfirmed")) {
						return 0;
					} else if (statusParts[0].contains("sessionidnonvalid")) {
						return 1;
					} else if (statusParts[0].contains("sessionnonconfirmed")) {
						return 3;
					} else {
						return 2;
					}
				}
			}

		} catch (IOException e) {
			Log.v("Sessio", "IOException exception return 4 ");
			return 4;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return 3;
	}

	public void onPause() {
		Log.v("Mitsubishi", "On PAuse MainActivity");
		// commit writes the "appVisible" flag at once, before the pause completes.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("appVisible", false);
		editor.commit();
		super.onPause();

	}

	public void onResume() {
		Log.v("Mitsubishi", "On Resume MainActivity");

		// Sets "appVisible" back to true; onPause sets the same key to false.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("appVisible", true);
		editor.commit();

		super.onResume();

	}

}

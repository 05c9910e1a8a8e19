/*
 * Lists the device's media folders for an active kiosk session and lets the user open one in
 * Galeria_View. onCreate checks the session flag and the stored session JSON in the
 * "MisPreferenciasKiosk" preferences. It then runs InitTaskGetPhotos, which queries MediaStore in
 * the background and groups images and/or videos by parent folder into dirs, which miAdapter
 * lists. For non-SmartPrinter sessions, CheckWifiTask polls the gateway every second and drops
 * back to MainActivity once the gateway stops answering. The back key and the on-screen back
 * button close the session through EndSessionTask once minimNumComplert passes; isActive and
 * canceledCheckWifi keep the poller and the close path from both redirecting.
 */
package com.brilazo.mitsubishi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brilazo.kiosklibrary.Sesion;
import com.brilazo.pack.Directori;
import com.brilazo.pack.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ListFolders extends Activity {
	private ListView lv1;

	// Array redimensionable per a Classes Directori.
	private List<Directori> dirs = new ArrayList<Directori>();

	/**
	 * Per-row arrays sized to the last MediaStore query. getImagenes fills them and getVideos then
	 * replaces them, so when both scans run they end up holding the video rows, while dirs keeps
	 * both kinds.
	 */
	private String[] arrPath;
	private Uri[] uris;
	private int[] oriList;
	private String[] noms;
	private Context c;
	private Typeface tipografia;

	private SharedPreferences prefs;

	private Sesion sessionSmartPrinter;
	private BaseAdapter miAdapter;

	/**
	 * Media kinds the scan queries. They come from the Session in onCreate, or are forced to
	 * images only for SmartPrinter.
	 */
	private boolean isVideoEnabled = true, isImageEnabled = true;
	/**
	 * True when the launch intent carried "finishenviament"; back then goes to FinishEnviament
	 * instead of offering to close the session.
	 */
	private boolean goingFromFinish = false;
	protected InitTaskGetPhotos getphotos;
	/**
	 * Keeps CheckWifiTask's loop running; onDestroy clears it, and so does EndSessionTask before
	 * it starts.
	 */
	private boolean isActive = false;
	private String gateway;
	WifiManager wifiManager;
	Cursor imagecursor;

	EndSessionTask cerrarSession;
	Session sessio;
	/**
	 * Row counts of the last image and video queries, compared with the session minimums after the
	 * scan. They include files whose path was too short to be grouped into a folder.
	 */
	int qttVideos = 0, qttImages = 0;

	/**
	 * Set by EndSessionTask so the poller stops and its onPostExecute does not also clear the
	 * session and start MainActivity.
	 */
	private boolean canceledCheckWifi = false;
	CheckWifiTask checkWifiSession;

	private boolean isSmartPrinter = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v("Finish", "ListFolders on create");
		
		setContentView(R.layout.gestor_listfolders);

		// Set keep Screen ON
		keepScreenOn();

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		this.isActive = true;

		c = this;

		// Flags passed in the "Extra data" of the intent.
		Bundle extras = getIntent().getExtras();
		// Without extras both flags stay false: normal kiosk mode, not coming from the finish
		// screen.
		if (extras != null) {

			goingFromFinish = extras.getBoolean("finishenviament");

			isSmartPrinter = extras.getBoolean("isSmartPrinter");
		}

		tipografia = Typeface.createFromAsset(getAssets(),
				"fonts/quicksand_Bold.otf");
		prefs = getSharedPreferences("MisPreferenciasKiosk", Context.MODE_PRIVATE);
		gateway = prefs.getString("gateway",
				"192.168.1.1");

		lv1 = (ListView) findViewById(R.id.Listafolders);

		TextView textback = (TextView) findViewById(R.id.textback);
		textback.setTypeface(tipografia);

		RelativeLayout btn_back = (RelativeLayout) findViewById(R.id.atras);
		btn_back.setOnClickListener(buttonCancelar);

		miAdapter = new miAdapter(c);

		// With no active session it returns to MainActivity. Each later failure to read the stored
		// session JSON takes the same route.
		if (!prefs.getBoolean("sesionIniciada", false)) {

			Intent intent = new Intent(ListFolders.this, MainActivity.class);
			intent.putExtra("firstTime", false);
			intent.putExtra("isSmartPrinter", isSmartPrinter);
			startActivity(intent);
			this.finish();

		} else {

			// Kiosk sessions are read as Session JSON and SmartPrinter ones as Sesion JSON, both
			// under the same "Sessio" key.
			if (!isSmartPrinter) {

				Gson gson = new Gson();
				String json = prefs.getString("Sessio", "");
				if (json != null && !TextUtils.isEmpty(json)) {

					sessio = gson.fromJson(json, Session.class);

					if (sessio != null) {

						isVideoEnabled = sessio.isVideosEnabled();
						isImageEnabled = sessio.isImageEnabled();

						getphotos = new InitTaskGetPhotos();
						// From Honeycomb on, plain execute() runs tasks one at a time on a shared
						// serial executor. The thread pool lets the scan and the endless
						// CheckWifiTask loop run side by side.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

							getphotos.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Context[] { c });

						} else {

							getphotos.execute(new Context[] { c });
						}

					} else {

						Intent intent = new Intent(ListFolders.this,
								MainActivity.class);
						intent.putExtra("firstTime", false);
						intent.putExtra("isSmartPrinter", isSmartPrinter);
						startActivity(intent);
						this.finish();
					}

				} else {

					Intent intent = new Intent(ListFolders.this,
							MainActivity.class);
					intent.putExtra("firstTime", false);
					intent.putExtra("isSmartPrinter", isSmartPrinter);
					startActivity(intent);
					this.finish();
				}
			} else {

				Gson gson = new Gson();
				String json = prefs.getString("Sessio", "");
				if (json != null && !TextUtils.isEmpty(json)) {
					sessionSmartPrinter = gson.fromJson(json, Sesion.class);

					if (sessionSmartPrinter != null) {

						// SmartPrinter sessions only ever list images.
						isVideoEnabled = false;
						isImageEnabled = true;

						getphotos = new InitTaskGetPhotos();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

							getphotos.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Context[] { c });

						} else {

							getphotos.execute(new Context[] { c });
						}

					} else {

						Intent intent = new Intent(ListFolders.this,
								MainActivity.class);
						intent.putExtra("firstTime", false);
						intent.putExtra("isSmartPrinter", isSmartPrinter);
						startActivity(intent);
						this.finish();
					}

				} else {

					Intent intent = new Intent(ListFolders.this,
							MainActivity.class);
					intent.putExtra("firstTime", false);
					intent.putExtra("isSmartPrinter", isSmartPrinter);
					startActivity(intent);
					this.finish();
				}
			}
		}

		// Unable to check WIFI in SmartPrinter
		if (!isSmartPrinter) {
			// Started even when a branch above already called finish(); the loop ends once
			// onDestroy clears isActive.
			checkWifiSession = new CheckWifiTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				checkWifiSession.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });

			} else {

				checkWifiSession.execute(new Context[] { c });
			}
		}
	}

	/**
	 * Queries every external video, newest first. Each one's path, content URI and file name are
	 * appended to the Directori named after its parent folder, which is created on first sight.
	 * Runs on the InitTaskGetPhotos worker thread; the UI thread reads dirs and the counts only
	 * after the task finishes.
	 */
	private void getVideos() {

		Log.v("Directori", "getVideos");

		String[] columnsVideos = {
				MediaStore.Video.Media.DATA, 
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATE_TAKEN };

		if(columnsVideos != null && MediaStore.Video.Media.DATE_TAKEN != null){
			if(columnsVideos.length > 0 && MediaStore.Video.Media.DATE_TAKEN.length() > 0){
				
				// With no selection, every external video row is returned. A null cursor leaves
				// dirs and the counts unchanged.
				imagecursor = c
						.getContentResolver()
						.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								columnsVideos,
								null, // No WHERE clause.
								null, // No selection values.
								MediaStore.Video.Media.DATE_TAKEN + " DESC");
						// Get relevant column using one of the values in columnsToReturn.
				if(imagecursor != null){
					
					int idColumnIndex = imagecursor
							.getColumnIndex(MediaStore.Video.Media._ID);
					int count = imagecursor.getCount();
					
					arrPath = new String[count];
					noms = new String[count];
					uris = new Uri[count];
					oriList = new int[count];
					
					qttVideos = count;

					for (int i = 0; i < count; i++) {
						imagecursor.moveToPosition(i);
						int id = imagecursor.getInt(idColumnIndex);

						int dataColumnIndex = imagecursor
								.getColumnIndex(MediaStore.Video.Media.DATA);
						arrPath[i] = imagecursor.getString(dataColumnIndex);

						// Content URI built from the row id, e.g. id 42 gives the video collection
						// URI with "/42" appended.
						uris[i] = Uri.withAppendedPath(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));

						Uri filePathUri = Uri.parse(arrPath[i]);
						// File name is the last path segment, e.g. "IMG_1.mp4" from
						// "/storage/emulated/0/DCIM/Camera/IMG_1.mp4".
						noms[i] = filePathUri.getLastPathSegment().toString();

						// Directori auxiliar
						String[] folders = arrPath[i].split("/");

						// The folder is the second-to-last path part.
						// "/storage/emulated/0/DCIM/Camera/IMG_1.mp4" splits into seven parts,
						// giving "Camera". A path like "/a.mp4" splits into two parts and joins no
						// folder.
						if (folders.length > 2) {
							String nou = folders[folders.length - 2];

							Directori nouDirectori = new Directori();
							nouDirectori.setNom(nou);

							// contains relies on Directori's equals. The loop then finds the
							// stored entry by exact name, so the file goes into the listed entry,
							// not into the throwaway nouDirectori.
							if (dirs.contains(nouDirectori)) {

								for (int j = 0; j < dirs.size(); j++) {

									if (dirs.get(j).getNom()
											.compareTo(nou) == 0) {

										dirs.get(j).addUrArrPathVideos(arrPath[i]);
										dirs.get(j).addUriVideos(uris[i].toString());
										dirs.get(j).addNomVideos(noms[i]);
										break;
									}
								}

							} else {

								nouDirectori.addUrArrPathVideos(arrPath[i]);
								nouDirectori.addUriVideos(uris[i].toString());
								nouDirectori.addNomVideos(noms[i]);

								dirs.add(nouDirectori);
							}
						}
					}
					imagecursor.close();
				}
			}
		}
	}
	
	/**
	 * Same grouping as getVideos, but for images, and it also records each row's ORIENTATION
	 * value. Entries go into the image lists of Directori rather than the video ones.
	 */
	private void getImagenes() {
		
		String[] columns = {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.ORIENTATION,
				MediaStore.Images.Media.DATE_TAKEN,
		};

		if(columns != null && MediaStore.Images.Media.DATE_TAKEN != null){
			if(columns.length > 0  && MediaStore.Images.Media.DATE_TAKEN.length() > 0){

				imagecursor = c.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						columns,
						null, // No WHERE clause.
						null, // No selection values.
						MediaStore.Images.Media.DATE_TAKEN + " DESC");

				// Get relevant column using one of the values in columnsToReturn.
				if (imagecursor != null) {

					int idColumnIndex = imagecursor
							.getColumnIndex(MediaStore.Images.Media._ID);
					int count = imagecursor.getCount();

					arrPath = new String[count];
					noms = new String[count];
					uris = new Uri[count];
					oriList = new int[count];
					
					qttImages = count;

					for (int i = 0; i < count; i++) {
						imagecursor.moveToPosition(i);

						int id = imagecursor.getInt(idColumnIndex);

						int dataColumnIndex = imagecursor
								.getColumnIndex(MediaStore.Images.Media.DATA);
						
						// Orientation is kept at the same index as the path and pushed to the
						// Directori together with it, so its four image lists stay index-aligned.
						int orientation = imagecursor.getInt(imagecursor
								.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
						
						oriList[i] = orientation;

						arrPath[i] = imagecursor.getString(dataColumnIndex);

						uris[i] = Uri.withAppendedPath(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								Integer.toString(id));

						Uri filePathUri = Uri.parse(arrPath[i]);
						noms[i] = filePathUri.getLastPathSegment().toString();

						// Directori auxiliar
						String[] folders = arrPath[i].split("/");

						if (folders.length > 2) {
							String nou = folders[folders.length - 2];

							Directori nouDirectori = new Directori();
							nouDirectori.setNom(nou);

							if (dirs.contains(nouDirectori)) {

								for (int j = 0; j < dirs.size(); j++) {

									if (dirs.get(j).getNom()
											.compareTo(nou) == 0) {

										dirs.get(j).addUrArrPath(arrPath[i]);
										dirs.get(j).addOriList(oriList[i]);
										dirs.get(j).addUri(uris[i].toString());
										dirs.get(j).addNom(noms[i]);
										break;
									}
								}

							} else {

								nouDirectori.addUrArrPath(arrPath[i]);
								nouDirectori.addOriList(oriList[i]);
								nouDirectori.addUri(uris[i].toString());
								nouDirectori.addNom(noms[i]);

								dirs.add(nouDirectori);
							}
						}
					}
					imagecursor.close();
				}
			}
		}
	}

	/**
	 * Attaches miAdapter only after the scan has filled dirs. A tap opens Galeria_View with dirs
	 * at the tapped position and the SmartPrinter flag, then finishes this screen, so coming back
	 * means a fresh rescan.
	 */
	private void treureLlistat() {

		/** Fem focus al ItemClickListener */
		lv1.setAdapter(miAdapter);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {

				Intent intent = new Intent(ListFolders.this,
						Galeria_View.class);
				intent.putExtra("Directori", dirs.get(position));
				intent.putExtra("isSmartPrinter", isSmartPrinter);
				startActivity(intent);
				ListFolders.this.finish();
			}
		});
	}

	/**
	 * Drops the scan results and sets dirs to null; a scan that finishes late checks for that
	 * null. Clearing isActive also ends CheckWifiTask's loop on its next pass and keeps its
	 * onPostExecute from redirecting.
	 */
	@Override
	public void onDestroy() {
		this.isActive = false;
		arrPath = null;
		noms = null;
		uris = null;
		oriList = null;
		dirs.clear();
		dirs = null;

		stopKeepingScreenOn();

		super.onDestroy();
	}

	/**
	 * appVisible is written with commit(), which writes synchronously, so the flag is stored
	 * before this lifecycle call returns; onPause writes false the same way.
	 */
	@Override
	public void onResume() {
		Log.v("Mitsubishi", "On Resume MainActivity");
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("appVisible", true);
		ed.commit();
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.v("Mitsubishi", "On PAuse MainActivity");
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("appVisible", false);
		ed.commit();
		super.onPause();
	}

	/**
	 * On-screen back button. Unlike backPressed, it ignores goingFromFinish. The non-cancelable
	 * confirmation appears only when minimNumComplert returns true, and accepting runs
	 * EndSessionTask.
	 */
	private View.OnClickListener buttonCancelar = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {

			if (minimNumComplert()) {

				AlertDialog.Builder adb;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					adb = new AlertDialog.Builder(c,
							android.app.AlertDialog.THEME_HOLO_LIGHT);
				} else {
					adb = new AlertDialog.Builder(c);
				}

				adb.setCancelable(false);
				adb.setMessage(c.getString(R.string.quierescerrar));
				adb.setPositiveButton(c.getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								cerrarSession = new EndSessionTask();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

									cerrarSession.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Context[] { c });

								} else {
									cerrarSession.execute(new Context[] { c });
								}
							}
						});
				adb.setNegativeButton(c.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				adb.show();
			}
		}
	};

	/**
	 * Decides whether the session may be closed, rereading the Session JSON from preferences, not
	 * the sessio field, so it reflects the latest saved counts. Sessions flagged isLastVersion
	 * need getImagesEnviades to reach getNumImg; the others need both minimums. When short, it
	 * shows a dismissible dialog listing what is missing and returns false.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean minimNumComplert() {

		Log.v("Control", "minimNumComplert");
		SharedPreferences prefs = getSharedPreferences("MisPreferenciasKiosk",
				Context.MODE_PRIVATE);

		Gson gson = new Gson();
		String json = prefs.getString("Sessio", "");

		Session s = gson.fromJson(json, Session.class);

		if (s.isLastVersion()) {

			Log.v("Control", "s.isLastVersion()");
			if (s.getImagesEnviades() >= s.getNumImg()) {

				return true;

			} else {

				String text = c.getString(R.string.closemore);

				if (s.getImagesEnviades() < s.getNumImg()) {

					// Example: getNumImg 10 with 7 sent appends a new line with the fotosconcat
					// text followed by 3.
					if (s.getNumImg() - s.getImagesEnviades() > 0) {
						text = text.concat("\n"
								+ c.getString(R.string.fotosconcat) + " "
								+ (s.getNumImg() - s.getImagesEnviades()));

					}

					AlertDialog.Builder adb;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						adb = new AlertDialog.Builder(c,
								android.app.AlertDialog.THEME_HOLO_LIGHT);
					} else {
						adb = new AlertDialog.Builder(c);
					}

					adb.setCancelable(true);
					adb.setMessage(text);
					adb.setPositiveButton(c.getString(R.string.aceptar),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
					adb.show();

					return false;

				} else {

					return true;
				}
			}

		} else {

			// The pass test checks both minimums whatever isImageEnabled and isVideosEnabled say.
			// Those flags only decide which shortfalls the message below lists.
			if (s.getVideosEnviats() >= s.getMinVideos()
					&& s.getImagesEnviades() >= s.getMinImages()) {

				return true;

			} else {

				String text = c.getString(R.string.closemore);

				// Comprobamos las imagenes
				if (s.isImageEnabled()
						&& s.getImagesEnviades() < s.getMinImages()) {

					// Example: minimum 5 images with 2 sent gives 3, appended on its own line.
					long imagenesQuedan = s.getMinImages() - s
							.getImagesEnviades();

					if (imagenesQuedan > 0) {
						text = text.concat("\n"
								+ c.getString(R.string.fotosconcat) + " "
								+ imagenesQuedan);

					}
				}
				// Comprobamos los videos
				if (s.isVideosEnabled()
						&& s.getVideosEnviats() < s.getMinVideos()) {

					long videosQuedan = s.getMinVideos() - s
							.getVideosEnviats();

					if (videosQuedan > 0) {

						text = text.concat("\n"
								+ c.getString(R.string.videosconcat) + " "
								+ videosQuedan);
					}
				}

				AlertDialog.Builder adb;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					adb = new AlertDialog.Builder(c,
							android.app.AlertDialog.THEME_HOLO_LIGHT);
				} else {
					adb = new AlertDialog.Builder(c);
				}

				adb.setCancelable(true);
				adb.setMessage(text);
				adb.setPositiveButton(c.getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				adb.show();

				return false;
			}
		}
	}

	/**
	 * Asks the gateway service on port 8733 to end the session whose id is stored as "idPhoto",
	 * reading and discarding the reply. Runs on EndSessionTask's worker thread. Only when no
	 * IOException occurred does it clear sesionIniciada, idPhoto and the stored session JSON.
	 */
	private void endSession() {

		BufferedReader in = null;
		boolean error = false;
		try {

			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();

			try {
				request.setURI(new URI("http://"
						+ prefs.getString("gateway", "")
						+ ":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/EndSession?sessionId="
						+ prefs.getString("idPhoto", "")));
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

		if (!error) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("sesionIniciada", false);
			ed.putString("idPhoto", "");
			ed.putString("Sessio", "");
			ed.commit();
		}
	}

	/**
	 * Back key handler. After a completed sending (goingFromFinish) it returns to FinishEnviament.
	 * Otherwise it asks for confirmation once minimNumComplert passes, like the on-screen back
	 * button.
	 */
	@SuppressLint("NewApi")
	public void backPressed() {

		if (!goingFromFinish) {

			if (minimNumComplert()) {

				AlertDialog.Builder adb;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					adb = new AlertDialog.Builder(c,
							android.app.AlertDialog.THEME_HOLO_LIGHT);
				} else {
					adb = new AlertDialog.Builder(c);
				}

				adb.setCancelable(false);
				adb.setMessage(c.getString(R.string.quierescerrar));
				adb.setPositiveButton(c.getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								cerrarSession = new EndSessionTask();
								// Started with plain execute(), so from Honeycomb on this close
								// runs on the serial executor.
								cerrarSession
										.execute(new Context[] { ListFolders.this.c });
							}
						});
				adb.setNegativeButton(c.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				adb.show();
			}

		} else {

			Intent intent = new Intent(ListFolders.this, FinishEnviament.class);
			intent.putExtra("isSmartPrinter", isSmartPrinter);
			startActivity(intent);
			ListFolders.this.finish();
		}
	}

	/**
	 * Classe ListAdaptator personalitzada per a mostrar els TextView de cada carpeta.*/

	private class miAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public miAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Recycles convertView when given, so both texts are rebound on every call. The count
		 * label is hidden, though its text is still set to images plus videos, e.g. 4 images and 1
		 * video give "(5)".
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// When first entering the ListView, view of adapter is null, since
			// we don't have anything to recycle.
			// So we need to instantiate a new view.
			if (convertView == null) {

				convertView = mInflater.inflate(
						R.layout.gestor_listview_folders, null);
			}

			TextView nombre = (TextView) convertView
					.findViewById(R.id.nomalbum);
			TextView qtt = (TextView) convertView.findViewById(R.id.numalbum);
			
			qtt.setVisibility(View.GONE);
			
			nombre.setTypeface(tipografia);
			qtt.setTypeface(tipografia);
			nombre.setText(dirs.get(position).getNom());
			
			int size = dirs.get(position).getArrPath().size();
			
			qtt.setText("("
					+ (dirs.get(position).getArrPathVideos().size() + size) + ")");

			return convertView;
		}

		@Override
		public int getCount() {
			// Reads dirs directly, so the list must not query it after onDestroy sets dirs to
			// null.
			return dirs.size();
		}

		@Override
		public Object getItem(int position) {
			return dirs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Paired with stopKeepingScreenOn in onDestroy; the flag applies only while this window is
	 * shown.
	 */
	public void keepScreenOn() {

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void stopKeepingScreenOn() {

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Returning true for every key marks all presses as handled, so the default back behaviour of
	 * finishing the activity never runs; back goes to backPressed instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed();
		}
		return true;
	}

	/**
	 * Background MediaStore scan behind a non-cancelable progress dialog. doInBackground runs the
	 * enabled scans, images first. onPostExecute, on the UI thread, shows the folder list and
	 * checks the scanned counts against the session minimums.
	 */
	protected class InitTaskGetPhotos extends AsyncTask<Context, String, String> {

		private ProgressDialog ProgresGetPhotos;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				ProgresGetPhotos = new ProgressDialog(ListFolders.this.c,
						AlertDialog.THEME_HOLO_LIGHT);
			} else {

				ProgresGetPhotos = new ProgressDialog(ListFolders.this.c);
			}

			ProgresGetPhotos.setTitle(ListFolders.this.c
					.getString(R.string.esperar));
			ProgresGetPhotos.setCancelable(false);
			ProgresGetPhotos.setMessage(ListFolders.this.c
					.getString(R.string.buscant));
			ProgresGetPhotos.show();
		}

		@Override
		protected String doInBackground(Context... params) {
			// A NullPointerException from either scan stops scanning and still reports completion,
			// keeping whatever was grouped so far.
			try {

				if (isImageEnabled) {

					getImagenes();
				}

				if (isVideoEnabled) {

					getVideos();
				}

			} catch (NullPointerException e1) {

			}
			return "completo";
		}

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(String result) {

			try {
				// Dismiss can throw once the window is gone; the exception is ignored so the
				// result handling still runs.
				ProgresGetPhotos.dismiss();
			} catch (Exception e) {

			}

			// dirs is null once onDestroy has run, so a scan that finishes after the screen is
			// gone shows nothing.
			if (dirs != null && dirs.size() > 0) {

				treureLlistat();

				// Minimums are checked only for kiosk sessions, since SmartPrinter sessions leave
				// sessio null.
				if (!isSmartPrinter) {

					boolean errorMin = false;

					// The device has too few images to ever reach the minimum, e.g. minimum 10
					// with 6 found. A non-cancelable dialog appears whose only button ends the
					// session.
					if (isImageEnabled && qttImages < sessio.getMinImages()) {

						errorMin = true;

						AlertDialog.Builder adb;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

							adb = new AlertDialog.Builder(c,
									android.app.AlertDialog.THEME_HOLO_LIGHT);
						} else {
							adb = new AlertDialog.Builder(c);
						}

						adb.setCancelable(false);
						adb.setMessage(c
								.getString(R.string.kioskupdate_nominimages));
						adb.setPositiveButton(
								c.getString(R.string.kioskupdate_closesession)
										.toLowerCase(Locale.getDefault()),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
										cerrarSession = new EndSessionTask();

										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

											cerrarSession
													.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															new Context[] { c });

										} else {
											cerrarSession
													.execute(new Context[] { c });
										}

									}
								});

						adb.show();
					}

					// The video check runs only when the image check passed, so at most one such
					// dialog appears.
					if (!errorMin) {
						if (isVideoEnabled
								&& qttVideos < sessio.getMinVideos()) {

							AlertDialog.Builder adb;

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

								adb = new AlertDialog.Builder(c,
										android.app.AlertDialog.THEME_HOLO_LIGHT);
							} else {
								adb = new AlertDialog.Builder(c);
							}

							adb.setCancelable(false);
							adb.setMessage(c
									.getString(R.string.kioskupdate_nomvideos));
							adb.setPositiveButton(
									c.getString(
											R.string.kioskupdate_closesession)
											.toLowerCase(Locale.getDefault()),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											cerrarSession = new EndSessionTask();
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

												cerrarSession
														.executeOnExecutor(
																AsyncTask.THREAD_POOL_EXECUTOR,
																new Context[] { c });

											} else {
												cerrarSession
														.execute(new Context[] { c });
											}

										}
									});
							adb.show();
						}
					}
				}

			} else if (dirs != null) {
				// No folder at all, which also covers SmartPrinter with no images: the same forced
				// close with the no-images message.
				AlertDialog.Builder adb;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adb = new AlertDialog.Builder(c,
							android.app.AlertDialog.THEME_HOLO_LIGHT);
				} else {
					adb = new AlertDialog.Builder(c);
				}

				adb.setCancelable(false);
				adb.setMessage(c.getString(R.string.kioskupdate_nominimages));
				adb.setPositiveButton(c.getString(
						R.string.kioskupdate_closesession).toLowerCase(
						Locale.getDefault()),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								cerrarSession = new EndSessionTask();

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

									cerrarSession
											.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													new Context[] { c });

								} else {
									cerrarSession.execute(new Context[] { c });
								}

							}
						});

				adb.show();
			}
		}
	}

	/**
	 * Closes the session. onPreExecute stops CheckWifiTask by clearing isActive and setting
	 * canceledCheckWifi, so the poller cannot redirect at the same time. doInBackground calls
	 * endSession. onPostExecute disconnects Wi-Fi, clears the session flags and returns to
	 * MainActivity whether or not the gateway call succeeded.
	 */
	private class EndSessionTask extends AsyncTask<Context, String, Integer> {

		ProgressDialog progresEndSession;

		@Override
		@SuppressLint("InlinedApi")
		protected void onPreExecute() {
			super.onPreExecute();

			Log.v("EndSession", "onPreExecute");

			ListFolders.this.isActive = false;
			ListFolders.this.canceledCheckWifi = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progresEndSession = new ProgressDialog(ListFolders.this.c,
						android.app.AlertDialog.THEME_HOLO_LIGHT);
			} else {
				progresEndSession = new ProgressDialog(ListFolders.this.c);
			}

			progresEndSession.setTitle(ListFolders.this.c
					.getString(R.string.esperar));
			progresEndSession.setCancelable(false);
			progresEndSession.setMessage(ListFolders.this.c
					.getString(R.string.kioskupdate_cerrando_sesion));
			progresEndSession.show();

		}

		@Override
		protected Integer doInBackground(Context... contexts) {
			Log.v("EndSession", "doInBackground");
			endSession();

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.v("EndSession", "onPostExecute");
			SharedPreferences.Editor ed;

			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.disconnect();

			try {
				progresEndSession.dismiss();
			} catch (Exception e) {
				Log.v("EndSession", "onPostExecute exception e="
						+ e.getMessage());
			}

			// These two keys are cleared even when endSession failed; only a successful endSession
			// also removes the stored session JSON.
			ed = prefs.edit();
			ed.putBoolean("sesionIniciada", false);
			ed.putString("idPhoto", "");
			ed.commit();

			Intent intent = new Intent(ListFolders.this, MainActivity.class);
			intent.putExtra("firstTime", false);
			intent.putExtra("isSmartPrinter", isSmartPrinter);
			startActivity(intent);
			ListFolders.this.finish();

		}

	}
	
	/**
	 * Asks the gateway for this session's status and maps the reply to a code. 0 means confirmed,
	 * 1 id not valid, 2 any other text, 3 not confirmed or a reply it cannot split, 4 an
	 * IOException. Reads sessio, so only kiosk sessions may call it.
	 */
	private int GetSessionStatus() {

		BufferedReader in = null;

		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://"
						+ gateway
						+ ":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/GetSessionStatus?sessionId="
						+ sessio.getId()));
			} catch (URISyntaxException e1) {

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

			// Takes the text between the first '>' and the next '<'. Example:
			// "<string>sessionconfirmed</string>" splits into "<string" and
			// "sessionconfirmed</string"; the second part's text before '<' is "sessionconfirmed".
			String[] tagParts = sb.toString().split(">");

			if (tagParts.length > 1) {

				String[] statusParts = tagParts[1].split("<");

				if (statusParts.length > 0) {

					Log.v("Sessio", "ListFolders Sessio =" + statusParts[0]);

					// "sessionnonconfirmed" does not contain "sessionconfirmed", so it reaches its
					// own branch and yields 3.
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
				return 3;
			}
			return 3;

		} catch (IOException ex) {

			Log.v("Sessio", "IOException exception return 4 ");
			return 4;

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
	 * Session watchdog for kiosk sessions. Once a second it calls GetSessionStatus and keeps
	 * looping whatever the status. It stops only when the gateway cannot be reached (code 4), the
	 * activity is no longer active, or EndSessionTask cancels it.
	 */
	private class CheckWifiTask extends AsyncTask<Context, String, Integer> {

		@Override
		@SuppressLint("InlinedApi")
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(Context... contexts) {

			try {
				// Polls the session status until the gateway can no longer be reached
				while (ListFolders.this.isActive) {
					
					if(canceledCheckWifi){
						
						break;
					}

					try {
						// Waits before each poll, so the first check comes one second after start.
						Thread.sleep(1000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}

					int status = GetSessionStatus();

					if (status == 4) {

						break;
					}

				}

			} catch (Exception e) {

				// Any other exception while polling also ends the loop and falls through to
				// onPostExecute, just as an unreachable gateway does.
				Log.v("ProvesWifi", "Exception wifi e= " + e.getMessage());
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			
			// Only a loop that ended by itself while the screen is still live ends the session
			// here: the stored session is cleared and MainActivity started. After EndSessionTask
			// or onDestroy, the flags block this.
			if(ListFolders.this.isActive && !canceledCheckWifi){
				
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("sesionIniciada", false);
				ed.putString("idPhoto", "");
				ed.putString("Sessio", "");
				ed.commit();
				
				Intent intent = new Intent(ListFolders.this, MainActivity.class);
				intent.putExtra("firstTime", false);
				intent.putExtra("isSmartPrinter", isSmartPrinter);
				startActivity(intent);
				ListFolders.this.finish();
			}
		}
	}
}

/*
 * Runs the start screen of a client that opens a session with an HTTP service on port 8733 of the
 * current Wi-Fi gateway. Tapping the start area runs StartSessionTask, which calls
 * initComunication up to twice. Each call parses the XML reply into one of two session types and
 * stores it as JSON in shared preferences. checkStatesOfSession or
 * checkStatesOfSessionSmartPrinter then opens ListFolders, asks for confirmation, or shows an
 * error and ends the session. Confirmation is polled on a Timer thread (MyTimerTask,
 * GetSessionStatus), whose results reach the UI through handler. When the connection fails,
 * CameraTestActivity is opened, and onActivityResult either retries with the gateway it returns or
 * points the user to Wi-Fi settings; a session left in preferences by an earlier run is cancelled
 * in the next onCreate.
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
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;
import com.brilazo.extraclass.CirclePageIndicator;
import com.brilazo.kiosklibrary.Sesion;
import com.brilazo.pack.Session;
import com.brilazo.parsers.HandlerSessionParser;
import com.brilazo.parsers.HandlerSessionParser2;
import com.brilazo.qr.CameraTestActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MainActivity extends Activity {

    /**
     * Read from the launching intent's extras; when true, onCreate wipes the stored session flags.
     * A launch that has extras but no firstTime key reads false here.
     */
    private boolean firstTime = true;
    /**
     * Each cancel or end request creates a new task, because an AsyncTask instance can be executed
     * only once.
     */
    CancelSessionTask cancelarSession;
    EndSessionTask cerrarSession;

    StartSessionTask startSession;
    /**
     * Written by initComunication on a background thread and read in
     * StartSessionTask.onPostExecute, which AsyncTask runs after doInBackground has finished. The
     * confirmation branches of checkStatesOfSession also test it.
     */
    private boolean error = false;

    /**
     * Counts the attempts made by the current StartSessionTask; onPreExecute resets it to 0 and
     * its loop stops at 2.
     */
    int qttIntents=0;

    /**
     * Set by initComunication from the server reply. It chooses the parser, the session field and
     * the state check, and is passed on to ListFolders.
     */
    boolean isSmartPrinter=false;

    GetSessionStatusTask sessionStatus;

    /************** Tutorial **************/
    ViewPager mPager;

    ImagePagerAdapter myAdapter;

    CirclePageIndicator mIndicator;
    /************** FI Tutorial **************/


    private SharedPreferences prefs;
    // DATOS DE COMUNICACION PARA EL SMARTPRINTER
    private String gateway;
    /**
     * Filled by HandlerSessionParser2 when isSmartPrinter is true, while sessio holds the other
     * kind. Each attempt refreshes only the one that matches the reply.
     */
    private Sesion sessionSmartPrinter;
    private Session sessio;
    /**Necesario Para GoogleAnalytics**/
    GoogleAnalyticsTracker tracker;
    /**
     * Holds this activity, used as the Context for dialogs and as the argument passed to every
     * task.
     */
    private Context c;

    /**Logica Popup**/
    AlertDialog myDialog;


    /**
     * Created while the activity is constructed on the main thread, so its messages run there.
     * MyTimerTask uses it to hand status codes from the Timer thread to the UI. The int under
     * "info" is 0, 1 or 2; GetSessionStatus's 3 is never sent.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            int response = msg.getData().getInt("info");

            switch(response)
            {
                case 0://TIRAR ENDAVANT
                    // Each case acts only while the confirmation dialog is still showing, so a
                    // message that arrives after it was dismissed changes nothing.
                    if (myDialog.isShowing())
                    {
                        // Confirmed: mark the session as started under its id before moving on to
                        // ListFolders.
                        Editor editor = prefs.edit();
                        editor.putBoolean("sesionIniciada", true);
                        editor.putString("idPhoto", sessio.getId());
                        editor.commit();
                        prefs.edit().putBoolean("errorWifi", false).commit();
                        myDialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, ListFolders.class);
                        intent.putExtra("isSmartPrinter", isSmartPrinter);
                        startActivity(intent);
                        // finish removes this screen, so going back from ListFolders does not
                        // return to it.
                        finish();
                    }
                    break;

                // The server reports the id as not valid: clear the flags, tell the user, and
                // cancel the session on the server once they press OK.
                case 1://CANCEL SESSION
                    if (myDialog.isShowing()) {
                        Editor editor = prefs.edit();
                        editor.putBoolean("sesionIniciada", false);
                        editor.putString("idPhoto", "");
                        editor.commit();
                        myDialog.dismiss();
                        AlertDialog.Builder adb;
                        // The two-argument builder with THEME_HOLO_LIGHT needs Honeycomb, which is
                        // why every dialog in this class checks the version.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
                        else
                            adb = new AlertDialog.Builder(c);
                        adb.setCancelable(false);
                        adb.setMessage(c.getString(R.string.sesioncancelinserver));
                        adb.setPositiveButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A new CancelSessionTask is made on every click because a task
                                // cannot be executed twice.
                                cancelarSession = new CancelSessionTask();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    cancelarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
                                else
                                    cancelarSession.execute(c);

                            }
                        });
                        adb.show();
                    }
                    break;

                // Any other reply text gets the same clean-up and cancel as case 1, but with the
                // sending-error message.
                case 2://RESET SESSION
                    if (myDialog.isShowing()) {
                        Editor editor = prefs.edit();
                        editor.putBoolean("sesionIniciada", false);
                        editor.putString("idPhoto", "");
                        editor.commit();
                        myDialog.dismiss();
                        AlertDialog.Builder adb;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
                        else
                            adb = new AlertDialog.Builder(c);
                        adb.setCancelable(false);
                        adb.setMessage(c.getString(R.string.errorenviando));
                        adb.setPositiveButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelarSession = new CancelSessionTask();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    cancelarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
                                else
                                    cancelarSession.execute(c);

                            }
                        });
                        adb.show();
                    }

                    break;

            }
        }



    };
    private boolean isTutorialVisible = false;
    RelativeLayout relTutorial;
    RelativeLayout relEmpezar;
    RelativeLayout relTotal;
    RelativeLayout relPopupAjustes;

    Button btn_tiendas;
    Typeface tipografia;
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainv2);
        // The screen stays on until onDestroy calls stopKeepingScreenOn.
        keepScreenOn();

        c = this;

        relTotal = (RelativeLayout)findViewById(R.id.reltotal);
		// This file holds all persistent state of the flow: sesionIniciada, idPhoto, gateway,
		// Sessio, errorWifi, Tutorial, appVisible, forceAjustes and goingFromAjustes.
		prefs = getSharedPreferences("MisPreferenciasKiosk", MODE_PRIVATE);

        // If getInstance or trackPageView throws a RuntimeException, the catch starts a tracker
        // session with a dispatch period of 10 and retries the page view.
        try {
            tracker = GoogleAnalyticsTracker.getInstance();
            tracker.trackPageView("KioskPrints - Principal");
        }
        catch (RuntimeException e) {
            tracker = GoogleAnalyticsTracker.getInstance();
            tracker.startNewSession("UA-00000000-0", 10, this);
            tracker.trackPageView("KioskPrints - Principal");
        }
        System.gc();

        // One typeface is shared by the title, the stores button and the settings popup.
        tipografia = Typeface.createFromAsset(getAssets(), "fonts/quicksand_Bold.otf");

        relTutorial = (RelativeLayout)findViewById(R.id.reltutorial);
        relEmpezar = (RelativeLayout)findViewById(R.id.relempezar);
        TextView titEmpezar = (TextView)findViewById(R.id.titempezar);
        titEmpezar.setTypeface(tipografia);

        // Applies only to French locales, matched as a substring of Locale.toString() such as
        // fr_FR, and shrinks the title by 4 sp. Example: 60 px at scaledDensity 2.0 is 30 sp, so
        // the title becomes 26 sp; setTextSize(float) takes sp.
        if (Locale.getDefault().toString().contains("fr")){
            Log.v("Empezar", "TextSize= "+ titEmpezar.getTextSize());
            float sizeText = titEmpezar.getTextSize();

            float sizeSp=pixelsToSp(c,sizeText);
            Log.v("Empezar", "sizeSp= "+ sizeSp);

            sizeSp-=4;


            titEmpezar.setTextSize(sizeSp);
            Log.v("Empezar", "TextSize= "+ titEmpezar.getTextSize());
        }
        // getBoolean returns false for a missing key, so extras without firstTime turn it off,
        // while no extras at all keep the default of true.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            firstTime = extras.getBoolean("firstTime");
        }
        // A fresh launch forgets any session that was marked as started.
        if(firstTime){
            Editor editor = prefs.edit();
            editor.putBoolean("sesionIniciada", false);
            editor.putString("idPhoto", "");
            editor.commit();
        }

        // This local shadows the field. Its value is stored as it is, and the field is then read
        // back from preferences, so the field ends up with whatever was just stored; the built-in
        // default is used only when nothing is stored under gateway.
        String gateway = comprovarGateway();
        Log.v("Gateway", "Gateway= "+gateway);
        if (gateway == null || TextUtils.isEmpty(gateway)){
            this.gateway = "192.168.1.1";
        }
        Editor editor = prefs.edit();
        editor.putString("gateway", gateway);
        editor.commit();
        this.gateway = prefs.getString("gateway", "192.168.1.1");

        // Tapping the start area begins the session handshake.
        relEmpezar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                comprovarNumero();
            }
        });

        myAdapter = new ImagePagerAdapter();

        mPager = (ViewPager)findViewById(R.id.pager_principal);
        mPager.setAdapter(myAdapter);


        // The indicator is bound to the same pager, and the page-change listener is registered on
        // the indicator.
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        /** Listener al Canviar de pagina ViewPager**/
        mIndicator.setOnPageChangeListener(new OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Index 4 is the finish page, the last of the adapter's five pages. Reaching it closes
            // the tutorial and rewinds the pager to page 0 for the next time.
            public void onPageSelected(int pos) {
                if (pos==4){
                    isTutorialVisible = false;
                    relTutorial.setVisibility(View.GONE);
                    mPager.setCurrentItem(0);
                }
            }

        });

        ImageView btn_info = (ImageView)findViewById(R.id.info);
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard stops repeated taps from resetting the pager while the tutorial is
                // already open.
                if (!isTutorialVisible){
                    isTutorialVisible = true;
                    mPager.setCurrentItem(0);
                    relTutorial.setVisibility(View.VISIBLE);
                }
            }
        });
        // The Tutorial key defaults to true, so the tutorial opens by itself only on the first
        // run; the key is then stored as false.
        if (prefs.getBoolean("Tutorial", true)) {
            prefs.edit().putBoolean("Tutorial",false).commit();
            isTutorialVisible = true;
            mPager.setCurrentItem(0);
            relTutorial.setVisibility(View.VISIBLE);
        }
        // A non-empty Sessio JSON means a session from an earlier run was never cleared. It is
        // deserialized and cancelled on the server, and CancelSessionTask then clears the stored
        // keys. Any parse or runtime error is swallowed and startup continues.
        try{
		Gson gson = new Gson();
		String json = prefs.getString("Sessio", "");
        if (!(json == null || TextUtils.isEmpty(json))){
            sessio = gson.fromJson(json, Session.class);

            if (sessio!=null) {
                cancelarSession = new CancelSessionTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    cancelarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
                else
                    cancelarSession.execute(c);
            }
        }
        }catch (Exception e){}
        // The stores button is set to open Fragment_EncontrarTienda with request code 200 and then
        // hidden. Any exception during this setup is ignored.
        try {
            btn_tiendas = (Button) findViewById(R.id.btn_tiendas);
            btn_tiendas.setTypeface(tipografia);
            btn_tiendas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, Fragment_EncontrarTienda.class);
                    startActivityForResult(intent, 200);
                }
            });
            btn_tiendas.setVisibility(View.GONE);
            } catch (Exception e) {}
    }
    /**
     * Divides pixels by scaledDensity; for example, 45 px at 1.5 gives 30 sp.
     */
    public float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }
    @SuppressLint("NewApi")
    private void comprovarNumero() {
        Log.v("Sessio","comprovarNumero");

        startSession = new StartSessionTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            startSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
        else
            startSession.execute(c);
    }

    /**
     * Opens the session in the background while a non-cancelable progress dialog blocks the
     * screen, then routes the outcome on the UI thread.
     */
    private class StartSessionTask extends AsyncTask<Context, String, Integer>
    {

        ProgressDialog progresStartSession;
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Clears the result of any earlier run so that onPostExecute sees only this run's
            // outcome.
            error = false;
            qttIntents = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                progresStartSession = new ProgressDialog(c, AlertDialog.THEME_HOLO_LIGHT);
            else
                progresStartSession = new ProgressDialog(c);
            progresStartSession.setTitle(c.getString(R.string.esperar));
            progresStartSession.setCancelable(false);
            progresStartSession.setMessage(c.getString(R.string.startsession));
            progresStartSession.show();
        }

        @Override
        protected Integer doInBackground(Context... contexts) {

            // At most two attempts to start the session
            boolean error=true;
            while(error){
                qttIntents++;
                error = initComunication();
                if (qttIntents==2){
                    break;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The return value is unused; the results travel through fields.
            return 0;
        }
        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Integer result){
            Log.v("Sessio", "onPostExecute");
            progresStartSession.dismiss();

            // Success needs no error and a parsed session of the chosen kind. Otherwise the user
            // is sent to CameraTestActivity with request code 20, and onActivityResult handles its
            // result.
            if (!isSmartPrinter) {
                if (!error && sessio != null) {
                    Log.v("Sessio", "!error&&sessio!=null");
                    checkStatesOfSession();
                } else {
                    Intent intent = new Intent(MainActivity.this, CameraTestActivity.class);
                    startActivityForResult(intent, 20);
                }
            }
            else{
                if (!error && sessionSmartPrinter != null) {
                    Log.v("Sessio","!error&&sessionSmartPrinter!=null");
                    checkStatesOfSessionSmartPrinter();
                } else {
                Intent intent = new Intent(MainActivity.this, CameraTestActivity.class);
                startActivityForResult(intent, 20);
            }

            }
        }
    }

    /**
     * Makes one StartSession request to the gateway and stores the parsed session. Returns true on
     * any failure and leaves the field error with the same value.
     */
    private boolean initComunication(){
        error=false;
        int qttComprovar=0;
        while(comprovarGateway().compareTo("0.0.0.0")==0){
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

            qttComprovar++;
            if(qttComprovar==2){
                break;
            }
        }
        gateway = comprovarGateway();
        Log.v("Sessio", "initComunication gateway= "+gateway);
        // Saved so that endSession, which reads the gateway from preferences, targets the same
        // host.
        prefs.edit().putString("gateway", gateway).commit();
        HandlerSessionParser sessionParser = null;
        HandlerSessionParser2 sessionParserSmartPrinter = null;
        try {

            // Only this request sets timeouts: 25 s to connect and 20 s per read. The status, end
            // and cancel requests use the client defaults.
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 25000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpGet request = new HttpGet();
            try {
                request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/StartSession"));
            } catch (URISyntaxException e) {
                error = true;
            }
            // BasicResponseHandler returns the body as text and throws HttpResponseException, an
            // IOException, for status codes of 300 and above, so those replies end in the
            // IOException branch.
            ResponseHandler<String> res = new BasicResponseHandler();
            String response = client.execute(request, res);
            Log.v("Sessio", "response= "+response);

            // The reply type is found by a plain substring test on the whole body, before any
            // parsing.
            if (response.contains("SmartPrinter")) {
                isSmartPrinter = true;
                Log.v("Sessio","Sessio contains SmartPrinter");
            }
            else {
                Log.v("Sessio","Sessio no contains SmartPrinter");
                isSmartPrinter = false;
            }

            if (!isSmartPrinter) {
                // Each branch builds a new SAX reader with external entities turned off; if the
                // parser rejects a feature, parsing goes ahead without it.
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // No external entities from the response
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {}
                sessionParser = new HandlerSessionParser();
                xr.setContentHandler(sessionParser);

                // The body is already a Java string, so it is fed in as a character stream, and
                // the encoding setting does not change how it is decoded.
                InputSource inputSource = new InputSource();
                inputSource.setEncoding("UTF-8");
                inputSource.setCharacterStream(new StringReader(response));
                xr.parse(inputSource);
            }
            else{
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // No external entities from the response
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {}
                sessionParserSmartPrinter = new HandlerSessionParser2();
                xr.setContentHandler(sessionParserSmartPrinter);

                InputSource inputSource = new InputSource();
                inputSource.setEncoding("UTF-8");
                inputSource.setCharacterStream(new StringReader(response));
                xr.parse(inputSource);
            }

        } catch (org.apache.http.conn.ConnectTimeoutException e) {
            Log.v("Sessio", "ConnectTimeoutException");
            error = true;
        } catch (IOException e) {
            // Other I/O failures, HTTP error statuses among them, wait 2000 ms before reporting
            // failure, on top of the pause in StartSessionTask.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            Log.v("Sessio", "IOException "+e.getMessage());
            error = true;
        } catch (ParserConfigurationException e) {
            Log.v("Sessio", "ParserConfigurationException"+e.getMessage());
            error = true;
        } catch (SAXException e) {
            Log.v("Sessio", "SAXException"+e.getMessage());
            error = true;
        }
        Log.v("Sessio", "Sessio error= " +error);
        // On success the parsed session is kept in a field and saved as JSON under Sessio;
        // onCreate finds it there later if nothing clears it.
        if (!isSmartPrinter){
            Log.v("Sessio", "!isSmartPrinter" );
            if (!error){
                sessio = sessionParser.getSession();

                sessio.setLastVersion(sessionParser.isLastVersion());

                Log.v("Sessio", "Sessio !error= "+sessio );

                Log.v("Sessio", "is LastVersion= "+sessionParser.isLastVersion() );

                if (sessio!=null){
                    Gson gson = new Gson();
                    String json = gson.toJson(sessio);
                    Editor editor = prefs.edit();
                    editor.putString("Sessio", json);
                    editor.commit();
                }
            }
        }
        else{
            if (!error){
                Log.v("Sessio", "sessionSmartPrinter" );
                sessionSmartPrinter = sessionParserSmartPrinter.getSession();
                // The session records which gateway it was opened on.
                sessionSmartPrinter.setGateway(gateway);

                if (sessionSmartPrinter!=null){
                    Log.v("Sessio", "sessionSmartPrinter!=null" );
                    Gson gson = new Gson();
                    String json = gson.toJson(sessionSmartPrinter);
                    Editor editor = prefs.edit();
                    editor.putString("Sessio", json);
                    editor.commit();

                }
                else Log.v("Sessio", "sessionSmartPrinter is null" );
            }
        }
        return error;
    }
    @SuppressLint("NewApi")
    private void checkStatesOfSession()
    {
        Log.v("Sessio", "checkStatesOfSession");
        Log.v("Sessio", "sessio!=null");
        Log.v("Sessio", "sessio.needConfirmed() = "+sessio.needConfirmed());
        Log.v("Sessio", "idphoto = "+ sessio.getId());
        Log.v("Sessio", "sessio.getId() = "+ sessio.getId());
        Log.v("Sessio", "sessio.getTypeOfMachine() = "+ sessio.getTypeOfMachine());
        Editor editor = prefs.edit();
        editor.putBoolean("sesionIniciada", true);
        editor.putString("idPhoto", sessio.getId());
        editor.commit();

        // If the machine type equals the same text that sets isSmartPrinter in initComunication,
        // it is refused here with the Wi-Fi error and the session is ended.
        if (sessio.getTypeOfMachine()!=null && sessio.getTypeOfMachine().compareTo("SmartPrinter")==0)
        {
            AlertDialog.Builder adb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
            else
                adb = new AlertDialog.Builder(c);
            adb.setCancelable(false);
            adb.setMessage(c.getString(R.string.kiosk_tarexpansion_errorwifi));
            adb.setNegativeButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cerrarSession = new EndSessionTask();
                    // Plain execute, so on Honeycomb and later this task runs on the serial
                    // executor.
                    cerrarSession.execute(c);
                }
            });
            adb.show();

        }
        else {
            // For the status sessionalreadyinitiated, the user is told and the session is ended
            // once they press OK.
            if(sessio.getStatus().compareTo("sessionalreadyinitiated")==0)
            {
                Log.v("Sessio", "sessionalreadyinitiated");
                AlertDialog.Builder adb;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
                else
                    adb = new AlertDialog.Builder(c);
                adb.setCancelable(false);
                adb.setMessage(c.getString(R.string.sesioniniciada));
                adb.setNegativeButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cerrarSession = new EndSessionTask();
                        cerrarSession.execute(c);
                    }
                });
                adb.show();
            }
            else if (!TextUtils.isEmpty(sessio.getId())&& !error&&sessio.needConfirmed())
            {
                Log.v("Sessio", "sessio.needConfirmed()");
                // The dialog shows the last four characters of the id for the user to match; for
                // example, id ABCD1234 shows 1234.
                String idSession = sessio.getId().substring(sessio.getId().length()-4,sessio.getId().length());
                // Polling starts before myDialog exists. This works because handler's messages run
                // on the main thread only after this method returns, and the first poll is 1000 ms
                // away.
                sessionStatus= new GetSessionStatusTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    sessionStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
                else
                    sessionStatus.execute(c);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    myDialog = new AlertDialog.Builder(this).create();
                else
                    myDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();


                myDialog.setCancelable(false);
                myDialog.setMessage(c.getString(R.string.kioskupdate_confirmsession)+" "
                        + idSession +"\n"+c.getString(R.string.kioskupdate_confirmsessionmessage));
                myDialog.show();

                // The dialog's message TextView exists only after show(), so its text size is set
                // afterwards.
                myDialog.getWindow().getAttributes();
                TextView messages=(TextView) myDialog.findViewById(android.R.id.message);
                messages.setTextSize(20);

            }
            else if (!TextUtils.isEmpty(sessio.getId())&& !error&&!sessio.needConfirmed())
            {
                // No confirmation is needed, so the flow goes straight to ListFolders.
                prefs.edit().putBoolean("errorWifi", false).commit();
                Intent intent = new Intent(MainActivity.this, ListFolders.class);
                intent.putExtra("isSmartPrinter", isSmartPrinter);
                startActivity(intent);
                finish();
            }
            else
            {
                // An empty id or an earlier error shows the sending error and ends the session.
                Log.v("Sessio", "cap de les anteriors");
                AlertDialog.Builder adb;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
                else
                    adb = new AlertDialog.Builder(c);
                adb.setCancelable(false);
                adb.setMessage(c.getString(R.string.errorenviando));
                adb.setPositiveButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cerrarSession = new EndSessionTask();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            cerrarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
                        else
                            cerrarSession.execute(c);

                    }
                });
                adb.show();
            }
        }
    }
    @SuppressLint("NewApi")
    private void checkStatesOfSessionSmartPrinter()
    {
        Editor editor = prefs.edit();
        editor.putBoolean("sesionIniciada", true);
        editor.putString("idPhoto", sessionSmartPrinter.getId());
        editor.commit();
        // A busy status shows the status error, and the session is ended on OK.
        if (sessionSmartPrinter.getStatus().compareTo("busy")==0)
        {
            Log.v("Sessio", "busy");
            try {
                AlertDialog.Builder adb;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
                else
                    adb = new AlertDialog.Builder(c);
                adb.setCancelable(false);
                adb.setMessage(c.getString(R.string.kiosk_tarexpansion_error_status));
                adb.setPositiveButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cerrarSession = new EndSessionTask();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            cerrarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
                        else
                            cerrarSession.execute(c);

                    }
                });
                adb.show();
            } catch (Exception e) {}
        }
        else if (sessionSmartPrinter.getSystemStatus()!=0&&sessionSmartPrinter.getSystemStatus()!=50)
        {
            // System status 0 and 50 are accepted. Any other value, for example 30, shows the
            // system-status error and ends the session.
            Log.v("Sessio", "getSystemStatus error");
            try {
                AlertDialog.Builder adb;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
                else
                    adb = new AlertDialog.Builder(c);
                adb.setCancelable(false);
                adb.setMessage(c.getString(R.string.kiosk_tarexpansion_error_systemstatus));
                adb.setPositiveButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cerrarSession = new EndSessionTask();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            cerrarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
                        else
                            cerrarSession.execute(c);

                    }
                });
                adb.show();
            } catch (Exception e) {}

        }
        else if(sessionSmartPrinter.needConfirmed())
        {
            Log.v("Sessio", "sessionSmartPrinter.needConfirmed()");
            // No polling is started on this path; the dialog only shows the confirmation id.
            String idSession = sessionSmartPrinter.getIdConfirmation();
                AlertDialog.Builder adb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
            else
                adb = new AlertDialog.Builder(c);

            adb.setCancelable(false);
            adb.setMessage("Se necessita confirmacion= " + idSession);
            // Accepting only closes the dialog, which leaves this screen with the session marked
            // as started.
            adb.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
             });

            // Cancelling ends the session on the server.
            adb.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cerrarSession = new EndSessionTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        cerrarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
                    else
                        cerrarSession.execute(c);

                }
            });
            adb.show();

        }
        else
        {
            Log.v("Sessio", "tot correcte");

            // Clears errorWifi before opening ListFolders, as the confirmed path in handler does.
            prefs.edit().putBoolean("errorWifi", false).commit();
            Intent intent = new Intent(MainActivity.this, ListFolders.class);
            intent.putExtra("isSmartPrinter", isSmartPrinter);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Only schedules MyTimerTask on a new Timer and returns at once; the polling runs on the
     * Timer's own thread, not on the AsyncTask's.
     */
    private class GetSessionStatusTask extends AsyncTask<Context, String, Integer>
    {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Context... contexts) {
            // Both are kept in fields so that the timer task can cancel itself and the timer.
            myTask = new MyTimerTask();
            myTimer = new Timer();
            myTimer.schedule(myTask,1000,3000);

            return 0;
        }
        @Override
        protected void onPostExecute(Integer result){

        }
    }

    MyTimerTask myTask;
    Timer myTimer;
    /**
     * Runs on the Timer thread, first after 1000 ms and then every 3000 ms. It cancels itself and
     * its timer on the first result other than 3, so network failures keep it polling. The UI work
     * goes through handler because this thread must not touch views.
     */
    public class MyTimerTask extends TimerTask
    {

        @Override
        public void run() {
            int valor = GetSessionStatus();
            if(valor!=3){
                Message messageToThread = new Message();
                Bundle messageData = new Bundle();
                messageData.putInt("info", valor);
                messageToThread.setData(messageData);
                handler.sendMessage(messageToThread);
                // Calling cancel from inside run lets the current run finish and stops every later
                // one.
                myTask.cancel();
                myTimer.cancel();
            }
        }
    }

    /**
     * Asks the server for the status of sessio's id and maps the text of the first element:
     * sessionconfirmed gives 0, sessionidnonvalid gives 1, sessionnonconfirmed gives 3 and
     * anything else gives 2. An I/O failure or a body without '>' also gives 3, so MyTimerTask
     * keeps polling.
     */
    private int GetSessionStatus(){

        BufferedReader in = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            try {
                request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/GetSessionStatus?sessionId="+sessio.getId()));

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

            // Only the text between the first '>' and the next '<' is examined, i.e. the text of
            // the first element. For "<string>sessionconfirmed</string>" tagParts[1] is
            // "sessionconfirmed</string", so statusParts[0] is "sessionconfirmed".
            String [] tagParts = sb.toString().split(">");
            // For an empty element such as <string></string>, statusParts[0] is the empty string,
            // which matches nothing and returns 2.
            if(tagParts.length>1){
                String [] statusParts = tagParts[1].split("<");
                if(statusParts.length>0){
                    Log.v("Sessio", "Sessio ="+statusParts[0] );
                    // sessionconfirmed is not a substring of sessionnonconfirmed, so the order of
                    // these tests cannot mix the two up.
                    if(statusParts[0].contains("sessionconfirmed")){
                        return 0;
                    }
                    else if(statusParts[0].contains("sessionidnonvalid")){
                        return 1;
                    }
                    else if(statusParts[0].contains("sessionnonconfirmed")){
                        return 3;
                    }
                    else{
                        return 2;
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return 3;
    }

    private  String comprovarGateway(){
        WifiManager wifiManager= (WifiManager) getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        Log.v("Gateway", "comprovarGateway Gateway = " + FormatIP(dhcpInfo.gateway));
        return FormatIP(dhcpInfo.gateway);
    }

    /**
     * Formatter.formatIpAddress reads the int low byte first, which is how DhcpInfo stores
     * addresses.
     */
    public String FormatIP(int IpAddress) {
        return Formatter.formatIpAddress(IpAddress);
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
        // appVisible is set on every resume; if errorWifi is set, the start area is made visible
        // again.
        Editor editor = prefs.edit();
        editor.putBoolean("appVisible", true);
        editor.commit();


        if(prefs.getBoolean("errorWifi", false)){
            relEmpezar.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back clears the session flags and closes the screen without any server call. Every key,
        // back or not, is reported as handled, so default key handling never runs here.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Editor editor = prefs.edit();
            editor.putBoolean("sesionIniciada", false);
            editor.putString("idPhoto", "");
            editor.commit();
            finish();
        }
        return true;
    }
    /**
     * Ends the session named by the gateway and idPhoto in preferences, not by the fields. The
     * reply body is read and discarded, and only an IOException counts as failure. The keys are
     * cleared here only on success, but EndSessionTask clears them afterwards in any case.
     */
    private void endSession(){
        BufferedReader in = null;
        boolean error = false;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            try {
                request.setURI(new URI("http://"+prefs.getString("gateway", "")+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/EndSession?sessionId="+prefs.getString("idPhoto", "")));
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

                }
            }
        }
        if (!error){
            Editor editor = prefs.edit();
            editor.putBoolean("sesionIniciada", false);
            editor.putString("idPhoto", "");
            editor.commit();
        }
    }
    /**
     * Cancels the session using sessio's id and the gateway field. The reply is read and ignored
     * and any I/O failure is swallowed, so the caller cannot tell whether it worked.
     */
    private void cancelSession(){
        BufferedReader in = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            try {
                request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/CancelSession?sessionId="+sessio.getId()));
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

    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("Mitsubishi", "onActivityResult");
        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                boolean conected = extras.getBoolean("Conected", false);
                if (conected){

                    gateway= extras.getString("Gateway");
                    Editor editor = prefs.edit();
                    editor.putString("gateway", gateway);
                    editor.commit();
                    Log.v("Gateway", "Gateway rebut= "+gateway);
                    comprovarNumero();
                    Log.v("Mitsubishi", "return correcte S'ha conectat");
                }
                else{
                    showPopupIrAAjustes();
                    Log.v("Mitsubishi", "return correcte  No S'ha conectat");
                }
            }
        }
        else if (resultCode == RESULT_CANCELED && requestCode == 20) {
            // Cancelled from request 20: with Ajustes set, forceAjustes is stored and Wi-Fi
            // settings open with code 30. Without extras or without Ajustes, the popup is shown.
            // Cancelled results from other request codes are ignored.
            Bundle extras = data.getExtras();
            if (extras != null) {
                boolean gotoajustes = extras.getBoolean("Ajustes", false);
                if (gotoajustes){
                    Editor editor = prefs.edit();
                    editor.putBoolean("forceAjustes", true);
                    editor.commit();
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 30);
                }
                else
                    showPopupIrAAjustes();
            }
            else
                showPopupIrAAjustes();

        }

    }

    /**
     * Adds a full-screen popup to the root layout. relTotal is passed only for layout parameters;
     * the view is added at the end, and only its button removes it. Each call adds a new popup.
     */
    private void showPopupIrAAjustes() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        relPopupAjustes = (RelativeLayout) inflater.inflate(R.layout.fragment_shareactivity_principal_popupgotoajustes, relTotal, false);

        TextView textAlert = (TextView) relPopupAjustes.findViewById(R.id.textpopup);
        textAlert.setTypeface(tipografia);

        TextView texterrorgran = (TextView) relPopupAjustes.findViewById(R.id.texterrorgran);
        texterrorgran.setTypeface(tipografia);

        Button btn_iraajustes = (Button) relPopupAjustes.findViewById(R.id.btn_iraajustes);
        btn_iraajustes.setTypeface(tipografia);

        btn_iraajustes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editor editor = prefs.edit();
                // The flag is stored before the app leaves for Wi-Fi settings with request code
                // 30.
                editor.putBoolean("goingFromAjustes", true);
                editor.commit();

                relTotal.removeView(relPopupAjustes);
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 30);
            }
        });


        relTotal.addView(relPopupAjustes);
    }
    /**
    * Class to cancel the session
    */
    private class CancelSessionTask extends AsyncTask<Context, String, Integer>
    {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Context... contexts) {

            // Runs the blocking cancel request off the UI thread.
            cancelSession();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result){

            // Clears the keys and the stored Sessio JSON whether or not the server call worked, so
            // onCreate will not cancel this session again.
            Editor editor = prefs.edit();
            editor.putBoolean("sesionIniciada", false);
            editor.putString("idPhoto", "");
            editor.putString("Sessio", "");
            editor.commit();
            sessio = null;

        }
    }
    /**
     * Class to close the session
     */
    private class EndSessionTask extends AsyncTask<Context, String, Integer>
    {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Context... contexts) {

            endSession();

            return 0;
        }
        @Override
        protected void onPostExecute(Integer result){

            // Clears the started flags whatever endSession's result. Unlike CancelSessionTask it
            // keeps the Sessio JSON, so the next onCreate sends a cancel for that session.
            Editor editor = prefs.edit();
            editor.putBoolean("sesionIniciada", false);
            editor.putString("idPhoto", "");
            editor.commit();
        }
    }
//    ******************** Control Pantalla OFF *****************
    public void keepScreenOn() {
        // FLAG_KEEP_SCREEN_ON keeps the display on only while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /*---------------------------------------------------------------------*/
    /**********Adaptador Viewpager del tutorial********/
    private class ImagePagerAdapter  extends PagerAdapter  {


        private LayoutInflater inflater;

        ImagePagerAdapter() {
            // Uses the activity's inflater, so the pages are inflated with the activity's theme.
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            // Four image pages plus the finish page; onPageSelected relies on the finish page
            // being index 4.
            return 5;
        }

        @Override
        public Object instantiateItem(View view, int position) {
            View imageLayout = null;
            if (position<4){
                imageLayout = inflater.inflate(R.layout.tutorial_genericpage, null);
                ImageView foto= (ImageView)imageLayout.findViewById(R.id.image);
                switch (position){
                    case 0:
                        foto.setImageResource(R.drawable.tutorial1);
                        break;
                    case 1:
                        foto.setImageResource(R.drawable.tutorial2);
                        break;
                    case 2:
                        foto.setImageResource(R.drawable.tutorial3);
                        break;
                    case 3:
                        foto.setImageResource(R.drawable.tutorial4);
                        break;
                }
                // Tapping any image page closes the tutorial and rewinds the pager.
                foto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isTutorialVisible = false;
                        relTutorial.setVisibility(View.GONE);
                        mPager.setCurrentItem(0);
                    }
                });
            }
            else if (position==4){
                imageLayout = inflater.inflate(R.layout.tutorial_finishpage, null);
            }




            ((ViewPager) view).addView(imageLayout, 0);

            // The page view itself is the key object, which isViewFromObject compares with equals.
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No state is saved, so the pager starts again without restoring its pages.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

    }
}

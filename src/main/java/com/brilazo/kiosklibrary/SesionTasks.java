/*
 * Runs a kiosk session over HTTP against a service on port 8733 of the Wi-Fi DHCP gateway host,
 * and hands file transfers to SenderFiles. initSesion starts StartSessionTask, which finds the
 * gateway, calls StartSession up to twice and parses the XML reply into sessio. Depending on the
 * reply it reports success, starts a Timer that polls the status until the session is no longer
 * unconfirmed, or ends the session. Polled codes go through the Handler, which calls the callbacks
 * and cancels the session on failure. All tasks share sessio, gateway, c and the flags; start
 * results go to InitSesionCallback, while end, cancel and lost-link results go to
 * SesionStatesCallback.
 */
package com.brilazo.kiosklibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.brilazo.parsers.HandlerSessionParser2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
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

public class SesionTasks implements Serializable {
	private static final long serialVersionUID = 3L;

	/**
	 * Set by initComunication on any failed attempt and read in StartSessionTask.onPostExecute to
	 * choose between the error branch and the session branches.
	 */
	private boolean errorConnection = false;
	/**
	 * Stop flag for CheckWifiTask, checked after each one-second sleep; when set it also
	 * suppresses the error 7 report.
	 */
	private boolean endCheckingStatus = false;
	private boolean isMother=false;
	/**
	 * Current session; null before a start succeeds and again after an end or cancel task
	 * finishes, which makes the public end, cancel and check calls report error 6.
	 */
	public Sesion sessio;
	StartSessionTask startSession;
	EndSessionTask cerrarSession;
	CancelSessionTask cancelarSession;
	CheckWifiTask checkWifiSession;
	GetSessionStatusTask sessionStatus;
	/**
	 * Context from the last public entry call; comprovarGateway needs it to reach WifiManager, so
	 * initSesion must run before any gateway lookup.
	 */
	Context c;
	InitSesionCallback callBackSession;
	/**
	 * Attempt counter for StartSession, reset in onPreExecute so each initSesion gets its own two
	 * attempts.
	 */
	int qttIntents =0;
	private onListenerSesionChange onChangeSession;
	/**
	 * Dotted IPv4 address of the gateway; when empty, tasks copy it back from the stored session.
	 */
	String gateway = "";
	/**
	 * True when the raw StartSession reply contains "SmartPrinter"; here it is only logged.
	 */
	private boolean isSmartPrinter = false;
	
	SesionStatesCallback statesSession;
	
	public SesionTasks(){}
	
	public interface onListenerSesionChange{
		void onChangeSesion(Sesion sessio);
	};
	
	public void setOnListenerChangeSesion(onListenerSesionChange listener){
		this.onChangeSession = listener;
	}
	
	public void setOnListenerCallback(InitSesionCallback listener){
		this.callBackSession = listener;
	}
	
	public void setOnListenerCallbackStates(SesionStatesCallback listener){
		this.statesSession = listener;
	}
	
	/**
	 * On Honeycomb and later, the thread-pool executor lets this task run alongside other
	 * AsyncTasks instead of waiting in the serial queue.
	 */
	@SuppressLint("NewApi")
	public void initSesion(Context context, SesionStatesCallback callbackStates, InitSesionCallback callbackSession){
		c = context;
		sessio = null;
		callBackSession = callbackSession;
		statesSession = callbackStates;
		startSession = new StartSessionTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 				
			startSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });
		else startSession.execute(c);
	}
		
	/**
	 * With no session or no context, the failure goes to the init callback as error 6, not to the
	 * states callback that a running end task would use.
	 */
	@SuppressLint("NewApi")
	public void endSession(Context context){
		c = context;
		if(sessio!=null && c!=null){
			cerrarSession = new EndSessionTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 				
				cerrarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });
			else cerrarSession.execute(c);
		}else{
			if(callBackSession !=null)callBackSession.sesionCallback(null,false, false, new ErrorSesion(6,StringsClass.kiosk_library_session_error6));
		}
	}
	
	@SuppressLint("NewApi")
	public void cancelSession(Context context){	
		c = context;
		if(sessio!=null && c!=null){
			cancelarSession = new CancelSessionTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 				
				cancelarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });
			else cancelarSession.execute(c);
		}else{
			 if(callBackSession !=null)callBackSession.sesionCallback(null,false, false, new ErrorSesion(6,StringsClass.kiosk_library_session_error6));
		}
	}
	
	/**
	 * Clears the stop flag before each run, so a stop requested in an earlier check does not end
	 * the new loop at once.
	 */
	@SuppressLint("NewApi")
	public void checkSesionStatus(Context context){	
		c = context;
		if(sessio!=null && c!=null){
			endCheckingStatus = false;
			checkWifiSession = new CheckWifiTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 				
				checkWifiSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });
			else checkWifiSession.execute(c);
		}else{
			 if(callBackSession !=null)callBackSession.sesionCallback(null,false, false, new ErrorSesion(6,StringsClass.kiosk_library_session_error6));
		}
	}
	
	public Sesion getSession(){		
		return sessio;
	}
	
	public void setSession(Sesion sessio){
		this.sessio = sessio;
	}
	
	
	public SenderFiles getSenderFiles(){		
		return enviadorFiles;
	}
	
	
	/**
	 * Only raises the flag; the loop sees it within about one second and exits without reporting a
	 * lost connection.
	 */
	public void endCheckingSesionStatus(){		
		endCheckingStatus = true;
	}
	
	///////////// START SESSION
	private class StartSessionTask extends AsyncTask<Context, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();						
			// Clears the result of any earlier start so onPostExecute sees only this run's
			// outcome.
			errorConnection = false;
			sessio=null;
			qttIntents = 0;
		}
		
		/**
		 * Makes at most two attempts. If the first fails, the loop sleeps 2 s, tries again, and
		 * then breaks whatever the result. A first-try success still sleeps 2 s before the loop
		 * ends, because the break only fires when the counter is 2.
		 */
		@Override
		protected Integer doInBackground(Context...  contexts) {
			boolean error = true;
			while(error){
				qttIntents++;
				error = initComunication();
				if(qttIntents==2)break;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Integer result) {
			Log.v("Sessio", "onPostExecute");
			// Branches in order: status "sessionalreadyinitiated" ends the stale session and
			// reports error 1; an id plus needConfirmed reports a pending session and starts
			// polling; an id without confirmation reports it as confirmed; an empty id reports
			// error 0 and ends the session.
			if(!errorConnection && sessio!=null){
				if(!TextUtils.isEmpty(sessio.getId()) && sessio.getStatus().compareTo("sessionalreadyinitiated")==0){
					cerrarSession = new EndSessionTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 				
						cerrarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });
					else cerrarSession.execute(c);
					
					// Error 1 is reported immediately, without waiting for the EndSessionTask
					// started above.
					if(callBackSession!=null)callBackSession.sesionCallback(null,false, false, new ErrorSesion(1,StringsClass.kiosk_library_session_error1));
				}
				else if(!TextUtils.isEmpty(sessio.getId()) && sessio.needConfirmed()){	
					Log.v("Sessio", "sessio.needConfirmed() isSmartPrinter="+isSmartPrinter);
					// The third argument false marks the session as not yet confirmed; the Handler
					// later calls back with true or with an error.
					if(callBackSession!=null)callBackSession.sesionCallback(sessio,true, false, null);						
					sessionStatus = new GetSessionStatusTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 				
						sessionStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });
					else sessionStatus.execute(c);	
				
				}else if(!TextUtils.isEmpty(sessio.getId()) && !sessio.needConfirmed()){
					if(callBackSession!=null)callBackSession.sesionCallback(sessio,true, true, null);					
				} else{
					if(callBackSession!=null)callBackSession.sesionCallback(null,false, false, new ErrorSesion(0,StringsClass.kiosk_library_session_error0));
					cerrarSession = new EndSessionTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 				
						cerrarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });
					else cerrarSession.execute(c);
				}
			}else {
				if(callBackSession!=null)callBackSession.sesionCallback(null,false, false, new ErrorSesion(0,StringsClass.kiosk_library_session_error0));					
			 }			
		}
	}


	
	private class GetSessionStatusTask extends AsyncTask<Context, String, Integer> {

		@Override
		protected void onPreExecute() {
			Log.v("Sessio", "GetSessionStatusTask task");
			super.onPreExecute();					
		}
		
		@Override
		protected Integer doInBackground(Context...  contexts) {									
			// Only schedules a Timer: the first poll comes after 1 s and then every 3 s on the
			// Timer's own thread, so doInBackground returns at once.
			myTask = new MyTimerTask();  
	        myTimer = new Timer();
	        myTimer.schedule(myTask, 1000, 3000);				
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {			
		}
	}
	
	private class CheckWifiTask extends AsyncTask<Context, String, Integer> {

		@SuppressLint("InlinedApi")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Recovers the gateway from the session when the field is empty, so the status URL
			// below has a host.
			if(TextUtils.isEmpty(gateway) && sessio!=null)
				gateway = sessio.getGateway();			
		}
		
			
		@Override
		protected Integer doInBackground(Context...  contexts) {
			try{
				// Loops while GetSessionStatusWifi returns anything but 4, which it returns only
				// on IOException, so the loop ends when the server stops answering or when the
				// stop flag is set.
				do{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(endCheckingStatus){
						break;
					}
				}while(GetSessionStatusWifi()!=4);
			}catch(Exception e){
				// Any other exception also ends the loop, and it leads to error 7 unless a stop
				// was requested.
				Log.v("ProvesWifi", "Exception wifi e= "+e.getMessage());
			}				
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {		
			// Reached both on a requested stop and on a lost link; only the latter produces error
			// 7.
			if(statesSession!=null && !endCheckingStatus)
				statesSession.sesionState(false, false, new ErrorSesion(7,StringsClass.kiosk_library_session_error7));
		}
	}	
	
	public class MyTimerTask extends TimerTask {

		   public void run() {
			   
			 // Code 3 means still unconfirmed, or that the request or parse failed, so polling
			 // continues; any other code is handed to the Handler and the timer is cancelled.
			 int status =  GetSessionStatus();
			
			 if(status !=3){	             
	             Message messageToThread = new Message();
				 Bundle messageData = new Bundle();
				 messageData.putInt("info", status);
				 messageToThread.setData(messageData);
				 // Callbacks go through the Handler so that they run on its looper thread rather
				 // than on the Timer thread.
				 handler.sendMessage(messageToThread);
	             myTask.cancel();
	             myTimer.cancel();
	         }
		   }

	}
	MyTimerTask myTask;
	Timer myTimer;
	
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			// Codes: 0 confirmed gives success with both flags true; 1 invalid id gives error 2;
			// 2, any other status text, gives error 3; anything else gives error 0. Every failure
			// also starts a CancelSessionTask.
			int response = msg.getData().getInt("info");
			switch (response){
			case 0: 
				if(callBackSession!=null)callBackSession.sesionCallback(sessio, true, true, null);
				myTask.cancel();
				break;
			case 1: 
				if(callBackSession!=null)callBackSession.sesionCallback(null,false, false, new ErrorSesion(2,StringsClass.kiosk_library_session_error2));
				myTask.cancel();
				cancelarSession = new CancelSessionTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 				
					cancelarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });
				else cancelarSession.execute(c);
				break;
			case 2: 
				if(callBackSession!=null)callBackSession.sesionCallback(null,false, false, new ErrorSesion(3,StringsClass.kiosk_library_session_error3));
				myTask.cancel();
				cancelarSession = new CancelSessionTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 				
					cancelarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });
				else cancelarSession.execute(c);
				break;			
			default:
				if(callBackSession!=null)callBackSession.sesionCallback(null, false, false, new ErrorSesion(0,StringsClass.kiosk_library_session_error0));
				myTask.cancel();
				cancelarSession = new CancelSessionTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 				
					cancelarSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { c });
				else cancelarSession.execute(c);
				break;
			}
		}
	};
	
	
	/////////// AUXILIAR FUNCTIONS
	
	
	private boolean initComunication(){				
		int qttComprovar=0;
		errorConnection = false;
					
		while(comprovarGateway().compareTo("0.0.0.0")==0){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			qttComprovar++;
			if(qttComprovar==2)break;
		}
		gateway = comprovarGateway();
		Log.v("Sessio", "initComunication gateway= "+gateway);
				
		HandlerSessionParser2 sessionParser = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
		    // The connect timeout is 25 s and the read timeout is 20 s; DefaultHttpClient would
		    // otherwise use its own defaults.
		    int timeoutConnection = 25000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    int timeoutSocket = 20000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    HttpClient client = new DefaultHttpClient(httpParameters);
		    HttpGet request = new HttpGet();
		    
			try {			
				request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/StartSession"));
			} catch (URISyntaxException e) {
				errorConnection = true;
			}
			
			ResponseHandler<String> res = new BasicResponseHandler();
		    // BasicResponseHandler returns the body as a string and throws HttpResponseException,
		    // an IOException, for status 300 and above, so HTTP errors take the IOException branch
		    // with its 2 s pause.
		    String response = client.execute(request, res);
			Log.v("OrderNumber", "initComunication response= "+response);
			
			if(response.contains("SmartPrinter")){
				isSmartPrinter = true;
				Log.v("Sessio", "Sessio contains SmartPrinter");
			}else{
				Log.v("Sessio", "Sessio no contains SmartPrinter");
				isSmartPrinter = false;
			}
								
			SAXParserFactory spf = SAXParserFactory.newInstance();
		
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();

			// The SAX handler builds the Sesion while the reply string is parsed; getSession is
			// read only after a clean parse.
			sessionParser = new HandlerSessionParser2();
			xr.setContentHandler(sessionParser);
			
			InputSource inputSource = new InputSource();
			inputSource.setEncoding("UTF-8");
			inputSource.setCharacterStream(new StringReader(response));			
			xr.parse(inputSource);			
		} 
		catch(ConnectTimeoutException e ){
			Log.v("Sessio", "ConnectTimeoutException");
			errorConnection = true;
		}catch (IOException e) {  
		    try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Log.v("Sessio", "IOException "+e.getMessage());
			errorConnection = true;
		}catch(ParserConfigurationException e){	
			Log.v("Sessio", "ParserConfigurationException"+e.getMessage());
			errorConnection = true;
		}catch(SAXException e){	
			Log.v("Sessio", "SAXException"+e.getMessage());
			errorConnection = true;
		} catch (Exception e) {
			Log.v("Sessio", "ParserConfigurationException"+e.getMessage());
			errorConnection = true;
		}
		
		Log.v("Sessio", "Sessio error= "+errorConnection);
		// Only on success is the parsed session stored and stamped with the gateway, so later
		// tasks can rebuild the URL from it.
		if(!errorConnection){
			sessio = sessionParser.getSession();
			sessio.setGateway(gateway);
			Log.v("Sessio", "Sessio !error= "+sessio);
		}
		return errorConnection;
	}
	


	/**
	 * Returns 0 for "sessionconfirmed", 1 for "sessionidnonvalid", 3 for "sessionnonconfirmed" and
	 * 2 for any other text. It also returns 3 on IOException or when the body has no '>' piece,
	 * which keeps the timer polling.
	 */
	private int GetSessionStatus(){
		if(TextUtils.isEmpty(gateway) && sessio!=null)
			gateway = sessio.getGateway();
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/GetSessionStatus?sessionId="+sessio.getId()));
			} catch (URISyntaxException e1) {}
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line;
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String page = sb.toString();
			Log.v("OrderNumber", "GetSessionStatus response= "+page);
			// the status text sits between the first '>' and the following '<'
			String[] tagParts = page.split(">");
			if(tagParts.length>1){
				String [] statusParts = tagParts[1].split("<");
				if(statusParts.length>0){	
					Log.v("Sessio", "Sessio ="+statusParts[0]);
					// Example: body "<string>sessionconfirmed</string>" splits on '>' into
					// "<string", "sessionconfirmed</string", ...; the second piece split on '<'
					// gives "sessionconfirmed", so the result is 0. "sessionnonconfirmed" does not
					// contain "sessionconfirmed", so it falls through to 3.
					return statusParts[0].contains("sessionconfirmed")? 0 : 
						statusParts[0].contains("sessionidnonvalid")? 1 : statusParts[0].contains("sessionnonconfirmed")? 3: 2;					
				}
			}						
		}	
		catch(IOException e){			
		}
		
		finally{
			if (in != null) {
				try {
					in.close();						
				} catch (IOException e) {}
			}
		}
		return 3;
	}
	
	private class EndSessionTask extends AsyncTask<Context, String, Integer> {
		boolean errorEndTask = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			if(TextUtils.isEmpty(gateway) && sessio!=null)
				gateway = sessio.getGateway();			
		}

		
		@Override
		protected Integer doInBackground(Context...  contexts) {
			errorEndTask = endSession();			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The session is dropped whether or not the server call worked; failure reports error
			// 5, success reports sesionState(false, true, null).
			sessio = null;
			if(statesSession!=null){				
					if(errorEndTask)statesSession.sesionState(false, false, new ErrorSesion(5,StringsClass.kiosk_library_session_error5));
					else statesSession.sesionState(false, true, null);					
			}
		}
	}
	
	/**
	 * Returns true on an IOException from the request or from closing the reader; the body is only
	 * logged, and its content does not affect the result.
	 */
	private boolean endSession(){	
		BufferedReader in=null;
		boolean error = false;
		try{
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/EndSession?sessionId="+sessio.getId()));
			} catch (URISyntaxException e1) {}
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line;
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
			  sb.append(line + NL);
			}
			in.close();
			String page = sb.toString();
			Log.v("OrderNumber", "endSession page= "+page);
		} 
		catch(IOException e){
			error = true;
		}
		finally{
			if (in != null) {
				  try {
				    in.close();						
				  } catch (IOException e) {
				    error = true;
				  }
				}
		}
		return error;
	}
	
	private class CancelSessionTask extends AsyncTask<Context, String, Integer> {
		boolean errorCancelTask = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
		}

		
		@Override
		protected Integer doInBackground(Context... params) {
			// Unlike EndSessionTask, the gateway is recovered on the background thread just before
			// the request.
			if(TextUtils.isEmpty(gateway) && sessio!=null)
				gateway = sessio.getGateway();
			errorCancelTask = cancelSession();				
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Drops the session either way; failure reports error 4, success reports
			// sesionState(true, false, null).
			sessio = null;
			if(statesSession!=null){				
				if(errorCancelTask)statesSession.sesionState(false, false, new ErrorSesion(4,StringsClass.kiosk_library_session_error4));
				else statesSession.sesionState(true, false, null);
			}
		}
	}
	
	private boolean cancelSession(){	
		BufferedReader in = null;
		boolean errorCancel = false;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/CancelSession?sessionId="+sessio.getId()));
			} catch (URISyntaxException e1) {
				// A malformed URI skips the request and counts as a failed cancel.
				errorCancel = true;
			}
			if(!errorCancel){
				HttpResponse response = client.execute(request);
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line;
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();		
			}
		} 
		catch(IOException e){
			errorCancel = true;
		}
		finally{
			if (in != null) {
				  try {
				    in.close();						
				  } catch (IOException e) {}
				}
		}
		return errorCancel;
	}
	
	private String comprovarGateway(){
		WifiManager wifiManager= (WifiManager) c.getSystemService(Context.WIFI_SERVICE);  		    
		DhcpInfo dhcpInfo= wifiManager.getDhcpInfo();
		Log.v("Gateway","comprovarGateway Gateway = "+FormatIP(dhcpInfo.gateway));
		return FormatIP(dhcpInfo.gateway); 
	}


	private String FormatIP(int IpAddress){
		return Formatter.formatIpAddress(IpAddress);
	}  
	
	/**
	 * Same request and parse as GetSessionStatus, except that an IOException returns 4, the only
	 * code CheckWifiTask treats as a lost connection.
	 */
	private int GetSessionStatusWifi(){
		
		Log.v("Sessio", "GetSessionStatusWifi");
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://"+gateway+":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/GetSessionStatus?sessionId="+sessio.getId()));
			} catch (URISyntaxException e1) {}
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line;
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			String page = sb.toString();
			// the status text sits between the first '>' and the following '<'
			String[] tagParts = page.split(">");
			if(tagParts.length>1){
				String [] statusParts = tagParts[1].split("<");
				if(statusParts.length>0){	
					Log.v("Sessio", "Sessio ="+statusParts[0]);
					return statusParts[0].contains("sessionconfirmed")? 0 :
						statusParts[0].contains("sessionidnonvalid")? 1 : statusParts[0].contains("sessionnonconfirmed")? 3: 2;					
				}
			}						
		}	
		catch(IOException e){	
			Log.v("Sessio", "IOException exception return 4 ");
			return 4;
		}
		finally{
			if (in != null) {
				try {
					in.close();						
				} catch (IOException e) {}
			}
		}
		return 3;
	}
	
	
	/* TRANSFERENCIA DE ARCHIVOS */

	
	SenderFiles enviadorFiles = new SenderFiles(); 
	
	
	public SenderFiles initSenderFiles(Context c, ArrayList<String> listFilesPath, String fileType, boolean isMother){
		this.isMother = isMother;
		// Each call replaces the sender with a fresh one bound to the current session, so call it
		// after a session exists and before startTransferFiles.
		enviadorFiles = new SenderFiles();
		enviadorFiles.init(c,listFilesPath,fileType,sessio, isMother);
		enviadorFiles.setOnListenerUpdateSesion(new SenderFiles.onListenerUpdateSesion(){
			@Override
			public void onUpdateSesion(Sesion sessio) {
				// Keeps this object's session in step with the session updated by the sender, then
				// passes it on to the change listener.
				SesionTasks.this.sessio = sessio;
				if(onChangeSession!=null)onChangeSession.onChangeSesion(SesionTasks.this.sessio);
			}		
		});
		return enviadorFiles;
	}


	/**
	 * These delegate to the sender from the last initSenderFiles call, or to the default instance
	 * created with this object if none was made.
	 */
	public void startTransferFiles(){
		enviadorFiles.startTransferFiles();		
	}

	public void cancelSendFiles(){
		enviadorFiles.cancelTransfer();		
	}
	
	public void setBufferTransferSize(int bufferSize){
		enviadorFiles.setBufferTransferSize(bufferSize);
	}
}

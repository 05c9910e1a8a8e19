package com.brilazo.kiosklibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.brilazo.parsers.HandlerStartSessionParser;
import net.iharder.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SenderFiles {

	private onListenerEndTransfer mEndTransferListener;
	private onListenerProgress mProgressListener;
	private onListenerFileNameSending mFileNameSendingListener;
	private onListenerUpdateSesion onUpdateSession;

	/** {@link Sesion} d'enviament */
	Sesion sesio;

	/** Llista amb els paths dels fitxers que volem enviar */
	ArrayList<String> listPathFiles;

	/** El type de fitxer que estem enviant */
	private String fileType = "";

	private String idSesion = "";
	private String gateway = "";

	/** Llista amb els noms dels fitxers que volem enviar */
	ArrayList<String> listNoms = new ArrayList<String>();

	private Context context;

	/** Numero de la imatge actual que s'esta enviant */
	private int imgActual = 0;

	/** Controla si s'ha produit algun error */
	boolean errorGeneral = false;
	boolean sessionNonConfirmed = false;

	/** En envia un principi de tot, s'agafa el nom actualment */
	private String nomActual = "";
	/** En envia un principi de tot, s'agafa el path actualment */
	private String pathActual = "";

	private int bufferSize = 65536;


	/** Variable que controla el total de tamany de tots els fitxers que es volen enviar */
	private long sizeAllFiles = 0;
	/** Variable que controla el tamany dels fitxers que ja s'han enviat */
	private long sizeSendFiles = 0;
	/** Variable que controla el tamany del fitxer mes gran trobat fins el moment en la recerca */
	private long maxFileSizeSearch = 0;
	
	/** Variable que controla el tamany total del fitxer que s'esta enviant */
	private long tamanyTotal = 0;
	int paquets = 1;
	/** Variable que controla el paquet que s'esta enviant actualment */
	int paquetActual = 0;
	boolean mesPaquets = false;
	/** Variable per controlar despres de cada transferencia quin offset tenim fins el moment*/
	private int offset = 0;
	
	private boolean cancelado = false;

	public void setOnListenerUpdateSesion(onListenerUpdateSesion senderUpdate) {
		onUpdateSession = senderUpdate;
	}

	public void setOnListenerEndTransfer(onListenerEndTransfer sendEndTransfer) {
		mEndTransferListener = sendEndTransfer;
	}

	public void setOnListenerProgress(onListenerProgress sendProgress) {
		mProgressListener = sendProgress;
	}

	public void setOnListenerFileNameSending(onListenerFileNameSending sendFileNameSend) {
		mFileNameSendingListener = sendFileNameSend;
	}


	public interface onListenerUpdateSesion{

		/** Quan la sessió ha estat actualitzada en algun punt de l'enviament*/
		public void onUpdateSesion(Sesion session);

	}
	public interface onListenerEndTransfer{

		/** Listener per indicar que hem acabat d'enviar els fitxers. Es notifica en els casos d'error o en els casos que tot hagi anat be*/
		public void onEndTransfer(Sesion session, ErrorSesion error);

	}

	public interface onListenerProgress{

		/** El listener per controlar el progres d'enviament*/
		public void onProgress(int progress);
	}

	public interface onListenerFileNameSending{

		/** El listener per controlar el name actual que s'esta enviant*/
		public void onFileNameSending(String name);
	}

	/**
	 * Constructor principal de SenderFiles
	 * @param context El context amb el que s'executa l'enviament
	 * @param listFilesPath La llista passada per referencia dels path dels fitxers que anem a enviar
	 * @param fileType El type de fitxer que enviem
	 * @param sesio La sessio actual a la que pertanyen aquesta llista de fitxers
	 */
	public SenderFiles(Context context, ArrayList<String> listFilesPath, String fileType, Sesion sesio){

		this.context = context;
		Log.v("LibraryKiosk", "EnviadorFiles");
		Log.v("LibraryKiosk", "idSession=" + idSesion);
		this.sesio = sesio;
		this.idSesion = sesio.getId();
		this.gateway = sesio.getGateway();
		this.listPathFiles = listFilesPath;
		this.fileType = fileType;

		if (listPathFiles != null && listPathFiles.size() > 0){

			for (String pathFile : listPathFiles) {

				listNoms.add(Uri.parse(pathFile).getLastPathSegment().toString());

				File tempFile = new File(pathFile);
				if (tempFile.exists()){
					Log.v("LibraryKiosk", "sizeNewFile= " + tempFile.length());
					sizeAllFiles += tempFile.length();

					if (maxFileSizeSearch < tempFile.length())
						maxFileSizeSearch = tempFile.length();
				}
			}
		}
		Log.v("LibraryKiosk", "sizeAllFiles= " + sizeAllFiles);
	}

	public SenderFiles(){
		
	}
	
	public void cancelTransfer(){
		cancelado = true;
		try{
			if (sendFiles != null){
				sendFiles.onCancelled();
			}
		}catch (Exception e){}
	}
	
	public void init(Context context, ArrayList<String> listFilesPath, String fileType, 
			Sesion sesio, boolean isMother){

		this.context = context;
		this.isMother = isMother;
		this.sesio = sesio;
		this.idSesion = sesio.getId();
		this.gateway = sesio.getGateway();
		this.listPathFiles = listFilesPath;
		this.fileType = fileType;

		if (listPathFiles != null && listPathFiles.size() > 0){

			for (String pathFile:listPathFiles){

				listNoms.add(Uri.parse(pathFile).getLastPathSegment().toString());

				File tempFile = new File(pathFile);
				if (tempFile.exists()){
					Log.v("LibraryKiosk", "sizeNewFile= " + tempFile.length());
					sizeAllFiles += tempFile.length();

					if (maxFileSizeSearch < tempFile.length())
						maxFileSizeSearch = tempFile.length();
				}
			}
		}
		Log.v("LibraryKiosk", "sizeAllFiles= " + sizeAllFiles);
	}

	SendFilesTask sendFiles;
	@SuppressLint("NewApi")
	public void startTransferFiles(){
		//VERIFICAR QUE LES IMATGES SIGUIN CORRECTES
		int errorStarTransfer = checkFiles();
		
		if (errorStarTransfer<0){
			sendFiles = new SendFilesTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				sendFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);

			else
				sendFiles.execute(context);
		}
		else{
			if (mEndTransferListener != null){
				switch (errorStarTransfer){
				case 0:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(0, 
							StringsClass.kiosk_library_checkfiles_error0));
					break;
				case 1:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(1, 
							StringsClass.kiosk_library_checkfiles_error1));
					break;
				case 2:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(2, 
							StringsClass.kiosk_library_checkfiles_error2));
					break;
				case 3:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(3, 
							StringsClass.kiosk_library_checkfiles_error3));
					break;
				case 4:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(4, 
							StringsClass.kiosk_library_checkfiles_error4));
					break;
				}
			}
		}
	}

	/** Funció que comprovarà que tots els requisits estiguin bé abans de fer l'enviament
	 * 0 - Sessio null
	 * 1 -  No hi ha paths per enviar
	 * 2 - Hi ha qualsevol fitxer massa gran
	 * 3 - Hi ha demes paths de fitxers per ser enviats que el màxim permes
	 * 4 - El type de fitxer no esta habilitat
	 */
	private int checkFiles(){

		int error = -1;
		if (sesio != null){
			if (listPathFiles != null && listPathFiles.size() > 0){
				if (!sesio.checkTypeFileEnabled(fileType)){
					error = 4;
				}
				else{
					if (maxFileSizeSearch > sesio.getMaxFileSizeByType(fileType)){
						error = 2;
					}
					else{
						if (listPathFiles.size() > sesio.getQttMaxFilesForTransferByType(fileType))
							error = 3;
					}
				}
			}
			else{
				error = 1;
			}
		}
		else
			error = 0;

		return error;
	}

	private class SendFilesTask extends AsyncTask<Context, Boolean, Long> {

		/** Controla si hi ha hagut algun error en l'enviament o si tot ha anat be
		 * 0 - Error general en l'enviament
		 * 1 - La llista de paths es null
		 * 2 - La llista de paths es buida
		 * 3 - Error en iniciar la transferencia
		 * 4 - L'enviament s'ha cancelat
		 * 5 - Error quan es fa EndTransfer
		 * 6 - La sessio no esta confirmada
		 * */
		int error = -1;
		boolean errorEndTransfer = false;

		@Override
		protected void onPreExecute(){
			sessionNonConfirmed = false;
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(Context... arg0) {

			if ((listPathFiles != null)) {

				if (listPathFiles.size()>0){
					boolean errorInitTransfer = initTrasfer();
					
					if (!errorInitTransfer && !sessionNonConfirmed){
						for (int i=0;i<listPathFiles.size();i++){
							
							imgActual = i+1;
							if (errorGeneral){
								this.error = 0;
								break;
							}
							
							if (!cancelado && !isCancelled()) {
								enviarImagen(listPathFiles.get(i), listNoms.get(i));

								if (!errorGeneral && !cancelado){
									sesio.incrementFilesSend(fileType);
									if (onUpdateSession != null){
										onUpdateSession.onUpdateSesion(sesio);
									}

									if (mProgressListener != null){
										publishProgress(false);
									}
								}
								else{
									this.error = errorGeneral ? 0 : 4;
									break;
								}

							}
							else{
								this.error = 4;
								break;
							}
						}
					}else{
						this.error = 3;
						if (sessionNonConfirmed){
							this.error = 6;
						}
					}

					if (!errorGeneral){
						errorEndTransfer = this.error < 0 && endTransfer();

						if (errorEndTransfer){
							this.error = 5;
						}
					}else{
						this.error = 0;
					}
				}
				else{
					this.error = 2;
				}

			}
			else{
				this.error = 1;

			}
			
			return 0L;
		}
		
		@Override
		protected void onCancelled(){
			cancelado = true;
		}

		public void doProgress(boolean isNameFile) {
			this.publishProgress(isNameFile);
		}

		@Override
		protected void onProgressUpdate(Boolean... progress) {
			sendProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Long result) {

			Log.v("LibraryKiosk","SendFilesTask onPostExecute");

			if (error >= 0 && mEndTransferListener != null){
				Log.v("LibraryKiosk","error>0= " + error);
				switch (error){
				case 0:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(0, 
							StringsClass.kiosk_library_enviador_error0));
					break;
				case 1:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(1, 
							StringsClass.kiosk_library_enviador_error1));
					break;
				case 2:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(2, 
							StringsClass.kiosk_library_enviador_error2));
					break;
				case 3:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(3, 
							StringsClass.kiosk_library_enviador_error3));
					break;
				case 4:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(4, 
							StringsClass.kiosk_library_enviador_error4));
					break;
				case 5:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(5, 
							StringsClass.kiosk_library_enviador_error5));
					break;
				case 6:
					mEndTransferListener.onEndTransfer(sesio, new ErrorSesion(6, 
							StringsClass.kiosk_library_session_error2));
					break;
				}
				if (onUpdateSession != null){
					onUpdateSession.onUpdateSesion(sesio);
				}
			}
			else{
				//l'enviament ha acabat sense errors
				if (mEndTransferListener != null){
					mEndTransferListener.onEndTransfer(sesio, null);
				}
				if (onUpdateSession != null){
					onUpdateSession.onUpdateSesion(sesio);
				}
			}

		}
	}

	private boolean isMother=false;
	/** funció per controlar l'inici de la transferencia */
	private boolean initTrasfer(){

		boolean retorn = false;
		
		Log.v("OrderNumber", "initTrasfer isMother= " + isMother);

		HttpParams params = new BasicHttpParams();
		int timeoutConnection = 25000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost("http://" + gateway + 
				":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/StartTransfer");
		httppost.addHeader("Accept", "application/xml");
		httppost.addHeader("Content-Type", "application/xml");

		try {

			StringEntity se = new StringEntity(getXMLStart(), "UTF-8");
			se.setContentType("application/xml");
			httppost.setEntity(se);

			// Execute HTTP Post Request
			HttpResponse response =
					httpclient.execute(httppost);

			String responseBody = EntityUtils.toString(response.getEntity());
			Log.v("OrderNumber","responseBody= " + responseBody);

			if (responseBody.contains("sessionidnonvalid") || responseBody.contains("error") || responseBody.contains("sessionnonconfirmed")){
				if (responseBody.contains("sessionnonconfirmed")){
					sessionNonConfirmed = true;
				}
				return true;
			}

			if (!TextUtils.isEmpty(responseBody)){
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				HandlerStartSessionParser orderNumberParser = new HandlerStartSessionParser();
				xr.setContentHandler(orderNumberParser);
				InputSource inStream = new InputSource();
				inStream.setEncoding("UTF-8");
				inStream.setCharacterStream(new StringReader(responseBody));
				xr.parse(inStream);
				//Obtener el resultado
				try {

					String orderNumber = orderNumberParser.getOrderNumber();
					Log.v("OrderNumber","initTrasfer orderNumber= " + orderNumber);
					if (!TextUtils.isEmpty(orderNumber))
						sesio.setOrderNumber(orderNumber);

				} catch (Exception e) {}
				
			}
		} 
		catch (Exception e2) {
			Log.v("OrderNumber", "initTrasfer Exception= " + e2.getMessage());
			retorn = true;
		}

		
		return retorn;
	}

	/**
	 * Funció per compondre l'XML d'enviar per iniciar sesio
	 * @return String
	 */
	private String getXMLStart(){
		StringBuilder doc = new StringBuilder();

		doc.append("<StartTransfer xmlns=\"http://tempuri.org/\">");
		doc.append("<sessionId>" + idSesion + "</sessionId>");
		doc.append("<numberImages>" + listPathFiles.size() + "</numberImages>");
		doc.append("</StartTransfer>");

		Log.v("OrderNumber","getXMLStart sb.toString()= " + doc.toString());

		return doc.toString();
	}

	/** Funció que envia una imatge
	 * @param path Ruta de la imatge
	 * @param nom Nom de la imatge (per enviar-lo al webservice)*/
	private void enviarImagen(String path, String nom) {

		Log.v("Sessio","enviarImagen");
		nomActual = nom;
		pathActual = path;
		
		File file = new File(path);
		tamanyTotal = file.length();
		
		if (mFileNameSendingListener != null){
			sendFiles.doProgress(true);
		}
		
		Log.v("Sessio","tamanyTotal= " + tamanyTotal);
		Log.v("Sessio","bufferSize= " + bufferSize);
		
		if (tamanyTotal%bufferSize == 0){
			paquets=(int) (tamanyTotal/bufferSize);
		}
		else{
			paquets=(int) (tamanyTotal/bufferSize) + 1;
		}
		Log.v("Sessio","paquets= " + paquets);
		
		offset = 0;


		if (idSesion != null && !errorGeneral){
			for (int i=1;i<=paquets;i++){
				Log.v("Sessio","enviarImagen paquet= " + i);

				if (sendFiles.isCancelled() || cancelado || errorGeneral)
					return;

				//enviar varies paquets
				paquetActual=i;



				if (i<paquets){
					Log.v("Sessio","i<paquets= ");
					startTransfer(i, true, nom, tamanyTotal);
				}
				else{
					Log.v("Sessio","i is last paquet ");

					startTransfer(i, false, nom, tamanyTotal);
				}


				sendFiles.doProgress(false);
			}
		}
		else{
			cancelTransfer();
		}
	}

	/** Funció que envia un paquet amb la imatge
	 * @param numPaquet El numero de paquet que se esta enviat de 1 en 1 (p.e.: paquet 1, paquet 2, paquet 3, ...)
	 * @param mesPaquets Boolean que indica si s'enviaran mes paquets o ja es l'ultim
	 * @param nom Nom de la imatge (per enviar-lo al webservice)
	 * @param tamanyFile Tamany total del fitxer (en bytes)*/
	private void startTransfer(int numPaquet, boolean mesPaquets, String nom, long tamanyFile){
		Log.v("Sessio","startTransfer");
		try
		{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://" + gateway + 
					":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/TransferImage");
			httppost.addHeader("Accept", "application/xml");
			httppost.addHeader("Content-Type", "application/xml");

			StringEntity se;                    
			se = new StringEntity(getXML( numPaquet, mesPaquets, nom, tamanyFile), "UTF-8") {//deixa d'escriure el cos si s'ha produit un error general
				@Override
				public void writeTo(OutputStream outstream) throws IOException {
					super.writeTo(new CoutingOutputStream(outstream));
				}
			};
			se.setContentType("application/xml");
			httppost.setEntity(se);

			HttpResponse response = httpclient.execute(httppost);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			Log.v("OrderNumber","statusCode= " + statusCode);

			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();

			String page = sb.toString();

			Log.v("OrderNumber","startTransfer page= " + page);

			if (page.contains("sessionidnonvalid") || page.contains("error") || page.contains("sessionnonconfirmed")){
				errorGeneral = true;
			}

		}
		catch (OutOfMemoryError e) 
		{
			Log.v("OutOfMemoryError", "OutOfMemoryError exception= " + e.getMessage());
			errorGeneral = true;
		}
		catch (Exception e2) {
			errorGeneral = true;

		}
	}

	private class CoutingOutputStream extends FilterOutputStream{

		CoutingOutputStream(final OutputStream out) {
			super(out);
		}

		@Override
		public void write(int oneByte) throws IOException {
			if (!errorGeneral)
				out.write(oneByte);
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			if (!errorGeneral)
				out.write(buffer);

		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			if (!errorGeneral)
				out.write(buffer, offset, length);
		}
	}

	/** Funció per compondre l'XML d'enviar per enviar la imatge
	 * @param numPaquet El numero de paquet que se esta enviat de 1 en 1 (p.e.: paquet 1, paquet 2, paquet 3, ...)
	 * @param mesPaquets Boolean que indicara si s'enviaran mes paquets o ja es l'ultim paquet que s'envira
	 * @param nom Nom de la imatge (per enviar-lo al webservice)
	 * @param tamanyFile Tamany total del fitxer (en bytes)
	 * @return String*/
	private String getXML(int numPaquet, boolean mesPaquets, String nom, long tamanyFile){
		Log.v("Progress","getXML mesPaquets=" + mesPaquets);
		Log.v("Progress","offset=" + offset);
		byte[] byte_arr;
		String image_str = "";
		int tamano = 0;
		int bufferLeft = 0;
		if (mesPaquets){
			byte_arr = loadDataFromFile((bufferSize*(numPaquet-1)),bufferSize);
			
			image_str = Base64.encodeBytes(byte_arr,0,byte_arr.length);
			tamano=byte_arr.length;
		}
		else{

			//el que ens falta per arribar al tamany total de la imatge
			bufferLeft = (int)(tamanyFile-(offset));
			Log.v("Progress","bufferLeft=" + bufferLeft);
			byte_arr = loadDataFromFile((bufferSize*(numPaquet-1)),bufferLeft);
			image_str = Base64.encodeBytes(byte_arr);
			tamano=byte_arr.length;
		}

		Log.v("OrderNumber","image_str tamany= " + image_str.length());

		StringBuilder doc = new StringBuilder();

		doc.append("<TransferImage xmlns=\"http://tempuri.org/\">");
		doc.append("<sessionId>" + idSesion + "</sessionId>");
		doc.append("<filename>" + TextUtils.htmlEncode(nom) + "</filename>");
		doc.append("<imageNumber>" + imgActual + "</imageNumber>");
		doc.append("<bufferSize>" + tamano + "</bufferSize>");
		doc.append("<offset>" + offset + "</offset>");//PER colocar el byte donat en el array que ja hem fet
		doc.append("<totalSize>" + tamanyTotal + "</totalSize>");
		doc.append("<imageBuffer>" + image_str + "</imageBuffer>");
		doc.append("</TransferImage>");

		offset+=tamano;//es per anar incrementant el offset al array de bytes

		Log.v("Progress","getXML tamano=" + tamano);
		sizeSendFiles+=tamano;
		
		Log.v("OrderNumber","XmlSend=" + doc.toString());

		return doc.toString();
	}

	/**
	 * Funció que dona el nou tamany percentual
	 * @param sendFileName Si s'ha de notificar el nom del fitxer en comptes del progres
	 */
	private void sendProgress(boolean sendFileName){
		
		if (sendFileName){
			if (mFileNameSendingListener != null){
				mFileNameSendingListener.onFileNameSending(nomActual);
			}
		}
		else{
			Log.v("Progress","sizeSendFiles= " + sizeSendFiles);
			Log.v("Progress","sizeAllFiles= " + sizeAllFiles);
	
			int por = sizeAllFiles > 0 ? (int) ((sizeSendFiles * 100)/sizeAllFiles) : 100;
			Log.v("Progress","progress in enviador= " + por);
			if (mProgressListener != null){
				mProgressListener.onProgress(por);
			}
		}
	}

	/**
	 * Funció que indica si s´ha acabat l'enviament d'imatges per notificar el servidor que pot canviar l'estat
	 */
	private boolean endTransfer(){

		boolean errorEndTransfer = false;
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			try {
				request.setURI(new URI("http://" + gateway + 
						":8733/com.mee.kioskgifts.interfaces.wssource/SourceTransferManagerService/Web/EndTransfer" +
						"?sessionId=" + idSesion));
			} catch (URISyntaxException e) {
				errorEndTransfer = true;
			}
			if (!errorEndTransfer){
				HttpResponse response = client.execute(request);


				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));


				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();

				String page = sb.toString();

				Log.v("OrderNumber","endTransfer page= " + page);
			}
		} catch (IOException e) {
			errorEndTransfer = true;
		}
		finally{
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {}
			}
		}

		return errorEndTransfer;
	}

	/**
	 * @param bufferSize the bufferSize to set
	 */
	public void setBufferTransferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	private byte[] loadDataFromFile(int offset, int bufferSize) {
		byte[] buffer = null;
		try {

			RandomAccessFile fp = new RandomAccessFile(pathActual, "r");

			fp.seek(offset);
			buffer = new byte[bufferSize];
			fp.read(buffer, 0 , bufferSize);

			if(fp!= null)
				fp.close();

		} 
		catch (FileNotFoundException e) {}
		catch (IOException e) {}

		return buffer;
	}
}

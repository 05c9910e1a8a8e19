package com.brilazo.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.brilazo.kiosklibrary.FileType;
import com.brilazo.kiosklibrary.Sesion;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a Sesion from a SAX parse of a session response and collects the limits for each file
 * type into FileType objects. startDocument creates the Sesion, startElement and endElement toggle
 * one flag per element of interest, and characters writes the trimmed text into the Sesion or into
 * the current FileType depending on the raised flag, logging each value. Each FileType opened
 * inside FileTypes is filled in, then stored in a map keyed by its id when it closes. The map is
 * attached to the Sesion when FileTypes closes.
 */
public class HandlerSessionParser2 extends DefaultHandler {

	/**
	 * Session using throughout the parser process
	 */
	Sesion sessio;

	/** Booleans to know what we are parsing **/
	private boolean inIdSession = false;
	private boolean inConfirmSession = false;
	private boolean inFileTypesArray = false;
	private boolean inFileType = false;
	private boolean inIdFileType = false;
	private boolean inKeyType = false;
	private boolean inMaxFilesPerTransfer = false;
	private boolean inMaxFileSize = false;
	private boolean inMinFilesPerSession = false;
	private boolean inValue = false;
	private boolean inStatus = false;
	private boolean inTypeOfMachine = false;
	private boolean inPrintSizeID = false;
	private boolean inSystemStatus = false;
	private boolean inSystemId = false;
	
	// Attributes to construct the objects
	FileType fileType;
	/**
	 * Created fresh at each FileTypes start, so a second FileTypes block builds a separate map.
	 */
	HashMap<String, FileType> fileTypeHash;

	@Override
	public void startDocument() throws SAXException {
		sessio = new Sesion();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	public Sesion getSession() {
		return sessio;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		// An Id counts as the session id only outside FileTypes; inside FileTypes, the same
		// element name goes to the current file type.
		if (localName.equals("Id") && !inFileTypesArray) {
			inIdSession = true;
		} else if (localName.equals("MustConfirmSession")){
			inConfirmSession=true;
		}else if (localName.equals("Status")) {
			inStatus = true;	
		}else if (localName.equals("FileTypes")){
			inFileTypesArray=true;
			fileTypeHash=new HashMap<String, FileType>();
		}else if (localName.equals("FileType") && inFileTypesArray){
			inFileType=true;
			// Each FileType element gets a new object, which the Id, Key and Value text that
			// follows fills in.
			fileType= new FileType();
		}else if (localName.equals("Id") && inFileTypesArray){
			inIdFileType=true;
		}else if (localName.equals("Key") && inFileTypesArray){
			inKeyType=true;
		}else if (localName.equals("Value") && inFileTypesArray){
			inValue=true;
		}else if (localName.equals("TypeOfMachine")){
			inTypeOfMachine=true;
		}else if (localName.equals("PrintSizeID")){
			inPrintSizeID=true;
		}else if (localName.equals("SystemStatus")){
			inSystemStatus=true;
		}else if (localName.equals("SystemId")){
			inSystemId=true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Si ens trobem a Id i no estem a files tancarem l'id a sessio
		if (localName.equals("Id") && !inFileTypesArray) {
			inIdSession = false;
		} else if (localName.equals("MustConfirmSession")) {
			inConfirmSession = false;
		}else if (localName.equals("Status")) {
			inStatus = false;
		} else if (localName.equals("FileTypes")) {
			inFileTypesArray=false;
			// The map reaches the Sesion only here, so without a closing FileTypes the session
			// gets no file types.
			sessio.setFileTypeHash(fileTypeHash);
		} else if (localName.equals("FileType") && inFileTypesArray){
			inFileType=false;
			// The limit flags are cleared for each FileType so that a Value in the next type
			// cannot reuse a key from the previous one.
			inMaxFilesPerTransfer=false;
			inMaxFileSize=false;
			inMinFilesPerSession=false;
			// Entries are keyed by the type's id; a later FileType with the same id replaces the
			// earlier entry.
			fileTypeHash.put(fileType.getId(), fileType);
		}else if (localName.equals("Id")&& inFileTypesArray) {
			inIdFileType=false;
		}else if (localName.equals("Key") && inFileTypesArray) {
			inKeyType=false;
		} else if (localName.equals("Value") && inFileTypesArray) {
			inValue = false;
		} else if (localName.equals("TypeOfMachine")) {
			inTypeOfMachine = false;
		} else if (localName.equals("PrintSizeID")) {
			inPrintSizeID = false;
		} else if (localName.equals("SystemStatus")) {
			inSystemStatus = false;
		} else if (localName.equals("SystemId")) {
			inSystemId = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {

		String chars = (new String(ch, start, length));
		chars = chars.trim();
		// Branch order sets the priority when several flags are up. Empty id text is ignored so
		// that whitespace cannot blank the id.
		if (inIdSession) {
			Log.v("SessionParser", "inIdSession= "+chars);
			if (!TextUtils.isEmpty(chars)) {
				sessio.setId(chars);
			}
		} 
		else if (inConfirmSession) {
			Log.v("SessionParser", "inConfirmSession= "+chars);
			// Only the exact text true confirms the session; any other text gives false.
			if (chars.compareTo("true") == 0) {
				sessio.setConfirmed(true);
			} else {
				sessio.setConfirmed(false);
			}
		}
		else if (inStatus) {
			Log.v("SessionParser", "inStatus= "+chars);
			sessio.setStatus(chars);
		} else if (inIdFileType) {
			Log.v("SessionParser", "inIdFileType= "+chars);
			fileType.setId(chars.trim());

		} else if (inKeyType) {
			// The Key text selects which limit the next Value sets; a key that matches none of
			// these leaves the earlier choice in place.
			if (chars.trim().compareTo("MaxFilesPerTransfer") == 0) {
				Log.v("SessionParser", "MaxFilesPerTransfer tag");
				inMaxFilesPerTransfer = true;
				inMaxFileSize = false;
				inMinFilesPerSession = false;
			} else if (chars.trim().compareTo("MinFilesPerSession") == 0) {
				Log.v("SessionParser", "MinFilesPerSession tag");
				inMaxFilesPerTransfer = false;
				inMaxFileSize = false;
				inMinFilesPerSession = true;
			} else if (chars.trim().compareTo("MaxFileSize") == 0) {
				Log.v("SessionParser", "MaxFileSize tag");
				inMaxFilesPerTransfer = false;
				inMaxFileSize = true;
				inMinFilesPerSession = false;
			}

		} else if (inValue) {
			Log.v("SessionParser", "inValue tag");
			// Example: Id Images, Key MaxFilesPerTransfer and Value 20 store 20 as that FileType's
			// max files per transfer. Non-numeric text throws NumberFormatException out of the
			// parse.
			if (inMaxFilesPerTransfer) {
				Log.v("SessionParser", "MaxFilesPerTransfer="+Long.parseLong(chars.trim()));
				fileType.setMaxFilesPerTransfer(Long.parseLong(chars.trim()));
			} else if (inMaxFileSize) {
				Log.v("SessionParser", "inMaxFileSize="+Long.parseLong(chars.trim()));
				fileType.setMaxFileSize(Long.parseLong(chars.trim()));
				Log.v("SessionParser", "inMaxFileSize setted="+fileType.getMaxFileSize());
			} else if (inMinFilesPerSession) {
				Log.v("SessionParser", "inMinFilesPerSession="+Long.parseLong(chars.trim()));
				fileType.setMinFilesPerSession(Long.parseLong(chars.trim()));
			}
		}else if (inTypeOfMachine){
			Log.v("SessionParser", "inTypeOfMachine= "+chars);
			sessio.setTypeOfMachine(chars);
		}else if (inPrintSizeID){
			Log.v("SessionParser", "inPrintSizeID= "+chars);
			// Each PrintSizeID element passes its integer value to addPrint, one call per element.
			sessio.addPrint(Integer.parseInt(chars.trim()));
		}else if (inSystemStatus){
			Log.v("SessionParser", "inSystemStatus= "+chars);
			// As with the numeric limits above, text that is not an integer throws
			// NumberFormatException here.
			sessio.setSystemStatus(Integer.parseInt(chars.trim()));
		}else if (inSystemId){
			Log.v("SessionParser", "inSystemId= "+chars);
			sessio.setSystemId(chars);
		}
	}

}

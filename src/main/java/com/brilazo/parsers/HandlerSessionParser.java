/*
 * Builds a Session from a SAX parse of a session response. startDocument creates a fresh Session,
 * startElement and endElement raise and lower one flag per element of interest, and characters
 * writes the trimmed text into the Session according to whichever flag is up. Inside FileTypes, an
 * Id text chooses images or videos, a Key text chooses which limit applies, and the Value text
 * that follows sets that limit. Read getSession and isLastVersion only after the parse finishes.
 */
package com.brilazo.parsers;

import android.text.TextUtils;

import com.brilazo.pack.Session;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerSessionParser extends DefaultHandler {

	/**
	 * Flag to know if is inside Id tag.
	 */
	private boolean in_id = false;

	/**
	 * Flag to know if is inside NumberImg tag.
	 */
	private boolean in_numimag = false;

	/**
	 * Flag to know if is inside Confirm tag.
	 */
	private boolean in_confirm = false;

	/**
	 * Session used throughout the parser process
	 */
	Session sessio;

	/**
	 * Flag to know if is inside Status tag.
	 */
	private boolean in_status = false;

	/**
	 * Flag to know if is inside FileTypes tag.
	 */
	private boolean in_filetype = false;
	/**
	 * Set while inside an Id nested in FileTypes; its text decides whether later values go to the
	 * image or the video limits.
	 */
	private boolean in_filetype_id = false;

	/** Defines that it's working with the images attributes **/
	private boolean in_images = false;

	/**
	 * While set, the Key text chooses which of the three limit flags below is active for the next
	 * Value.
	 */
	private boolean in_filetype_key = false;
	private boolean in_filetype_MaxFilesPerTransfer = false;
	private boolean in_filetype_MinFilesPerSession = false;
	private boolean in_filetype_MaxFileSize = false;
	private boolean in_value = false;

	/** Defines that it's working with the videos attributes **/
	private boolean in_videos = false;

	/**
	 * Flag to pre-webapi fashion
	 */
	private boolean isLastVersion = true;

	/**
	 * Detect kiosk machine type
	 */
	private boolean inTypeOfMachine = false;

	/**
	 * Runs once per parse, so each parse yields a new Session, and getSession returns null before
	 * any parse has started.
	 */
	@Override
	public void startDocument() throws SAXException {
		sessio = new Session();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	public Session getSession() {
		return sessio;
	}

	/**
	 * Starts true and turns false once a FileTypes element is seen; nothing in this handler sets
	 * it back to true.
	 */
	public boolean isLastVersion() {
		return isLastVersion;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// Id outside FileTypes belongs to the session
		if (localName.equals("Id") && !in_filetype) {
			in_id = true;
		} else if (localName.equals("MinimImagesToSend")) {
			in_numimag = true;
		} else if (localName.equals("MustConfirmSession")) {
			in_confirm = true;
		} else if (localName.equals("Status")) {
			in_status = true;
		} else if (localName.equals("FileTypes")) {
			// A FileTypes element marks the response format, and this is recorded both on the
			// Session and in this handler.
			sessio.setLastVersion(false);
			isLastVersion = false;
			in_filetype = true;
		} else if (localName.equals("Id") && in_filetype) {
			in_filetype_id = true;
		} else if (localName.equals("Key") && in_filetype) {
			in_filetype_key = true;
		} else if (localName.contains("Value") && in_filetype) {
			in_value = true;
		} else if (localName.equals("TypeOfMachine")){
			inTypeOfMachine = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// Si ens trobem a Id i no estem a files tancarem l'id a sessio
		if (localName.equals("Id") && !in_filetype) {
			in_id = false;
		} else if (localName.equals("MinimImagesToSend")) {
			in_numimag = false;
		} else if (localName.equals("MustConfirmSession")) {
			in_confirm = false;
		} else if (localName.equals("Status")) {
			in_status = false;
		} else if (localName.equals("FileTypes")) {
			// Closing FileTypes ends the file-type scope, so a later Id goes back to the session
			// id branch.
			in_filetype = false;
			in_filetype_MaxFilesPerTransfer = false;
			in_filetype_MinFilesPerSession = false;
			in_filetype_MaxFileSize = true;

		} else if (localName.equals("Id") && in_filetype) {
			in_filetype_id = false;
		} else if (localName.equals("Key") && in_filetype) {
			in_filetype_key = false;
		} else if (localName.contains("Value") && in_filetype) {
			in_value = false;
		} else if (localName.equals("TypeOfMachine")){
			inTypeOfMachine = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {

		String chars = (new String(ch, start, length));
		chars = chars.trim();

		// Branch order sets the priority when several flags are up. Empty text is skipped so that
		// surrounding whitespace cannot blank an id that was already set.
		if (in_id) {
			if(!TextUtils.isEmpty(chars)){
				sessio.setId(chars);
			}
			
		} else if (in_numimag) {
			// The text must be a decimal integer; anything else, including empty text, throws
			// NumberFormatException out of the parse.
			sessio.setNumImg(Integer.parseInt(chars));
		} else if (in_confirm) {

			// Only the exact lowercase text true confirms the session; True or 1 give false.
			if (chars.compareTo("true") == 0) {
				sessio.setConfirmed(true);
			} else {
				sessio.setConfirmed(false);
			}
		} else if (in_status) {
			sessio.setStatus(chars);
		} else if (inTypeOfMachine) {
			sessio.setTypeOfMachine(chars);
		}

		else if (in_filetype_id) {
			// Aprofitem per detectar si és video o imatge
			if (chars.trim().compareTo("Images") == 0) {
				// Any Id other than Images, for example Videos, sends later values to the video
				// limits.
				in_images = true;
				in_videos = false;
			} else {
				in_images = false;
				in_videos = true;
			}

		} else if (in_filetype_key) {

			// A key that matches none of these three leaves the previously chosen limit flag
			// unchanged.
			if (chars.trim().compareTo("MaxFilesPerTransfer") == 0) {
				in_filetype_MaxFilesPerTransfer = true;
				in_filetype_MinFilesPerSession = false;
				in_filetype_MaxFileSize = false;
			} else if (chars.trim().compareTo("MinFilesPerSession") == 0) {
				in_filetype_MaxFilesPerTransfer = false;
				in_filetype_MinFilesPerSession = true;
				in_filetype_MaxFileSize = false;
			} else if (chars.trim().compareTo("MaxFileSize") == 0) {
				in_filetype_MaxFilesPerTransfer = false;
				in_filetype_MinFilesPerSession = false;
				in_filetype_MaxFileSize = true;
			}
		} else if (in_value) {
			// Values seen before any file-type Id are dropped, because neither images nor videos
			// is set yet. Example: Id Videos, Key MaxFileSize and Value 1048576 enable videos and
			// call setMaxSizeVideos(1048576).
			if (in_images) {
				sessio.setImageEnabled(true);
				if (in_filetype_MaxFilesPerTransfer) {
					sessio.setMaxImages(Long.parseLong(chars));
				} else if (in_filetype_MinFilesPerSession) {
					sessio.setMinImages(Long.parseLong(chars));
				} else if (in_filetype_MaxFileSize) {
					sessio.setMaxSizeImages(Long.parseLong(chars));
				}
			} else if (in_videos) {
				sessio.setVideosEnabled(true);
				if (in_filetype_MaxFilesPerTransfer) {
					sessio.setMaxVideos(Long.parseLong(chars));
				} else if (in_filetype_MinFilesPerSession) {
					sessio.setMinVideos(Long.parseLong(chars));
				} else if (in_filetype_MaxFileSize) {
					sessio.setMaxSizeVideos(Long.parseLong(chars));
				}
			}
		}
	}

}

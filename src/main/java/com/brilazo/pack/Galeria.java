/*
 * Serializable snapshot of gallery entries, stored as arrays of uris, names, paths and selection
 * flags. The uris are kept as strings: setUris converts each Uri with toString, and getUris parses
 * each string back with Uri.parse.
 */
package com.brilazo.pack;

import android.net.Uri;

import java.io.Serializable;

public class Galeria implements Serializable{

	private static final long serialVersionUID = 21L;

	private String[] uris;
	private String[] noms;
	private String[] arrPath;
	private boolean[] thumbnailsselection;
	
	/**
	 * Builds a new Uri array of the same length on every call; for example, two stored strings
	 * give an array of two freshly parsed Uri objects.
	 */
	public Uri[] getUris() {
		Uri[] newUris = new Uri[uris.length];
		for(int i=0;i<uris.length;i++){
			newUris[i] = Uri.parse(uris[i]);
		}
		return newUris;
	}

	public void setUris(Uri[] urisReb) {
		String[] urisTemp = new String[urisReb.length];
		for(int i=0;i<urisReb.length;i++){
			urisTemp[i] = urisReb[i].toString();
		}
		this.uris=urisTemp;
	}

	public String[] getNoms() {
		return noms;
	}

	public void setNoms(String[] noms) {
		this.noms = noms;
	}

	/**
	 * The getter and setter names say paths, but both use the arrPath array.
	 */
	public String[] getPaths() {
		return arrPath;
	}

	public void setPaths(String[] arrPath) {
		this.arrPath = arrPath;
	}

	public boolean[] getThumbnailsselection() {
		return thumbnailsselection;
	}

	public void setThumbnailsselection(boolean[] thumbnailsselection) {
		this.thumbnailsselection = thumbnailsselection;
	}
}

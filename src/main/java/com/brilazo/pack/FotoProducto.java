package com.brilazo.pack;

import android.net.Uri;

// One shared photo of a print order: its uri, copies and the file name in the tar.
public class FotoProducto {

	Uri resource;
	int qttCopies = 0;
	String nom;

	public Uri getResource() {
		return resource;
	}
	public void setResource(Uri resource) {
		this.resource = resource;
	}
	public int getQttCopies() {
		return qttCopies;
	}
	public void setQttCopies(int qttCopies) {
		this.qttCopies = qttCopies;
	}
	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom = nom;
	}
}

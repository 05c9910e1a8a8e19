/*
 * Serializable value for one album: a numeric id, the id of the owning application and a name.
 * Equality and the hash code are both built from these same three fields, so albums can be matched
 * inside collections.
 */
package com.brilazo.pack;

import android.util.Log;

import java.io.Serializable;

public class Album implements Serializable {
    
	private static final long serialVersionUID = 2L;
	int aplicationId;
	int id;
	String nom;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public int getAplicationId() {
		return aplicationId;
	}
	public void setAplicationId(int aplicationId) {
		this.aplicationId = aplicationId;
	}
	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom = nom;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean retorno = false;
		Album al = (Album)obj;
		Log.v("Albumes", "Entrem al equals per: " + al.getNom()+"This nom=" +nom+ "Appid origen=" +al.getAplicationId()+" appid this="+this.aplicationId);
		// Two albums are equal only when id, nom and aplicationId all match; in every other case
		// retorno stays false.
		if(this.id == al.id && nom.equals(al.getNom()) && this.aplicationId == al.getAplicationId()) retorno = true;
		else if (obj != null && obj.getClass() != this.getClass()){};
		return retorno;
	}

	@Override
	public int hashCode() {
		// Folds the three fields with multiplier 31, treating a null nom as 0. For example, id 2,
		// nom null and aplicationId 5 give (2*31+0)*31+5 = 1927.
		return (id * 31 + (nom == null ? 0 : nom.hashCode())) * 31 + aplicationId;
	}
	
	
}

/*
 * Serializable wrapper that carries one List of Photo as a single object; the setter keeps the
 * caller's list reference.
 */
package com.brilazo.pack;

import java.io.Serializable;
import java.util.List;

public class PhotosList implements Serializable {
    
	private static final long serialVersionUID = 5L;
	
    List<Photo> listaDePhotos;
    public void setListPhoto( List<Photo> listaDePhotos) {
    this.listaDePhotos = listaDePhotos;
	}
	public List<Photo> getListPhoto() {
		return listaDePhotos;
}
}

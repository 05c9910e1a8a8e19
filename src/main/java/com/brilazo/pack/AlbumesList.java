/*
 * Serializable wrapper that carries one List of Album as a single object; the setter keeps the
 * caller's list reference as it is.
 */
package com.brilazo.pack;

import java.io.Serializable;
import java.util.List;

public class AlbumesList implements Serializable {
	private static final long serialVersionUID = 4L;
    List<Album> listaDeAlbumes;
    public void setListAlbumes( List<Album> listaDeAlbumes) {
    this.listaDeAlbumes = listaDeAlbumes;
	}
	public List<Album> getListAlbumes() {
		return listaDeAlbumes;
}
}

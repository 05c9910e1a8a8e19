/*
 * Serializable record of one photo: its id, application id, album id, uri and a timestamp string.
 * The timestamp can be supplied as ready text through setFechaString or as a Date through
 * setFecha. Equality compares id, uri, application id and timestamp.
 */
package com.brilazo.pack;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Photo implements Serializable {

	private static final long serialVersionUID = 4L;

	int id;
	int aplicationId;
	int album;
	String uri;
	String fecha;
	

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

	public int getAlbumId() {
		return album;
	}

	public void setAlbumId(int album) {
		this.album = album;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public void setFechaString(String fecha) {
		this.fecha = fecha;
	}
	public void setFecha(Date data) {
		// Gives twelve digits from year down to minute with no separators; seconds are dropped, so
		// two photos from the same minute get the same fecha.
		SimpleDateFormat formateador = new SimpleDateFormat("yyyyMMddHHmm");
		this.fecha = formateador.format(data);
	}
	public String getFecha() {
		return fecha;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean retorno = false;
		Photo foto = (Photo)obj;
		// The album field is not compared, so the same photo stored under two albums counts as
		// equal.
		if(this.id == foto.id && uri.equals(foto.getUri()) && this.aplicationId == foto.getAplicationId() && fecha.equals(foto.getFecha())) retorno = true;
		else if (obj != null && obj.getClass() != this.getClass()){};
		return retorno;
	}
	
}

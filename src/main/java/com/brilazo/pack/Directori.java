/*
 * Serializable record for one gallery folder: its name, separate image and video counts, and lists
 * that describe the images (name, orientation, path, uri, selection flag) and the videos (name,
 * path, uri, selection flag). Each add method appends one value to one list, so a caller keeps
 * entries aligned by index only by adding every field of an item in the same order. The counts are
 * set on their own and are never worked out from the list sizes. Equality depends on the folder
 * name alone.
 */
package com.brilazo.pack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Directori implements Serializable{

	private static final long serialVersionUID = 1L;
	
	String nom;
	/**
	 * Changed only by setQttImages; adding entries to the image lists leaves this count as it is.
	 */
	int qttImages;
	int qttVideos;
	
	//Construir llistat images de la galeria de fotos
	List<String> noms = new ArrayList<String>();
	/**
	 * One orientation value per image, appended by addOriList.
	 */
	List<Integer> oriList = new ArrayList<Integer>();
	/**
	 * Image file paths, appended by addUrArrPath.
	 */
	List<String> arrPath = new ArrayList<String>();
	List<String> uris = new ArrayList<String>();
	/**
	 * No add method exists for this list, so it changes only through setThumbnailsselection or
	 * through the reference returned by the getter.
	 */
	List<Boolean> thumbnailsselection = new ArrayList<Boolean>();
	
	//Construir llistat videos de la galeria de fotos
	List<String> nomsVideos = new ArrayList<String>();
	List<String> arrPathVideos = new ArrayList<String>();
	List<String> urisVideos = new ArrayList<String>();
	/**
	 * Like thumbnailsselection, this list changes only through its setter or the returned
	 * reference.
	 */
	List<Boolean> thumbnailsselectionVideos = new ArrayList<Boolean>();
	
	public List<Boolean> getThumbnailsselection() {
		return thumbnailsselection;
	}
	public void setThumbnailsselection(List<Boolean> thumbnailsselection) {
		this.thumbnailsselection = thumbnailsselection;
	}
	public void addNom(String nom) {
		noms.add(nom);
	}
	public void addOriList(Integer oriList) {
		this.oriList.add(oriList);
	}
	
	public void addUri(String uri){
		uris.add(uri);
	}
	public void addUrArrPath(String arrPath){
		this.arrPath.add(arrPath);
	}
	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom = nom;
	}
	public int getQttImages() {
		return qttImages;
	}
	public void setQttImages(int qtt) {
		this.qttImages = qtt;
	}
	public List<String> getNoms() {
		return noms;
	}
	/**
	 * Each list setter swaps in the caller's list, and later add calls then append to that same
	 * list object.
	 */
	public void setNoms(List<String> noms) {
		this.noms = noms;
	}
	public List<Integer> getOriList() {
		return oriList;
	}
	public void setOriList(List<Integer> oriList) {
		this.oriList = oriList;
	}
	public List<String> getArrPath() {
		return arrPath;
	}
	public void setArrPath(List<String> arrPath) {
		this.arrPath = arrPath;
	}
	public List<String> getUris() {
		return uris;
	}
	public void setUris(List<String> uris) {
		this.uris = uris;
	}
	public int getQttVideos() {
		return qttVideos;
	}
	public void setQttVideos(int qttVideos) {
		this.qttVideos = qttVideos;
	}
	public List<String> getNomsVideos() {
		return nomsVideos;
	}
	public void setNomsVideos(List<String> nomsVideos) {
		this.nomsVideos = nomsVideos;
	}
	public List<String> getArrPathVideos() {
		return arrPathVideos;
	}
	public void setArrPathVideos(List<String> arrPathVideos) {
		this.arrPathVideos = arrPathVideos;
	}
	public List<String> getUrisVideos() {
		return urisVideos;
	}
	public void setUrisVideos(List<String> urisVideos) {
		this.urisVideos = urisVideos;
	}
	public List<Boolean> getThumbnailsselectionVideos() {
		return thumbnailsselectionVideos;
	}
	public void setThumbnailsselectionVideos(List<Boolean> thumbnailsselectionVideos) {
		this.thumbnailsselectionVideos = thumbnailsselectionVideos;
	}
	
	public void addNomVideos(String nom) {
		nomsVideos.add(nom);
	}
	public void addUriVideos(String uri){
		urisVideos.add(uri);
	}
	public void addUrArrPathVideos(String arrPath){
		arrPathVideos.add(arrPath);
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean retorno = false;
		Directori al = (Directori)obj;
		// Two folders match when their nom strings are equal; counts and lists play no part in the
		// result.
		if(nom.equals(al.getNom())) retorno = true;
		else if (obj != null && obj.getClass() != this.getClass()){};
		return retorno;
	}

}

/*
 * Serializable session state: an id and a status string, a confirmation flag, running counts of
 * images and videos sent, and limits per media type (count bounds and size caps) together with
 * enable flags. Most setters only store the value and log it under the Control tag. setLastVersion
 * is the only setter with further effects on other fields.
 */
package com.brilazo.pack;

import android.util.Log;

import java.io.Serializable;

public class Session implements Serializable {

	private static final long serialVersionUID = 2L;

	String id;
	/**
	 * Starts as "init" until setStatus replaces it.
	 */
	String status= "init";
	boolean confirmed;	
	/**
	 * Shared by getNumImg/setNumImg and getMinnumImg/setMinnumImg; both pairs read and write this
	 * one field.
	 */
	int minnumImg;
	/**
	 * Counter of images sent: incrementaImatgesEnviades, setImatgesEnviades and setImgEnv all
	 * change it, and getImagesEnviades and getImgEnv both return it.
	 */
	int imgEnv=0;
	/**
	 * Changed by incrementaVideosEnviats and by setLastVersion(true); no plain setter exists for
	 * it.
	 */
	int videoEnv=0;
	
	/**
	 * Image defaults: at most 1000 items, at least 0, and a size cap of 100000000 until the
	 * setters override them.
	 */
	long maxImages=1000;
	long minImages=0;
	long maxSizeImages=100000000;
	
	boolean imageEnabled=false;
	boolean videosEnabled=false;

	/**
	 * Video defaults mirror the image ones: 1000, 0 and 100000000.
	 */
	long maxVideos=1000;
	long minVideos=0;
	long maxSizeVideos=100000000;
	
	boolean lastVersion=true;
	String TypeOfMachine="";

	public boolean isImageEnabled() {
		return imageEnabled;
	}

	public void setImageEnabled(boolean imageEnabled) {
		Log.v("Control", "setImageEnabled= "+imageEnabled);
		this.imageEnabled = imageEnabled;
	}

	public boolean isVideosEnabled() {
		return videosEnabled;
	}

	public void setVideosEnabled(boolean videosEnabled) {
		Log.v("Control", "setVideosEnabled= "+videosEnabled);
		this.videosEnabled = videosEnabled;
	}

	public void incrementaImatgesEnviades() {
		imgEnv++;
	}
	
	public void incrementaVideosEnviats() {
		videoEnv++;
	}
	

	public int getImagesEnviades() {
		return imgEnv;
	}
	public int getVideosEnviats() {
		return videoEnv;
	}
	
	public void setImatgesEnviades(int imgEnv) {
		Log.v("Control", "setImatgesEnviades= "+imgEnv);
		this.imgEnv = imgEnv;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {		
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getNumImg() {
		return minnumImg;
	}

	public void setNumImg(int minnumImg) {
		Log.v("Control", "setNumImg= "+minnumImg);
		this.minnumImg = minnumImg;
	}


	/**
	 * Returns the confirmed flag that setConfirmed stores; it is false until that setter is
	 * called.
	 */
	public boolean needConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {	
		Log.v("Control", "setConfirmed= "+confirmed);
		this.confirmed = confirmed;
	}


	public int getMinnumImg() {
		return minnumImg;		
	}

	public void setMinnumImg(int minnumImg) {
		Log.v("Control", "setMinnumImg= "+minnumImg);
		this.minnumImg = minnumImg;
	}

	public int getImgEnv() {
		
		return imgEnv;
	}

	public void setImgEnv(int imgEnv) {
		Log.v("Control", "setImgEnv= "+imgEnv);
		this.imgEnv = imgEnv;
	}

	/**
	 * Unlike the other getters, this one also logs each read.
	 */
	public long getMaxImages() {
		Log.v("Control", "getMaxImages= "+maxImages);
		return maxImages;		
	}

	public void setMaxImages(long maxImages) {
		Log.v("Control", "setMaxImages= "+maxImages);
		this.maxImages = maxImages;
	}

	public long getMinImages() {
		
		return minImages;
	}

	public void setMinImages(long minImages) {
		Log.v("Control", "setMinImages= "+minImages);
		this.minImages = minImages;
	}

	public long getMaxSizeImages() {
		
		return maxSizeImages;
	}
	
	public void setMaxSizeImages(long maxSizeImages) {
		Log.v("Control", "setMaxSizeImages= "+maxSizeImages);
		this.maxSizeImages = maxSizeImages;
	}

	
	public long getMaxVideos() {
		return maxVideos;
	}
	
	public void setMaxVideos(long maxVideos) {
		Log.v("Control", "setMaxVideos= "+maxVideos);
		this.maxVideos = maxVideos;
	}

	
	public long getMinVideos() {
		return minVideos;
	}

	public void setMinVideos(long minVideos) {
		Log.v("Control", "setMinVideos= "+minVideos);
		this.minVideos = minVideos;
	}

	public long getMaxSizeVideos() {
		return maxSizeVideos;
	}

	public void setMaxSizeVideos(long maxSizeVideos) {
		Log.v("Control", "setMaxSizeVideos= "+maxSizeVideos);
		this.maxSizeVideos = maxSizeVideos;
	}

	
	public void setLastVersion(boolean lastVersion) {
		Log.v("Control", "setLastVersion= "+lastVersion);
		this.lastVersion = lastVersion;
		// Passing true also turns imageEnabled on and sets videoEnv to minVideos cast to int; for
		// example, minVideos 0 resets the sent-video count to 0. videosEnabled is left unchanged,
		// and passing false changes only the flag.
		if(lastVersion){
			this.imageEnabled = true;
			this.videoEnv = (int) this.minVideos;
		}
	}
	
	public boolean isLastVersion(){
		return lastVersion;
	}

	public String getTypeOfMachine() {
		return TypeOfMachine;
	}

	public void setTypeOfMachine(String typeOfMachine) {
		TypeOfMachine = typeOfMachine;
	}
	

}

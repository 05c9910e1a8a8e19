/*
 * Holds the fields of one product with plain getters and setters and no checks, so an unset String
 * stays null and an unset media stays 0.
 */
package com.brilazo.pack;

// One print size read from plist/Products_EN.plist (see PListExtractor).
public class Producto {

	String productId;
	String family;
	String description;
	int media;
	/**
	 * Set and read independently of description; nothing derives one from the other.
	 */
	String desciptionImperial;

	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getFamily() {
		return family;
	}
	public void setFamily(String family) {
		this.family = family;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getMedia() {
		return media;
	}
	public void setMedia(int media) {
		this.media = media;
	}
	public String getDesciptionImperial() {
		return desciptionImperial;
	}
	public void setDesciptionImperial(String desciptionImperial) {
		this.desciptionImperial = desciptionImperial;
	}
}

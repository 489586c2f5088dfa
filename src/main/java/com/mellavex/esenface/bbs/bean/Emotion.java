/*
 * Plain holder pairing an emoticon's drawable id with its description; both stay 0 and null until
 * their setters run.
 */
package com.mellavex.esenface.bbs.bean;

/**
 * One emoticon: its drawable id and its description.
 */
public class Emotion{
	private int imgId;
	private String imgDes;

	public Emotion() {
		super();
	}

	public int getImgId() {
		return imgId;
	}

	public void setImgId(int imgId) {
		this.imgId = imgId;
	}

	public String getImgDes() {
		return imgDes;
	}

	public void setImgDes(String imgDes) {
		this.imgDes = imgDes;
	}
}

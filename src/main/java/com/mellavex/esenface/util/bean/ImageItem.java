/*
 * Mutable holder filled only through its setters. A fixed tile uses imageItem alone, while a local
 * picture uses the path, name, width and height. Fields that are never set stay 0 or null.
 */
package com.mellavex.esenface.util.bean;

/**
 * 待发送的图片：either a fixed tile (add, camera) shown by its drawable id, or a local picture
 * with its path, name and size.
 */
public class ImageItem {

	/** 固定图块的图片资源id */
	private int imageItem;
	/** 图片的本地路径 */
	private String imagePath;
	/** 图片文件名 */
	private String imageName;
	/** 图片宽度 */
	private int width;
	/** 图片高度 */
	private int height;

	/**
	 * No-argument constructor: every field starts at 0 or null until a setter fills it.
	 */
	public ImageItem() {
	}

	public int getImageItem() {
		return imageItem;
	}

	public void setImageItem(int imageItem) {
		this.imageItem = imageItem;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}

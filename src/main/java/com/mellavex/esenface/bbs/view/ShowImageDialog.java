/*
 * Builds its whole content in the constructor: it inflates the zoom layout, decodes the file at
 * imagePath into the ImageView and makes a tap on the image dismiss the dialog.
 */
package com.mellavex.esenface.bbs.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.mellavex.esenface.R;

/**
 * 查看大图对话框：显示本地图片，点击图片关闭
 */
public class ShowImageDialog extends Dialog {

	/**
	 * @param imagePath 本地图片路径
	 */
	public ShowImageDialog(Context context, String imagePath) {
		super(context, R.style.img_dialog);
		setContentView(R.layout.dialog_zoom_img);
		ImageView zoomImg = (ImageView) findViewById(R.id.zoomimg);
		// decodeFile returns null when the file is missing or cannot be decoded, which leaves the
		// view without an image.
		zoomImg.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		zoomImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}

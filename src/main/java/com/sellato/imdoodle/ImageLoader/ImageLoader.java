package com.sellato.imdoodle.ImageLoader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows a picture file in an ImageView, decoded at a reduced size for thumbnails.
 */
public class ImageLoader {

	public ImageView.ScaleType ScaleForReady = ImageView.ScaleType.FIT_CENTER;
	private int thumbnailSize;

	public ImageLoader(Context context) {
		thumbnailSize = (int) (100 * context.getResources().getDisplayMetrics().density);
	}

	public void DisplayImage(String path, ImageView imageView) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Halve while both sides stay at least the thumbnail size.
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= thumbnailSize
				&& options.outHeight / (options.inSampleSize * 2) >= thumbnailSize)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;

		imageView.setScaleType(ScaleForReady);
		imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
	}
}

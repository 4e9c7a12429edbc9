// Stand-in for the outside com.jit.dooddle drawing view, written from what OverlayShowingService
// and the floatdoodle layout use: finger strokes in the set colour and width, undo, clear, a
// picture loaded under the strokes, and a bitmap of what it shows.
package com.jit.dooddle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class Doodle extends View {

	public String LoadImageFilePath = "";

	private final ArrayList<Path> paths = new ArrayList<Path>();
	private final ArrayList<Paint> paints = new ArrayList<Paint>();
	private int color = Color.BLACK;
	private int size = 4;
	private Bitmap picture;

	public Doodle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			paint.setStrokeWidth(size);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			Path path = new Path();
			path.moveTo(event.getX(), event.getY());
			paths.add(path);
			paints.add(paint);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (!paths.isEmpty())
				paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
			break;
		}
		invalidate();
		return true;
	}

	/** Takes back the last stroke. */
	public void back() {
		if (!paths.isEmpty()) {
			paths.remove(paths.size() - 1);
			paints.remove(paints.size() - 1);
		}
		invalidate();
	}

	/** Removes every stroke; the picture at LoadImageFilePath, if any, stays. */
	public void clearall() {
		paths.clear();
		paints.clear();
		LoadImage();
	}

	/** Shows the picture at LoadImageFilePath under the strokes, or none when the path is empty. */
	public void LoadImage() {
		picture = null;
		if (LoadImageFilePath != null && !LoadImageFilePath.equals(""))
			picture = BitmapFactory.decodeFile(LoadImageFilePath);
		invalidate();
	}

	/** What the view shows: its background, the picture and the strokes. */
	public Bitmap getBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (picture != null) {
			Matrix matrix = new Matrix();
			matrix.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			canvas.drawBitmap(picture, matrix, null);
		}
		for (int i = 0; i < paths.size(); i++)
			canvas.drawPath(paths.get(i), paints.get(i));
	}
}

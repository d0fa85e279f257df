/*
 * Shows a bitmap that can be zoomed and dragged by cutting a rectangle out of the source, scaling
 * it and drawing it at (left, top). importImg must run first to store the bitmap and screen size,
 * size the view and pick a zoom that fits the screen; until then, touches and zoom calls do
 * nothing. Touch events pass through TouchCalculator, whose ratio feeds scale and whose offset
 * feeds translate, while zoomIn and zoomOut call scale directly. After each change, adjustCutRect
 * keeps cutRect inside the source, updatePiece rebuilds the scaled bitmap and invalidate redraws
 * it.
 */
package com.obmelix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obmelix.util.TouchCalculator;

/**
 * 一个可以缩放与平移的图片控件
 */
public final class TouchImageView extends View {
	/**
	 * Receives the cumulative zoom after every scale call, including calls whose result was
	 * clamped.
	 */
	public interface CallBack {
		public void onZoomLevelChange(float level);
	}

	private Bitmap src;// 源图
	private Bitmap piece;// 源图经过矩阵变换后的切片矩形所包围的区域
	private TouchCalculator touchController = new TouchCalculator();// 触摸点处理器

	private CallBack callback;// 回调接口

	private int screenWidth;// 屏幕的宽度
	private int screenHeight;// 屏幕的高度

	/**
	 * The cumulative zoom: a source pixel times this value gives screen pixels, and scale keeps it
	 * within minScale and maxScale.
	 */
	private float scaleRatios;//缩放级别
	private float minScale;// 缩小的比例
	private float maxScale;// 放大的比例

	private float left;// 切片所画入的位置(包括缩放)
	private float top;// 切片所画入的位置(包括缩放)

	/**
	 * Measured in source pixels; updatePiece cuts this area out and scales it.
	 */
	private Rect cutRect = new Rect();// 切片矩形(不包括缩放)

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置回调接口
	 * 
	 * @param callback
	 */
	public void setCallback(CallBack callback) {
		this.callback = callback;
	}

	/**
	 * 获得最大缩放级别
	 * 
	 * @return
	 */
	public float getMaxZoomLevel() {
		return maxScale;
	}

	/**
	 * 获得最小缩放级别
	 * 
	 * @return
	 */
	public float getMinZoomLevel() {
		return minScale;
	}

	/**
	 * 放大
	 */
	public void zoomIn() {
		if (src != null) {
			// The factors 1.2 and 0.8 are not inverses, so zooming in once and then out once
			// leaves 0.96 of the starting zoom unless a clamp applies.
			scale(1.2F);
			updatePiece();
			invalidate();
		}
	}

	/**
	 * 缩小
	 */
	public void zoomOut() {
		if (src != null) {
			scale(0.8F);
			updatePiece();
			invalidate();
		}
	}

	public void importImg(Bitmap src ,int screenWidth,int screenHeight) {
		this.src=src;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;

		// The view needs layout params already, which means it must have a parent; it is sized to
		// the given screen rather than measured.
		getLayoutParams().width = screenWidth;
		getLayoutParams().height = screenHeight;

        float scaleWidth=(float)screenWidth/(float)src.getWidth();
        float scaleHeight=(float)screenHeight/(float)src.getHeight();
		//取较小者，这样宽或高肯定有一个是出于屏幕之中的
		scaleRatios=scaleWidth<scaleHeight?scaleWidth:scaleHeight;
		// Fit example: a 960x800 image on a 480x800 screen gives 0.5 and 1.0, so the zoom is 0.5.
		// A 240x400 image gives a fit of 2.0, but minScale caps at 1, so the image can still
		// shrink to its real size. maxScale is twice the fit.
		minScale = scaleRatios>1?1:scaleRatios;
		maxScale = scaleRatios*2;

		cutRect=new Rect(0, 0, src.getWidth(), src.getHeight());

		// This centres the whole image; in the 960x800 example, left = (480-480)/2 = 0 and top =
		// (800-400)/2 = 200.
		left = (screenWidth - src.getWidth()*scaleRatios)/2;
		top = (screenHeight - src.getHeight()*scaleRatios)/2;

		updatePiece();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (piece != null) {
			// The piece is already scaled, so it is drawn without scaling at the precomputed
			// offset.
			canvas.drawBitmap(piece, left, top, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (src != null) {
			// The masked action drops the pointer index, so a second finger's down and up match.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				// A second finger seeds the calculator with both pointers, while a first finger
				// seeds it with one.
				if (event.getPointerCount() > 1) {
					touchController.onMultiTouch(event.getX(0), event.getY(0),
							event.getX(1), event.getY(1));
				} else {
					float x = event.getX();
					float y = event.getY();

					touchController.onSingleTouch(x, y);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() > 1) {
					touchController.onMultiTouch(event.getX(0), event.getY(0),
							event.getX(1), event.getY(1));

					// The calculator's ratio is multiplied into the running zoom rather than
					// replacing it.
					scale(touchController.getScaleRatios());
					updatePiece();//重新创建切片
					invalidate();
				} else {
					touchController.onSingleTouch(event.getX(), event.getY());

					Point offset = touchController.getOffset();
					// A null offset skips the move and the redraw.
					if (offset != null) {
						translate(offset);
						updatePiece();
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Lifting any finger resets the calculator, so the finger that remains starts a
				// fresh gesture on its next event.
				touchController.reset();
				break;
			}
		}
		// Consuming every event, even before an image is imported, keeps the later move and up
		// events coming to this view.
		return true;
	}

	/**
	 * 缩放操作(会改变切片矩形的边框)
	 * 
	 * @param ratios
	 */
	private void scale(float ratios) {
		if (src != null) {
			scaleRatios *= ratios;

			if (scaleRatios < minScale) {
				scaleRatios = minScale;
			} else if (scaleRatios > maxScale) {
				scaleRatios = maxScale;
			}

			float width = src.getWidth()*scaleRatios;
			float height = src.getHeight()*scaleRatios;

			//切片的宽或高超出屏幕，就要根据比例计算切片矩形的边框
			if (width > screenWidth) {
				// When the image is wider than the screen, it is drawn flush left and keeps only
				// screenWidth/scaleRatios source pixels around the current cut centre; for
				// example, a centre of 480 at zoom 1.0 on a 480-wide screen gives 240 to 720.
				left = 0;
				int centerX = cutRect.centerX();
				int halfWidth = (int)((screenWidth / scaleRatios) / 2);
				cutRect.left = centerX - halfWidth;
				cutRect.right = centerX + halfWidth;
			} else {
				// When the image is narrower, the full source width is shown centred; for example,
				// a 960-wide image at 0.4 draws 384 pixels starting at left 48.
				left = (screenWidth - width) / 2;

				cutRect.left = 0;
				cutRect.right = src.getWidth();
			}

			if (height > screenHeight) {
				top = 0;
				int centerY = cutRect.centerY();
				int halfHeight = (int)((screenHeight / scaleRatios) / 2);
				cutRect.top = centerY - halfHeight;
				cutRect.bottom = centerY + halfHeight;
			} else {
				top = (screenHeight - height) / 2;

				cutRect.top = 0;
				cutRect.bottom = src.getHeight();
			}

			// Recentring around the old centre can push the rectangle past a source edge, so this
			// shifts it back.
			adjustCutRect();//调整切片矩形的边框
			
			if (callback != null) {
				callback.onZoomLevelChange(scaleRatios);
			}
		}
	}

	/**
	 * 拖拽操作(会改变切片矩形的平移距离)
	 * 
	 * @param offset
	 */
	private void translate(Point offset) {
		if (src != null) {
			// This converts the screen drag into source pixels and negates it so the content
			// follows the finger; a 60-pixel drag to the right at zoom 2 moves the cut 30 pixels
			// left.
			float dx = (float)-offset.x / scaleRatios;
			float dy = (float)-offset.y / scaleRatios;

			//图片宽或高没超出屏幕，不允许移动
			if ((src.getWidth()*scaleRatios) <= screenWidth) {
				dx = 0;
			}
			if ((src.getHeight()*scaleRatios) <= screenHeight) {
				dy = 0;
			}

			// The int cast truncates toward zero, so at zoom 2 a 1-pixel drag gives 0.5 and moves
			// nothing.
			cutRect.offset((int)dx, (int)dy);

			adjustCutRect();
		}
	}

	/**
	 * 将切片矩形纠正回合法范围内，合法范围为在源图的范围之内
	 */
	private void adjustCutRect() {
		if (src != null) {
			int dx = 0;
			int dy = 0;

			// The rectangle is only shifted, never resized, and right overflow is checked before
			// left underflow; for example, right 1000 on a 960-wide source moves it 40 to the
			// left.
			if (cutRect.right > src.getWidth()) {
				dx = src.getWidth() - cutRect.right;
			} else if (cutRect.left < 0) {
				dx = -cutRect.left;
			}

			if (cutRect.bottom > src.getHeight()) {
				dy = src.getHeight() - cutRect.bottom;
			} else if (cutRect.top < 0) {
				dy = -cutRect.top;
			}

			cutRect.offset(dx, dy);
		}
	}

	/**
	 * 重新生成切片
	 */
	private void updatePiece() {
		if (src != null) {
			//将角标为负的改为0
			int x = cutRect.left > 0 ? cutRect.left : 0;
			int y = cutRect.top > 0 ? cutRect.top : 0;

			//将角标超出source的改为源图宽高
			int right = cutRect.right > src.getWidth() ? src.getWidth()
					: cutRect.right;
			int bottom = cutRect.bottom > src.getHeight() ? src.getHeight()
					: cutRect.bottom;

			int width = right - x;
			int height = bottom - y;

			Matrix matrix = new Matrix();
			matrix.postScale(scaleRatios, scaleRatios);

			// The matrix makes the result width*scaleRatios by height*scaleRatios, and the true
			// flag turns on filtering. Each call allocates a new bitmap.
			piece = Bitmap.createBitmap(src, x, y, width, height, matrix, true);
		}
	}
}

/*
 * Records finger strokes twice: as drawing on screen and as point lists, which it later turns into
 * compact signature data. Touch events extend a smoothed Path that is shown live and is committed
 * to an off-screen bitmap when the finger lifts. Every point is also stored in allPathDatas and
 * widens the min/max bounding box. getSignatureData redraws the stored strokes cropped to that box
 * and scaled down, thresholds the result to black and white, compresses it with JBigUtil and
 * appends a 16-byte MD5 digest. clear wipes the strokes and the bounds together.
 */
package com.selrelia.android.supay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.landicorp.android.mposcomm.bitmap.JBigUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 自定义手写签名控件
 */
public class SignatureView extends View{
	/**
	 * Holds one list of {x, y} points per stroke, in view coordinates, kept until clear even if
	 * the view is resized.
	 */
	private ArrayList<LinkedList<float[]>> allPathDatas = new ArrayList<LinkedList<float[]>>();
	private LinkedList<float[]> currentPath;
	
	private Bitmap cacheBitmap;
	private Path path;
	private Paint viewPaint ;
	private float cur_x, cur_y;
	private Canvas viewCanvas ;
	
	/**
	 * A value of -1 means no point has been recorded yet; refreshPointData seeds all four bounds
	 * from the first touch.
	 */
	private float minX = -1;
	private float minY = -1;
	private float maxX = -1;
	private float maxY = -1;

	public SignatureView(Context context) {
		super(context);
		init();
	}
	
	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/** 获取签名数据
	 * @param mWidth 长边的最大值
	 * @param pWidth 画笔粗细
	 * @param ciperData 附加到签名摘要中的数据
	 * @return 签名数据
	 */
	public byte[] getSignatureData(int mWidth, int pWidth, String ciperData){
		Bitmap imageBitmap = doCutOff(mWidth, pWidth);
		// doZip recycles the cropped bitmap it is given, so only its returned copy is recycled
		// below, after compression.
		imageBitmap = doZip(imageBitmap);
		byte[] imageBytes = JBigUtil.JBIGCompress(imageBitmap);
		imageBytes = doSignal(imageBytes, ciperData);
		if (null != imageBitmap && !imageBitmap.isRecycled()) {
			imageBitmap.recycle();
		}
		return imageBytes;
	}
	
	/** 清除画布 */
	public void clear(){
		if (null != viewCanvas) {
			viewCanvas.drawColor(Color.WHITE);
			allPathDatas.clear();
			minX = -1;
			minY = -1;
			maxX = -1;
			maxY = -1;
			invalidate();
		}
	}
	
	private Bitmap doCutOff(int mWidth, int pWidth){
		if (mWidth > 1 && pWidth > 0) {
			Paint imagePaint = new Paint();
			imagePaint.setAntiAlias(true);
			imagePaint.setStrokeWidth(2);
			imagePaint.setStyle(Paint.Style.STROKE);
			imagePaint.setColor(Color.BLACK);
			imagePaint.setStrokeWidth(pWidth);
			
			// Example: strokes spanning x 10..609 and y 20..219 with mWidth 300 give a longest
			// side of 600, a proportion of 2.0 and a 300 by 100 bitmap. A longest side under
			// mWidth keeps the proportion at 1.
			int tempMaxBorder = (int) Math.max(maxX - minX + 1, maxY - minY + 1);
			float zipProportion = tempMaxBorder < mWidth ? 1 : tempMaxBorder / ((float)mWidth);

			Bitmap imageBitmap = Bitmap.createBitmap((int) ((maxX - minX) / zipProportion) + 1, (int) ((maxY - minY) / zipProportion) + 1, Bitmap.Config.RGB_565);
			Canvas imageCanvas = new Canvas();
			imageCanvas.setBitmap(imageBitmap);
			imageCanvas.drawBitmap(imageBitmap, 0, 0, null);
			imageCanvas.drawColor(Color.WHITE);
			
			Path imagePath = new Path();
			
			// 按缩放比例重绘每一笔
			for(LinkedList<float[]> path : allPathDatas){
				LinkedList<float[]> tempPath = zipPath(path, minX, minY, zipProportion);
				// tempPoint starts as the stroke's first point and then carries the previous
				// point, so each segment curves through it to the midpoint, the same smoothing
				// onTouchEvent uses on screen.
				float[] tempPoint = tempPath.get(0);
				imagePath.moveTo(tempPoint[0], tempPoint[1]);
				for (float[] point : tempPath) {
					imagePath.quadTo(tempPoint[0], tempPoint[1], (tempPoint[0]+ point[0])/2, (tempPoint[1]+ point[1])/2);
					tempPoint[0] = point[0];
					tempPoint[1] = point[1];
				}
				imageCanvas.drawPath(imagePath, imagePaint);
				imagePath.reset();
			}
			return imageBitmap;
		}
		return null;
	}
	
	private void init(){
		viewPaint = new Paint();
		viewPaint.setAntiAlias(true);
		viewPaint.setStrokeWidth(3);
		viewPaint.setStyle(Paint.Style.STROKE);
		viewPaint.setColor(Color.BLACK);
		viewPaint.setTextSize(40);
		
		path = new Path();
		
		viewCanvas = new Canvas();
	}
	
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		if(cacheBitmap!=null&&!cacheBitmap.isRecycled())
			cacheBitmap.recycle();
		
		// Resizing replaces the cache with a blank white bitmap; the stored points and bounds are
		// untouched.
		cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		viewCanvas = new Canvas();
		viewCanvas.setBitmap(cacheBitmap);
		viewCanvas.drawColor(Color.WHITE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// Every down event starts a new stroke list and move events append to it, so a
				// move relies on a preceding down.
				currentPath = new LinkedList<float[]>(){{add(new float[]{x, y});}};
				allPathDatas.add(currentPath);
				path.moveTo(x, y) ;
				
				refreshPointData(x, y);
				break ;
			case MotionEvent.ACTION_MOVE:
				currentPath.add(new float[]{x, y});
				// The last point (cur_x, cur_y) is the control point and the midpoint to the new
				// point is the end, which smooths the line between sampled touches.
				path.quadTo(cur_x, cur_y, (cur_x+x)/2, (cur_y+y)/2);
				refreshPointData(x, y);
				break ;
			case MotionEvent.ACTION_UP:
				// Lifting the finger commits the stroke into cacheBitmap and empties the live
				// path, so from then on onDraw shows the stroke from the cache.
				viewCanvas.drawPath(path, viewPaint);
				path.reset() ;
				break ;
			default:
				break ;
		}
		invalidate() ;
		return true ;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(cacheBitmap, 0, 0, null);
		canvas.drawPath(path, viewPaint) ;
	}

	private LinkedList<float[]> zipPath(LinkedList<float[]> pathData, float offsetX, float offsetY, float zipProportion){
		LinkedList<float[]> returnData = new LinkedList<float[]>();
		for(float[] pointData: pathData){
			// Example: point (110, 120) with offset (10, 20) and proportion 2 becomes (50, 50).
			returnData.add(new float[]{(pointData[0] - offsetX)/ zipProportion,(pointData[1] - offsetY)/ zipProportion});
		}
		return returnData;
	}

	/** 刷新绘制区域数据
	 * @param x
	 * @param y
	 */
	private void refreshPointData(float x, float y){
		cur_x = x;
		cur_y = y;
		
		if (minX == -1) {
			minX = x;
			minY = y;
		} else {
			minX = Math.min(x, minX);
			minY = Math.min(y, minY);
		}
		
		if (maxX == -1) {
			maxX = x;
			maxY = y;
		} else {
			maxX = Math.max(x, maxX);
			maxY = Math.max(y, maxY);
		}
	}
	
	/** 签字图片黑白化
	 * @param mBitmap 原图
	 * @return 黑白图
	 */
	private static Bitmap doZip(Bitmap mBitmap){
		final int WHITE = -1;
		final int BLACK = -16777216;
		final int BM_GRAY = 100;
		final int mBitmapWidth = mBitmap. getWidth();
		final int mBitmapHeight = mBitmap. getHeight();
		Bitmap bmpReturn = Bitmap. createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.RGB_565);
		for ( int i = 0 ; i < mBitmapWidth; i++) {
			for ( int j = 0 ; j < mBitmapHeight; j++) {
				final int tempSrcPixel = mBitmap. getPixel(i, j);
				// Pixels whose mean of red, green and blue is at least 100 become white and the
				// rest become black; for example, (120, 90, 60) averages 90 and turns black.
				final int tempGray = (Color.red(tempSrcPixel) + Color.green(tempSrcPixel) + Color.blue(tempSrcPixel))/3;
				bmpReturn.setPixel(i, j, tempGray >= BM_GRAY ? WHITE : BLACK);
			}
		}
		mBitmap.recycle();
		return bmpReturn;
	}

	private byte[] doSignal(byte[] imageBytes, String ciperData){
		if (null == imageBytes) {
			imageBytes = new byte[0];
		}
		byte[] signalBytes = new byte[0];
		try {
			if (TextUtils.isEmpty(ciperData)) {
				signalBytes = new byte[0];
			} else {
				signalBytes = ciperData.getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The result is the image bytes followed by the 16-byte MD5 of the image bytes plus UTF-8
		// ciperData. For example, 1000 image bytes give 1016 bytes, and ciperData itself is not
		// included.
		byte[] resultBytes = new byte[imageBytes.length + 16];
		byte[] signBuff = new byte[imageBytes.length + signalBytes.length];
		System.arraycopy(imageBytes, 0, signBuff, 0, imageBytes.length);
		System.arraycopy(signalBytes, 0, signBuff, imageBytes.length, signalBytes.length);
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(signBuff);
			byte[] digestBuff = digest.digest();
			System.arraycopy(imageBytes, 0, resultBytes, 0, imageBytes.length);
			System.arraycopy(digestBuff, 0, resultBytes, imageBytes.length, digestBuff.length);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return resultBytes;
	}

}

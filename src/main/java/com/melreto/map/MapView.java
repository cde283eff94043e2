/*
 * Draws the map through ShJtMap on a SurfaceView and turns touch gestures into pan and pinch-zoom
 * calls. One finger pans in steps once it has moved more than 10 px. Two fingers zoom in or out
 * around their midpoint for each change of more than 10 px in their spacing. A redraw is requested
 * only when a one-finger pan ends. While ShJtMap.touchMap is false, every touch is consumed and
 * ignored.
 */
package com.melreto.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MapView extends SurfaceView implements SurfaceHolder.Callback 
{
	private boolean zoom = false;
	private boolean offset = false;
	private boolean center = false;
	private boolean offsetMap = false;
	private PointF midPoint = new PointF();
	private PointF offPoint = new PointF();
	private float oldDist = 0;
	
	public MapView(Context context, AttributeSet attrs) 
	{
		super(context, attrs, 0);
		ShJtMap.setMapView(this);
		getHolder().addCallback(this);
	}
	public void refresh()
	{
		int w = getWidth();
		int h = getHeight();
		Canvas canvas = getHolder().lockCanvas();
		ShJtMap.drawCanvas(canvas, w, h);
		getHolder().unlockCanvasAndPost(canvas);
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{

	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{		
		Canvas canvas = holder.lockCanvas();
		ShJtMap.drawCanvas(canvas, width, height);
		holder.unlockCanvasAndPost(canvas);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		ShJtMap.setDeviceSize(w, h);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(ShJtMap.touchMap == false) 
			return true;
			
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			offPoint.set(event.getX(), event.getY());
			zoom = false;
			offset = true;
			center = true;
			offsetMap = false;
			break;

		case MotionEvent.ACTION_UP:
			// The redraw runs only after a pan actually moved the map. center stays true for a
			// plain tap, and offset is cleared once a second finger goes down, so a gesture that
			// included a pinch ends without this redraw.
			if(center == false && offset && offsetMap == true)
				ShJtMap.redrawMap();
			
			zoom = false;
			offset = false;
			center = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			center(midPoint, event);
			zoom = true;
			offset = false;
			center = false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			zoom = false;
			offset = false;
			center = false;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if(zoom)
			{
				float newDist = spacing(event);
				// oldDist is reset after each zoom step, so the next step needs a further change
				// of more than 10 px; smaller changes are ignored.
				if(newDist - oldDist > 10)
				{
					ShJtMap.zoominMap(midPoint.x, midPoint.y);
					oldDist = newDist;
				}
				else if(oldDist - newDist > 10)
				{
					ShJtMap.zoomoutMap(midPoint.x, midPoint.y);
					oldDist = newDist;
				}
			}
			else if(offset)
			{
				float x = event.getX();
				float y = event.getY();
				// Moving the anchor to the current point after each step makes offsetMap receive
				// only the movement since the last step; e.g. an anchor at (50, 50) and a finger
				// at (62, 50) pan the map by (12, 0).
				if(	x - offPoint.x > 10 ||
					offPoint.x - x > 10 ||
					y - offPoint.y > 10 ||
					offPoint.y - y > 10)
				{
					ShJtMap.offsetMap((x - offPoint.x) * 1, (y - offPoint.y) * 1);
					center = false;
					offsetMap = true;
					offPoint.set(x, y);
				}
			}
			
			break;
		}
		return true;
	}
	
	private float spacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	private void center(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}

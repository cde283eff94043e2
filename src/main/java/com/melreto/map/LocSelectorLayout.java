/*
 * Lets the user drag a marker image over the map to pick a point for the start, end or around
 * search named by the Type in extraObj. show picks the icon for that Type. Touches near the marker
 * drag it, and OK turns the marker's tip into window coordinates for the matching ShJtMap locate
 * call. Both buttons re-centre the marker before going back.
 */
package com.melreto.map;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class LocSelectorLayout extends LayoutView
{
	public enum Type
	{
		Start,
		End,
		Around
	}

	public LocSelectorLayout(Context context)
	{
		super(context, LayoutType.LocSelector, true, true);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.loc_selector, this, true);
		
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				restoreImage();
				back();
			}
		});
		
		findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				ok();
				// restoreImage must come after ok, because ok reads the marker's current position.
				restoreImage();
				back();
			}
		});
	}
	@Override
	public void show(LayoutType preType)
	{
		super.show(preType);
		// extraObj must hold a non-null Type here and in ok, since a switch on a null enum throws
		// NullPointerException.
		Type type = (Type)extraObj;
		int img = R.drawable.around;
		switch(type)
		{
		case Start:
			img = R.drawable.start;
			break;
		case End:
			img = R.drawable.end;
			break;
		case Around:
			img = R.drawable.around;
			break;
		}
		ImageView imageView = findViewById(R.id.img_title);
		imageView.setImageResource(img);
		
		imageView = findViewById(R.id.img_map);
		imageView.setImageResource(img);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			// Touch y is shifted up by the title bar height to match getImageRect's coordinates.
			// Returning true on a hit claims the gesture, so later MOVE events arrive here.
			if(touchDown((int)event.getX(), (int)(event.getY() - getTitleHeight())))
				return true;
			break;
		case MotionEvent.ACTION_MOVE:
			touchMove((int)event.getX(), (int)(event.getY() - getTitleHeight()));
			break;	
		case MotionEvent.ACTION_UP:
			touchUp();
			break;
		}
		return super.onTouchEvent(event);
	}
	
	private void ok()
	{
		Rect rect = getImageRect();
		int x = rect.left + rect.width() / 2;
		// x is the marker's horizontal centre and y is 4 px above its bottom, with the title
		// height added back to give window coordinates; e.g. left 100, width 40, bottom 300 and
		// title 50 give (120, 346).
		int y = rect.bottom + getTitleHeight() - 4;
		Type type = (Type)extraObj;
		switch(type)
		{
		case Start:
			ShJtMap.locateFrom(x, y);
			break;
		case End:
			ShJtMap.locateTo(x, y);
			break;
		case Around:
			ShJtMap.locateAround(x, y);
			break;
		}
	}

	private boolean touchDown(int x, int y)
	{
		Rect rect = getImageRect();
		Rect rectExt = new Rect(rect.left - 20, rect.top - 20, rect.right + 20, rect.bottom + 20);
		if(rectExt.contains(x, y))
		{
			moveImage(x, y);
			return true;
		}
		return false;
	}
	private void touchUp()
	{
		
	}
	private void touchMove(int x, int y)
	{
		moveImage(x, y);
	}
	
	private void moveImage(int x, int y)
	{
		Rect rect = getImageRect();
		// Centres the marker on the finger with its bottom edge 80 px above it and clamps the top
		// at 0; e.g. a finger at (200, 300) and a 40x60 image give bounds (180, 160, 220, 220).
		x -= rect.width() / 2;
		y -= rect.height() + 0;
		y -= 80;
		if(y < 0)
			y = 0;
		
		View imageView = findViewById(R.id.img_map);
		imageView.layout(x, y, x + rect.width(), y + rect.height());
	}
	private int getTitleHeight()
	{
		return findViewById(R.id.title_layout).getMeasuredHeight();
	}
	private Rect getImageRect()
	{
		ImageView view = findViewById(R.id.img_map);
		int w = view.getMeasuredWidth();
		int h = view.getMeasuredHeight();
		int[] location = new int[2];
		view.getLocationInWindow(location);
		location[1] -= getTitleHeight();
		return new Rect(location[0], location[1], location[0] + w, location[1] + h);
	}
	private void restoreImage()
	{
		
		ImageView view = findViewById(R.id.img_map);
		View container = (View)view.getParent();
		Rect rect = new Rect();
		container.getLocalVisibleRect(rect);
		
		int w = view.getMeasuredWidth();
		int h = view.getMeasuredHeight();
		
		int x = ((rect.right - rect.left) / 2) - (w / 2);
		int y = ((rect.bottom - rect.top) / 2) - (h / 2);
		view.layout(x, y, x + w, y + h);
	}
}

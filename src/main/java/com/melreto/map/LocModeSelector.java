/*
 * A dialog offering two location modes that reports the user's choice as a Mode through the
 * OnLocModeChanged callback. Each button closes the dialog and then notifies the callback. A touch
 * release that reaches the dialog itself closes it without notifying.
 */
package com.melreto.map;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class LocModeSelector extends Dialog
{
	public enum Mode
	{
		MY_LOCATION,
		MAP_SELECT_POINT
	}
	private OnLocModeChanged onLocModeChanged = null;
	public LocModeSelector(Context context, final OnLocModeChanged changed)
	{
		super(context, R.style.CommDialog);
		// May be null; both click handlers check it first, so with no callback a click only closes
		// the dialog.
		onLocModeChanged = changed;
		setContentView(R.layout.loc_mode_select_dialog);
		
		findViewById(R.id.btn_my_location).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				dismiss();
				if(onLocModeChanged != null)
					onLocModeChanged.onModeChanged(Mode.MY_LOCATION);
			}
		});
		
		findViewById(R.id.btn_map_select_point).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				dismiss();
				if(onLocModeChanged != null)
					onLocModeChanged.onModeChanged(Mode.MAP_SELECT_POINT);
			}			
		});
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_UP:
			dismiss();
			return true;
		}
		return super.onTouchEvent(event);
	}
}

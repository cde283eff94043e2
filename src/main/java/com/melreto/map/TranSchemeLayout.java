/*
 * Shows one transfer scheme in detail. The scheme index arrives as extraObj from the TranLayout
 * tap, and show joins that scheme's ride names with arrows into the description text. The back and
 * close buttons call the LayoutView navigation methods.
 */
package com.melreto.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class TranSchemeLayout extends LayoutView
{
	public TranSchemeLayout(Context context)
	{
		super(context, LayoutType.TranScheme, true, true);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tran_scheme, this, true);
		
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}
	
	@Override
	public void show(LayoutType preType)
	{
		super.show(preType);

		// extraObj must hold an Integer index into schema_arr.
		Transfer.Ride[] ride_arr = ShJtMap.transfer.schema_arr[(Integer)extraObj].ride_arr;
		// Assumes at least one ride. Rides named A, B and C become "A→B→C".
		String desc = ride_arr[0].name;
		
		for (int i = 1; i < ride_arr.length; ++i) {
			desc += "→";
			desc += ride_arr[i].name;
		}
		
		TextView textView = findViewById(R.id.desc);
		textView.setText(desc);
	}
}

/*
 * Shows the line picked on the search screen: the title is the name at index ShJtMap.line_fetch in
 * ShJtMap.line.name_arr, and a list offers the line's directions. Picking one stores it in
 * ShJtMap.line_up and opens the station screen.
 */
package com.melreto.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class LineResultLayout extends LayoutView {
	
	public LineResultLayout(Context context) {
		super(context, LayoutType.LineResult, false, true);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.line_result, this, true);
		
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
	public void show(LayoutType preType) {
		super.show(preType);
		
		TextView text = findViewById(R.id.title);
		// line_fetch is set to the clicked row in LineSearchLayout.showLineList, so it indexes the
		// same name_arr.
		text.setText(ShJtMap.line.name_arr[ShJtMap.line_fetch]);
		
		ListView list = findViewById(R.id.list);
		LineResultAdapter adapter = new LineResultAdapter(getContext());
		list.setAdapter(adapter);
		adapter.setOnLineDirClick(new OnLineDirClick() {
			@Override
			public void onClick(boolean up) {
				// Set before intent because LineStationLayout.show reads line_up to choose between
				// up_station and down_station.
				ShJtMap.line_up = up;
				intent(LayoutType.LineStation);
			}
		});
	}
}

/*
 * Shows one bus line for a single direction: the title, the first and last stations, the first and
 * last departure times, and a station list with distinct start, middle and end rows. The flag
 * mUpDirection selects both the route (mRoute, which supplies the stations) and the Dir record
 * (which supplies the text fields); setDirection keeps the two in step. Tapping a station opens an
 * InfoMapLayout focused on that station, while the map button opens it with position -1. Both go
 * through lock(), so this panel stays locked until the map panel closes and the inherited onResume
 * unlocks it. The direction switch is offered only when a down route exists.
 */
package com.melreto.map.view.layout.line;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.data.line.Detail;
import com.melreto.map.data.line.Dir;
import com.melreto.map.data.line.Route;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.list.MultiListAdapter;
import com.melreto.map.view.other.MapLayout;

public class InfoLayout extends Layout implements Animation.AnimationListener {
	private Detail mDetail;
	private Route mRoute;
	private MapLayout mMapLayout;
	private boolean mUpDirection;

	private TextView mStartStationTextView;
	private TextView mEndStationTextView;
	private TextView mFirstTimeTextView;
	private TextView mLastTimeTextView;
	private ImageButton mSwitchDirection;
	private ListView mStationListView;
	private ScrollView mContentScrollView;
	
	/**
	 * This counts pending animations; onAnimationEnd re-enables the switch and unlocks when it
	 * drops to zero.
	 */
	private int mAnimationCount;
	
	public InfoLayout(Context context, Detail detail, MapLayout mapLayout) {
		super(context, R.layout.line_query_info);
		// The direction must be set before init, because init reads it to choose the route the
		// adapter will use.
		mUpDirection = true;
		init(context, detail, mapLayout);
		setDirection(true);
	}
	
	public InfoLayout(Context context, Detail detail, MapLayout mapLayout, boolean direction) {
		super(context, R.layout.line_query_info);
		mUpDirection = direction;
		init(context, detail, mapLayout);
		// This runs after init because setDirection writes into the text views that init looks up.
		setDirection(direction);
	}
	
	private void init(final Context context, Detail detail, MapLayout mapLayout) {
		((TextView) findViewById(R.id.title)).setText(detail.info.name);
		
		mMapLayout = mapLayout;
		mDetail = detail;
		mRoute = mUpDirection ? mDetail.up : mDetail.down;
		mStartStationTextView = findViewById(R.id.start);
		mEndStationTextView = findViewById(R.id.end);
		mFirstTimeTextView = findViewById(R.id.first_time);
		mLastTimeTextView = findViewById(R.id.last_time);
		mSwitchDirection = findViewById(R.id.switch_direction);
		mStationListView = findViewById(R.id.list);
		mContentScrollView = findViewById(R.id.content);
		
		// Without a down route the switch is hidden, so a one-way line cannot be toggled onto a
		// null route from this button.
		mSwitchDirection.setVisibility(mDetail.down != null ?View.VISIBLE : View.GONE);
		
		mSwitchDirection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSwitchDirection();
			}
		});
		
		findViewById(R.id.map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMap();
			}
		});
		
		mStationListView.setAdapter(
			new MultiListAdapter(context, new int[] {
				R.layout.bus_station_list_start_item,
				R.layout.bus_station_list_item,
				R.layout.bus_station_list_end_item
				},
				new MultiListAdapter.Adapter() {
						@Override
						public int getTypeCount() {
							return 3;
						}
						
						@Override
						public int getType(int position) {
							// Position 0 is tested first, so with 5 stations the types are
							// 0,1,1,1,2, and a single-station route shows only the start row.
							return position == 0 ? 0 : (position == mRoute.stations.length - 1 ? 2 : 1);
						}
						
						@Override
						public int getCount() {
							return mRoute.stations.length;
						}
						
						@Override
						public void updateView(int position, View view) {
							TextView nameTextView = view.findViewById(R.id.name);
							nameTextView.setText(mRoute.stations[position].name);
							
							// Only middle rows show a sequence number, and it is 1-based: position
							// 2 shows 3.
							if (position != 0 && position != mRoute.stations.length - 1) {
								TextView sequenceTextView = view.findViewById(R.id.sequence);
								sequenceTextView.setText(InfoLayout.this.getContext().getString(R.string.bus_station_list_item_sequence_format, position + 1));
							}
						}
				
						@Override
						public void onClick(int position) {
							onStation(position);
						}
			}, true)
		);	
	}
	
	private void onStation(int position) {
		// The lock stops quick double taps from stacking two map panels. It is released only when
		// that panel closes and this one's onResume runs.
		if (lock()) {
			new InfoMapLayout(getContext(), mDetail, mUpDirection, position, mMapLayout).add(null);
		}
	}
	
	private void onSwitchDirection() {
		if (lock()) {
			mSwitchDirection.setClickable(false);
			// The direction is changed before notifyDataSetChanged so the adapter rebuilds its
			// rows from the new route.
			setDirection(!mUpDirection);
			((MultiListAdapter)mStationListView.getAdapter()).notifyDataSetChanged();

			// The view scrolls back to the top so the new direction starts from its first station.
			if (mContentScrollView.getScrollY() > 0) {
				mContentScrollView.smoothScrollTo(0, 0);
			}
			
			// This re-enables the button and releases the lock immediately, ending the switch
			// started above.
			animateSwitchDirection();
		}
	}

	// A position of -1 shows the whole line on the map
	private void onMap() {
		onStation(-1);
	}
	
	private void setDirection(Boolean up) {
		mUpDirection = up;
		mRoute = mUpDirection ? mDetail.up : mDetail.down;
		// The station names come from the route, while the end stations and times come from info's
		// Dir for the same direction.
		Dir dir = mUpDirection ? mDetail.info.up : mDetail.info.down;
		mStartStationTextView.setText(dir.firstStation);
		mEndStationTextView.setText(dir.lastStation);
		mFirstTimeTextView.setText(dir.earlyTime);
		mLastTimeTextView.setText(dir.lastTime);
	}
	
	private void animateSwitchDirection() {
		mSwitchDirection.setClickable(true);
		unlock();
	}

	@Override
	public void onAnimationStart(Animation animation) {}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Decrementing first means the last pending animation brings the count to zero and
		// triggers the unlock.
		--mAnimationCount;
		
		if (mAnimationCount == 0) {
			mSwitchDirection.setClickable(true);
			unlock();
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}
}

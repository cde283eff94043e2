/*
 * Runs the transit route query screen, reading and writing the origin, destination and departure
 * time kept as static state on ShJtMap. Pressing search starts a worker thread that runs the
 * native transfer search. Meanwhile a WaitDialog, sharing this layout's handler, turns the back
 * key into a cancel message. Both the cancel and the completion come back through that handler. It
 * shows results only if no cancel arrived, and then allows searching again. On success,
 * Transfer.build copies the schemes into Java arrays, TranSchemeAdapter lists them, and tapping
 * one opens the scheme layout with its index.
 */
package com.melreto.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

public class TranLayout extends LayoutView
{
	/**
	 * Blocks overlapping searches from repeated taps. It is cleared when a search starts and set
	 * back by the handler after any message it handles.
	 */
	private boolean canSearch = true;
	/**
	 * Set by a user cancel so that a completion arriving later is not shown; startSearch resets it
	 * for each new search.
	 */
	private boolean b_cancel = false;
	private WaitDialog waitDialog = null;
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so the worker
	 * thread's TASK_COMP message is handled on that thread rather than on the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// msg.what carries a TaskMessage ordinal, turned back into the constant by indexing
			// values().
			switch (TaskMessage.values()[msg.what]) {
			case USER_CANCEL:
				b_cancel = true;
				// Only asks the native search to stop. The worker thread still posts TASK_COMP
				// later, and b_cancel makes that result be ignored.
				ShJtMap.transfer.cancel();
				break;
			case TASK_COMP:
				if (!b_cancel) {
					finishSearch((Boolean)msg.obj);
				}
				// The wait dialog is dismissed only here, so after a cancel it stays up until the
				// worker thread reports back.
				waitDialog.dismiss();
				break;
			default:
				break;
			}
			
			// Runs after both USER_CANCEL and TASK_COMP.
			canSearch = true;
		}
	};
	
	public TranLayout(Context context)
	{
		super(context, LayoutType.Tran, false, true);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tran_main, this, true);
		
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		findViewById(R.id.from_name).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The origin field opens the POI search in Start mode; the destination field below
				// uses End mode.
				intent(LayoutType.PoiSearch, PoiSearchLayout.Type.Start);
			}
		});
		
		findViewById(R.id.to_name).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent(LayoutType.PoiSearch, PoiSearchLayout.Type.End);
			}
		});
		
		findViewById(R.id.btn_switch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the swap, both labels are re-read from ShJtMap so they match the swapped
				// state.
				ShJtMap.switchFromTo();

				TextView textView = findViewById(R.id.from_name);
				textView.setText(ShJtMap.str_from);
				textView = findViewById(R.id.to_name);
				textView.setText(ShJtMap.str_to);
			}
		});
		
		findViewById(R.id.btn_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network check comes first. canSearch then stays false until the handler
				// processes a message, so further taps do nothing in between.
				if (NetworkDetector.check(getContext())) {
					if (canSearch) {
						canSearch = false;
						startSearch();
					}
				}
				else {
					showToast(R.string.no_network);
				}
			}
		});

		findViewById(R.id.tran_time).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback only refreshes the two labels from ShJtMap.tran_hour and
				// ShJtMap.tran_minute.
				TimeDialog dialog = new TimeDialog(getContext(), new TimeDialog.OnChange() {
					@Override
					public void onChange() {
						TextView textView = findViewById(R.id.tran_hour);
						textView.setText(Integer.toString(ShJtMap.tran_hour));
						textView = findViewById(R.id.tran_minute);
						textView.setText(Integer.toString(ShJtMap.tran_minute));
					}
				});
				dialog.show();
			}
		});
		
		findViewById(R.id.from_select).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen mode is routed to onFromModeChanged; the destination selector below
				// uses onToModeChanged.
				LocModeSelector selector = new LocModeSelector(getContext(), new OnLocModeChanged() {
					@Override
					public void onModeChanged(LocModeSelector.Mode locMode) {
						onFromModeChanged(locMode);
					}
				});
				
				selector.show();
			}
		});
		
		findViewById(R.id.to_select).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LocModeSelector selector = new LocModeSelector(getContext(), new OnLocModeChanged() {
					@Override
					public void onModeChanged(LocModeSelector.Mode locMode) {
						onToModeChanged(locMode);
					}
				});
				
				selector.show();
			}
		});
	}
	
	/**
	 * Entering the screen starts fresh: the origin is located, old results are hidden, and the
	 * destination label is blanked. The time is set to now, for example 14:05 gives hour 14 and
	 * minute shown as "5". Search stays disabled until updateState enables it.
	 */
	@Override
	public void show(LayoutType preType)
	{
		super.show(preType);

		ShJtMap.locateFrom();

		findViewById(R.id.tran_scheme).setVisibility(View.GONE);
		
		TextView textView = findViewById(R.id.from_name);
		textView.setText(ShJtMap.str_from);
		textView = findViewById(R.id.to_name);
		textView.setText("");
		
		Calendar c = Calendar.getInstance();
		ShJtMap.tran_hour = c.get(Calendar.HOUR_OF_DAY);
		ShJtMap.tran_minute = c.get(Calendar.MINUTE);
		
		textView = findViewById(R.id.tran_hour);
		textView.setText(Integer.toString(ShJtMap.tran_hour));
		textView = findViewById(R.id.tran_minute);
		textView.setText(Integer.toString(ShJtMap.tran_minute));
		
		findViewById(R.id.btn_search).setEnabled(false);
	}
	
	/**
	 * Used when the screen is shown again, for instance after a POI or map-point choice, so the
	 * labels and the search button reflect the current ShJtMap state.
	 */
	@Override
	public void show()
	{
		super.show();
		
		updateState();
	}
	
	private void updateState()
	{
		TextView textView = findViewById(R.id.from_name);
		textView.setText(ShJtMap.str_from);
		textView = findViewById(R.id.to_name);
		textView.setText(ShJtMap.str_to);

		// Search is enabled only when ShJtMap.canTransfer() reports that the route can be
		// searched.
		findViewById(R.id.btn_search).setEnabled(ShJtMap.canTransfer());
	}
	
	/**
	 * MY_LOCATION sets the origin to the current location. A destination that was also "my
	 * location" is cleared, so both ends are not the same point. MAP_SELECT_POINT opens the map
	 * point picker; any other mode does nothing.
	 */
	private void onFromModeChanged(LocModeSelector.Mode mode)
	{
		if (mode == LocModeSelector.Mode.MY_LOCATION) {
			ShJtMap.locateFrom();
			
			if (ShJtMap.toIsMyLocation()) {
				ShJtMap.clearTo();
			}
			
			updateState();
		}
		else if (mode == LocModeSelector.Mode.MAP_SELECT_POINT) {
			intent(LayoutType.LocSelector, LocSelectorLayout.Type.Start);
		}
	}
	
	/**
	 * The destination counterpart of onFromModeChanged: it clears the origin when the origin was
	 * "my location".
	 */
	private void onToModeChanged(LocModeSelector.Mode mode)
	{
		if (mode == LocModeSelector.Mode.MY_LOCATION) {
			ShJtMap.locateTo();
			
			if (ShJtMap.fromIsMyLocation()) {
				ShJtMap.clearFrom();
			}
			
			updateState();
		}
		else if (mode == LocModeSelector.Mode.MAP_SELECT_POINT) {
			intent(LayoutType.LocSelector, LocSelectorLayout.Type.End);
		}
	}
	
	private void startSearch()
	{
		// Reset before the dialog appears, so a cancel from an earlier search cannot suppress this
		// one.
		b_cancel = false;
		
		findViewById(R.id.tran_scheme).setVisibility(View.GONE);
		
		// The dialog gets the same handler, so a back key press posts USER_CANCEL to it.
		waitDialog = new WaitDialog(getContext(), handler);
		waitDialog.show();
		
		new Thread() {
			@Override
			public void run() {
				// Coordinates and time are read from ShJtMap when the thread runs. The boolean
				// tells whether the search call itself completed.
				boolean complete = ShJtMap.transfer.search(ShJtMap.x_from, ShJtMap.y_from, 
					ShJtMap.x_to, ShJtMap.y_to, ShJtMap.tran_hour, ShJtMap.tran_minute);
				
				Message message = new Message();
				message.what = TaskMessage.TASK_COMP.ordinal();
				// The value is autoboxed to a Boolean, which the handler casts back before calling
				// finishSearch.
				message.obj = complete;
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * A false complete means the search call failed. Otherwise the native result code picks
	 * between listing schemes and showing a toast; unknown codes show nothing.
	 */
	private void finishSearch(boolean complete)
	{
		if (complete) {
			int result = ShJtMap.transfer.getResult();
			ListView listView = findViewById(R.id.scheme_list);
			switch (result) {
			case Transfer.kSuccess:
				// Must run before the adapter is set, since the adapter reads schema_arr for its
				// count and rows.
				ShJtMap.transfer.build();
				
				TranSchemeAdapter adapter = new TranSchemeAdapter(getContext());
		        listView.setAdapter(adapter);
		        
		        adapter.setOnItemClick(new OnItemClick() {
					@Override
					public void onClick(int position) {
						// The tapped position selects the scheme on the map and is also passed as
						// the extra that TranSchemeLayout casts to Integer.
						ShJtMap.showScheme(position);
						intent(LayoutType.TranScheme, position);
					}
				});
		        
		        findViewById(R.id.tran_scheme).setVisibility(View.VISIBLE);
				break;
			case Transfer.kNothing:
				showToast(R.string.tran_nothing);
				break;
			case Transfer.kTooShort:
				showToast(R.string.tran_too_short);
				break;
			case Transfer.kException:
				showToast(R.string.no_tran_result);
				break;
			default:
				break;
			}
		}
		else {
			showToast(R.string.search_tran_failed);
		}
	}
}

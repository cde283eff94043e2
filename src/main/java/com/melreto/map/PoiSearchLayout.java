/*
 * Lets the user search points of interest by name and pick one as a trip start, end or around
 * point. A search or a locate runs on poi in a worker thread behind a WaitDialog; the worker posts
 * TASK_COMP to handler, which uses the task field to route the result to finishSearch or
 * finishLocate on the UI thread. canSearch blocks a second task until that message arrives.
 * Successful searches are kept newest-first in a capped history saved to preferences under keys
 * "0", "1" and so on, and a located result is stored in ShJtMap before going back.
 */
package com.melreto.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PoiSearchLayout extends LayoutView {
	/**
	 * Cap on stored history terms; insertHistoryOfSystem drops the oldest entry once the list
	 * already holds this many.
	 */
	private final int maxHistory = 50;

	public enum Type {
		Start, End, Around
	}
	
	/**
	 * Tells handler which finish method a TASK_COMP belongs to, since both worker threads send the
	 * same message.
	 */
	private enum Task {
		SEARCH,
		FETCH
	}

	private final String perferName = "poi_history";

	/**
	 * History terms with index 0 newest; each list index equals the preference key it is saved
	 * under.
	 */
	private List<String> listHistory = new ArrayList<String>();

	/**
	 * False while a search or locate is running; handler sets it back to true once the worker
	 * reports.
	 */
	private boolean canSearch = true;
	/**
	 * Shared by search and locate: locate indexes into name_arr from the last search and leaves
	 * its result in x and y.
	 */
	private Poi poi = new Poi();
	private int poi_locate = -1;
	/**
	 * Term read by the search worker thread and again by finishSearch to record it in history.
	 */
	private String strSearch = null;
	
	private Task task = Task.SEARCH;

	public PoiSearchLayout(Context context) {
		super(context, LayoutType.PoiSearch, false, true);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.poi_search, this, true);

		// History must be loaded before showHistory builds its adapter from listHistory.
		readHistoryOfSystem();
		showHistory();

		findViewById(R.id.btn_back).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						back();
					}
				});

		findViewById(R.id.search_clear).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						clearInput();
					}
				});

		findViewById(R.id.clean_history).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						hideKeyboard((EditText) findViewById(R.id.search_text));

						new ConfirmDialog(getContext(),
								R.string.confirm_del_histroy,
								new ConfirmDialog.OnConfirmClick() {
									public void onConfirm() {
										clearHistory();
									};
								}).show();
					}
				});

		findViewById(R.id.btn_search).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						EditText tv = findViewById(R.id.search_text);
						strSearch = tv.getText().toString();
						hideKeyboard(tv);
						// Old results are hidden even when no search starts; canSearch is cleared
						// only when a task actually starts, so a missing network leaves searching
						// enabled.
						showPoiLayout(false);

						if (NetworkDetector.check(getContext())) {
							if (canSearch) {
								canSearch = false;
								startSearch();
							}
						} else {
							showToast(R.string.no_network);
						}
					}
				});

		EditText et = findViewById(R.id.search_text);
		et.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Fires on every edit, including the one clearInput makes, so the clear icon and
				// search button follow the text.
				updateInputState();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	private void readHistoryOfSystem() {
		SharedPreferences sp = getContext().getSharedPreferences(perferName,
				Context.MODE_PRIVATE);
		Map<String, ?> all = sp.getAll();
		int cnt = all.size();

		// Reads keys "0" to size-1, relying on insertHistoryOfSystem writing contiguous keys; a
		// missing key would add null to the list.
		for (int i = 0; i < cnt; i++) {
			listHistory.add((String) all.get(Integer.toString(i)));
		}
	}

	private WaitDialog waitDialog = null;
	private boolean b_cancel = false;
	private void startSearch() {
		b_cancel = false;
		// task must be set before the thread starts so handler routes this worker's TASK_COMP to
		// finishSearch.
		task = Task.SEARCH;
		
		waitDialog = new WaitDialog(getContext(), handler);
		waitDialog.show();

		/* search poi */
		Thread t = new Thread() {
			public void run() {
				boolean complete = poi.search(strSearch);
				Message msg = new Message();
				msg.what = TaskMessage.TASK_COMP.ordinal();
				msg.obj = complete;
				handler.sendMessage(msg);
			}
		};
		t.start();
	}

	private void finishSearch(boolean complete) {
		if (complete) {
			// A successful search with zero names shows a toast and is not recorded in history.
			if (poi.name_arr.length == 0) {
				showToast(R.string.no_poi_result);
			} else {
				insertHistoryOfSystem(strSearch);
				showHistoryLayout(false);
				showPoiList(poi.name_arr);
			}
		} else {
			showToast(R.string.search_poi_failed);
		}
	}

	private void clearHistory() {
		List<String> listName = new ArrayList<String>();

		ListView lv = findViewById(R.id.his_list);
		// An empty adapter clears the visible rows at once, before the in-memory list and the
		// stored preferences are wiped.
		PoiHisAdapter adapter = new PoiHisAdapter(getContext(), listName);
		lv.setAdapter(adapter);

		listHistory.clear();
		SharedPreferences sp = getContext().getSharedPreferences(perferName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();

		showHistoryLayout(false);
	}

	private void insertHistoryOfSystem(String str) {
		// Removing an existing copy first moves a repeated term to the front instead of storing it
		// twice.
		if (listHistory.contains(str)) {
			listHistory.remove(str);
		}

		// With 50 terms and a new one, index 49 (the oldest) is dropped and the new term put at 0,
		// so the size stays 50; a repeated term was already removed above, so it takes the first
		// branch.
		if (listHistory.size() < maxHistory) {
			listHistory.add(0, str);
		} else {
			listHistory.remove(maxHistory - 1);
			listHistory.add(0, str);
		}

		SharedPreferences sp = getContext().getSharedPreferences(perferName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Clearing first and rewriting every key from 0 keeps keys contiguous, so no leftover key
		// from a longer list survives.
		editor.clear();

		for (int i = 0; i < listHistory.size(); i++) {
			editor.putString(Integer.toString(i), (listHistory.get(i)));
		}

		editor.commit();
	}

	private void showHistoryLayout(boolean b_show) {
		View poiHisLayout = findViewById(R.id.his_list_layout);
		poiHisLayout.setVisibility(b_show ? View.VISIBLE : View.GONE);
	}

	private void showPoiLayout(boolean b_show) {
		View poiListLayout = findViewById(R.id.list_layout);
		poiListLayout.setVisibility(b_show ? View.VISIBLE : View.GONE);
	}

	private void updateInputState() {
		EditText et = findViewById(R.id.search_text);
		View iv_clear = findViewById(R.id.search_clear);
		View ib_search = findViewById(R.id.btn_search);
		String str = et.getText().toString();
		if (str.length() > 0) {
			iv_clear.setVisibility(View.VISIBLE);
			ib_search.setEnabled(true);
		} else {
			iv_clear.setVisibility(View.GONE);
			ib_search.setEnabled(false);
		}
	}

	private void clearInput() {
		EditText et = findViewById(R.id.search_text);
		et.setText("");

	}

	private void showPoiList(String[] names) {
		showPoiLayout(true);

		List<String> listItems = new ArrayList<String>();

		for (int i = 0; i < names.length; i++) {
			listItems.add(names[i]);
		}

		ListView lv = findViewById(R.id.list);
		PoiAdapter adapter = new PoiAdapter(getContext(), listItems);
		lv.setAdapter(adapter);

		adapter.setOnItemClick(new OnItemClick() {

			@Override
			public void onClick(int item) {
				if (canSearch) {
					canSearch = false;
					// Index into poi.name_arr from the search that filled this list; finishLocate
					// reads the chosen name back with it.
					poi_locate = item;
					startLocate();
				}
			}

		});
	}

	/* handles user cancel and task completion from the worker threads */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Indexes the enum by ordinal, so msg.what must be a TaskMessage ordinal or this
			// throws ArrayIndexOutOfBoundsException.
			switch (TaskMessage.values()[msg.what]) {
			case USER_CANCEL:
				// Cancel only sets a flag. The worker still posts TASK_COMP, which dismisses the
				// dialog, but its result is ignored. Searching stays blocked until then, so no new
				// task shares poi with the cancelled one.
				b_cancel = true;
				poi.cancel();
				return;

			case TASK_COMP:
				waitDialog.dismiss();
				if (!b_cancel) {
					if (task == Task.SEARCH) {
						finishSearch(((Boolean) msg.obj).booleanValue());
					} else if (task == Task.FETCH) {
						finishLocate(((Boolean) msg.obj).booleanValue());
					}
				}
				break;

			default:
				break;
			}
			
			// Runs for every message except USER_CANCEL.
			canSearch = true;
		};
	};

	private void startLocate() {
		b_cancel = false;
		// Set before the worker starts so its TASK_COMP reaches finishLocate rather than
		// finishSearch.
		task = Task.FETCH;
		
		waitDialog = new WaitDialog(getContext(), handler);
		waitDialog.show();
		
		Thread t = new Thread() {
			public void run() {
				boolean complete = poi.locate(poi_locate);
				Message msg = new Message();
				msg.what = TaskMessage.TASK_COMP.ordinal();
				msg.obj = complete;
				
				handler.sendMessage(msg);
			}
		};
		t.start();
	}

	private void finishLocate(boolean complete) {
		if (complete) {			
			// extraObj must hold a Type; a null value throws NullPointerException at this switch.
			switch ((Type) extraObj) {
			case Start:
				ShJtMap.str_from = poi.name_arr[poi_locate];
				ShJtMap.x_from = poi.x;
				ShJtMap.y_from = poi.y;
				Log.i("shjtmap", ShJtMap.str_from + ": lon: " + poi.x
						+ ", lat: " + poi.y);
				break;
			case End:
				ShJtMap.str_to = poi.name_arr[poi_locate];
				ShJtMap.x_to = poi.x;
				ShJtMap.y_to = poi.y;
				Log.i("shjtmap", ShJtMap.str_to + ": lon: " + poi.x + ", lat: "
						+ poi.y);
				break;
			case Around:
				ShJtMap.str_around = poi.name_arr[poi_locate];
				ShJtMap.x_around = poi.x;
				ShJtMap.y_around = poi.y;
				Log.i("shjtmap", ShJtMap.str_around + ": lon: " + poi.x
						+ ", lat: " + poi.y);
				break;
			default:
				break;
			}
			
			// Only a successful locate leaves the screen; on failure the user stays and can pick
			// another result.
			back();
		} else {
			
			showToast(R.string.search_poi_failed);
		}
	}

	private void showHistory() {
		showPoiLayout(false);

		// With no history the list area is hidden and no adapter is set.
		if (listHistory.size() == 0) {
			showHistoryLayout(false);
		} else {
			showHistoryLayout(true);

			ListView lv = findViewById(R.id.his_list);

			PoiHisAdapter adapter = new PoiHisAdapter(getContext(),
					listHistory);
			lv.setAdapter(adapter);

			/* set adapter listener */
			adapter.setOnItemClick(new OnItemClick() {

				@Override
				public void onClick(int item) {
					if (canSearch) {
						// Cleared before the call so a second tap cannot start another task while
						// this one runs.
						canSearch = false;
						startSearch(listHistory.get(item));
					}
				}

			});
		}
	}

	public void startSearch(String str) {
		hideKeyboard((EditText) findViewById(R.id.search_text));
		showPoiLayout(false);

		if (NetworkDetector.check(getContext())) {
			strSearch = str;
			startSearch();
		} else {
			/* no task was started, so no completion message will re-enable searching */
			canSearch = true;
			showToast(R.string.no_network);
		}
	}

	@Override
	public void show(LayoutType preType) {
		super.show(preType);

		/* show poi input */
		int hintResId = 0;
		// Around and any other value get the generic name hint; each showing also empties the
		// input and rebuilds the history list below.
		switch ((Type) extraObj) {
		case Start:
			hintResId = R.string.input_from_tip;
			break;
		case End:
			hintResId = R.string.bus_transfer_end_hint;
			break;
		default:
			hintResId = R.string.input_name_tip;
			break;
		}
		EditText et = findViewById(R.id.search_text);
		et.setHint(hintResId);

		clearInput();

		showHistory();
	}

	@Override
	protected void onLayout() {
		showKeyboard((EditText) findViewById(R.id.search_text));
	}
}

/*
 * Runs a line search screen. Each edit of the search field filters the names in RealLine.list_pd
 * and RealLine.list_px into listSearch. When the field is empty, the screen shows a
 * most-recent-first history instead. Tapping a name checks the network and works out which list
 * and which stored name to query. It then fetches the line detail through WaitDialog2 and, on
 * success, switches to the RealLineStation layout. The history is mirrored in SharedPreferences as
 * keys "0".."size-1", holds at most 50 names, and is rewritten in full on each change.
 */
package com.melreto.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealLineSearchLayout extends LayoutView {
	public RealLineSearchLayout(Context c) {
		super(c, LayoutType.RealLineSearch, false, true);

		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.real_line_search, this, true);

		// The history is read from storage only here; after this, listHistory in memory is the
		// source that gets written back.
		readHistoryOfSystem();
		showHistory();

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});

		findViewById(R.id.search_clear).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((EditText) findViewById(R.id.search_text)).setText("");
			}
		});

		findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

		findViewById(R.id.clean_history).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clearHistroy();
			}
		});

		EditText editText = findViewById(R.id.search_text);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateInputState();
			}
		});
	}

	/**
	 * Nothing is deleted until the user confirms. On confirm, both the in-memory list and the
	 * stored copy are emptied and the panel is hidden.
	 */
	private void clearHistroy() {
		EditText editText = findViewById(R.id.search_text);
		hideKeyboard(editText);

		ConfirmDialog confirmDialog = new ConfirmDialog(getContext(),
				R.string.confirm_del_histroy, new ConfirmDialog.OnConfirmClick() {
					public void onConfirm() {
						listHistory.clear();
						clearHistroyFromSystem();
						showHistoryLayout(false);
					}
				});
		confirmDialog.show();
	}

	/**
	 * This preference file holds only history entries, so clear() on it removes the whole history
	 * and nothing else.
	 */
	private final String perferName = "real_line_history";

	private void clearHistroyFromSystem() {
		SharedPreferences preferences = getContext().getSharedPreferences(perferName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

	private void clearInput() {
		((EditText) findViewById(R.id.search_text)).setText("");
	}

	/**
	 * Runs on every edit. Non-empty text hides the history and shows either matches or the
	 * no-result text. Empty text hides the clear button and brings the history back.
	 */
	private void updateInputState() {
		EditText editText = findViewById(R.id.search_text);
		View viewClear = findViewById(R.id.search_clear);

		String strSearch = editText.getText().toString();

		listSearch.clear();
		if (strSearch.length() > 0) {
			viewClear.setVisibility(View.VISIBLE);
			showHistoryLayout(false);
			searchLine(strSearch);
			showSearchResult(false);
		} else {
			viewClear.setVisibility(View.GONE);
			showHistory();
		}
	}

	public void show(LayoutType preType) {
		super.show(preType);
		clearInput();
		showLineLayout(false);
		showHistory();
	}

	/**
	 * If there are no matches, only the no-result text shows. Otherwise the text is hidden and the
	 * list gets a freshly built adapter.
	 */
	private void showSearchResult(boolean bSearch) {
		TextView textView = findViewById(R.id.line_search_result);
		if (listSearch.size() == 0) {
			textView.setVisibility(View.VISIBLE);
			showLineLayout(false);
		} else {
			textView.setVisibility(View.GONE);
			showLineLayout(true);
			showLine(listSearch);
		}
	}

	private void showLine(List<String> list) {
		ListView listView = findViewById(R.id.line_list);

		LineHisAdapter adapter = new LineHisAdapter(getContext(), list);
		listView.setAdapter(adapter);
		adapter.setOnItemClick(new OnItemClick() {
			public void onClick(int item) {
				hideKeyboard();
				if (NetworkDetector.check(getContext())) {
					// The network is checked before any lookup, and a name goes into history only
					// if it was found in one of the lists.
					if (searchLineDetail(listSearch.get(item))) {
						insertHistroy(listSearch.get(item));
					}
				} else {
					showToast(R.string.no_network);
				}
			}
		});
	}

	private final int maxHistory = 50;

	/**
	 * An existing name is removed first, so it moves to the front instead of appearing twice. With
	 * 50 entries and a new name, index 49 (the oldest) is dropped and the new name goes to index
	 * 0, so the size stays 50.
	 */
	private void insertHistroy(String line) {
		if (listHistory.contains(line)) {
			listHistory.remove(line);
		}

		if (listHistory.size() < maxHistory) {
			listHistory.add(0, line);
		} else {
			listHistory.remove(maxHistory - 1);
			listHistory.add(0, line);
		}

		SharedPreferences preferences = getContext().getSharedPreferences(perferName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// Clearing first makes the stored keys exactly 0..size-1, in list order, which is what
		// readHistoryOfSystem relies on.
		editor.clear();
		for (int i = 0; i < listHistory.size(); i++) {
			editor.putString(Integer.toString(i), listHistory.get(i));
		}

		editor.commit();
	}

	@SuppressLint("UseSparseArrays")
	private void searchLine(String name) {
		listSearch.clear();
		Map<Integer, ArrayList<String>> map = new HashMap<Integer, ArrayList<String>>();

		for (int i = 0; i < RealLine.list_pd.size(); i++) {
			int index = RealLine.list_pd.get(i).indexOf(name);
			if (index != -1) {
				ArrayList<String> list = map.get(index);
				if (list == null) {
					list = new ArrayList<String>();
					map.put(index, list);
				}
				list.add(RealLine.list_pd.get(i));
			}
		}

		for (int i = 0; i < RealLine.list_px.size(); i++) {
			int index = RealLine.list_px.get(i).indexOf(name);
			if (index != -1) {
				ArrayList<String> list = map.get(index);
				if (list == null) {
					list = new ArrayList<String>();
					map.put(index, list);
				}
				list.add(RealLine.list_px.get(i));
			}
		}

		for (Map.Entry<Integer, ArrayList<String>> entry : map.entrySet()) {
			ArrayList<String> list = entry.getValue();

			Collections.sort(list, new StrComparator());
			for (int i = 0; i < list.size(); i++) {
				listSearch.add(list.get(i));
			}
		}
	}

	/**
	 * Shorter strings come first, and strings of equal length use String.compareTo. So "9" sorts
	 * before "10", even though "10" comes first alphabetically.
	 */
	private class StrComparator implements Comparator<Object> {
		@Override
		public int compare(Object lhs, Object rhs) {
			String a = (String) lhs;
			String b = (String) rhs;

			return (a.length() < b.length()) ? -1 : ((a.length() > b.length()) ? 1 : (a
					.compareTo(b)));
		}
	}

	/**
	 * list_pd is checked first, so a name in both lists uses the PuDong source. A list_px hit
	 * queries the entry at the same index in list_px_actual, so those two lists must stay
	 * index-aligned. If neither list has the name, it returns false and no fetch starts.
	 */
	private boolean searchLineDetail(String name) {
		String line = name;
		boolean find = false;

		RealResult.Source source = RealResult.Source.PuDong;
		int index = RealLine.list_pd.indexOf(name);
		if (index == -1) {
			index = RealLine.list_px.indexOf(name);
			if (index != -1) {
				source = RealResult.Source.PuXi;
				line = RealLine.list_px_actual.get(index);
				find = true;
			}
		} else {
			find = true;
		}

		if (find) {
			searchLineDetail(source, name, line);
		}

		return find;
	}

	private void searchLineDetail(RealResult.Source source, String name, String line) {
		// onBegin reads RealResult.source and RealResult.lineName rather than these parameters.
		RealResult.clear(source, name, line);

		WaitDialog2 dialog = new WaitDialog2(getContext(), new WaitDialog2.OnTask() {
			@Override
			public boolean onBegin() {
				Counter.count();

				// Success needs both lookups to be non-null; the line_id from the first lookup is
				// the key for the second.
				RealResult.lineDetail = RealStation.getLineInfoByName(RealResult.source,
						RealResult.lineName);
				if (RealResult.lineDetail != null) {
					RealResult.lineInfoDetail = RealStation.getLine(RealResult.source,
							RealResult.lineDetail.line_id);
					if (RealResult.lineInfoDetail != null) {
						return true;
					}
				}

				return false;
			}

			@Override
			public void onFinish(boolean succeed) {
				if (succeed) {
					// The context must be a MainActivity, otherwise this cast throws
					// ClassCastException.
					MainActivity activity = (MainActivity) getContext();
					activity.show(selfType, LayoutType.RealLineStation);
				} else {
					showToast(R.string.fetch_real_line_info_failed);
				}
			}
		});

		dialog.start();
	}

	/**
	 * The results panel is always hidden here. The history panel shows only when the list is
	 * non-empty, and it gets a new adapter on every call.
	 */
	private void showHistory() {
		showLineLayout(false);

		if (listHistory.size() == 0) {
			showHistoryLayout(false);
		} else {
			showHistoryLayout(true);

			ListView listView = findViewById(R.id.his_list);

			RealLineHisAdapter adapter = new RealLineHisAdapter(getContext(), listHistory);
			listView.setAdapter(adapter);
			adapter.setOnItemClick(new OnItemClick() {
				public void onClick(int item) {
					hideKeyboard();
					if (NetworkDetector.check(getContext())) {
						// On success the name moves to the front of history and the list is
						// rebuilt. A name that is in neither list gets the remove_realbus message.
						if (searchLineDetail(listHistory.get(item))) {
							insertHistroy(listHistory.get(item));
							showHistory();
						} else {
							showToast(R.string.remove_realbus);
						}
					} else {
						showToast(R.string.no_network);
					}
				}
			});
			adapter.setOnItemDelete(new OnItemDelete() {
				public void onDelete(int item) {
					removeHistroy(item);
				}
			});
		}
	}

	/**
	 * The stored copy is rewritten as keys 0..size-1 right away, as insertHistroy does, so the
	 * removed name does not come back on the next start.
	 */
	private void removeHistroy(int item) {
		listHistory.remove(item);
		SharedPreferences.Editor editor = getContext().getSharedPreferences(perferName,
				Context.MODE_PRIVATE).edit();
		editor.clear();
		for (int i = 0; i < listHistory.size(); i++) {
			editor.putString(Integer.toString(i), listHistory.get(i));
		}
		editor.commit();
		if (listHistory.size() == 0) {
			showHistoryLayout(false);
		} else {
			showHistoryLayout(true);
			ListView listView = findViewById(R.id.his_list);
			BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	private void showHistoryLayout(boolean bShow) {
		View view = findViewById(R.id.his_list_layout);
		view.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	private void showLineLayout(boolean bShow) {
		View view = findViewById(R.id.line_list_layout);
		view.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Looks up keys "0".."n-1", where n is the total number of stored keys. This matches the
	 * stored data only because every write clears the file and renumbers it from 0.
	 */
	private void readHistoryOfSystem() {
		SharedPreferences preferences = getContext().getSharedPreferences(perferName,
				Context.MODE_PRIVATE);
		Map<String, ?> map = preferences.getAll();

		int size = map.size();
		for (int i = 0; i < size; i++) {
			listHistory.add((String) map.get(Integer.toString(i)));
		}
	}

	private List<String> listHistory = new ArrayList<String>();
	private List<String> listSearch = new ArrayList<String>();

	/**
	 * Requests the soft keyboard for the search field whenever the base class calls this hook.
	 */
	@Override
	protected void onLayout() {
		showKeyboard((EditText) findViewById(R.id.search_text));
	}
}

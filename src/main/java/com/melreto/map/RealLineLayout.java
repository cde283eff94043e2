/*
 * Shows live arrival information for one bus line at the selected stop, and polls for it every 15
 * seconds while the window is visible. The selection and the latest results live in static
 * RealResult fields that this view reads and writes. Each fetch copies the selection into a
 * TerminalInfo and queries RealStation on a worker thread. The snapshot then goes back to the
 * handler, which drops it if the selection has changed since. Direction and stop changes run a
 * fetch through WaitDialog2 and then call update, which redraws the labels, the nearby-bus rows
 * and the station grid. show() draws the view and starts polling; back() stops it.
 */
package com.melreto.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RealLineLayout extends LayoutView
{
    /**
     * Polling period, used for the first post and by the runnable below when it reposts itself.
     */
    static final int RUNNER_TIME = 1000 * 15; // 15 seconds
    /**
     * Limit on vibrations for the same arriving terminal name. With 1, makeNearCarTitle vibrates
     * once when a terminal first comes within 60 s, and stays silent on later polls for that same
     * name.
     */
    static final int MAX_VIBRATOR = 1; // 震动n次
    
    /**
     * Column width handed to RealLineAdapter; showStation reads it back through adapter.getWidth()
     * to size the grid.
     */
    static final int COLWIDTH = 32; // 32 layout
    

    /**
     * Static reference to the most recently constructed instance. The static runnable calls
     * timingFetchStation on it, so polling always drives the last layout built.
     */
    private static RealLineLayout main = null;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that first loads
     * this class.
     */
    private static Handler timer_hander = new Handler();
    /**
     * Each run starts one background fetch and reschedules itself, so polling continues every 15 s
     * until stopTimer removes it; it also pauses while the window is hidden.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
        
            Log.i("shjtmap", "run...");
            main.timingFetchStation();
            
            timer_hander.postDelayed(this, RUNNER_TIME);
        }
    };    
    
    /**
     * Grid adapter created in the constructor; it is the same object getAdapter() returns from the
     * GridView.
     */
    private RealLineAdapter adapter = null;
    private boolean bNearBus = false; // 当前正在显示的车信息视图
    private boolean bTimer = false; // set by startTimer, cleared by stopTimer
    /**
     * Count of background fetches since the last reset. timingFetchStation starts no thread once
     * it reaches 3600, which is 15 hours at one run per 15 s. The runnable keeps rescheduling
     * itself even past that limit.
     */
    private int run_count = 0; // timing run counter
    
    private Vibrator vibrator = null;
    /**
     * Terminal name most recently vibrated for. Null means the next arrival within 60 s vibrates.
     * It is cleared on show and on every stop or direction change.
     */
    private String strVibrator = null;
    /**
     * Vibrations already given for strVibrator; compared against MAX_VIBRATOR.
     */
    private int nVibrator = 0;
    /**
     * Consecutive polling results flagged net_error. The third one in a row shows a toast and
     * restarts the count (1, 2, 3 → toast → 0). Any accepted or discarded result also resets it.
     */
    private int nNetError = 0;
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each fetch sends its own snapshot in msg.obj, so overlapping fetches never read
            // each other's results.
            TerminalInfo infoThread = (TerminalInfo) msg.obj;
            
            // The source, line, stop id or direction changed while this fetch ran, so its result
            // belongs to an older selection and is thrown away.
            if (!compare(infoThread)) {
                nNetError = 0;
                return;
            }
            
            if (infoThread.net_error) {
                nNetError++;
                if (nNetError == 3) {
                    showToast(R.string.network_error);
                    nNetError = 0;
                }
                return;
            }
            nNetError = 0;
            
            // An accepted poll result becomes the shared state. update(false, false) then
            // refreshes labels and grid markers without rebuilding the station list or moving the
            // scroll position.
            RealResult.lineTerminal = infoThread.lineTerminal;
            RealResult.lineVehicle = infoThread.lineVehicle;
            update(false, false);
        }
    };
    /**
     * Snapshot for the dialog-driven fetches: onBegin in StationChanged/DirectionChanged fills it,
     * and onFinish reads it back.
     */
    private TerminalInfo infoMain = null;
    
    /**
     * Request parameters copied from RealResult when the object is built, plus the slots
     * carMonitor fills with the results. One object travels with each fetch from start to handler.
     */
    private class TerminalInfo
    {
        // 定时请求需要的参数
        public RealResult.Source source = RealResult.Source.PuXi;
        public String lineId = new String();
        public String stopId = new String();
        public int lineStop = 0;
        public boolean lineUp = true;
        
        public LineTerminal lineTerminal = null;
        public LineVehicle lineVehicle = null;
        
        public boolean net_error = false;
        
        /**
         * Copies the current selection from RealResult; the result fields start empty until
         * carMonitor sets them.
         */
        public TerminalInfo() {
            source = RealResult.source;
            lineId = new String(RealResult.getLineId());
            stopId = new String(RealResult.getStopId());
            lineStop = RealResult.lineStop;
            lineUp = RealResult.getUp();
            
            lineTerminal = null;
            lineVehicle = null;
            net_error = false;
        }
    };

    /**
     * Synchronized on this view, the same lock changeStation and changeDirection take. A snapshot
     * therefore sees lineUp and lineStop either both before or both after a direction switch.
     */
    private synchronized TerminalInfo getTerminalInfo() {
        return new TerminalInfo();
    }
    
    /**
     * Returns true only when the source, line id, stop id and direction in RealResult still equal
     * the snapshot's values.
     */
    private boolean compare(TerminalInfo info) {
    
        if (RealResult.source != info.source) {
            return false;
        }
        if (RealResult.getLineId().compareTo(info.lineId) != 0) {
            return false;
        }
        if (RealResult.getStopId().compareTo(info.stopId) != 0) {
            return false;
        }
        if (RealResult.getUp() != info.lineUp) {
            return false;
        }
        
        return true;
    }

    /**
     * Writes the stop index under the lock that getTerminalInfo uses.
     */
    private synchronized void changeStation(int station) {
        RealResult.lineStop = station;
    }

    /**
     * Toggles direction and stores the stop in one locked step. station must be an index into the
     * new direction's stop list.
     */
    private synchronized void changeDirection(int station) {
        // 1.switch direction
        RealResult.lineUp = !RealResult.lineUp;
        // 2.save station
        RealResult.lineStop = station;
    }

    /**
     * No-argument overload: runs the fetch for a stop already stored by changeStation(int).
     */
    private void changeStation() {
        StationChanged();
    }

    //
    // 显示路线信息
    //
    public RealLineLayout(Context context)
    {
        super(context, LayoutType.RealLine, false, true);
        
        // Inflates the layout into this view itself, then wires every click handler. Setting main
        // here points the static polling runnable at this instance.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.real_line, this, true);

        bNearBus = false;
        main = this;
        // makeNearCarTitle checks this for null before each vibration.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        
        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Polling stops before leaving; the overridden back() also calls stopTimer.
                stopTimer();
                back();
            }
        });
        findViewById(R.id.btn_evaluate).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The source enum's ordinal is what RealLineEvaluate receives as its company
                // value.
                RealLineEvaluate.company = RealResult.source.ordinal();
                RealLineEvaluate.lineName = RealResult.getName();

                MainActivity main = (MainActivity) RealLineLayout.this.getContext();
                main.show(LayoutType.RealLine, LayoutType.RealLineEvaluate);
            }
        });
        
        
        TextView near_bus = findViewById(R.id.near_bus);
        near_bus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Toggles the expanded list of further buses. showNearBusList shows or hides the
                // extra rows and flips the arrow icon to match.
                bNearBus = !bNearBus;
                showNearBusList();
            }
        });
        
        TextView dir = findViewById(R.id.dir);
        dir.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Without a network, the direction is left unchanged and only a toast appears.
                if (NetworkDetector.check(getContext())) {
                    changeDir();
                }
                else {
                    showToast(R.string.no_network);
                }
            }
        });
        
        TextView station = findViewById(R.id.station);
        station.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The callback is registered before the station screen opens. When a stop index is
                // picked there, it stores the index and runs the fetch for it, provided a network
                // is available.
                RealResult.setStationChanged(new RealResult.StationChanged() {
                    
                    @Override
                    public void onStationChanged(int index) {
                        if (NetworkDetector.check(getContext())) {
                            changeStation(index);
                            changeStation();
                        }
                        else {
                            showToast(R.string.no_network);
                        }
                    }
                });
                
                MainActivity main = (MainActivity) RealLineLayout.this.getContext();
                main.show(selfType, LayoutType.RealStation);
            }
        });
        
        GridView gridView = findViewById(R.id.station_list);
        // Starts with no stations; the first update(true, …) from show fills the list through
        // showStation.
        adapter = new RealLineAdapter(getContext(), new ArrayList<String>(), COLWIDTH);
        gridView.setAdapter(adapter);
        adapter.setOnItemClick(new OnItemClick() {
            
            @Override
            public void onClick(int index) {
                if (NetworkDetector.check(getContext())) {
                    // A tap on a grid cell selects that stop index and refetches, the same path as
                    // picking a stop on the station screen.
                    fetchRealStation(index);
                }
                else {
                    showToast(R.string.no_network);
                }
            }
        });
    }
    
    // 切换路线方向
    private void changeDir() {
        // Without line details there is nothing to map the stop onto, so the direction stays as it
        // is.
        LineInfoDetail lineInfoDetail = RealResult.lineInfoDetail;
        if (lineInfoDetail == null) {
            return;
        }
        // -1 means no target stop was found. After the checks below it stays -1 only when the
        // other direction's list is empty.
        int index = -1;
        
        // 切换方向适应站点, 不一定成功
        if (RealResult.lineUp) {
            // 防止新的方向站点少
            String str = lineInfoDetail.list_up.get(RealResult.lineStop).name;
            // An empty list for the other direction leaves index at -1, so no switch happens.
            if (lineInfoDetail.list_down.size() > 0) {
                for (int i = 0; i < lineInfoDetail.list_down.size(); i++) {
                    // The first stop in the other direction with the same name, ignoring case,
                    // becomes the new stop.
                    if (str.compareToIgnoreCase(lineInfoDetail.list_down.get(i).name) == 0) {
                        index = i;
                        break;
                    }
                }
                
                // With no name match, the stop is mirrored from the far end. For example, lineStop
                // 3 with 10 stops gives 10 - 3 = 7. lineStop 0 gives 10, clamped to 9, and a
                // lineStop past the end goes negative and is clamped to 0.
                if (index == -1) {
                    index = lineInfoDetail.list_down.size() - RealResult.lineStop;
                    if (index < 0) {
                        index = 0;
                    }
                    if (index >= lineInfoDetail.list_down.size()) {
                        index = lineInfoDetail.list_down.size() - 1;
                    }
                }
            }
        }else {
            // 防止新的方向站点少
            String str = lineInfoDetail.list_down.get(RealResult.lineStop).name;
            // Same mapping as above with the up and down lists swapped.
            if (lineInfoDetail.list_up.size() > 0) {
                for (int i = 0; i < lineInfoDetail.list_up.size(); i++) {
                    if (str.compareToIgnoreCase(lineInfoDetail.list_up.get(i).name) == 0) {
                        index = i;
                        break;
                    }
                }
                
                if (index == -1) {
                    index = lineInfoDetail.list_up.size() - RealResult.lineStop;
                    if (index < 0) {
                        index = 0;
                    }
                    if (index >= lineInfoDetail.list_up.size()) {
                        index = lineInfoDetail.list_up.size() - 1;
                    }
                }
            }
        }
        
        // The switch and its blocking fetch run only once a valid target stop exists.
        if (index != -1) {
            changeDirection(index);
            DirectionChanged();
        }
    }
    
    // 切换路线站点
    private void fetchRealStation(int index) {
        changeStation(index);
        StationChanged();
    }
    
    private void setNearIcon(Boolean bDir) {
        TextView near_bus = findViewById(R.id.near_bus);
        // Up arrow while the nearby list is expanded, down arrow while it is collapsed.
        Drawable drawable = getResources().getDrawable(bDir? R.drawable.arrow_top_21_15 : R.drawable.arrow_bottom_21_15);
        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        near_bus.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Called by the runnable on the timer handler's thread. It starts a new thread for each run,
     * so a slow fetch can overlap the next one; the snapshot each one carries keeps their results
     * apart.
     */
    private void timingFetchStation() {
        // Stops launching fetches after 3600 runs until run_count is reset.
        if (run_count < 60 * 60) {
            run_count++;
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    
                    // A snapshot of this fetch alone, so a newer fetch cannot replace it.
                    TerminalInfo infoThread = getTerminalInfo(); 
                    
                    carMonitor(infoThread);
                    
                    // The handler reads the result from the snapshot carried in msg.obj.
                    msg.obj = infoThread;
                    // The handler was created along with this view and handles the message on that
                    // view's thread, where the UI updates in handleMessage are allowed.
                    handler.sendMessage(msg);
                }
            }.start();
        }
    }
    @Override
    public void show(LayoutType preType) {
        // update(true, true) below reads RealResult.lineDetail and lineInfoDetail, so these must
        // be set before the view is shown.
        super.show(preType);
        
        // A fresh display starts without vibration memory or pending network-error counts.
        strVibrator = null;
        nNetError = 0;
        
        TextView title = findViewById(R.id.title);
        title.setText(RealResult.getName());
        
        // Full refresh: rebuilds the station list for the current direction and scrolls to the
        // current stop.
        update(true, true);
        
        showNearBusList();
        
        startTimer();
    }
    private void startTimer() {
        // A new show restarts the 3600-run limit.
        run_count = 0;
        bTimer = true;
        // A run still pending from an earlier show is dropped, so only one chain polls.
        timer_hander.removeCallbacks(runnable);
        timer_hander.postDelayed(runnable, RUNNER_TIME);
    }
    private void stopTimer() {
        bTimer = false;
        timer_hander.removeCallbacks(runnable);
    }
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Polling pauses while the window is hidden (home key, activity stopped or destroyed)
        // and resumes when it shows again, if the timer was running.
        timer_hander.removeCallbacks(runnable);
        // bTimer keeps a view that has already been backed out of from resuming polling when its
        // window becomes visible again.
        if (visibility == View.VISIBLE && bTimer) {
            timer_hander.postDelayed(runnable, RUNNER_TIME);
        }
    }
    
    /**
     * Queries RealStation with the snapshot's parameters. If no terminal data comes back and the
     * current source is PuXi, it tries getDispatchScreen, which takes its parameters from
     * RealResult at that moment. Returns true when either result is non-null.
     */
    private boolean carMonitor(TerminalInfo info) {
        RealStation.Monitor monitor = RealStation.carMonitor(info.source, info.lineId, info.stopId, info.lineStop, info.lineUp);
        if (monitor.lineTerminal == null && RealResult.source == RealResult.Source.PuXi) {
            monitor = RealStation.getDispatchScreen(RealResult.getLineId(), RealResult.getStopId(), RealResult.lineStop, RealResult.getUp());
        }
        
        // The results, including a net_error flag, are written into the snapshot that was passed
        // in, not into RealResult.
        info.lineVehicle = monitor.lineVehicle;
        info.lineTerminal = monitor.lineTerminal;
        info.net_error = monitor.net_error;
        
        return info.lineTerminal != null || info.lineVehicle != null;
    }
    
    // 方向, 站点改变时
    private void update(boolean changedDir, boolean changedStop) {
        TextView dir = findViewById(R.id.dir);
        // Up shows start → end; down shows the same two stops reversed.
        dir.setText(RealResult.getUp()?
                (RealResult.lineDetail.start_stop + " → " + RealResult.lineDetail.end_stop) :
                (RealResult.lineDetail.end_stop + " → " + RealResult.lineDetail.start_stop));

        TextView station = findViewById(R.id.station);
        // RealResult.lineStop must be a valid index into the stop list for the current direction.
        station.setText(RealResult.getUp()?
                RealResult.lineInfoDetail.list_up.get(RealResult.lineStop).name :
                RealResult.lineInfoDetail.list_down.get(RealResult.lineStop).name);
        showNearCar();
        
        // The station grid is rebuilt only when the direction changes; polling refreshes keep the
        // existing list.
        if (changedDir) {
            List<String> list = new ArrayList<String>();
            List<LineInfoDetail.Stop> lst = RealResult.getUp()? RealResult.lineInfoDetail.list_up : RealResult.lineInfoDetail.list_down;
            for (int i=0; i<lst.size(); i++) {
                list.add(lst.get(i).name);
            }
            showStation(list);
        }
        
        // Each terminal's stopdis goes to the adapter. With no terminal data the list is empty,
        // which clears the markers.
        List<LineTerminal.Terminal> list_terminal = (RealResult.lineTerminal == null? null : RealResult.lineTerminal.list_terminal);
        List<Integer> list = new ArrayList<Integer>();
        if (list_terminal != null) {
            for (int i=0; i<list_terminal.size(); i++) {
                list.add(list_terminal.get(i).stopdis);
            }
        }
        adapter.setTerminal(list);
        adapter.setCurrent(RealResult.lineStop);
        
        // Scrolls only when the stop changed, so a polling refresh leaves the user's scroll
        // position alone.
        if (changedStop) {
            HorizontalScrollView scrollView = findViewById(R.id.grid_scroll);
            adapter.scrollTo(scrollView, RealResult.lineStop);
        }
        
        // Called last, after every adapter setter above, so the grid redraws once with all
        // changes.
        adapter.notifyDataSetChanged();
    }

    /**
     * True when the current time lies strictly between the early and late times for the current
     * direction: start times for up, end times for down. Times are written as hour*100+minute, so
     * 07:05 is 705, and a time exactly equal to either bound counts as outside.
     */
    private boolean isServiceTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int time = hour * 100 + min;                // 1159
        
        int min_time = RealResult.getUp()? RealResult.lineDetail.getStartEarlyTime() : RealResult.lineDetail.getEndEarlyTime();
        int max_time = RealResult.getUp()? RealResult.lineDetail.getStartLateTime() : RealResult.lineDetail.getEndLateTime();
        
        return time > min_time && time < max_time;
    }
    
    // 更新附近车辆信息
    private void showNearBusList() {
        List<LineTerminal.Terminal> list_terminal = (RealResult.lineTerminal == null? null : RealResult.lineTerminal.list_terminal);
        List<LineVehicle.Vehicle> list_vehicle = (RealResult.lineVehicle == null? null : RealResult.lineVehicle.list_vehicle);
        
        if (bNearBus) {
            if (list_terminal != null) {
                if (list_terminal.size() > 2) {
                    findViewById(R.id.near_bus_1_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.near_bus_1_layout).setVisibility(View.VISIBLE);
                    TextView bus = findViewById(R.id.near_bus_1);
                    bus.setText(makeNearCar(list_terminal.get(2)));
                    
                }else {
                    findViewById(R.id.near_bus_1_view).setVisibility(View.GONE);
                    findViewById(R.id.near_bus_1_layout).setVisibility(View.GONE);
                }
                if (list_terminal.size() > 1) {
                    findViewById(R.id.near_bus_0_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.near_bus_0_layout).setVisibility(View.VISIBLE);
                    TextView bus = findViewById(R.id.near_bus_0);
                    bus.setText(makeNearCar(list_terminal.get(1)));
                }else {
                    findViewById(R.id.near_bus_0_view).setVisibility(View.GONE);
                    findViewById(R.id.near_bus_0_layout).setVisibility(View.GONE);
                }
            }
            else if (list_vehicle != null) {
                if (list_vehicle.size() > 2) {
                    findViewById(R.id.near_bus_1_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.near_bus_1_layout).setVisibility(View.VISIBLE);
                    TextView bus = findViewById(R.id.near_bus_1);
                    bus.setText(makeVehicle(2, list_vehicle.get(2)));
                }else {
                    findViewById(R.id.near_bus_1_view).setVisibility(View.GONE);
                    findViewById(R.id.near_bus_1_layout).setVisibility(View.GONE);
                }
                if (list_vehicle.size() > 1) {
                    findViewById(R.id.near_bus_0_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.near_bus_0_layout).setVisibility(View.VISIBLE);
                    TextView bus = findViewById(R.id.near_bus_0);
                    bus.setText(makeVehicle(1, list_vehicle.get(1)));
                }else {
                    findViewById(R.id.near_bus_0_view).setVisibility(View.GONE);
                    findViewById(R.id.near_bus_0_layout).setVisibility(View.GONE);
                }
            }else {
                findViewById(R.id.near_bus_1_view).setVisibility(View.GONE);
                findViewById(R.id.near_bus_1_layout).setVisibility(View.GONE);
                findViewById(R.id.near_bus_0_view).setVisibility(View.GONE);
                findViewById(R.id.near_bus_0_layout).setVisibility(View.GONE);
            }
        }else {
            findViewById(R.id.near_bus_1_view).setVisibility(View.GONE);
            findViewById(R.id.near_bus_1_layout).setVisibility(View.GONE);
            findViewById(R.id.near_bus_0_view).setVisibility(View.GONE);
            findViewById(R.id.near_bus_0_layout).setVisibility(View.GONE);
        }
        setNearIcon(bNearBus);
    }
    // 更新车信息
    private void showNearCar() {
        List<LineTerminal.Terminal> list_terminal = (RealResult.lineTerminal == null? null : RealResult.lineTerminal.list_terminal);
        List<LineVehicle.Vehicle> list_vehicle = (RealResult.lineVehicle == null? null : RealResult.lineVehicle.list_vehicle);
        
        if (bNearBus) {
            if (list_terminal != null) {
                if (list_terminal.size() > 2) {
                    findViewById(R.id.near_bus_1_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.near_bus_1_layout).setVisibility(View.VISIBLE);
                    TextView bus = findViewById(R.id.near_bus_1);
                    bus.setText(makeNearCar(list_terminal.get(2)));
                    
                }else {
                    findViewById(R.id.near_bus_1_view).setVisibility(View.GONE);
                    findViewById(R.id.near_bus_1_layout).setVisibility(View.GONE);
                }
                if (list_terminal.size() > 1) {
                    findViewById(R.id.near_bus_0_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.near_bus_0_layout).setVisibility(View.VISIBLE);
                    TextView bus = findViewById(R.id.near_bus_0);
                    bus.setText(makeNearCar(list_terminal.get(1)));
                }else {
                    findViewById(R.id.near_bus_0_view).setVisibility(View.GONE);
                    findViewById(R.id.near_bus_0_layout).setVisibility(View.GONE);
                }
            }
            else if (list_vehicle != null) {
                if (list_vehicle.size() > 2) {
                    findViewById(R.id.near_bus_1_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.near_bus_1_layout).setVisibility(View.VISIBLE);
                    TextView bus = findViewById(R.id.near_bus_1);
                    bus.setText(makeVehicle(2, list_vehicle.get(2)));
                }else {
                    findViewById(R.id.near_bus_1_view).setVisibility(View.GONE);
                    findViewById(R.id.near_bus_1_layout).setVisibility(View.GONE);
                }
                if (list_vehicle.size() > 1) {
                    findViewById(R.id.near_bus_0_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.near_bus_0_layout).setVisibility(View.VISIBLE);
                    TextView bus = findViewById(R.id.near_bus_0);
                    bus.setText(makeVehicle(1, list_vehicle.get(1)));
                }else {
                    findViewById(R.id.near_bus_0_view).setVisibility(View.GONE);
                    findViewById(R.id.near_bus_0_layout).setVisibility(View.GONE);
                }
            }else {
                findViewById(R.id.near_bus_1_view).setVisibility(View.GONE);
                findViewById(R.id.near_bus_1_layout).setVisibility(View.GONE);
                findViewById(R.id.near_bus_0_view).setVisibility(View.GONE);
                findViewById(R.id.near_bus_0_layout).setVisibility(View.GONE);
            }
        }
        
        TextView near_bus = findViewById(R.id.near_bus);
        if (list_terminal != null && list_terminal.size() > 0) {
            // makeNearCarTitle can vibrate as a side effect, so every poll that reaches here may
            // trigger an alert.
            near_bus.setText(makeNearCarTitle(list_terminal.get(0)));
        }else if (list_vehicle != null && list_vehicle.size() > 0) {
            near_bus.setText(makeVehicle(0, list_vehicle.get(0)));
        }else {
            near_bus.setText(isServiceTime()? "等待发车" : "不在运营时间内");
        }
    }
    /**
     * info.time is in seconds. At 105 s or less the title gets a fixed arriving notice. At 60 s or
     * less the device also vibrates for 1000 ms, limited per terminal name by MAX_VIBRATOR. Above
     * 105 s the text comes from makeNearCar.
     */
    private String makeNearCarTitle(LineTerminal.Terminal info) {
        String text = info.terminal;
                    
        if(info.time <= 105){
            text += "即将到站,请准备上车";
            if (info.time <= 60) {
                if (vibrator != null) {
                    if (strVibrator == null) {
                        strVibrator = info.terminal;
                        nVibrator = 1;
                        vibrator.vibrate(1000);
                    }else if (strVibrator.compareToIgnoreCase(info.terminal) != 0) {
                        strVibrator = info.terminal;
                        nVibrator = 1;
                        vibrator.vibrate(1000);
                    }else {
                        if (nVibrator < MAX_VIBRATOR) {
                            nVibrator++;
                            vibrator.vibrate(1000);
                        }
                    }
                }
            }
        }else {
            text = makeNearCar(info);
        }
        
        return text;
    }

    /**
     * i is zero-based and shown one-based, so i = 0 gives the first planned departure as "计划发车1",
     * followed by the vehicle and its time.
     */
    private String makeVehicle(int i, LineVehicle.Vehicle info) {
        return "计划发车" + (i + 1) + ": " + info.vehicle + " " + info.time;
    }
    
    /**
     * Formats seconds into hours and minutes. For 3725 s: 1 hour and (3725 - 3600) / 60 = 2
     * minutes. For 3600 s it shows hours only. Under an hour, 105 s or less gives the arriving
     * notice.
     */
    private String makeNearCar(LineTerminal.Terminal info) {
        String text = info.terminal;
        int houre_num = info.time / 3600;
        if(houre_num > 0){
            text += "还有"+info.stopdis+"站,约";
            int min_num = (info.time - houre_num * 3600) / 60;
            if(min_num > 0){
                text += houre_num+"小时"+min_num+"分";
            }else{
                text += houre_num+"小时";
            }
        }else{
            if(info.time <= 105){
                text += "即将到站,请准备上车";
            } else {
                int min_num = info.time / 60;
                int second_num = info.time - min_num * 60;
                // For example, 170 s is 2 minutes and 50 seconds; since 50 > 45 it is shown as 3
                // minutes, while 150 s (30 seconds over) stays at 2.
                if (second_num > 45) {      // 按大于45秒向上取整, 提前到站
                    min_num += 1;
                }
                text += "还有"+info.stopdis+"站,约"+min_num+"分钟";
            }
        }
        return text;
    }
    
    /**
     * Resets the poll limit, vibration memory and error count for the new stop. onBegin fetches
     * into infoMain, and onFinish applies it unless net_error is set. succeed is not checked, so
     * empty results clear the display.
     */
    private void StationChanged() {
        run_count = 0;
        strVibrator = null;
        nNetError = 0;
        
        WaitDialog2 dialog = new WaitDialog2(getContext(), new WaitDialog2.OnTask() {
            
            @Override
            public boolean onBegin() {
                Counter.count();
                
                infoMain = getTerminalInfo();
                
                return carMonitor(infoMain);
            }
            
            @Override
            public void onFinish(boolean succeed) {
                if (infoMain.net_error) {
                    showToast(R.string.network_error);
                    return;
                }
                
                RealResult.lineTerminal = infoMain.lineTerminal;
                RealResult.lineVehicle = infoMain.lineVehicle;
                
                // Scrolls to the new stop without rebuilding the station list, because the
                // direction did not change.
                update(false, true);
            }
        });
        
        dialog.start();
    }
    
    /**
     * Same flow as StationChanged, but update(true, true) rebuilds the station grid for the new
     * direction's stops.
     */
    private void DirectionChanged() {
        run_count = 0;
        strVibrator = null;
        nNetError = 0;
        
        WaitDialog2 dialog = new WaitDialog2(getContext(), new WaitDialog2.OnTask() {
            
            @Override
            public boolean onBegin() {
                Counter.count();
                
                infoMain = getTerminalInfo();
                
                return carMonitor(infoMain);
            }
            
            @Override
            public void onFinish(boolean succeed) {
                if (infoMain.net_error) {
                    showToast(R.string.network_error);
                    return;
                }
                
                RealResult.lineTerminal = infoMain.lineTerminal;
                RealResult.lineVehicle = infoMain.lineVehicle;
                
                update(true, true);
            }
        });
        
        dialog.start();
    }
    
    /**
     * Returns the adapter currently attached to the station grid.
     */
    private RealLineAdapter getAdapter() {
        GridView gridView = findViewById(R.id.station_list);
        return (RealLineAdapter) gridView.getAdapter();
    }
    
    /**
     * Lays all stations out in a single row. Its width is the adapter's column width times the
     * station count; for example, 20 × 32 = 640. If that is narrower than the screen width in
     * pixels, a left margin centres it: with a 1080-wide screen, (1080 - 640) / 2 = 220.
     */
    private void showStation(List<String> list) {
        GridView gridView = findViewById(R.id.station_list);
        RealLineAdapter adapter = getAdapter();
        adapter.setStation(list);
        
        final int num = adapter.getCount();
        final int width = adapter.getWidth();   // 32 layout
        int totalWidth = width * num;
        
        // The cast requires the view's context to be an Activity.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (totalWidth < dm.widthPixels) {
            params.leftMargin = (dm.widthPixels - totalWidth) / 2;
        }
        
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(width);
        // NO_STRETCH with one column per station keeps each cell at the fixed width so the row
        // scrolls horizontally.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(num);
        gridView.setHorizontalSpacing(0);
    }
    
    @Override
    protected void back() {
        super.back();
        stopTimer();
    }
    @Override
    protected void onLayout() {
        super.onLayout();
        
        HorizontalScrollView scrollView = findViewById(R.id.grid_scroll);
        adapter.scrollTo(scrollView, RealResult.lineStop);
    }
}

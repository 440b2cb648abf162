/*
 * Provides the screen where a user chooses a start and an end for a metro route, by typing into
 * two fields, picking from a list, swapping the two, or importing a favourite. The fields are
 * seeded from the application object and kept in sync with local start/end state by
 * refreshInputArea. Typing narrows the list through StationFilterAdapter, and tapping a row fills
 * whichever field is marked active by isStartOrEndhasFocus. The right action bar button checks the
 * pair, writes it back to the application with setRoute, records both ends in history and closes
 * the screen.
 */
package com.tc.metro.tokyo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.TKYData.Metro;
import com.tc.metro.tokyo.fragment.TKYRightFragment;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds the start and end choice locally until the right action commits it. Every path that
 * changes a selection ends in refreshInputArea so the two fields show the current state.
 */
public class TKYSelectStationActivity extends TKYActivity implements View.OnClickListener
{
    /**
     * Request codes passed to the favourites screen so onActivityResult knows which side the
     * returned place fills.
     */
    private static final int CALL_FAVORITE_FOR_START = 7;
    private static final int CALL_FAVORITE_FOR_END = 17;
    /**
     * Stations are compared with == in several places, so equality here means the same object.
     */
    private Metro.Station startStation, endStation;
    private TKYData.Metro metro;
    private View activity_select_station_exchange;
    private EditText activity_select_station_input_start, activity_select_station_input_end;
    private View activity_select_station_input_start_bookmark, activity_select_station_input_end_bookmark;
    private ListView activity_select_station_list;
    private View activity_select_station_clear;
    /**
     * True while the start field is the active target and false while the end field is. List taps
     * and the two text watchers read it to decide which side they touch.
     */
    private boolean isStartOrEndhasFocus;
    /**
     * Cleared by refreshInputArea while it writes text programmatically, so the text watchers
     * ignore those writes and do not refilter or clear a selection.
     */
    private boolean isTextChangeFromUserInput;

    /**
     * A non-empty name marks a named place tied to a station; when it is empty the station's own
     * name is shown and stored.
     */
    private String startName, endName;
    private double startLatitude, startLongitude, endLatitude, endLongitude;

    private StationFilterAdapter stationAdapter;
    /**
     * Copies the current route out of tkyApplication, wires the views and listeners, then picks
     * the first field to focus. The adapter must exist before refreshInputArea runs, because that
     * method calls setFilter on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_station);
        metro = TKYData.getInstance().getMetro();
        startStation = tkyApplication.startStation;
        endStation = tkyApplication.endStation;
        startName = tkyApplication.startName;
        endName = tkyApplication.endName;
        startLatitude = tkyApplication.startLatitude;
        startLongitude = tkyApplication.startLongitude;
        endLatitude = tkyApplication.endLatitude;
        endLongitude = tkyApplication.endLongitude;
        activity_select_station_exchange = findViewById(R.id.activity_select_station_exchange);
        activity_select_station_input_start = (EditText) findViewById(R.id.activity_select_station_input_start);
        activity_select_station_input_end = (EditText) findViewById(R.id.activity_select_station_input_end);
        activity_select_station_input_start_bookmark = findViewById(R.id.activity_select_station_input_start_bookmark);
        activity_select_station_input_end_bookmark = findViewById(R.id.activity_select_station_input_end_bookmark);
        activity_select_station_list = (ListView) findViewById(R.id.activity_select_station_list);
        activity_select_station_clear = findViewById(R.id.activity_select_station_clear);
        // Dims the clear button's background while pressed and restores it on release or cancel.
        // It returns false so the click listener still fires.
        activity_select_station_clear.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    v.getBackground().setAlpha(150);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    v.getBackground().setAlpha(255);
                }
                return false;
            }
        });
        activity_select_station_clear.setOnClickListener(this);
        // Starts with the saved history as the default list shown when no text is typed.
        stationAdapter = new StationFilterAdapter(this, metro, TKYRightFragment.getHisStaion(getApplicationContext()));
        activity_select_station_list.setAdapter(stationAdapter);
        // Fills both fields before the emptiness test below, so focus goes to the start field only
        // when no start is known.
        refreshInputArea();
        if (TextUtils.isEmpty(activity_select_station_input_start.getEditableText().toString().trim()))
        {
            isStartOrEndhasFocus = true;
            activity_select_station_input_start.requestFocus();
        }
        else
        {
            isStartOrEndhasFocus = false;
            activity_select_station_input_end.requestFocus();
        }
        activity_select_station_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes the adapter's current list, so it always refers to the row
                // that was displayed.
                StationFilterAdapter.FilterElement filterElement = stationAdapter.filterElements.get(position);
                if (isStartOrEndhasFocus)
                {
                    startStation = filterElement.station;
                    startName = filterElement.bdName;
                    startLatitude = filterElement.bdLatitude;
                    startLongitude = filterElement.bdLongitude;
                    // Choosing the same station for both ends clears the other end, so the pair
                    // stays distinct. The field is emptied explicitly because refreshInputArea
                    // leaves the text alone when both name and station are null.
                    if (startStation == endStation) // @start,end 点不能相同
                    {
                        endName = null;
                        endStation = null;
                        endLatitude = 0;
                        endLongitude = 0;
                        activity_select_station_input_end.setText("");
                    }
                }
                else
                {
                    endStation = filterElement.station;
                    endName = filterElement.bdName;
                    endLatitude = filterElement.bdLatitude;
                    endLongitude = filterElement.bdLongitude;
                    if (startStation == endStation) // @start,end 点不能相同
                    {
                        startName = null;
                        startStation = null;
                        startLatitude = 0;
                        startLongitude = 0;
                        activity_select_station_input_start.setText("");
                    }
                }
                // Writes the new choice into the field and resets the list to history.
                refreshInputArea();
            }
        });
        activity_select_station_list.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Hides the keyboard on any touch of the list and returns false, so scrolling and
                // item clicks still work.
                hideSoftKeyBroad(activity_select_station_input_start);
                return false;
            }
        });

        findViewById(R.id.activity_select_station_used_label).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                hideSoftKeyBroad(activity_select_station_input_start);
                // Hides the keyboard and consumes the touch so it goes no further.
                return true;//消耗这个Event
            }
        });
        activity_select_station_exchange.setOnClickListener(this);
        activity_select_station_input_start.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Start gaining focus makes it the target. When focus moves from start to end, the
                // start listener sets false and then the end listener also sets false, so the two
                // listeners agree.
                isStartOrEndhasFocus = hasFocus;
                refreshInputArea();
            }
        });
        activity_select_station_input_end.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                isStartOrEndhasFocus = !hasFocus;
                refreshInputArea();
            }
        });
        activity_select_station_input_start.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Acts only while start is the target and only on user typing, not on text set by
                // refreshInputArea.
                if (isStartOrEndhasFocus && isTextChangeFromUserInput)
                {
                    // Erasing the text drops the start station and name (the coordinates are
                    // kept), and the refresh brings back the history list.
                    if (TextUtils.isEmpty(s))
                    {
                        startStation = null;
                        startName = null;
                        refreshInputArea();
                    }
                    else
                    {
                        // The clear button belongs to the history list, so it is hidden while
                        // search results are shown.
                        activity_select_station_clear.setVisibility(View.GONE);
                        stationAdapter.setFilter(s.toString().trim());
                    }
                }
            }
        });
        activity_select_station_input_end.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Mirror of the start watcher for the end field, gated on the end field being the
                // target.
                if (!isStartOrEndhasFocus && isTextChangeFromUserInput)
                {
                    if (TextUtils.isEmpty(s))
                    {
                        endStation = null;
                        endName = null;
                        refreshInputArea();
                    }
                    else
                    {
                        activity_select_station_clear.setVisibility(View.GONE);
                        stationAdapter.setFilter(s.toString().trim());
                    }

                }
            }
        });
        activity_select_station_input_start_bookmark.setOnClickListener(this);
        activity_select_station_input_end_bookmark.setOnClickListener(this);
    }
    @Override
    protected  void onInitActionBar()
    {
        getTCActionBar().enableImmersiveMode(false);
        getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
        // Back clears the local selections before leaving when both ends are set. The only write
        // back to tkyApplication in this class is setRoute in the right action, so leaving here
        // does not commit anything.
        getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (startStation != null && endStation != null)
                {
                    startStation = null;
                    startName = null;
                    endStation = null;
                    endName = null;
                    refreshInputArea();
                }
                onBackPressed();
            }
        });
        getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
        getTCActionBar().setTitle("线路查询");
        getTCActionBar().tc_action_bar_right_text.setTextColor(getResources().getColor(R.color.cm_blue));
        // Validation runs in order: missing start, then missing end, then identical ends. The
        // first failure focuses the relevant field (where there is one) and shows a dialog. Only a
        // complete, distinct pair is committed.
        getTCActionBar().setRightAction("出发", -7, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (startStation == null)
                {
                    activity_select_station_input_start.requestFocus();
                    new AlertDialog.Builder(TKYSelectStationActivity.this).setMessage("请选择列表上的地址作为起点").setPositiveButton("知道了", null).show();
                }
                else if (endStation == null)
                {
                    activity_select_station_input_end.requestFocus();
                    new AlertDialog.Builder(TKYSelectStationActivity.this).setMessage("请选择列表上的地址作为终点").setPositiveButton("知道了", null).show();
                }
                else if (startStation == endStation)
                {
                    new AlertDialog.Builder(TKYSelectStationActivity.this).setTitle(android.R.string.dialog_alert_title).setMessage("起点和终点不能设置为同一站哦").setPositiveButton(android.R.string.ok, null).show();
                }
                else
                {
                    // Commits the route, with names and coordinates, to the application object;
                    // the last argument is passed as true.
                    tkyApplication.setRoute(startStation, startName, startLatitude, startLongitude, endStation, endName, endLatitude, endLongitude, true);
                    //记入历史记录
                    if (TextUtils.isEmpty(startName))
                    {
                        TKYRightFragment.insertStationIntoHis(tkyApplication, startStation.stationId);
                    }
                    else
                    {
                        TKYRightFragment.insertStationIntoHis(tkyApplication, startName, startStation.stationId, startLatitude, startLongitude);
                    }
                    if (TextUtils.isEmpty(endName))
                    {
                        TKYRightFragment.insertStationIntoHis(tkyApplication, endStation.stationId);
                    }
                    else
                    {
                        TKYRightFragment.insertStationIntoHis(tkyApplication, endName, endStation.stationId, endLatitude, endLongitude);
                    }
                    finish();
                }
                // Recorded on every tap, whether validation passed or not.
                TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "出发");
            }
        });
    }

    /**
     * Dispatches clicks for the clear button, the swap button and the two favourite buttons by
     * view id.
     */
    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.activity_select_station_clear:
            {
                // Deletion only happens after the user confirms; cancel does nothing.
                new AlertDialog.Builder(this).setMessage("确认清空历史记录？").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        stationAdapter.clearHistory();
                    }
                }).show();
            }
            break;
            case R.id.activity_select_station_exchange:
            {

                // Swaps station, name, latitude and longitude as a group, so each side keeps a
                // consistent set.
                Metro.Station tempStation = startStation;
                startStation = endStation;
                endStation = tempStation;
                String tempString = startName;
                startName = endName;
                endName = tempString;
                double tempDouble = startLatitude;
                startLatitude = endLatitude;
                endLatitude = tempDouble;
                tempDouble = startLongitude;
                startLongitude = endLongitude;
                endLongitude = tempDouble;
                // A side left with no selection shows an empty field.
                isTextChangeFromUserInput = false;
                // With the watcher flag already false, emptying both fields does not clear a
                // selection or refilter.
                activity_select_station_input_start.setText("");
                activity_select_station_input_end.setText("");
                refreshInputArea();
            }
            break;
            case R.id.activity_select_station_input_start_bookmark:
            {
                // The request code decides which side the returned favourite fills in
                // onActivityResult.
                startActivityForResult(new Intent(TKYSelectStationActivity.this, TKYFavoriteListActivity.class), CALL_FAVORITE_FOR_START);
            }
            break;
            case R.id.activity_select_station_input_end_bookmark:
            {
                startActivityForResult(new Intent(TKYSelectStationActivity.this, TKYFavoriteListActivity.class), CALL_FAVORITE_FOR_END);
            }
            break;
            default:
            {

            }
            break;
        }
    }

    /**
     * Applies a favourite returned from the favourites screen to the side named by the request
     * code. Any result other than RESULT_OK leaves both selections unchanged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case CALL_FAVORITE_FOR_START:
                {
                    // The station is looked up by the returned id in the metro's station map. The
                    // name and coordinates come from the same result, so the favourite becomes a
                    // named place at that station.
                    startStation = metro.stations.get(data.getIntExtra("KEY_STATION_ID", 0));
                    startName = data.getStringExtra("KEY_STATION_NAME");
                    startLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
                    startLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
                }
                break;
                case CALL_FAVORITE_FOR_END:
                {
                    endStation = metro.stations.get(data.getIntExtra("KEY_STATION_ID", 0));
                    endName = data.getStringExtra("KEY_STATION_NAME");
                    endLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
                    endLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
                }
                break;
                default:

                    break;
            }
            // Runs for any OK result, including an unknown request code, which simply redraws the
            // current state.
            refreshInputArea();
        }

    }

    /**
     * Redraws both fields from the local state, then resets the list to history. Watcher reactions
     * are suppressed for the whole method and re-enabled at the end.
     */
    private void refreshInputArea()
    {
        isTextChangeFromUserInput = false;
        // A place name takes precedence over the station name. When a side has neither, its
        // current text is left unchanged rather than cleared.
        if (!TextUtils.isEmpty(startName))
        {
            activity_select_station_input_start.setText(startName);
        }
        else if (startStation != null)
        {
            activity_select_station_input_start.setText(startStation.stationName);
        }
        // Moves the cursor to the end of whatever text the field now holds.
        activity_select_station_input_start.setSelection(activity_select_station_input_start.getEditableText().length());

        if (!TextUtils.isEmpty(endName))
        {
            activity_select_station_input_end.setText(endName);
        }
        else if (endStation != null)
        {
            activity_select_station_input_end.setText(endStation.stationName);
        }
        activity_select_station_input_end.setSelection(activity_select_station_input_end.getEditableText().length());
        // Passing null makes the adapter show the default history rows.
        stationAdapter.setFilter(null);
        // The clear-history button is shown only when there is history to clear.
        activity_select_station_clear.setVisibility(stationAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        isTextChangeFromUserInput = true;
    }

    /**
     * Supplies the station list in two modes: history rows when the query is empty, and search
     * results otherwise. Search results are rebuilt on every setFilter call.
     */
    public static class StationFilterAdapter extends BaseAdapter
    {
        private Metro metro;
        /**
         * The rows currently displayed, which getCount, getItem, getView and the activity's click
         * handler all read.
         */
        private ArrayList<FilterElement> filterElements;
        /**
         * History rows built once in the constructor; they are only emptied by clearHistory.
         */
        private ArrayList<FilterElement> defaultFilter;
        private Context context;
        private static final String GOOGLE_SEARCH_URL_FORMAT = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%1$f,%2$f&radius=50000&sensor=false&key=YOUR_API_KEY&keyword=%3$s";

        /**
         * Turns each history record into a row. The record's station id is resolved to a station
         * object, and its name and coordinates are kept so a named place reappears as it was
         * saved. The info text is left null.
         */
        public StationFilterAdapter(Context context, Metro metro, ArrayList<TKYRightFragment.CMFavHisDBData> defaultData)
        {
            this.metro = metro;
            this.context = context;
            defaultFilter = new ArrayList<FilterElement>();
            for (TKYRightFragment.CMFavHisDBData cmFavHisDBData : defaultData)
            {
                defaultFilter.add(new FilterElement(metro.stations.get(cmFavHisDBData.station0Id), cmFavHisDBData.station0Name, null, cmFavHisDBData.station0Latitude, cmFavHisDBData.station0Longitude));
            }
            filterElements = new ArrayList<FilterElement>();
        }

        /**
         * Removes this metro's history from storage and empties both lists. A later
         * setFilter(null) then shows nothing.
         */
        public void clearHistory()
        {
            TKYRightFragment.deleteHisByMetroId(context, metro.metroAppId);
            defaultFilter.clear();
            filterElements.clear();
            notifyDataSetChanged();
        }

        /**
         * Rebuilds the displayed rows from the query. An empty or null query restores history;
         * anything else produces station matches followed by POI matches.
         */
        public void setFilter(String s)
        {
            // Cleared first so each call yields only the results for the current query.
            filterElements.clear();
            if (!TextUtils.isEmpty(s))
            {
                s = s.toLowerCase();//全部小写查询
                for (Map.Entry<Integer, Metro.Station> stationEntry : metro.stations.entrySet())
                {
                    // A station matches when the query is contained in its name, its PinYin or its
                    // PinYin initials. Such rows carry the station alone, with no name, info or
                    // coordinates.
                    if (stationEntry.getValue().stationName.contains(s) || stationEntry.getValue().PinYin.contains(s) || stationEntry.getValue().PinYinInitial.contains(s))
                    {
                        filterElements.add(new FilterElement(stationEntry.getValue(), null, null, 0, 0));
                    }
                }
                // A second pass adds one row per matching POI found under any exit. A station with
                // two matching POIs therefore yields two rows, plus one more if its own name also
                // matched.
                for (Map.Entry<Integer, Metro.Station> stationEntry : metro.stations.entrySet())
                {
                    for (Metro.Station.Exit exit : stationEntry.getValue().exits)
                    {
                        for (Metro.Poi poi : exit.pois)
                        {
                            if (poi.poiName.toLowerCase().contains(s))
                            {
                                // The POI name goes in the info slot, not the name slot, so the
                                // row still counts as a station row. Picking it sets only the
                                // station, with a null name and zero coordinates.
                                filterElements.add(new FilterElement(stationEntry.getValue(), null, poi.poiName, 0, 0));
                            }
                        }
                    }
                }
                if (!metro.isOutsideChina)
                {
                    s.trim();
                }
            }
            else
            {
                // Copies the history rows in, so later clears of filterElements leave
                // defaultFilter intact.
                filterElements.addAll(defaultFilter);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return filterElements.size();
        }

        @Override
        public Object getItem(int position)
        {
            return filterElements.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored in the view tag. The icon container
         * is emptied on every bind, so a recycled row never keeps icons from an earlier station.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_select_station_item, null);
                viewHolder = new ViewHolder(convertView);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            StationFilterAdapter.FilterElement filterElement = filterElements.get(position);

            //根据类型展示
            viewHolder.select_station_item_icons.removeAllViews();
            // An empty name marks a station row. It shows one line icon for each node of the
            // station, then the station name.
            if (TextUtils.isEmpty(filterElement.bdName))
            {
                viewHolder.select_station_item_icons.setVisibility(View.VISIBLE);
                //地铁站：展示线路Icon
                for (Metro.Node node : filterElement.station.getAllNodes())
                {
                    // The icon is added to the container before its layout params are read. The
                    // container then supplies LinearLayout params, which the cast and the 5dp
                    // right margin rely on.
                    TCImageView imageView = new TCImageView(context);
                    viewHolder.select_station_item_icons.addView(imageView);
                    ((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, TCUtil.dp2px(context, 5), 0);
                    metro.setLineSmallIconImageView(imageView, node.lineId);
                }
                viewHolder.select_station_item_name.setText(filterElement.station.stationName);
            }
            else
            {
                //地点名称
                viewHolder.select_station_item_name.setText(filterElement.bdName);
                viewHolder.select_station_item_icons.setVisibility(View.GONE);
            }
            // The info line is hidden when empty and otherwise shows the POI name carried by a
            // search row.
            if (TextUtils.isEmpty(filterElement.bdInfo))
            {
                viewHolder.select_station_item_info.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.select_station_item_info.setVisibility(View.VISIBLE);
                viewHolder.select_station_item_info.setText(filterElement.bdInfo);
            }
            return convertView;
        }

        /**
         * One list row. It always holds a station; a non-empty bdName marks a named place, and
         * bdInfo holds extra text shown under the name.
         */
        public class FilterElement
        {
            Metro.Station station;
            String bdName;
            String bdInfo;
            /**
             * Stays 0 for search rows; only history rows carry real coordinates.
             */
            double bdLatitude;
            double bdLongitude;

            public FilterElement(Metro.Station station, String bdName, String bdInfo, double bdLatitude, double bdLongitude)
            {
                this.station = station;
                this.bdName = bdName;
                this.bdInfo = bdInfo;
                this.bdLatitude = bdLatitude;
                this.bdLongitude = bdLongitude;
            }
        }

        /**
         * Caches the three child views of a row and stores itself as the row's tag, which getView
         * reads back when the row is recycled.
         */
        private class ViewHolder
        {

            LinearLayout select_station_item_icons;
            TextView select_station_item_name, select_station_item_info;

            public ViewHolder(View convertView)
            {
                select_station_item_icons = (LinearLayout) convertView.findViewById(R.id.select_station_item_icons);
                select_station_item_name = (TextView) convertView.findViewById(R.id.select_station_item_name);
                select_station_item_info = (TextView) convertView.findViewById(R.id.select_station_item_info);
                convertView.setTag(this);
            }

        }
    }
}

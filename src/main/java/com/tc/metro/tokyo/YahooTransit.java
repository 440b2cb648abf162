package com.tc.metro.tokyo;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YahooTransit {

	/**
	 * 0: Time;
	 */
	public static final int SEARCH_TYPE_TIME = 0;
	/**
	 * 1: Fare;
	 */
	public static final int SEARCH_TYPE_FARE = 1;
	/**
	 * 2: Transit;
	 */
	public static final int SEARCH_TYPE_TRANSIT = 2;

	public static final String TICKET_TYPE_NORMAL = "normal";
	public static final String TICKET_TYPE_IC = "ic";
	

	private static final String SEARCH_URL = "http://transit.yahoo.co.jp/search/result?from=%1$s&to=%2$s&y=%3$d&m=%4$s&d=%5$s&hh=%6$s&m1=%7$d&m2=%8$d&ticket=%9$s&s=%10$d";
	
	/**
	 * Calendar.get() reads fields in the calendar's own zone, so a calendar in another zone sends
	 * that zone's wall-clock date and time to the search.
	 */
	public static final TimeZone JAPAN_TIME_ZONE = TimeZone.getTimeZone("GMT+09:00");
	/**
	 * 
	 * @param startStationName
	 * @param endStationName
	 * @param calendar it must be in japan time zone; use {@link #JAPAN_TIME_ZONE} to create one
	 * @param statusListener
	 */
	public static void searchTransit(String startStationName, String endStationName, Calendar calendar, TCStatusListener statusListener){
		// Every outcome reaches the listener: parse or network failure gives onTCStatus(false,
		// null), success gives (true, SearchResult).
		new AsyncTask<Object, Void, SearchResult>(){
			
			private TCStatusListener mStatusListener;

			@Override
			protected SearchResult doInBackground(Object... params) {
				// The listener is kept in a field because onPostExecute runs later, on the main
				// thread, after doInBackground returns.
				mStatusListener = (TCStatusListener)params[3];
				
				String url = getSearchUrl((String)params[0], (String)params[1], (Calendar)params[2], TICKET_TYPE_NORMAL, SEARCH_TYPE_TIME);
				InputStream inputStream = TCNetUtil.httpGet2InputStream(url, null, false);
				SearchResult searchResult = null;
				if(inputStream != null){
					try{
						searchResult = new SearchResult(inputStream);
					}catch (Exception e) {
						e.printStackTrace();
						// The page failed to parse before its constructor could close the stream.
						TCUtil.close(inputStream);
					}
				}
				return searchResult;
			}
			
			@Override
			protected void onPostExecute(SearchResult result) {
				// With a null listener the search still runs, but its result is dropped.
				if(mStatusListener != null){
					mStatusListener.onTCStatus(result != null, result);
				}
			}
			
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, 
				startStationName, endStationName, calendar, statusListener);
	}
	
	
	/**
	 * create the search url. search type is defined to search result type of: time, fare or transit;
	 * @param startStationName
	 * @param endStationName
	 * @param calendar
	 * @param ticketType {@link #TICKET_TYPE_IC} or {@link #TICKET_TYPE_NORMAL}
	 * @param searchType {@link #SEARCH_TYPE_TIME}, {@link #SEARCH_TYPE_FARE}, {@link #SEARCH_TYPE_TRANSIT};
	 */
	private static String getSearchUrl(String startStationName, String endStationName, Calendar calendar, String ticketType, int searchType){
		// two-digit month, day and hour
		String monthS = (calendar.get(Calendar.MONTH) + 1) < 10 ? "0" + (calendar.get(Calendar.MONTH) + 1) : String.valueOf((calendar.get(Calendar.MONTH) + 1));
		String dayS = calendar.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + calendar.get(Calendar.DAY_OF_MONTH) : String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		String hourS = (calendar.get(Calendar.HOUR_OF_DAY)) < 10 ? "0" + (calendar.get(Calendar.HOUR_OF_DAY)) : String.valueOf((calendar.get(Calendar.HOUR_OF_DAY)));

		// minute is sent as its tens digit (m1) and units digit (m2)
		int minute = calendar.get(Calendar.MINUTE);
		// The minute is split into tens and units digits, e.g. 47 gives m1=4 and m2=7, and 5 gives
		// m1=0 and m2=5.
		int minute_2 = minute % 10;
		int minute_1 = (minute - minute_2) / 10;
		// Month is zero-based in Calendar, hence the +1 above, so March becomes "03"; the station
		// names are placed in the URL as given.
		return String.format(SEARCH_URL, startStationName, endStationName, 
				calendar.get(Calendar.YEAR), 
				monthS, 
				dayS,
				hourS,
				minute_1,
				minute_2,
				ticketType,
				searchType);
	}
	

	public static class SearchResult {
		public SearchResultRoute[] routes;

		/**
		 * Any missing node or index error here propagates as an exception, which searchTransit
		 * turns into a null result.
		 */
		public SearchResult(InputStream inputStream) throws Exception {
			Document htmlDocument;
			Elements mainWrpEle, eles;
			
			htmlDocument = Jsoup.parse(inputStream, "UTF-8", "");
			
			//1: body>mainWrp
			mainWrpEle = htmlDocument.select("div[class=\"mainWrp\"]");
			if(mainWrpEle.isEmpty()){
				throw new Exception("No mainWrp");
			}else{
				//2: mdSearchResult
				eles = mainWrpEle.get(0).select("div[class=\"mdSearchResult\"]");
				if(eles.isEmpty()){
					throw new Exception("No mdSearchResult");
				}else{
					//3: div[class="mdSearchResult"]>div[class="elmRouteDetail"]
					Element elmRouteDetailEle = eles.get(0).select("div[class=\"elmRouteDetail\"]").get(0);

					//4: route
					routes = new SearchResultRoute[3];
					// Exactly three routes are expected; a page with fewer route divs throws on
					// get(0), and the whole search fails.
					routes[0] = new SearchResultRoute(elmRouteDetailEle.select("div[id=\"route01\"]").get(0));
					routes[1] = new SearchResultRoute(elmRouteDetailEle.select("div[id=\"route02\"]").get(0));
					routes[2] = new SearchResultRoute(elmRouteDetailEle.select("div[id=\"route03\"]").get(0));
				}
			}
			
			inputStream.close();
		}
		
		/**
		 * One candidate route: summary fields plus routeElements in travel order, each a walk or a
		 * line.
		 */
		public class SearchResultRoute{
			
			public String[] times;// "08:30→10:00"
			public String duration;//"90分"
			public String transferCount;//"2次"
			public String fare;//"￥640"
			public String distance;//"37.6km"
			public ArrayList<Object> routeElements;//the instance is either SearchResultWalk or SearchResultLine;
			
			private SearchResultStation toUseStation;
			private SearchResultLine toUseLine;
			private SearchResultWalk toUseWalk;
			private String sectionFare;
			
			/**
			 * parse from <div id="route01">...</div>
			 */
			public SearchResultRoute(Element element) {
				// 13: div[id="route01"]>div[class="section"]>dl[class="routeSummary"]>dd>ul
				Element routeSummaryEle = element.select("dl[class=\"routeSummary\"]>dd>ul").get(0);
				//ul>li   
				//class=time; ownText: 計93分（乗車58分, 待ち合わせ10分, 徒歩25分）＜span＞＜/span＞
				//class=transfer;ownText: 乗車 1回        
				//class=fare;ownText: ￥390
				//class=distance; ownText: 25.5km
				Iterator<Element> summaryItr = routeSummaryEle.children().iterator();
				Element summaryElement;
				while (summaryItr.hasNext()) {
					summaryElement = summaryItr.next();
					if(summaryElement.hasClass("time")){
						// li[class="time"]
						//<span>08:30→10:00</span>
						this.times = summaryElement.getElementsByTag("span").get(0).text().split("→");
						// Keeps only "HH:MM" from each side of the arrow, e.g. "08:30" from
						// "08:30→10:00".
						this.times[0] = this.times[0].substring(0, 5);
						this.times[1] = this.times[1].substring(0, 5);
						
						//ownText: 計93分
						this.duration = summaryElement.ownText();
						// Text before the full-width parenthesis is kept, then Japanese units
						// become Chinese ones, e.g. "1時間33分" becomes "1小时33分钟".
						this.duration = this.duration.split("（")[0];//get 計93分
						this.duration = this.duration.replace("時間", "小时").replace("分", "分钟");
						
					}else if(summaryElement.hasClass("transfer")){
						// li[class="transfer"]
						this.transferCount = summaryElement.text().split("：")[1];
						// Takes the text after the full-width colon, drops its last character and
						// appends "次", e.g. "1回" becomes "1次".
						this.transferCount = this.transferCount.substring(0, this.transferCount.length() - 1) + "次";
					}else if(summaryElement.hasClass("fare")){
						// li[class="fare"]
						this.fare = summaryElement.ownText();
						// When the li has no own text, the fare is read from its span.mark child.
						if(TextUtils.isEmpty(this.fare)){
							this.fare = summaryElement.select("span[class=\"mark\"]").get(0).text();
						}
					}else if(summaryElement.hasClass("distance")){
						// li[class="distance"]
						this.distance = summaryElement.text();
					}
				}
				
				//14: div[class="routeDetail"]
				Element routeDetailEle = element.select("div[class=\"routeDetail\"]").get(0);

				//15: route
				//station; access; (one logic station have both class=station and class=access)
				//length>=3
				this.toUseStation = null;
				this.toUseLine = null;
				this.toUseWalk = null;
				this.routeElements = new ArrayList<Object>();
				this.sectionFare = null;
				// handleDetailElement keeps state across children, so they must be fed in document
				// order.
				Iterator<Element> routeItr = routeDetailEle.children().iterator();
				while (routeItr.hasNext()) {
					handleDetailElement(routeItr.next());
				}
			}
			
			/**
			 * builds the route elements from one child of routeDetail
			 * @param detailElement
			 */
			private void handleDetailElement(Element detailElement) {
				// Parsing state: toUseStation is the last station seen, and a walk or line stays
				// pending until the next station closes it.
				if(detailElement.hasClass("station")){
					// >=1
					this.toUseStation = new SearchResultStation();
					//dl>dt>a
					this.toUseStation.stationName = detailElement.select("dl>dt>a").get(0).text();
					//ul>li[class="time"]
					//- 没有class; <p>到着 18:53 </p>
					ArrayList<String> tempArrayList = new ArrayList<String>();
					Iterator<Element> timeItr = detailElement.select("ul[class=\"time\"]").get(0).children().iterator();
					while (timeItr.hasNext()) {
						tempArrayList.add(timeItr.next().text());
					}
					// Two time entries are arrival then departure, cut to "HH:MM"; a single entry
					// keeps its full text.
					if(tempArrayList.size() == 2){
						this.toUseStation.arrivalTime = tempArrayList.get(0).substring(0, 5);
						this.toUseStation.departureTime = tempArrayList.get(1).substring(0, 5);
					}else{
						// Only the first station has no walk or line before it, added or pending.
						if(this.routeElements.isEmpty() && this.toUseWalk == null && this.toUseLine == null){
							//the first station in array
							this.toUseStation.departureTime = tempArrayList.get(0);
						}else{
							this.toUseStation.arrivalTime = tempArrayList.get(0);
						}
					}
					// close the pending walk or line with this station
					if(this.toUseWalk != null){
						this.toUseWalk.station1 = this.toUseStation;
						this.routeElements.add(this.toUseWalk);
						this.toUseWalk = null;
					}else if(this.toUseLine != null){
						this.toUseLine.stations.add(this.toUseStation);
						this.routeElements.add(this.toUseLine);
						this.toUseLine = null;
					}
					//add sectionFare
					this.toUseStation.sectionFare = this.sectionFare;
					// A fare element is attached to the first station parsed after it, then
					// cleared so it is used only once.
					this.sectionFare = null;
				}else if(detailElement.hasClass("fareSection")){
					//>=1
					//div.fareSection>ul>li>
					Iterator<Element> fareItr = detailElement.children().iterator();
					// Children of a fareSection go through the same handler and state, so the
					// nesting has no effect on the result.
					while (fareItr.hasNext()) {
						handleDetailElement(fareItr.next());
					}
				}else if(detailElement.hasClass("access") && detailElement.hasClass("walk")){
					// A walk starts at the current station and takes its end station from the next
					// station element.
					this.toUseWalk = new SearchResultWalk();
					this.toUseWalk.station0 = this.toUseStation;
					//ul>li>div: walk: 約11分
					this.toUseWalk.info = detailElement.select("ul>li>div").get(0).ownText();
					this.toUseStation = null;
				}else if(detailElement.hasClass("access") && !detailElement.hasClass("walk")){
					//>=1
					this.toUseLine = new SearchResultLine();
					// A line starts at the current station; any spread-out stops are added next,
					// and the closing station is added last.
					this.toUseLine.stations.add(this.toUseStation);//add this as the first station
					this.toUseStation = null;
					//- Line
					//ul>li[class="transport"]>div
					this.toUseLine.lineName = detailElement.select("ul>li[class=\"transport\"]>div").get(0).ownText();
					String[] lineNameAndDirect = this.toUseLine.lineName.split("・");
					this.toUseLine.lineName = lineNameAndDirect[0];
					// Direction is set only when exactly two parts exist, with the last character
					// dropped, e.g. "後楽園行" becomes "後楽園".
					if(lineNameAndDirect.length == 2){
						//後楽園行※有楽町線のみ,和光市方面
						this.toUseLine.lineDirect = lineNameAndDirect[1].substring(0, lineNameAndDirect[1].length() - 1) ;
					}
					//- Platform
					//ul>li[class="platform"]
					try {
						// A line with no platform li leaves platform null instead of failing the
						// route.
						this.toUseLine.platform = detailElement.select("ul>li[class=\"platform\"]").get(0).text();
					} catch (Exception e) {
						this.toUseLine.platform = null;
					}
					
					//- Stations (Only when spread out)
					//ul>li[class="stop"]>ul
					Elements stopEles = detailElement.select("ul>li[class=\"stop\"]>ul");
					// The stop list exists only when the page spreads out the intermediate
					// stations; each stop gets only a name and an arrival time.
					if(!stopEles.isEmpty()){
						Iterator<Element> stopItr = stopEles.get(0).children().iterator();
						Element stopElement;
						while (stopItr.hasNext()) {
							//ul>li
							stopElement = stopItr.next();
							SearchResultStation qmStaion = new SearchResultStation();
							qmStaion.stationName = stopElement.select("dl>dd").get(0).ownText();
							//time
							qmStaion.arrivalTime = stopElement.select("dl>dt").get(0).text();
							this.toUseLine.stations.add(qmStaion);
						}
					}
				}else if(detailElement.hasClass("fare")){
					this.sectionFare = detailElement.select("span").get(0).text();
				}
			}
			
            public class SearchResultWalk{
    			
    			public SearchResultStation station0;//the start station
    			public SearchResultStation station1;//the end station
    			public String info;//walk「約11分」，taxi「乗車4分車・順番待ち（乗車地）0分、追加料金：1,410円」
    		}
		    
			public class SearchResultLine{
				
				
				public String lineName;
				public String lineDirect;
				public String platform;
				public ArrayList<SearchResultStation> stations;
			
				public SearchResultLine() {
					this.stations = new ArrayList<SearchResultStation>();
				}
			}
			
			/**
			 * 
			 * ul[class="time"] has one child is the arrivaltime;
			 *<li>
			 *<p>到着 10:00 </p>
			 *</li>
			 */
			public class SearchResultStation{
				
				
				public String stationName;
				public String arrivalTime;
				public String departureTime;
				public String sectionFare;//the fare this station to next station
				
				public SearchResultStation() {
				}
			
			}
			
		}
	
	}
}

/*
 * Shows the user's logged usage time from UserBehaviorDao in one of three views: the seven days of
 * a week, the weeks of a month, or the twelve months of a year. A shared Calendar and cached year,
 * month and day fields pick the period shown. Tapping the title cycles the view, tapping a
 * flat-list row drills down one level, and the arrows step the year in year view. Each change
 * calls updateTitle to set itemCount, then reload, which runs fillData and retries it after
 * reopening the DAO. fillData fills the per-row arrays and binds an adapter that reads those
 * fields when rows are drawn: an expandable list for the week view, a flat list for the other two
 * views.
 */
package com.syvimex.home;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallafen.alpha.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class used_times extends Activity {

	TextView 		titleView, remainTimesView;
	ImageView 		backImage, forwardImage;
	/**
	 * weekNames is indexed by group position 0..6, weekIndexNames by week row in the month view,
	 * and monthNames by month 0..11; all three come from string-array resources in onCreate.
	 */
	String[] 	 	weekNames, monthNames,weekIndexNames;
	private ActionBar actionBar;
	/**
	 * Working cursor: fillData moves it freely and puts year and month back after each row, while
	 * the cached ints below keep the selected date between reloads.
	 */
	Calendar  		calendar;
	private UserBehaviorDao userBehaviorDao;
	private ExpandableListView expandableListView;
	RelativeLayout buyLayout;

	private int 	viewMode = 1; //1 is day mode (one week), 2 is week mode, 3 is year mode
	/**
	 * itemCount is the number of rows: updateTitle sets 7, 6 or 12, and the month view in fillData
	 * may cut it to the weeks the month actually has. weekOfYear is filled from WEEK_OF_MONTH.
	 */
	private int 	year,month,dayOfMonth,weekOfYear,dayOfWeek,maxDayOfMonth, itemCount=7;
	private ListView listView = null;
	private int		decimalDigits = 0;
	/**
	 * Sized 12, the largest itemCount. Slot i holds the summed seconds, or the session count, for
	 * row i of the current view.
	 */
	double[] 		usedSecondsPerDay=new double[12];
	int[] 			usedCountPerDay=new int[12];
	
	/**
	 * Six parallel lists holding one inner list per day that has sessions, with the same index
	 * used for one session across all six. Days without sessions add nothing, so an index here is
	 * not a day number; fillExpandableList walks these lists with its own counter.
	 */
	ArrayList<ArrayList<String>> dayDates=new ArrayList<ArrayList<String>>(); 
	ArrayList<ArrayList<String>> dayDurations=new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> dayFrequencies= new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> dayStrengths= new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> dayStrengthWidths= new ArrayList<ArrayList<String>>();
	ArrayList<ArrayList<String>> dayNotes= new ArrayList<ArrayList<String>>();
 
	/**
	 * In the week view, the slots before the month's 1st; in the month view, the days of the first
	 * week before the start day. The trailing count is the slots of the last row that fall after
	 * the month's end.
	 */
	int leadingNonJudgeDays=0; // mnFirstWeekNonJudgeDays , [0-6]
	int trailingNonJudgeDays=0;// mnLastWeekNonJudgeDays , [0-6]
	/**
	 * Daily target of 2400 s, used as the denominator for every percentage; week and month targets
	 * are multiples of it.
	 */
	double dailyNeedSeconds=40*60; // needed seconds per day 
	/**
	 * Read from the intent extra and forced to false when sharing is disabled; it controls the
	 * remaining-time banner.
	 */
	private boolean isUserTimeCharge = false;
	
	String logTag="_Used Time_"; 
	/**
	 * False while reload is running and true once it returns.
	 */
	private boolean isLoading=false;
	 
	/**
	 * Binds the layout views. It must run after setContentView, and after isUserTimeCharge is set,
	 * because that flag decides whether the banner starts visible.
	 */
	private void initViews()
	{  
		expandableListView=(ExpandableListView)findViewById(R.id.expandableListView);
		this.listView=(ListView)findViewById(R.id.ListView);
		titleView= (TextView)this.findViewById(R.id.tvListTaitle);
		remainTimesView=(TextView)this.findViewById(R.id.tvRemaintimes);
		buyLayout=(RelativeLayout)this.findViewById(R.id.RelBuyView); 
		backImage= (ImageView)this.findViewById(R.id.imageBack); 
		forwardImage= (ImageView)this.findViewById(R.id.imageForward);
		if (AppConfig.shareEnabled == false) {
			remainTimesView.setVisibility(View.INVISIBLE);
		}
		buyLayout.setVisibility(isUserTimeCharge? View.VISIBLE:View.INVISIBLE);
	}

	/**
	 * Replaces the action bar content with a custom title layout. setDisplayOptions(0, -1) clears
	 * every display flag before only the custom view is turned back on.
	 */
	private void setupActionBar(){

		 LayoutInflater inflator = (LayoutInflater) used_times.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 actionBar = this.getActionBar();
	   	 actionBar.setDisplayOptions(0, -1);
	   	 actionBar.setCustomView(R.layout.used_times_title);
	   	 actionBar.setDisplayShowCustomEnabled(true);
 
		// Action bar color
	   	 ColorDrawable colorDraw = new ColorDrawable();
		 // Opaque ARGB colour for the bar background.
		 colorDraw.setColor(0xff2EA7E0); 
		 actionBar.setBackgroundDrawable(colorDraw);   
	} 

	/**
	 * Wires the title, back and forward views. Each handler ends with updateTitle followed by
	 * reload, so itemCount is set before fillData loops over it.
	 */
	private void setupListeners() {
		titleView.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				// The lists and the title are disabled while the synchronous reload runs and
				// enabled again right after it, so no tap is taken mid-reload.
				expandableListView.setEnabled(false);
				listView.setEnabled(false);
				titleView.setEnabled(false);
				
				// Cycles week, month, year and back to week. The cached month and day are kept, so
				// returning to the week view shows the same week as before.
				if(viewMode==1)
					viewMode=2;
				else if(viewMode==2)
					viewMode=3;
				else if(viewMode==3)
					viewMode=1;
			    updateTitle();
				reload();

				expandableListView.setEnabled(true);
				listView.setEnabled(true);
				titleView.setEnabled(true);
		   }
		 });
 
		backImage.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {	
				// Only the year view moves the year; in the other views the click just redraws.
				// updateTitle shows the arrows only in the year view.
				if(viewMode==3){
					year--;
					calendar.set(Calendar.YEAR, year); 
					refreshCachedDate();
					}
				updateTitle();
				reload();
			}
		 });
		
		forwardImage.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {  
				// Steps the year up without checking the view; the arrow is visible only in the
				// year view.
				year++;
				calendar.set(Calendar.YEAR, year); 
				refreshCachedDate();
				updateTitle();
				reload();
			}
		});
	}

	/**
	 * Caps the cached day at the calendar month's actual length so a day the month lacks is not
	 * set; for example, 31 becomes 30 in a 30-day month. It then re-reads the weekday and week of
	 * month into the cached fields.
	 */
	private void refreshCachedDate() {
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		dayOfMonth=calendar.get(Calendar.DAY_OF_MONTH);
		dayOfWeek=calendar.get(Calendar.DAY_OF_WEEK);
		weekOfYear=calendar.get(Calendar.WEEK_OF_MONTH);
	}

	/**
	 * Sets itemCount and the title for the current view; month+1 is needed because Calendar.MONTH
	 * is zero-based. It must run before fillData, which loops itemCount times.
	 */
	private void updateTitle()
	{ 
		if(viewMode==1){
			itemCount=7;
			titleView.setText("Year "+Integer.toString(year) + "- Month "+ Integer.toString(month+1)+"- Week " +Integer.toString(weekOfYear));
			 
		}else if(viewMode==2){
			itemCount=6;
			titleView.setText("Year "+Integer.toString(year) + "- Month "+ Integer.toString(month+1)); 
			 
		 }else if(viewMode==3){
			itemCount=12;
			titleView.setText("Year "+Integer.toString(year));
			backImage.setVisibility(View.VISIBLE);
			forwardImage.setVisibility(View.VISIBLE); 
			// The early return keeps the arrows visible in the year view only; the week and month
			// views fall through to hide them.
			return;
			}
			backImage.setVisibility(View.INVISIBLE);
			forwardImage.setVisibility(View.INVISIBLE);  
		}
	
	/**
	 * Rebuilds all row data for the current view and binds the matching list. For each row i it
	 * builds yyyy-MM-dd start and end strings: start is the row's first day, and end is the next
	 * day (week), the following Sunday (month) or the first of next month (year). It then queries
	 * the DAO for the period total and, in the week view, for session detail. It returns false if
	 * any query threw, which reload uses to retry.
	 */
	@SuppressLint("DefaultLocale") private boolean fillData(){ 

		Log.i(logTag, "fill data");
		Arrays.fill(usedSecondsPerDay, 0); 
		Arrays.fill(usedCountPerDay, 0); 
	    
		// The day* lists are only appended to below, so without clearing they would grow across
		// reloads.
		dayDates.clear(); 
		dayDurations.clear(); 
		dayFrequencies.clear();
		dayStrengths.clear();
		dayStrengthWidths.clear();
		dayNotes.clear();
		
		// Sunday-first, so DAY_OF_WEEK 1..7 maps to group positions 0..6 and WEEK_OF_MONTH rows
		// begin on Sunday.
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Length of the calendar's current month, used below to detect rollover at the month's
		// end.
		maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int nPrevDay;

		leadingNonJudgeDays=0 ;
		trailingNonJudgeDays=0;
		// In the week view, a cached day smaller than its weekday number means the week began in
		// the previous month. leadingNonJudgeDays becomes the calendar's weekday minus its day of
		// month; on a Tuesday 1st (weekday 3) that is 2 slots. The cached dayOfWeek is overwritten
		// here, and getGroupView later compares against it.
		if(viewMode==1 && dayOfMonth<dayOfWeek){
			calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.WEEK_OF_MONTH,1 );
		    dayOfWeek=calendar.get(Calendar.DAY_OF_WEEK);
		    nPrevDay=calendar.get(Calendar.DAY_OF_MONTH);
			leadingNonJudgeDays=dayOfWeek-nPrevDay;
			Log.i(logTag, "mnFirstWeekNonJudgeDays = "+String.format("%d",leadingNonJudgeDays));		 
		}
				
		// Set to false when a query throws; the loop still goes on, so the other rows are filled.
		boolean bGetCursor=true;
		String dateToStartData, dateEnd;
		
		int nDay=0;
		Arrays.fill(usedSecondsPerDay, 0); 
		Arrays.fill(usedCountPerDay, 0); 
		// Stops the month view after the row that reaches the month's end.
		boolean  lastWeekProcessedDone=false;
		
		for(int i=0;i<itemCount;i++)
		{ 
			// Leading slots take up rows, so the week view queries only itemCount minus leading
			// days; for example, leading 2 gives days 1 to 5 for i = 0..4. The calendar is put
			// back on the 1st before leaving.
			if(viewMode==1&&(i+leadingNonJudgeDays>=itemCount)){
			    calendar.set(Calendar.DAY_OF_MONTH, 1);
			 	Log.i(logTag, "mnFirstWeekNonJudgeDays = "+String.format("%d",leadingNonJudgeDays));
			 	break;
			}
			if(viewMode==2&&lastWeekProcessedDone)
				break;

 
			if(viewMode == 1){
			    // The week's Sunday is dayOfMonth-dayOfWeek+1; for Wednesday the 18th (weekday 4)
			    // that is the 15th, so rows cover the 15th to the 21st. When the week started in
			    // the previous month, days count from the 1st.
			    if(dayOfMonth>=dayOfWeek)
			        nDay=dayOfMonth-dayOfWeek+1+i;
			    else  
			    	nDay=1+i;
			
			 	calendar.set(Calendar.DAY_OF_MONTH, nDay);
			}else if(viewMode==2){
				// Moves the calendar to week i+1 of the month and reads back the day it lands on
				// as the row's start.
				calendar.set(Calendar.WEEK_OF_MONTH, i+1);
				nDay=calendar.get(Calendar.DAY_OF_MONTH);	
			}
			else if(viewMode==3){
				// Year view: row i starts on the first of month i.
				calendar.set(Calendar.MONTH,i);
				calendar.set(Calendar.DAY_OF_MONTH,1);
			}
	        
			// Weekday of the row's start, used by the month view to find the next Sunday.
			nPrevDay=calendar.get(Calendar.DAY_OF_WEEK);
			dateToStartData = dateFormat.format(calendar.getTime());
			int dateOfMonth;  

			if(viewMode == 1){
				// The week view ends one day later. From the month's last day it rolls to the 1st
				// of next month, and the slots left become trailing days: a rollover at i = 3
				// gives 7-3-1 = 3. Only the first rollover sets the count.
				if(nDay+1<=maxDayOfMonth){
				 	dateOfMonth=nDay+1;
				 	calendar.set(Calendar.DAY_OF_MONTH, dateOfMonth);
				}else {
					//rollover to next month 1st day
				 	calendar.set(Calendar.DAY_OF_MONTH, 1);
				 	calendar.set(Calendar.MONTH,month +1);

					if(trailingNonJudgeDays==0)
						trailingNonJudgeDays=itemCount-i-1; 
					lastWeekProcessedDone=true;
				}

			} else if(viewMode==2){
				nDay=calendar.get(Calendar.DAY_OF_MONTH); 
				// While a full week remains after nDay, the end is the next Sunday: 7 - weekday +
				// day + 1. For example, Wednesday the 3rd (weekday 4) gives the 7th. On the first
				// row, the days of that week before the start become leadingNonJudgeDays, here 3.
				if((nDay+7)<= maxDayOfMonth)
				 {	
					dateOfMonth=7-nPrevDay+nDay+1;
					calendar.set(Calendar.DAY_OF_MONTH,dateOfMonth);
					if(i==0)
						leadingNonJudgeDays=nPrevDay-1;
				 }else {
					// Last week: it ends on the 1st of next month. The trailing count is 7 minus
					// the days left in the month inclusive, so Sunday the 28th of a 30-day month
					// gives 4. itemCount is cut to i+1 so the adapter shows only the weeks
					// computed.
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					
					calendar.set(Calendar.MONTH,month+1);
					trailingNonJudgeDays=7-(maxDayOfMonth-nDay+1);
					itemCount=i+1;
					
					Log.i("TENS Used Time", "mnLastWeekNonJudgeDays = "+String.format("%d",trailingNonJudgeDays));
					lastWeekProcessedDone=true;
				 }
			}else if(viewMode==3){
				// End is the first of next month; for December (i = 11) it is January of the next
				// year.
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MONTH,i+1);
				if(i==11){
					calendar.set(Calendar.YEAR,year+1);
					calendar.set(Calendar.MONTH,0);
				}
			}
			  
			// Formatted before the calendar is reset below, which would otherwise change the end
			// date.
			dateEnd = dateFormat.format(calendar.getTime());

			// Puts year and month back so the next row starts from the selected month; the week
			// view also returns to the 1st.
			calendar.set(Calendar.YEAR,year);
			calendar.set(Calendar.MONTH, month);
			if(viewMode==1){
				int firstDay=1;
				calendar.set(Calendar.DAY_OF_MONTH, firstDay);
			}
			
			Log.i(logTag, "StartData : "+dateToStartData);
			Log.i(logTag, "DateEnd : "+dateEnd);
			
			// Summed seconds for the range, read from the use_period column. A null cursor or a
			// failing query throws inside the try, so the row counts as 0 and the pass is marked
			// failed.
			Cursor mCursorSum=userBehaviorDao.sumUsagePeriod(dateToStartData, dateEnd);
			try {
				if( mCursorSum.getCount()>0 ){
					if(mCursorSum.moveToFirst())
					{
						int columnIndex=mCursorSum.getColumnIndex("use_period");
						usedSecondsPerDay[i]=mCursorSum.getInt(columnIndex);
						mCursorSum.close();
					}
					else{
						usedSecondsPerDay[i]=0;
					} 
				} else{
					usedSecondsPerDay[i]=0;
				}
					
			} catch (Exception e) { 
				Log.i(logTag, "CursorSum is null ");
				usedSecondsPerDay[i]=0; 
				bGetCursor=false;
			}  

			Log.i(logTag, String.format("dUsedSecOfDay [%d]=%f",i,usedSecondsPerDay[i]));
			
			// Only the week view loads per-session detail for the expandable children.
			if(viewMode==1)
			{
			    try {
					Cursor mCursorDate =userBehaviorDao.queryUsageBetween(dateToStartData, dateEnd);

					// With decimalDigits at 0, values are formatted as whole numbers with the
					// locale's grouping.
					NumberFormat nfValue = NumberFormat.getInstance();
					nfValue.setMinimumFractionDigits(decimalDigits);
					nfValue.setMaximumFractionDigits(decimalDigits);
					
					ArrayList<String> listOfDayDate= new ArrayList<String>();
					ArrayList<String> listOfDayDuration=new ArrayList<String>();
					ArrayList<String> listOfDayFrequencies=new ArrayList<String>();
					ArrayList<String> listOfDayStrengths=new ArrayList<String>();
					ArrayList<String> listOfDayStrengthWidths=new ArrayList<String>();
					ArrayList<String> listOfDayNotes=new ArrayList<String>();
					
					// A day with no rows adds nothing to the day* lists, which is why
					// fillExpandableList keeps its own group counter.
					if (mCursorDate != null && mCursorDate.moveToFirst()) {
						 do {
							 String dateString = mCursorDate.getString(mCursorDate.getColumnIndex("use_start_date"));
							 // Drops everything up to and including the first '-', so a value in
							 // yyyy-MM-dd form loses its year.
							 dateString=dateString.substring( dateString.indexOf("-")+1, dateString.length());
							 // Frequency and strength are stored zero-based and shown one-based.
							 int freq=mCursorDate.getInt(mCursorDate.getColumnIndex("use_frequency"))+1;
							 int str=mCursorDate.getInt(mCursorDate.getColumnIndex("use_strength"))+1;
							 int use_period=mCursorDate.getInt(mCursorDate.getColumnIndex("use_period"));
							 int strW=mCursorDate.getInt(mCursorDate.getColumnIndex("use_strength_width"));
							 
							 String notes=mCursorDate.getString(mCursorDate.getColumnIndex("use_description"));
							 
							 int nHour = use_period/3600;
							 int nMin = (use_period/60)%60;
							 int nSecond= use_period%60;
							 
							 listOfDayDate.add(dateString);
							 
							 // Shows total minutes and seconds: 3725 s gives "62:05". Past 99
							 // minutes the unpadded format is used, so 6000 s gives "100:00".
							 String strDura=String.format("%02d:%02d",use_period/60, nSecond);
							 if(use_period/60>99)//minutes need more than two digits
								 strDura=String.format("%d:%02d",use_period/60, nSecond);
 
							 listOfDayDuration.add(strDura);
							 listOfDayFrequencies.add(nfValue.format(freq));
							 listOfDayStrengths.add(nfValue.format(str));
							 listOfDayStrengthWidths.add(nfValue.format( strW));
							 listOfDayNotes.add(notes);
							 
							 Log.i("TENS Used Time", "listOfDayDate = "+dateString);
							 Log.i("TENS Used Time", "listOfDayValue = "+nfValue.format( strW));
							 // Session count for day i; fillExpandableList uses it to size that
							 // day's children.
							 usedCountPerDay[i]++;
						 }
						 while(  mCursorDate.moveToNext());
						 
						 mCursorDate.close();
						 
						 dayDates.add(listOfDayDate);
						 dayDurations.add(listOfDayDuration);
						 dayFrequencies.add(listOfDayFrequencies);
						 dayStrengths.add(listOfDayStrengths);
						 dayStrengthWidths.add(listOfDayStrengthWidths);
						 dayNotes.add(listOfDayNotes);
						 
						 Log.i(logTag, String.format("nUsedCountOfDay [ %d ]=%d", i,usedCountPerDay[i])); 
					}
					
					}
					catch (Exception e) { 
						Log.i(logTag, "CursorSum is null ");
						bGetCursor=false;
					}  
					
				}
		}  
		
		// Only one of the two lists is visible at a time; the visible one gets a new adapter on
		// every fill.
		if(viewMode==1){
			Log.i("TENS Used Time", "week mode");
			expandableListView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			fillExpandableList();
			
		}else
		{
			Log.i("TENS Used Time", "out of week mode");
			expandableListView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			setupListView(); 
		}
		return bGetCursor; 
		
	} 

	/**
	 * Flat-list adapter for the month and year views. Each row compares
	 * usedSecondsPerDay[position] with a target, and it reads the activity's fields at draw time,
	 * so it relies on the last fillData. getCount is itemCount.
	 */
	private class  PeriodListAdapter extends BaseAdapter{
		
	    private LayoutInflater inflater = null; 
	   
	    public  PeriodListAdapter(Context c) { 
	        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }	    
	    
		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public Object getItem(int position) { 
			return position;
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder is made and the row is inflated fresh on every call; convertView is not
			// reused.
			ItemHolder holder=new ItemHolder();
			
			Log.i(logTag, String.format("getView...%d",position));
	 
			// Rows for the week view come back unfilled; that view uses the expandable list
			// instead.
			if(viewMode==1){
				convertView = inflater.inflate(R.layout.clom__used_linebar, null);
			    holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar_eng);
			    holder.dayLabel = (TextView)convertView.findViewById(R.id.tvDay);
			    holder.usedTimesText  = (TextView)convertView.findViewById(R.id.tvUsedTimes);
			    holder.percentText  = (TextView)convertView.findViewById(R.id.tvPercent);  
				
				return convertView;
			}
			else  if(viewMode==2||viewMode==3){
				convertView = inflater.inflate(R.layout.clom__used_linebar, null);

			   	holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar_eng);
		    	holder.dayLabel = (TextView)convertView.findViewById(R.id.tvDay);
		    	holder.usedTimesText  = (TextView)convertView.findViewById(R.id.tvUsedTimes);
		    	holder.percentText  = (TextView)convertView.findViewById(R.id.tvPercent);  
		    	holder.groupImage=(ImageView)convertView.findViewById(R.id.groupimage);
		    	holder.groupImage.setVisibility(View.INVISIBLE);
			  	   
			} 
		                
			if(viewMode==2){
				double dPerecnt,dMonthNeedUsedSec;
				
				// Month target is the daily target times the week's days inside the month; the
				// first row leaves out leading days and the last leaves out trailing days. With
				// leading 3 that is 4 × 2400 = 9600 s, so 4800 s used shows 50 %.
				if(position==0){
					dMonthNeedUsedSec=(dailyNeedSeconds*(7-leadingNonJudgeDays));
				}else if(position==itemCount-1){
					dMonthNeedUsedSec=(dailyNeedSeconds*(7-trailingNonJudgeDays)); 
				} else 
				{
					dMonthNeedUsedSec=(dailyNeedSeconds*7);
				}
				dPerecnt = usedSecondsPerDay[position]/dMonthNeedUsedSec;
				
	            // Whole hours and remaining minutes: 5400 s shows 1 hour 30 minutes.
	            int   nHour = (int) (usedSecondsPerDay[position] / 3600.0);
	            int   nMin  = (int) ((usedSecondsPerDay[position] % 3600.0) / 60);
				
	            holder.usedTimesText.setText(String.format("%d %s : %d %s", nHour,getString(R.string.Hour),nMin,getString(R.string.Min)));
	            holder.dayLabel.setText(weekIndexNames[position]);
	            holder.percentText.setText(  String.format("%d %%", (int) (dPerecnt*100))); 
	            holder.progressBar.setProgress((int) (dPerecnt* 100));
	            
	            // Today's date, held in locals that shadow the fields. The current week is
	            // highlighted when the shown month and year are today's.
	            Calendar calendar = Calendar.getInstance();	            
	            int weekOfYear=calendar.get(Calendar.WEEK_OF_MONTH), month=calendar.get(Calendar.MONTH), 
	    				year = calendar.get(Calendar.YEAR);
	            
	            if (position + 1 == weekOfYear  && used_times.this.month == month && used_times.this.year == year) { 
					holder.usedTimesText.setTextColor(getResources().getColor(R.color.blue_NEW)); 
					holder.dayLabel.setTextColor(getResources().getColor(R.color.blue_NEW)); 
					holder.percentText.setTextColor(getResources().getColor(R.color.blue_NEW));
				}	

			}else if(viewMode==3){ 
	            int   nHour = (int) (usedSecondsPerDay[position] / 3600.0);
	      	    int   nMin  = (int) ((usedSecondsPerDay[position] % 3600.0) / 60.0);
				double dMonthNeedUsedSec;
				
				
				// Fixed month lengths: 31 days for positions 0, 2, 4, 6, 7, 9 and 11, 28 for
				// position 1, and 30 for the rest. January's target is therefore 31 × 2400 = 74400
				// s.
				if(position==0||position==2||position==4||position==6||position==7||
										position==9||position==11
					) 	dMonthNeedUsedSec=dailyNeedSeconds*31;
				else if(position==1)  
					dMonthNeedUsedSec=dailyNeedSeconds*28;
				else  
					dMonthNeedUsedSec=dailyNeedSeconds*30;
				
				double dPerecnt = usedSecondsPerDay[position]/dMonthNeedUsedSec;

				Log.i(logTag, String.format("MODE_YEAR :dPerecnt [%f];dUsedSecOfDay [%f];dMonthNeedUsedSec[%f];dMonthNeedUsedSec[%f]",dPerecnt,usedSecondsPerDay[position],dMonthNeedUsedSec, dMonthNeedUsedSec)); 
  
				Log.i(logTag, String.format("MODE_YEAR : position [%d];nHour [%d];nMin[%d]", position,nHour,nMin)); 

	            holder.dayLabel.setText(monthNames[position]);
	            holder.percentText.setText(  String.format("%d %%", (int) (dPerecnt*100))); 
	            holder.progressBar.setProgress((int) (dPerecnt* 100));
	            holder.usedTimesText.setText(String.format("%d %s : %d %s", nHour,
														   getString(R.string.Hour),nMin,getString(R.string.Min)));
	 
	            Calendar calendar = Calendar.getInstance();	            
	            int month=calendar.get(Calendar.MONTH), 
	    				year = calendar.get(Calendar.YEAR);
	            
	            // Highlights today's month when the shown year is the current year.
	            if (position  == month && used_times.this.year == year) { 
					holder.usedTimesText.setTextColor(getResources().getColor(R.color.blue_NEW)); 
					holder.dayLabel.setTextColor(getResources().getColor(R.color.blue_NEW)); 
					holder.percentText.setTextColor(getResources().getColor(R.color.blue_NEW));
				}
				
			}
				// The progress bar is hidden in both views after its value is set; only the texts
				// show.
				holder.progressBar.setVisibility(View.INVISIBLE);
			 
		    	
			return convertView;
		}}
	
	/**
	 * Holds a row's child views. A new one is built on each getView call.
	 */
	static class ItemHolder {   
		TextView dayLabel = null,frequencyText=null, 
				usedTimesText = null,valueText=null,percentText=null;
		ProgressBar progressBar=null,secondBar=null;
		ImageView groupImage=null;
	}
	
	/**
	 * Binds a new flat adapter on each fill. Tapping a row drills down: a year row opens that
	 * month, and a month row opens that week.
	 */
	private void setupListView()
	{  
			listView.setAdapter(new PeriodListAdapter(this));
			
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

					listView.setEnabled(false);
					titleView.setEnabled(false);
					expandableListView.setEnabled(false); 
					
					if(viewMode!=1){
						if(viewMode==2){
							// From the month view, the tapped row picks a week. Row 0 uses the 1st
							// of the month, and later rows use their Sunday, so the week view
							// starts at the right day.
							viewMode=1;// day mode actually shows one week
							int nWeek=calendar.get(Calendar.WEEK_OF_MONTH);
							calendar.set(Calendar.WEEK_OF_MONTH,position+1);
							if(position!=0)
								calendar.set(Calendar.DAY_OF_WEEK,1);
							else
								calendar.set(Calendar.DAY_OF_MONTH,1); 
						}else if(viewMode==3){
							// From the year view, the tapped row is the month index; the day is
							// set to the 1st.
							viewMode=2;
							calendar.set(Calendar.MONTH, position);
							month=position; 
							calendar.set(Calendar.DAY_OF_MONTH,1); 						
						}
				
						// Refreshes the cached fields from the calendar so updateTitle and
						// fillData use the new date.
						month = calendar.get(Calendar.MONTH);
						dayOfMonth=calendar.get(Calendar.DAY_OF_MONTH);
						 
						dayOfWeek=calendar.get(Calendar.DAY_OF_WEEK);
						int week = weekOfYear;
						weekOfYear=calendar.get(Calendar.WEEK_OF_MONTH);
						
						updateTitle();
						reload(); 
					}
					 
					listView.setEnabled(true);
					expandableListView.setEnabled(true);
					titleView.setEnabled(true);
				} 
			    });
		}

	/**
	 * Builds one group per slot (7). Leading slots get empty child lists. Other slots use day
	 * index i - leadingNonJudgeDays for usedCountPerDay, while nDayGroup steps through the day*
	 * lists, which only have entries for days with sessions. For example, with leading 2 and
	 * sessions on the 1st and 3rd only, groups 2 and 4 take day* entries 0 and 1.
	 */
	private void fillExpandableList() {
		
		Log.i(logTag, "FillExpandableList...Begin...");
		
		List<Map<String, String>> weekForDay=new ArrayList<Map<String, String>>(); 
		List<List<Map<String, String>>> weekList=new ArrayList<List<Map<String, String>>>();
		
		int nonJudgeDays=leadingNonJudgeDays; //ignore non-judge days in first week
		int nDayGroup=0;

		for(int i=0 ; i< itemCount;i++){
			Map<String, String> curGroupMap=new HashMap <String,String>();
			// Group maps carry only a placeholder; getGroupView reads the arrays by position
			// instead.
			curGroupMap.put("group", "group");
			weekForDay.add(curGroupMap);
			
			List<Map<String, String>> childList=new ArrayList<Map<String, String>>();
   
			if(nonJudgeDays!=0)
			{
				nonJudgeDays--; 
				weekList.add(childList);
			}	 
			else{
				int nday=i-leadingNonJudgeDays;
				int nSizeOfDayData=dayDates.size();
				int nSizeOfDayDuration=dayDurations.size();	 
				// Every list is bounds-checked before the day's entries are read.
				if(usedCountPerDay[nday]>0&& nSizeOfDayData>nDayGroup && nSizeOfDayDuration>nDayGroup
						&&dayFrequencies.size()>nDayGroup&& dayStrengths.size()>nDayGroup
						&& dayStrengthWidths.size()>nDayGroup&&dayNotes.size()>nDayGroup
						){
			
					ArrayList<String> listDayData=dayDates.get(nDayGroup);  
					ArrayList<String> listDayDuration=dayDurations.get(nDayGroup);
					ArrayList<String> listDayFrequency=dayFrequencies.get(nDayGroup);
					ArrayList<String> listDayStrengths=dayStrengths.get(nDayGroup);
					ArrayList<String> listDayStrengthWidths=dayStrengthWidths.get(nDayGroup);
					ArrayList<String> listDayNotes=dayNotes.get(nDayGroup);
			
					nDayGroup++;
				
	            	{ 
						for(int j=0;j< usedCountPerDay[nday];j++)
						{
							Map<String, String> curChildMap=new HashMap <String,String>();
								// A missing entry is shown as the literal text "null".
								if(listDayData.size()>j) curChildMap.put("child1", listDayData.get(j));
								else curChildMap.put("child1", "null");
								
								if(listDayDuration.size()>j) curChildMap.put("child2", listDayDuration.get(j));
								else curChildMap.put("child2", "null");
								
								if(listDayFrequency.size()>j) curChildMap.put("child3", listDayFrequency.get(j));
								else curChildMap.put("child3", "null");
								
								if(listDayStrengths.size()>j) curChildMap.put("child4", listDayStrengths.get(j));
								else curChildMap.put("child4", "null");
								
								if(listDayStrengthWidths.size()>j) curChildMap.put("child5", listDayStrengthWidths.get(j));
								else curChildMap.put("child5", "null");
							
								if(listDayNotes.size()>j) curChildMap.put("child6", listDayNotes.get(j));
								else curChildMap.put("child6", "null");
								
								childList.add(curChildMap);
							}
						}
				}
				weekList.add(childList);
			}
		}
		Log.i(logTag, "FillExpandableList...End...");
		
		DayExpandableAdapter adapter = new DayExpandableAdapter(this, weekForDay, weekList );
		this.expandableListView.setAdapter(adapter);
		
		Log.i(logTag, "FillExpandableList...SetAdapterDone...");
		
	}

	 /**
	  * Expandable adapter: groups are the seven weekday slots and children are one day's sessions.
	  * It keeps the lists it is given; the group data itself comes from the activity arrays.
	  */
	 class DayExpandableAdapter extends BaseExpandableListAdapter{ 
	        private Context context; 
	        List<Map <String,String>> dayItems; 
	        List<List<Map <String,String>>> childItems;
	        
	        public DayExpandableAdapter(Context context,List<Map<String, String>> weekitems, List<List<Map<String, String>>> childItms) {
	            this.dayItems = weekitems;
	            this.childItems = childItms;
	            this.context = context;
	        }
	        
	        public Object getChild(int groupPosition, int childPosition) {
	            return  childItems.get(groupPosition).get(childPosition);
	        } 

	        @Override
	        public long getChildId(int groupPosition, int childPosition) { 
	            return childPosition;
	        }
	 
	        /**
	         * Keys child1..child6 hold date, duration, frequency, strength, width and notes. The
	         * controls are disabled while the row is built and enabled again before it returns.
	         */
	        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) { 
		    	listView.setEnabled(false);
		    	expandableListView.setEnabled(false);
		    	titleView.setEnabled(false);
	            
	            Log.i(logTag, String.format("getChildView...Gropupositon[%d]:childPosition[%d]", groupPosition,childPosition  ));
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            RelativeLayout clomnView = (RelativeLayout)inflater.inflate(R.layout.clom__used_linebar_day, null);
	            String textDayDate = (String)((Map)getChild(groupPosition, childPosition)).get("child1"); 
	            String textDayDateValue = (String)((Map)getChild(groupPosition, childPosition)).get("child2");
	            String textFrequency = (String)((Map)getChild(groupPosition, childPosition)).get("child3");
	            String textStrengths = (String)((Map)getChild(groupPosition, childPosition)).get("child4");
	            String textStrengthsWidth = (String)((Map)getChild(groupPosition, childPosition)).get("child5");
	            String textNotes = (String)((Map)getChild(groupPosition, childPosition)).get("child6");
	            
	            TextView usedTimesText  = (TextView)clomnView.findViewById(R.id.DayDate);
		    	TextView dayLabel = (TextView)clomnView.findViewById(R.id.DayValue);
		    	TextView freqText = (TextView)clomnView.findViewById(R.id.tvFreq);
		    	TextView strText = (TextView)clomnView.findViewById(R.id.tvStr);
		    	TextView widthText = (TextView)clomnView.findViewById(R.id.tvWidth);
		    	TextView noteText = (TextView)clomnView.findViewById(R.id.tvNote);
	
		    	usedTimesText.setText(textDayDate);
	            dayLabel.setText(textDayDateValue); 
	            freqText.setText(textFrequency);
	            strText.setText(textStrengths);
	            widthText.setText(textStrengthsWidth);
	            // The notes line is removed from the layout when the note is empty.
	            if (textNotes.length() > 0)
	            	noteText.setText(textNotes);
	            else
	            	noteText.setVisibility(View.GONE);
	            		
	            		
	            Log.i(logTag, String.format("getChildView...textDayDate[%s]:textDayDateValue[%s]", textDayDate,textDayDateValue));
	        
		    	listView.setEnabled(true);
		    	expandableListView.setEnabled(true);
		    	titleView.setEnabled(true);
	            // Backgrounds alternate by child index: even children get the dark one.
	            clomnView.setBackgroundDrawable(getBaseContext().getResources().getDrawable(  (childPosition%2==0)? R.drawable.bg_dark2:R.drawable.bg_white ));
	            return clomnView;
	        }
	  
	        @Override
	        public int getChildrenCount(int groupPosition) {
	            return childItems.get(groupPosition).size();
	        }
	 
	        @Override
	        public Object getGroup(int groupPosition) {
	            return dayItems.get(groupPosition);
	        }
	 
	        @Override
	        public int getGroupCount() {
	            return dayItems.size();
	        }
	 
	        @Override
	        public long getGroupId(int groupPosition) {
	            return groupPosition;
	        }
	 
	        /**
	         * Draws one weekday slot. Its percentage is that day's seconds over the 2400 s daily
	         * target, and its colour marks today, the 1st, or the month's last day.
	         */
	        @Override
	        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	                ViewGroup parent) { 
		    	listView.setEnabled(false);
		    	expandableListView.setEnabled(false);
		    	titleView.setEnabled(false);
	             
	            Log.i(logTag, String.format("getGroupView...groupPosition[%d] begin...", groupPosition  ));
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            RelativeLayout clomnView = (RelativeLayout) inflater.inflate(R.layout.clom__used_linebar, null);
	            
	            ImageView imagelayout=(ImageView)clomnView.findViewById(R.id.groupimage);
	            imagelayout.setImageResource(isExpanded? R.drawable.expanded_yes:R.drawable.expanded_no);
	            
	            
		    	ProgressBar bar=(ProgressBar)clomnView.findViewById(R.id.progressBar_eng);
		    	TextView  txtName=(TextView)clomnView.findViewById(R.id.tvDay);
		    	TextView  txtSecond=(TextView)clomnView.findViewById(R.id.tvUsedTimes);
		    	TextView  txtPercent=(TextView)clomnView.findViewById(R.id.tvPercent);
		    	
		    	NumberFormat nf = NumberFormat.getInstance(); 

		    	nf.setMinimumFractionDigits(decimalDigits);
				nf.setMaximumFractionDigits(decimalDigits);
		    	
	            int   nHour;
	            int   nMin ;
		    	double  dPercent=0;
		    	double  dUsedSecOfDay;
		    	// Slots before the month's start show zero.
		    	if(groupPosition<leadingNonJudgeDays){
		    		dUsedSecOfDay=0;
		    		nHour=0;
		    		nMin=0;
		    	}else{
		    		 
		    	  // fillData stored day d at index d from the 1st, so the slot is shifted back by
		    	  // the leading count.
		    	  dUsedSecOfDay=(double)usedSecondsPerDay[groupPosition-leadingNonJudgeDays];
		    	  dPercent=dUsedSecOfDay/dailyNeedSeconds;
		    	  // Despite the variable names, the values are total minutes and remaining
		    	  // seconds, matching the Min and Second labels: 1265 s shows "21 Min : 5 Second",
		    	  // and 1200 s is 50 % of the target.
		    	  nHour = (int) ((dUsedSecOfDay) / 60.0);
		    	  nMin  = (int) ((dUsedSecOfDay) % 60.0);
		    	}
	            txtSecond.setText(String.format("%d %s : %d %s", nHour,getString(R.string.Min),nMin,getString(R.string.Second)));
		    	
	    		txtName.setText(weekNames[groupPosition]);
		    	txtPercent.setText( nf.format(dPercent*100.0)+ "%"); 
		    	bar.setProgress((int) (dPercent* 100.0));
		   	   
    			Calendar calendar = Calendar.getInstance();
	            int cur_weekOfYear=calendar.get(Calendar.WEEK_OF_MONTH),
	        			cur_month=calendar.get(Calendar.MONTH), cur_dayOfWeek=calendar.get(Calendar.DAY_OF_WEEK),
	        			cur_year = calendar.get(Calendar.YEAR);
	            
	            // Today's weekday is highlighted when the cached week, month and year all match
	            // today.
	            if (groupPosition + 1 == cur_dayOfWeek && cur_weekOfYear == weekOfYear && month == cur_month && year == cur_year) { 
		    		txtSecond.setTextColor(getResources().getColor(R.color.blue_NEW));
					txtName.setTextColor(getResources().getColor(R.color.blue_NEW));
					txtPercent.setTextColor(getResources().getColor(R.color.blue_NEW)); 
				}else if(groupPosition + 1 == dayOfWeek && dayOfMonth == 1 )
				{
					txtSecond.setTextColor(getResources().getColor(R.color.blue )); 
					txtName.setTextColor(getResources().getColor(R.color.blue )); 
					txtPercent.setTextColor(getResources().getColor(R.color.blue)); 
				}else if(groupPosition+1+trailingNonJudgeDays==7&&trailingNonJudgeDays!=0){ 
			    	txtSecond.setTextColor(getResources().getColor(R.color.red)); 
			    	txtName.setTextColor(getResources().getColor(R.color.red)); 
			    	txtPercent.setTextColor(getResources().getColor(R.color.red)); 
			    }
		    	
		    	bar.setVisibility(View.INVISIBLE);
		    	
		    	// Positions the percent label after the filled part of the bar: 38 plus the
		    	// fraction (capped at 1) times the bar width, so 50 % of a 200 px bar gives 138.
		    	int defaultBarWidth=((RelativeLayout.LayoutParams) bar.getLayoutParams()).width;
		    	
		    	RelativeLayout.LayoutParams pLayoutParams=(RelativeLayout.LayoutParams)txtPercent.getLayoutParams();

		    	pLayoutParams.leftMargin=38+ (int)   ( (dPercent>1.0?1.0:dPercent)* defaultBarWidth);
		    	txtPercent.setLayoutParams(pLayoutParams);
		    	
		    	txtPercent.setVisibility(View.INVISIBLE);
		    	
	            Log.i(logTag, String.format("getGroupView...groupPosition[%d] end...", groupPosition  ));
	            
            	listView.setEnabled(true);
		    	expandableListView.setEnabled(true);
		    	titleView.setEnabled(true);
           
			    return clomnView;
	        } 
	 
	        @Override
	        public boolean hasStableIds() {
	            return false;
	        }
	 
	        @Override
	        public boolean isChildSelectable(int groupPosition, int childPosition) {
	        	
	            // Children can't be selected or clicked.
	            return false;
	        }

	    }

	/**
	 * Runs fillData at most four times; after each of the first three failures the DAO is closed
	 * and reopened before the next try.
	 */
	public void reload()
	{
		isLoading=false; 
		
		int nLoadCount=0;
		while(!fillData() && nLoadCount < 3)
		{ 
			userBehaviorDao.close();
			userBehaviorDao.open();
			
			nLoadCount++;
		}
	
		isLoading=true;
	}
	
	/**
	 * Shows or hides the banner and changes ALIGN_PARENT_BOTTOM on the expandable list: 0 removes
	 * the rule, and -1 (RelativeLayout.TRUE) sets it so the list reaches the bottom. The flat list
	 * copies the same rule value.
	 */
	void setBuyLayoutShown(boolean bIsShow){

		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)expandableListView.getLayoutParams();
		if(bIsShow){
			buyLayout.setVisibility(View.VISIBLE); 
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
			}
		else{
			buyLayout.setVisibility(View.INVISIBLE);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
		}

		expandableListView.setLayoutParams(params);
			RelativeLayout.LayoutParams listParam=(RelativeLayout.LayoutParams)listView.getLayoutParams();
			listParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
			listView.setLayoutParams(listParam);
	}
	
	/**
	 * Order matters here: the layout is set before views are bound, and the flag is read before
	 * initViews uses it. The DAO is opened before any reload, and the cached date fields are taken
	 * from today. The launching intent must carry extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.used_times);
		
		Arrays.fill( usedSecondsPerDay, 0);
		Arrays.fill( usedCountPerDay, 0);

		Bundle extras = getIntent().getExtras();
		isUserTimeCharge = extras.getBoolean("bIsUserTimmeCharge");
		
		if (AppConfig.shareEnabled == false )
			isUserTimeCharge = false;
		
		initViews();
		setupActionBar();   
		 
		ImageView imageViewCancel = (ImageView) findViewById(R.id.action_cancel);	
		imageViewCancel.setClickable(true);
		 
		imageViewCancel.bringToFront();
		imageViewCancel.setOnClickListener(new View.OnClickListener(){ 
	        public void onClick(View v) {
	        	Log.i(logTag, "close used time view");
	        	finish();
	        }
	     });

		userBehaviorDao = new UserBehaviorDao(this);
		userBehaviorDao.open();
		
		calendar=Calendar.getInstance();
		year=calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		dayOfMonth=calendar.get(Calendar.DAY_OF_MONTH);

		// Sunday-first must be set before the weekday and week of month are read, so they match
		// fillData's numbering.
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		dayOfWeek=calendar.get(Calendar.DAY_OF_WEEK);
		weekOfYear=calendar.get(Calendar.WEEK_OF_MONTH);
		
		maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);   
		
	    weekNames=getResources().getStringArray(R.array.WeekArray);
	    monthNames=getResources().getStringArray(R.array.MonthkArray);
	    weekIndexNames=getResources().getStringArray(R.array.WeekIndexArray);
	    
		// Listeners are wired last because they need the views, the calendar and the DAO.
		setupListeners();
	}

	/**
	 * Each resume reloads the data, so newly logged sessions appear, and then refreshes the
	 * remaining-time banner.
	 */
	@Override
	protected void onResume() { 
		super.onResume();

		titleView.setEnabled(false);
		listView.setEnabled(false);
		expandableListView.setEnabled(false);
	
    	Log.i(logTag, "onResume...");
    	 
    	updateTitle();
    	reload();
    	
    	if(AppConfig.shareEnabled ) 
    	{
    		if(isUserTimeCharge)
		    {
		    	Resources resource=getResources();
		    	int nRemain=userBehaviorDao.getRemainTimes();
		    	// Thresholds are 2400 s and 7200 s. 3600 s remaining shows a yellow banner, 9000 s
		    	// hides it, and 2400 s or less shows a red one.
		    	if(nRemain<40*3*60&&nRemain>40*60){
		    		setBuyLayoutShown(true);
		    		buyLayout.setBackgroundDrawable(resource.getDrawable(R.drawable.bg_yellow));
		    	}else if(nRemain>40*60)
		    		setBuyLayoutShown(false);	
		    	else{
		    		setBuyLayoutShown(true);
		    		buyLayout.setBackgroundDrawable(resource.getDrawable(R.drawable.bg_red));
		    	}
		    		
		    	// Remaining time as hours, minutes and seconds: 3725 s gives 01:01:05.
		    	int nHour=nRemain/60/60;
		    	int nMin=(nRemain/60)%60;
		    	int nSec=nRemain%60;
		    	String strBuf;
		    	strBuf=getString(R.string.Remaintimes)+"\n"+String.format("%02dHour : %02dMin : %02dSec ",nHour,nMin,nSec);
		    	 
		    	remainTimesView.setText(strBuf);
		    }else
		    	setBuyLayoutShown(false);
    	}
    	
    	titleView.setEnabled(true);
		listView.setEnabled(true);
		expandableListView.setEnabled(true);
	}

	/**
	 * Shows a short toast when a broadcast is delivered to it.
	 */
	private final BroadcastReceiver postFileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(used_times.this, "PostFileComplete", Toast.LENGTH_SHORT).show();
		}
	};

}

/*
 * Draws a bar chart of an account's consumption in which each group pairs a period with an earlier
 * one: four quarterly groups, or twelve monthly groups. Tapping a group shows a popup with totals,
 * day and night usage, cost and year. onCreateActivity, data updates and the toggle buttons all go
 * through refresh, which clears and rebuilds the bars and season strip from cursor queries. It
 * then posts a click on the rightmost group so that onClick fills the popup for the latest period.
 * The displayMode field is the shared state that picks which builder runs, how the scroller is
 * positioned and which date name the popup header shows. Consumption rows are read by column
 * index: 0 id, 4 total, 5 cost, 6 start date, 8 tariff JSON and 9 a day/night flag.
 */
package com.lantenex.android.britishgas.graph;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.accounts.consumption.BaseConsumptionActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.CursorQueryHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.view.BGObservableScrollView;
import com.lantenex.android.britishgas.view.SizeListener;
import com.lantenex.android.britishgas.view.StandardView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a graphical representation of historical meter readings. Can show
 * either monthly or quarterly data depending upon the data available.
 */
public class GraphActivity extends BaseConsumptionActivity implements OnClickListener {

   private LayoutInflater inflater;
   private BarGraphContainer barContainer;
   private GraphSeasonBar seasonBar;
   private HorizontalScrollView scroller;
   private ViewGroup graphLayout;
   /**
    * Stays null until after the first refresh in onCreateActivity, so only code that runs later
    * may use it.
    */
   private View popup;
   /**
    * Shared by the popup and the scroll indicator, and loaded once before the first refresh.
    */
   private Animation fadeIn;
   Animation fadeOut;
   private ImageView quarterButton,monthButton;
   private boolean dayNight = false;
   
   /**
    * Day/night flags of the last rows shown in the popup, set by onClick from column 9. Each keeps
    * its old value when its cursor is empty, but that half of the popup is then hidden, so the
    * stale value is not used.
    */
   boolean currentDayNight=false;
   boolean previousDayNight=false;
  /*
   * Options for what we can display on the bar chart.
   */
   public static enum DisplayMode {
      /**
       * NONE means no mode has been chosen yet. While it holds, refresh asks loadDisplayMode for a
       * mode and builds quarterly groups; once MONTHLY or QUARTERLY is set, only the toggle
       * buttons change it.
       */
      MONTHLY, QUARTERLY, NONE
   };

   /**
    * What we are currently displaying
    */
   private DisplayMode displayMode = DisplayMode.NONE;

   @Override
   protected final void onCreateActivity(Bundle savedInstanceState) {
      super.onCreateActivity(savedInstanceState);
      setContentView(R.layout.graph_new);
      // A missing extra gives 0, which is treated as no account, so the activity finishes before
      // any query or view lookup.
      accountId = getIntent().getIntExtra("contract.account.id", 0);
      if (accountId == 0) {
         finish();
         return;
      }
      fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
      fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
      c.a(findViewById(R.id.closeButton), this);

      inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      barContainer = (BarGraphContainer) findViewById(R.id.graphContainer);
      seasonBar = (GraphSeasonBar) findViewById(R.id.seasonLayout);
      scroller = (HorizontalScrollView) findViewById(R.id.graphScroller);
      graphLayout = (ViewGroup) findViewById(R.id.relativeGraphLayout);
      
      // One listener serves both toggles and compares the tapped view with quarterButton and
      // monthButton, so both fields must be assigned before any tap.
      OnClickListener monthClicker = new OnClickListener() {
          @Override
          public void onClick(View button) {
              
              onCheckedChanged(button);
              
          }
      };
      
      quarterButton = (ImageView)findViewById(R.id.button_quarterly);
      c.a(quarterButton, monthClicker);

      monthButton = (ImageView)findViewById(R.id.button_monthly);
      c.a(monthButton, monthClicker);

      
      // refresh() must not touch popup directly: popup is only assigned on the next line. The bar
      // click that refresh posts runs after onCreateActivity returns, when popup is already set.
      refresh();
      
      popup = findViewById(R.id.graphPopup);

   }

   @Override
   public final void trackScreen() {
      OmnitureTracker.trackSection(this,
               this.getString(R.string.my_usage), this.getString(R.string.consumption_hub_usage_graph));
   }
   
   /*
    * Check what data we have available and set the
    * DisplayMode appropriately.
    */
   private void loadDisplayMode() {
      
      // Toggle visibility is set only here, and refresh calls this only while the mode is NONE.
      // The buttons are therefore updated on the first load, and again only while missing data
      // keeps the mode at NONE.
      boolean hasMonthly = AccountHelper.hasMonthlyRecords(this, accountId);
         boolean hasQuarterly = AccountHelper.hasQuarterlyRecords(this, accountId);
         TestLog.debug("GraphActivity", "Has monthly: " + hasMonthly + "   has Quarterly " + hasQuarterly);
        
        // the toggle buttons are only shown when monthly readings are available
        if(!hasMonthly)
        {
      	   quarterButton.setVisibility(View.GONE);
	   	   monthButton.setVisibility(View.GONE);
	   	   
        }
        else
        {
        	quarterButton.setVisibility(View.VISIBLE);
    	   	monthButton.setVisibility(View.VISIBLE);
    	   	
        }
        // Example: with both kinds of records, MONTHLY wins because monthly is checked first. With
        // neither, the mode stays NONE.
        if (displayMode == DisplayMode.NONE) {
            if (hasMonthly) {
                displayMode = DisplayMode.MONTHLY;
            } else if (hasQuarterly) {
               displayMode = DisplayMode.QUARTERLY;
            } else {
               displayMode = DisplayMode.NONE;
            }
         }
    

   }

   private void updateAccountTitle() {
      // Column 4 of the register row holds the account type label. Electricity accounts get the
      // electricity header and every other type the gas header. With no row the header is left
      // unchanged, and the cursor is closed either way.
      Cursor cursor = AccountHelper.getRegisterCursorById(this, accountId);
      if(cursor.moveToFirst()){
    	  Cursors.AccountType type = Cursors.AccountType.fromLabel(cursor.getString(4));
    	  StandardView view = getStandardView();
    	  if(type.isElectricity()){
    		  view.setHeaderTitleRes(R.string.consumpton_options_title_electricity);
    	  }else{
    		  view.setHeaderTitleRes(R.string.consumpton_options_title_gas);
    	  }
      }
      cursor.close();
   }

   @Override
   public final void onStatusChanged(final Service.Status loadStatus) {
      // Only SUCCESS rebuilds the chart and reruns the scroll setup. Other statuses leave the
      // current bars in place.
      switch (loadStatus) {
      case SUCCESS:
         refresh();
         resetScroll();
         break;
      default:
         break;
      }
   }

   private void refresh() {
      // The steps run in order. Title and mode are settled first. The container and seasons are
      // cleared so groups never stack up across calls. Seasons are laid out after every bar is
      // added, and the latest bar is clicked last.
      updateAccountTitle();
      
	  dayNight = AccountHelper.isDayNight(this, accountId);
      
      if (displayMode == DisplayMode.NONE) loadDisplayMode();
      barContainer.removeAllViews();
      seasonBar.clearSeasons();
      switch (displayMode) {
      case MONTHLY:
         buildMonthBars();
         break;
      case QUARTERLY:
      // NONE falls through to the quarterly builder, so an account without records still gets four
      // groups of zero-height bars.
      case NONE:
         buildQuarterBars();
         break;
      default:
         break;
      }
      seasonBar.layoutSeasons();
      
      //Updating the toggle images as per selection
      updateToggleImages();
      selectLatestBar();
   }
   
   private void updateToggleImages()
   {
	   // In NONE neither image changes, leaving whatever the layout or an earlier call set.
	   switch (displayMode) {
	      case MONTHLY:
	    	  monthButton.setImageResource(R.drawable.toggle_month_on);
	    	  quarterButton.setImageResource(R.drawable.toggle_quarter_off);
	         break;
	      case QUARTERLY:
	    	  monthButton.setImageResource(R.drawable.toggle_month_off);
	    	  quarterButton.setImageResource(R.drawable.toggle_quarter_on);
	         break;
	      default:
	         break;
	      }
   }

   /**
    * Selects the rightmost bar when we load a graph, so its consumption info is
    * shown.
    */
   private void selectLatestBar() {
      // Builders add groups oldest first and put separators only between groups, so the last child
      // is the newest group. Posting the click defers it until the current call chain ends, by
      // which time popup has been assigned.
      int n = barContainer.getChildCount();
      if (n > 0) {
         final View last = barContainer.getChildAt(n - 1);
         last.post(new Runnable() {
            @Override
            public void run() {
               last.performClick();
            }
         });
      }
   }

   private void buildQuarterBars() {
      // Example: if padPx is 12 on a 1080-pixel-wide display, computeBarWidth gives (1080 - 36) /
      // 4 = 261.
      int padPx = (int) CommonUtils.dpToPx(4, this);
      int barWidth = computeBarWidth(padPx);
      barContainer.setAxisMax(barWidth);

      // i runs from 3 down to 0 so groups are added oldest first. Each group pairs offset -i with
      // offset -(i+4); for example, i = 3 compares offsets -3 and -7.
      for (int i = 3; i >= 0; --i) {

         String currentQuawrterDate = GraphDates.quarterStartDate(-i);
         String pastQuarterDate = GraphDates.quarterStartDate(-(i+4));
         
         Cursor currentCursor = CursorQueryHelper.queryQuarterlyConsumptionByDate(this, accountId, currentQuawrterDate); 
         Cursor pastCursor = CursorQueryHelper.queryQuarterlyConsumptionByDate(this, accountId, pastQuarterDate);

         TestLog.debug("GraphActivity", " ******* Current Cursor Count : "+currentCursor.getCount());
         TestLog.debug("GraphActivity", " ******* Previous Cursor Count : "+pastCursor.getCount());

         // The past cursor goes first and the label comes from the current period. addBarGroup
         // reads both cursors fully before they are closed below.
         addBarGroup(pastCursor,currentCursor,GraphDates.getQuarterLabel(currentQuawrterDate),barWidth);
         // A quarter may add several seasons, while the monthly builder adds exactly one per
         // group.
         GraphSeason[] tempSeasons = GraphSeason.seasonsForDate(currentQuawrterDate);
         seasonBar.addSeasons(tempSeasons);

         currentCursor.close();
         pastCursor.close();

         // Skipping the separator after the final group keeps the rightmost child a bar group for
         // selectLatestBar.
         if (i != 0) addSeparator(padPx);
      }
   }

   private void buildMonthBars() {
      int padPx = (int) CommonUtils.dpToPx(4, this);
      int barWidth = computeBarWidth(padPx);
      barContainer.setAxisMax(barWidth);
      // Twelve groups, oldest first. Month offset -i is paired with -(i+12); for example, i = 11
      // compares -11 with -23. Groups keep the width sized for four, so the twelve groups and
      // eleven separators overflow the screen and must be scrolled.
      for (int i = 11; i >= 0; --i) {

         String currentMonthDate = GraphDates.monthStartDate(-i);
         String pastMonthDate = GraphDates.monthStartDate(-(i+12));
         
         Cursor currentCursor = CursorQueryHelper.queryMonthlyConsumptionByDate(this, accountId, currentMonthDate); 
         Cursor pastCursor = CursorQueryHelper.queryMonthlyConsumptionByDate(this, accountId, pastMonthDate);
     
        addBarGroup(pastCursor,currentCursor,GraphDates.getMonthName(currentMonthDate),barWidth);

        GraphSeason tempSeason = GraphSeason.seasonForOffset(-i);         
        seasonBar.addSeason(tempSeason);

        currentCursor.close();
        pastCursor.close();
         if (i != 0) addSeparator(padPx);
      }
   }
   
    
   
   private void addSeparator(int width) {
      ImageView separator = new ImageView(this);
      separator.setImageResource(R.drawable.graph_vertical_separator_gradient);
      // The separator is padPx wide and spans the full container height.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
      barContainer.addView(separator, lp);
   }

   /*
    * Scroll to rightmost bar and lay out the seasons again.
    */
   @Override
   protected final void onResumeActivity() {
      super.onResumeActivity();
      resetScroll();
      seasonBar.layoutSeasons();

      dataService.onChange(false);
   }

   private void resetScroll() {
      barContainer.animateIn();

      // don't scroll until the displayed data has updated... this won't be until the next bar layout pass
      barContainer.post(new Runnable() {
         @Override
         public void run() {

            // Monthly jumps to the right end, where the newest month is. Quarterly groups are
            // sized to fit, so the view returns to the start.
            if (displayMode == DisplayMode.MONTHLY) {
               scroller.fullScroll(View.FOCUS_RIGHT);
            }
            else {
               scroller.scrollTo(0, 0);
            }

            final ImageView scrollIndicator = (ImageView) findViewById(R.id.scrollIndicator);

            // offset is how much wider the graph layout is than the visible scroller, and it
            // becomes the indicator's left margin. At 1 pixel or less the indicator is left
            // untouched.
            final int w = scroller.getWidth();
            int offset = graphLayout.getWidth() - w;

            if (offset > 1) {
               RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollIndicator.getLayoutParams();
               lp.leftMargin = offset;
               scrollIndicator.startAnimation(fadeIn);
               scrollIndicator.setVisibility(View.VISIBLE);
               
               c.a(scrollIndicator, new OnClickListener() {
   

                  @Override
                  public void onClick(View view) {
                     Toast.makeText(GraphActivity.this, "Scroll to see more months", Toast.LENGTH_LONG).show();
                     
                  }
               });

               ((BGObservableScrollView) scroller).setScrollListener(new SizeListener() {
                  @Override
                  public void onDimensionsChanged(int l, int r) {
                     // The indicator hides the first time a callback reports l less than r while
                     // it is visible. Later callbacks find it gone and do nothing.
                     if (scrollIndicator.getVisibility() == View.VISIBLE && l < r) {
                        scrollIndicator.startAnimation(fadeOut);
                        scrollIndicator.setVisibility(View.GONE);
                     }
                  }
               });
            }


         }
      });
   }

   private static double getConsumptionValue(Cursor cursor) {
      // An empty cursor gives 0. For a row flagged day/night, TariffUsage is summed over every
      // TariffDetails entry whatever its name; for example, 120.5 and 80 give 200.5. Other rows
      // return column 4. A JSON error stops the loop but keeps the sum so far, and null or empty
      // JSON gives 0.
      double value = 0;
      if (cursor.moveToFirst()) {
    	 boolean hasDayNightReading = Formats.parseBoolean(cursor.getString(9));
    	 if(hasDayNightReading){
    		 TestLog.debug("GraphActivity", " ******** getConsumptionValue ********** : hasDayNightReading : "+hasDayNightReading);    		 
        	  String tariffDetailsJson = cursor.getString(8);
              if(tariffDetailsJson != null && tariffDetailsJson.length() > 0){
                 try {
              	   JSONObject jsonObject = new JSONObject(tariffDetailsJson);
						JSONArray array = jsonObject.getJSONArray("TariffDetails");
						for (int index = 0; index < array.length(); index++) {
							JSONObject sub_object = array.getJSONObject(index);
							TestLog.debug("GraphActivity", " Subitem details : " + sub_object);
							value = value + Double.parseDouble(sub_object.getString("TariffUsage"));
						}
					   TestLog.debug("GraphActivity", " ******** Tariff Details ********** : " + tariffDetailsJson);
				} catch (JSONException e) {
						if(BritishGasApplication.isTesting()){
							e.printStackTrace();
						}
				}
              }
    		 
    	 }else{
    		 TestLog.debug("GraphActivity", " ******** getConsumptionValue ********** : hasDayNightReading : "+hasDayNightReading);
    		 value = cursor.getDouble(4); 
    	 }
         
         
      }
      return value;
   }

   private void addBarGroup (Cursor pastCursor, Cursor currentCursor, String label, int barWidth) {

      double pastValue = getConsumptionValue(pastCursor);
      double currentValue = getConsumptionValue(currentCursor);

      int pastId;
      // getConsumptionValue has already moved both cursors, so each is moved back to its first row
      // before column 0 is read as the row id. An id of 0 marks a period with no row, and onClick
      // later looks that id up.
      if(pastCursor.moveToFirst()){
    	  pastId = pastCursor.getInt(0);
      }else{
    	  pastId=0;
      }
      
      int currentId;
      if(currentCursor.moveToFirst()){
    	  currentId = currentCursor.getInt(0);
      }else{
    	  currentId = 0;
      }
     

      // Inflated without a parent; the width and full-height layout params are supplied when the
      // group is added to the container.
      GraphBarGroup group = (GraphBarGroup) inflater.inflate(R.layout.graph_bar_group, null);
      GraphBar pastBar = new GraphBar(this, barContainer, pastValue, R.drawable.bar_day_past, pastId);
      GraphBar currentBar = new GraphBar(this, barContainer, currentValue, R.drawable.bar_day, currentId);
      c.a(group, this);
      
      // The last two arguments scale with the bar width: 261 gives 8 and 26 after integer
      // division.
      group.bind(pastBar, currentBar, label, barWidth/30, barWidth/10 );
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(barWidth, LinearLayout.LayoutParams.MATCH_PARENT);
      barContainer.addGroup(group, lp);
   }

   @Override
   public void onClick(View v) {

      // A bar group fills and positions the popup, and the close button hides it. Any other view
      // does nothing.
      if (v instanceof GraphBarGroup) {
        
         GraphBarGroup group = (GraphBarGroup) v;
         // The secondary bar is treated as the current period and the primary bar as the past one.
         GraphBar currentBar = group.getSecondaryBar();
         GraphBar pastBar = group.getPrimaryBar();

         int barId1 = currentBar.getIndex(); // used to reference data...
         int barId2 = pastBar.getIndex();

         boolean hasCurrentValue = false;
         boolean hasPastValue = false;
         
         // Each bar's index is used as a consumption row id. A bar built from an empty cursor
         // carries 0.
         Cursor currentCursor = CursorQueryHelper.getConsumptionIdCursor(this,barId1);
         Cursor pastCursor = CursorQueryHelper.getConsumptionIdCursor(this,barId2);
                          
         String consumptionKwhFormat = getString(R.string.consumption_graph_consumption_format);
         String costFormat  = getString(R.string.consumption_graph_cost_format);
         
         if (currentCursor.moveToFirst()) {
        	
        	 currentDayNight = Formats.parseBoolean(currentCursor.getString(9));
             TestLog.debug("GraphActivity", " ******* hasPastDayNightReading Tariff Details ********* : "+currentCursor.getString(8));
             TestLog.debug("GraphActivity", " ******* hasCurrentDayNightReading ********* : "+currentDayNight);
             
             double total = currentCursor.getDouble(4);
             double cost = currentCursor.getDouble(5);
             double dayConsumption =0.0;
             double nightConsumption =0.0;
             
             String tariffDetailsJson = currentCursor.getString(8);
             // Unlike getConsumptionValue, only entries named like the day or night string,
             // ignoring case, are kept. A later entry with the same name replaces an earlier one,
             // and other names are dropped.
             if(tariffDetailsJson != null && tariffDetailsJson.length() > 0)
             {
                try {
             	   JSONObject jsonObject = new JSONObject(tariffDetailsJson);
						JSONArray array = jsonObject.getJSONArray("TariffDetails");
						for (int index = 0; index < array.length(); index++) {
							JSONObject sub_object = array.getJSONObject(index);
							TestLog.debug("GraphActivity", " Subitem details : " + sub_object);
							String tariffName = sub_object.getString("TariffName");
							String tariffUsage = sub_object.getString("TariffUsage");
							if (tariffName
									.equalsIgnoreCase(getResources().getString(R.string.consumption_data_tarrif_name_day))) {
								dayConsumption = Double.parseDouble(tariffUsage);

							} else if (tariffName.equalsIgnoreCase(getResources().getString(
									R.string.consumption_data_tarrif_name_night))) {
								nightConsumption = Double.parseDouble(tariffUsage);
							}
						}
					TestLog.debug("GraphActivity", " ******** Tariff Details ********** : " + tariffDetailsJson);

				} catch (JSONException e) {
					if(BritishGasApplication.isTesting()){
						e.printStackTrace();
					}
				}
             }

            // A row whose total, cost, day and night figures are all 0 counts as having no value,
            // the same as no row at all.
            hasCurrentValue = hasAnyValue(total,cost,dayConsumption,nightConsumption);
            
             String startDate = currentCursor.getString(6); //From this we can get the year to show it on the year text box.
            
              TestLog.debug("GraphActivity", " ****** Start Date String ******* : "+startDate);
                
             // The date is parsed even when there is nothing to show; its year fills the year
             // text.
             Date date = GraphDates.parseDate(startDate);
             Calendar c = new GregorianCalendar();
             c.setTime(date);
             
             if (hasCurrentValue) {
            	 // The header is looked up on the activity rather than inside popup. It takes the
            	 // current row's date whenever that row has a value.
            	 TextView mode_date = (TextView) findViewById(R.id.popupDateHeader);
                 switch (displayMode) {
            	 case MONTHLY:
                        mode_date.setText(GraphDates.getMonthName(startDate));
                        break;
                        
            	 case QUARTERLY:
                        mode_date.setText(GraphDates.getQuarterName(startDate));
                        break;
            	 default:
                        break;
                        
            	 }
                 
            	 TextView consumption = (TextView) popup.findViewById(R.id.currentTotalConsumption);
                 consumption.setText(String.format(consumptionKwhFormat, total));
                 
                 consumption = (TextView) popup.findViewById(R.id.currentDayConsumption);
                 consumption.setText(String.format(consumptionKwhFormat, dayConsumption));
                 
                 consumption = (TextView) popup.findViewById(R.id.currentNightConsumption);
                 consumption.setText(String.format(consumptionKwhFormat, nightConsumption));
                 
                 TextView costView = (TextView) popup.findViewById(R.id.currentCost);
                 costView.setText(String.format(costFormat, cost));
                 
                  
                  TextView year = (TextView) popup.findViewById(R.id.currentYear);
                  int currentYear =  c.get(Calendar.YEAR);
                  year.setText(Integer.toString(currentYear));   
             }

         }//Cursor 1

         // The past row fills the previous-year fields the same way as the current row.
         if (pastCursor.moveToFirst()) {
        	 
        	 previousDayNight = Formats.parseBoolean(pastCursor.getString(9));
        	 TestLog.debug("GraphActivity", " ******* hasPastDayNightReading Tariff Details ********* : "+pastCursor.getString(8));
        	 TestLog.debug("GraphActivity", " ******* hasPastDayNightReading ********* : "+previousDayNight);
        	 
        	 String tariffDetailsJson = pastCursor.getString(8); 
        	 double dayConsumption =0.0;
             double nightConsumption =0.0;
        	 
             double value = pastCursor.getDouble(4);
             double cost = pastCursor.getDouble(5);
             String startDate = pastCursor.getString(6); // From this we can get the year to show it on the year text box.
             
       
             if(tariffDetailsJson != null && tariffDetailsJson.length() > 0){
            	 try {
            		   JSONObject jsonObject = new JSONObject(tariffDetailsJson);
							JSONArray array = jsonObject.getJSONArray("TariffDetails");
							for (int index = 0; index < array.length(); index++) {
								JSONObject sub_object = array.getJSONObject(index);
								TestLog.debug("GraphActivity", " Subitem details : " + sub_object);
								String tariffName = sub_object.getString("TariffName");
								String tariffUsage = sub_object.getString("TariffUsage");
								if (tariffName
										.equalsIgnoreCase(getResources().getString(R.string.consumption_data_tarrif_name_day))) {
									dayConsumption = Double.parseDouble(tariffUsage);

								} else if (tariffName.equalsIgnoreCase(getResources().getString(
										R.string.consumption_data_tarrif_name_night))) {
									nightConsumption = Double.parseDouble(tariffUsage);
								}
							}
						TestLog.debug("GraphActivity", " ******** Tariff Details ********** : " + tariffDetailsJson);

					} catch (JSONException e) {
						if(BritishGasApplication.isTesting()){
							e.printStackTrace();
						}
					}
              }
		
             hasPastValue = hasAnyValue(value,cost,dayConsumption,nightConsumption);
             
             Date date = GraphDates.parseDate(startDate);
             Calendar c = new GregorianCalendar();
             c.setTime(date);
          
             if (hasPastValue) {
            	 
            	 // The header falls back to the past row's date only when the current row gave no
            	 // value.
            	 if (!hasCurrentValue) {
            		
                     TextView mode_date = (TextView) findViewById(R.id.popupDateHeader);
                     switch (displayMode) {
                     case MONTHLY:
                            mode_date.setText(GraphDates.getMonthName(startDate));
                            break;
                      case QUARTERLY:
                            mode_date.setText(GraphDates.getQuarterName(startDate));
                            break;
                      default:
                            break;
                            
                     }
                     
                 }            	 
            
            	 TextView consumption = (TextView) popup.findViewById(R.id.previousTotalConsumption);
                 consumption.setText(String.format(consumptionKwhFormat,value));
                 
                 consumption = (TextView) popup.findViewById(R.id.previousDayConsumption);
                 consumption.setText(String.format(consumptionKwhFormat, dayConsumption));
                 
                 consumption = (TextView) popup.findViewById(R.id.previousNightConsumption);
                 consumption.setText(String.format(consumptionKwhFormat, nightConsumption));
                 
                 TextView costView = (TextView) popup.findViewById(R.id.previousCost);
                 costView.setText(String.format(costFormat,cost));
                 
                 TextView year = (TextView) popup.findViewById(R.id.previousYear);
                 int previousYear = c.get(Calendar.YEAR);
                 year.setText(Integer.toString(previousYear));   
            	    
             }
            
               
         }//Cursor 2

         currentCursor.close();
         pastCursor.close();
         
         // If neither row has a value, the popup keeps its previous contents, position and
         // visibility.
         if(hasCurrentValue || hasPastValue){
        	 TestLog.debug("GraphActivity", " ******* Configure ******** ");	 
        	 // Configure popup.
             final int[] keys_current = new int[] { R.id.currentGraphKeyBlock,R.id.currentYear,R.id.currentCost};
             final int[] keys_past = new int[] {R.id.pastGraphKeyBlock,R.id.previousYear, R.id.previousCost};
             final int[] values_present = new int[] { R.id.currentTotalConsumption};
             final int[] values_past = new int[] {R.id.previousTotalConsumption};
             final int[] consum_current = new int[] { R.id.currentDayConsumption,R.id.currentNightConsumption,R.id.currentIconDay,R.id.currentIconNight};
             final int[] consum_past = new int[] {R.id.previousDayConsumption,R.id.previousNightConsumption,R.id.previousIconDay, R.id.previousIconNight};

             // Key views (colour block, year and cost) show whenever a half has a value. Within
             // that half, a day/night row shows the day and night figures with icons and hides the
             // total; any other row shows only the total.
             if (hasCurrentValue) {
                setVisibilityAll(View.VISIBLE, keys_current);
                if(currentDayNight){
                	
                     setVisibilityAll(View.VISIBLE, consum_current);
                     setVisibilityAll(View.GONE, values_present);
                }else{
                	// set which text needs to be shown.
                    setVisibilityAll(View.GONE, consum_current);
                    setVisibilityAll(View.VISIBLE, values_present);
                }
             } else {
                setVisibilityAll(View.GONE, keys_current);
                setVisibilityAll(View.GONE, consum_current);
                setVisibilityAll(View.GONE, values_present);   
             }
             
             if (hasPastValue) {
                setVisibilityAll(View.VISIBLE, keys_past);
                if(previousDayNight){
                    setVisibilityAll(View.GONE, values_past);
                    
                    setVisibilityAll(View.VISIBLE, consum_past);
               }else{
            	// set which text needs to be shown.
               	   setVisibilityAll(View.VISIBLE, values_past);
                   setVisibilityAll(View.GONE, consum_past);
               }
             } else {
                setVisibilityAll(View.GONE, keys_past);
                setVisibilityAll(View.GONE, values_past);
                setVisibilityAll(View.GONE, consum_past);  
             }

             // animate popup in
             if (popup.getVisibility() == View.INVISIBLE) {
                // Fades in only from INVISIBLE, which is the state the close button leaves it in.
                // A popup that is already visible is only repositioned.
                popup.startAnimation(fadeIn);
                popup.setVisibility(View.VISIBLE);
             }
             
             // Tracked each time a group fills the popup while it is visible.
             if (popup.getVisibility() == View.VISIBLE) {

            	 OmnitureTracker.trackSection(this,
            			 this.getString(R.string.my_usage), this.getString(R.string.consumption_hub_usage_graph_drop_down));            	 
     
            	 // The group's centre decides the anchoring. Example with graphWidth 1080 and
            	 // popupWidth 400: mid 130 is under 200, so the popup starts at the group's left
            	 // edge; mid 950 is over 880, so leftMargin is 680; mid 430 gives 230.
            	 int start = group.getLeft();
                 int end = group.getRight();
                 int mid = (start + end) / 2;
                 final int graphWidth = graphLayout.getMeasuredWidth();
                 final int popupWidth = popup.getMeasuredWidth();

                 // Read before the new margin takes effect in layout, so it still holds the
                 // previous position that animatePopup slides from.
                 final int left = popup.getLeft();

                 RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) popup.getLayoutParams();
                 // Fixing the width to the measured width keeps the popup the same size used in
                 // the margin sums below.
                 lp.width = popupWidth;

                 final int halfWidth = popupWidth / 2;
                 if (mid < halfWidth) {
                	
                    popup.setBackgroundResource(R.drawable.graph_popup_l);
                    lp.leftMargin = start;
                    graphLayout.requestLayout();
                    animatePopup(lp.leftMargin, left);
                 }
                 else if (mid > graphWidth - halfWidth) {
                	 
                    popup.setBackgroundResource(R.drawable.graph_popup_r);
                    lp.leftMargin = graphWidth - popupWidth;
                    graphLayout.requestLayout();
                    animatePopup(lp.leftMargin, left);
                 }
                 else {
                   popup.setBackgroundResource(R.drawable.graph_popup_c);
                   lp.leftMargin = mid - halfWidth;
                   graphLayout.requestLayout();
                   animatePopup(lp.leftMargin, left);
                 }

              }
         }
      }
      
      else if (v.getId() == R.id.closeButton) 
      {         
         // Leaves the popup INVISIBLE so that the next group tap fades it back in.
         popup.startAnimation(fadeOut);
         popup.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Provides an animated transition for popup being left aligned at left, right or centered
    * under respective bars.
    * @param xOffset new left margin of the popup
    * @param previousX left position of the popup before the move
    */
   private void animatePopup(int xOffset, int previousX) {

      // The translation starts at old minus new and ends at 0, so the popup, now laid out at its
      // new margin, appears to slide over from where it was. Example: old 230 and new 0 start it
      // 230 pixels right and ease it in over 600 ms. No change in position skips the animation.
      int diff = previousX - xOffset;
      if (diff != 0) {
         TranslateAnimation anim = new TranslateAnimation(diff, 0, 0, 0);
         anim.setDuration(600);
         anim.setInterpolator(new AccelerateDecelerateInterpolator());
         popup.startAnimation(anim);
      }
   }

   private void setVisibilityAll(int visibility, int[] ids) {
      for (int id : ids) { 
        // Ids are looked up only inside popup. A missing view is logged and skipped, so the
        // remaining ids are still updated.
        View view = popup.findViewById(id);
        if(view != null)
        	view.setVisibility(visibility);
        else
        	TestLog.error("GraphActivity", "MISSING VIEW");
     }
   }

   /**
    * Compute the width of one bar group so that four groups and three
    * separators fill the screen width.
    */
   private int computeBarWidth(int padPx) {
      // Uses the full display width in pixels, not the width of any view.
      Display display = getWindowManager().getDefaultDisplay();
      DisplayMetrics dm = new DisplayMetrics();
      display.getMetrics(dm);
      return (dm.widthPixels - 3 * padPx) / 4;
   }

   /**
    * Listen for toggle events.
    */
   public void onCheckedChanged(View v) {
	   
	   // Both toggle buttons share this listener. A tap selects the mode of the button pressed, so
	   // a tap on the button already selected keeps the mode. When the mode is NONE nothing flips,
	   // but the graph is still rebuilt.
	   switch (displayMode) {
       case MONTHLY:
    	   if (v == quarterButton) displayMode = DisplayMode.QUARTERLY;
           break;
       case QUARTERLY:
    	   if (v == monthButton) displayMode = DisplayMode.MONTHLY;
           break;
	   default:
		   break;
     }
    // Rebuilds even when the mode did not change, then reruns the scroll and indicator setup for
    // the new bars.
    refresh();
    resetScroll();
   }
   
   
   private static boolean hasAnyValue(double value, double cost, double dayConsumption,double nightConsumption){
	   
	   // True when any one of the four is nonzero: cost 0 with total 12.3 is true, while all four
	   // at 0 is false. NaN compares as nonzero.
	   if(value != 0 || cost != 0 ||dayConsumption != 0 ||nightConsumption != 0){
		   return true;
	   }else{
		   return false;
	   }
   }
   
   

}

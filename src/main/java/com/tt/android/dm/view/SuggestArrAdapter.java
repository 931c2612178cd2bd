package com.tt.android.dm.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Backs a URL suggestion dropdown. allValues is the full history and suggestValues is what the
 * last filter pass published; it stays null, so the list is empty, until the first publish.
 */
public class SuggestArrAdapter extends ArrayAdapter<SiteParams> {
	private String searchedTxt = "";
	private ArrayList<SiteParams> allValues;	
	private ArrayList<SiteParams> suggestValues;
	public SuggestArrAdapter that;
    private BrowserActivity bAct;

	public SuggestArrAdapter(Context context, int textViewResourceId, ArrayList<SiteParams> objects,  BrowserActivity browActvty ) {
        super(context, textViewResourceId, objects);
        // Kept by reference, so later changes to the caller's list are seen by the next filter
        // pass.
        this.allValues = objects;
        this.suggestValues = null;
        this.that = this;
        this.bAct = browActvty;
    }	
		
    public SiteParams getItem(int position) {
        // Positions past the published list give null instead of throwing.
        return  (suggestValues != null && suggestValues.size() > position) ?  suggestValues.get(position) : null;
    }
    
    public int getCount() {			    	
        return (suggestValues != null) ? suggestValues.size() : 0;	
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	View result = convertView;    	
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.suggestions_list, null);
        }
        
        TextView mtv = (TextView) result.findViewById(R.id.suggestMainTextView);                
        String text = this.getItem(position).url;        
        // Masks off the alpha byte so Html font tags get six hex digits, e.g. 0xFF33B5E5 becomes
        // "#33B5E5".
        String strColor = String.format("#%06X", 0xFFFFFF & this.bAct.getResources().getColor(R.color.c_main_activecolor) );    
        // The match is case-sensitive and searchedTxt is already lower-cased, so only lower-case
        // occurrences in the url get coloured. Matches are marked, the text escaped, and only the
        // marks turned into font tags, so markup in a url or title shows as plain text.
        mtv.setText(Html.fromHtml(TextUtils.htmlEncode(text.replace(searchedTxt, "\u0001" + searchedTxt + "\u0002"))
        		.replace("\u0001", "<font color='"+ strColor +"'>").replace("\u0002", "</font>")));
                
        TextView stv = (TextView) result.findViewById(R.id.suggestSubTextView);        
        if(this.getItem(position).title != null){    
        	// The title is lower-cased first so the lower-case searchedTxt can match it for
        	// highlighting.
        	String subtext = this.getItem(position).title.toLowerCase(Locale.ENGLISH);        	
        	stv.setText(Html.fromHtml(TextUtils.htmlEncode(subtext.replace(searchedTxt, "\u0001" + searchedTxt + "\u0002"))
        			.replace("\u0001", "<font color='"+ strColor +"'>").replace("\u0002", "</font>")));
        	stv.setVisibility(View.VISIBLE);
        }else{
        	stv.setVisibility(View.GONE);
        }  
        
        ImageView imgv = (ImageView) result.findViewById(R.id.suggestRightImageView);    
        LinearLayout browseHistoryDatas = (LinearLayout) result.findViewById(R.id.suggestBrowseHistoryDatas);
        TextView visitCount = (TextView) result.findViewById(R.id.suggestBrowserHitCount);
        TextView lastVisit = (TextView) result.findViewById(R.id.suggestBrowseLastVisit);                
        
        // actionType 1 marks the search row that performFiltering always puts first.
        if(this.getItem(position).actionType == 1){
        	imgv.setImageResource(R.drawable.search);
        	if(this.bAct != null && this.bAct.appModel != null 
  	    		   && this.bAct.appModel.uPrefs != null){
  	    		   // Engine id 0 keeps the generic search icon; ids 1..n use drawable id-1, if the
  	    		   // list is long enough.
  	    		   if(this.bAct.appModel.uPrefs.selectedSearchEngineId != 0 
  	    			   && this.bAct.appModel.searchEngineDrawables.size() > this.bAct.appModel.uPrefs.selectedSearchEngineId - 1){
  	    			   imgv.setImageDrawable(this.bAct.appModel.searchEngineDrawables.get(this.bAct.appModel.uPrefs.selectedSearchEngineId - 1)); 
  	    		   }
  	    		   imgv.setBackgroundResource(R.drawable.app_button_selector_dark); 
  	    		   imgv.setClickable(true);
  	    		   imgv.setOnClickListener(new View.OnClickListener() {
  	   			    @Override
  	   			    public void onClick(View view) {
  	   			    	   if(bAct != null && bAct.appModel != null 
  	   			    			   && bAct.appModel.uPrefs != null){
  	   	   	   				// Cycles through 0..n, where n is searchSites.length/3 because each
  	   	   	   				// engine takes three entries. For example, 9 entries give ids
  	   	   	   				// 0,1,2,3,0.
  	   	   	   				bAct.appModel.uPrefs.selectedSearchEngineId 
  	   		   				   = ((bAct.appModel.uPrefs.selectedSearchEngineId + 1) % (bAct.appModel.uPrefs.searchSites.length / 3 + 1));
  	   			    		   if(bAct.appModel.uPrefs.selectedSearchEngineId != 0){
  	   			    			   if(bAct.appModel.searchEngineDrawables.size() > bAct.appModel.uPrefs.selectedSearchEngineId - 1){
  	   			    				   ((ImageView) view).setImageDrawable(bAct.appModel.searchEngineDrawables.get(bAct.appModel.uPrefs.selectedSearchEngineId - 1));
  	   			    				   bAct.appModel.dataFileWriter();
  	   			    			   }
  	   			    		   }else{
  	   			    			   ((ImageView) view).setImageResource(R.drawable.search);
  	   			    			   bAct.appModel.dataFileWriter();
  	   			    		   }	    		   
  	   			    		   if(bAct.appModel.uPrefs.selectedSearchEngineId > 0){	    			    		   
  	   			    			   // The first of an engine's three entries is the name shown in
  	   			    			   // the toast.
  	   			    			   Toast t = Toast.makeText(bAct, bAct.getResources().getString(R.string.search_engine_prefix) 
  	   			    					   + " " + bAct.appModel.uPrefs.searchSites[(bAct.appModel.uPrefs.selectedSearchEngineId - 1)*3]
  	   			    					   + " " + bAct.getResources().getString(R.string.search_engine_postfix), 
  	   			    					   Toast.LENGTH_SHORT);
  	   			    			   t.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
  	   			    			   t.show();
  	   			    		   }else{
  	   			    			   Toast t = Toast.makeText(bAct, bAct.getResources().getString(R.string.search_in_page), 
  	   			    					   Toast.LENGTH_SHORT);
  	   			    			   t.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
  	   			    			   t.show();
  	   			    		   }
  	   			    	   }
  	   			    }
  	   			    });	
  	    		   imgv.setLongClickable(true);
  	    		   imgv.setOnLongClickListener(new View.OnLongClickListener() {
  	   				@Override
  	   				public boolean onLongClick(View view) {    		   
  	   					   if(bAct != null && bAct.appModel != null 
  	   			    			   && bAct.appModel.uPrefs != null){
  	   				    		   // A long press only shows the current engine and does not
  	   				    		   // change it.
  	   				    		   if(bAct.appModel.uPrefs.selectedSearchEngineId > 0){	    			    		   
  	   				    			   Toast t = Toast.makeText(bAct, bAct.getResources().getString(R.string.search_engine_prefix) 
  	   				    					   + " " + bAct.appModel.uPrefs.searchSites[(bAct.appModel.uPrefs.selectedSearchEngineId - 1)*3]
  	   				    					   + " " + bAct.getResources().getString(R.string.search_engine_postfix), 
  	   				    					   Toast.LENGTH_SHORT);
  	   				    			   t.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
  	   				    			   t.show();
  	   				    		   }else{
  	   				    			   Toast t = Toast.makeText(bAct, bAct.getResources().getString(R.string.search_in_page), 
  	   				    					   Toast.LENGTH_SHORT);
  	   				    			   t.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
  	   				    			   t.show();
  	   				    		   }		
  	   					   }
  	   					return true;
  	   				}
  	   		   });        		   				
  	    	} 
        	imgv.setVisibility(View.VISIBLE);
        	browseHistoryDatas.setVisibility(View.GONE);
        }else{        	
        	// Rows are recycled from convertView, so clicks, long presses and background set by a
        	// search row must be cleared here.
        	imgv.setImageResource(R.drawable.browser);
        	imgv.setClickable(false);
        	imgv.setLongClickable(false);
        	imgv.setBackgroundColor(0x00000000);
        	browseHistoryDatas.setVisibility(View.VISIBLE);
        	// A visit count replaces the right-hand icon; without one, the history block is hidden
        	// below.
        	if(this.getItem(position).visitCount > 0){
        		visitCount.setText("" + this.getItem(position).visitCount);
        		visitCount.setVisibility(View.VISIBLE);
        		imgv.setVisibility(View.GONE);
        		if(this.getItem(position).lastVisitTime > 0){
        			
        			Calendar cNow = Calendar.getInstance();
        			Calendar cl = Calendar.getInstance();        			
    				cl.setTimeInMillis(this.getItem(position).lastVisitTime);
    				
    				// The timestamp gets coarser with age: month and year for another year, day
    				// and month for another month or day, and hours:minutes for today.
    				if(cl.get(Calendar.YEAR) != cNow.get(Calendar.YEAR)){     	    				
    					String timeTxt = "";
    					// Calendar.getDisplayName exists only from API 9; older devices get
    					// numeric months.
    					if (android.os.Build.VERSION.SDK_INT >= 9){
    						timeTxt = "" 
    								+ cl.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " ";
    					}else{
    						// Zero-pads single-digit values to two characters.
    						// Calendar.MONTH is zero-based
    						if(cl.get(Calendar.MONTH) + 1 > 9){
    						    timeTxt = "" + (cl.get(Calendar.MONTH) + 1) + "/";
    						}else{	
    						    timeTxt = "0" + (cl.get(Calendar.MONTH) + 1) + "/";
    						}
    					}
	    				timeTxt += cl.get(Calendar.YEAR);
	    				lastVisit.setText(timeTxt); 	    				
	    				
    				}else if(cl.get(Calendar.MONTH) != cNow.get(Calendar.MONTH)){
    					String timeTxt = "";
    					if (android.os.Build.VERSION.SDK_INT >= 9){
    						timeTxt = " " 
    								+ cl.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());  
    					}else{
    						if(cl.get(Calendar.MONTH) + 1 > 9){
    					        timeTxt = "/" + (cl.get(Calendar.MONTH) + 1);
    						}else{	
    					        timeTxt = "/0" + (cl.get(Calendar.MONTH) + 1);
    						}
    					}
    					if(cl.get(Calendar.DAY_OF_MONTH) > 9){
    						timeTxt = cl.get(Calendar.DAY_OF_MONTH) + timeTxt;
    					}else{
    						timeTxt = "0" + cl.get(Calendar.DAY_OF_MONTH) + timeTxt;
    					}
	    				lastVisit.setText(timeTxt); 	    				
    				}else if(cl.get(Calendar.DAY_OF_MONTH) != cNow.get(Calendar.DAY_OF_MONTH)){
    					String timeTxt = "";
    					if (android.os.Build.VERSION.SDK_INT >= 9){
    						timeTxt = " " 
    								+ cl.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()); 
    					}else{
    						if(cl.get(Calendar.MONTH) + 1 > 9){
    					        timeTxt = "/" + (cl.get(Calendar.MONTH) + 1);
    						}else{	
    					        timeTxt = "/0" + (cl.get(Calendar.MONTH) + 1);
    						}
    					}
    					if(cl.get(Calendar.DAY_OF_MONTH) > 9){
    						timeTxt = cl.get(Calendar.DAY_OF_MONTH) + timeTxt;
    					}else{
    						timeTxt = "0" + cl.get(Calendar.DAY_OF_MONTH) + timeTxt;
    					}
	    				lastVisit.setText(timeTxt);    				
    				}else{
    					String timeTxt = "";
    					// For example, 9:05 shows as "09:05".
    					if(cl.get(Calendar.HOUR_OF_DAY) > 9){
					        timeTxt =  cl.get(Calendar.HOUR_OF_DAY) + ":";
						}else{
					        timeTxt =  "0" + cl.get(Calendar.HOUR_OF_DAY) + ":";
						}
    					if(cl.get(Calendar.MINUTE) > 9){
    						timeTxt += cl.get(Calendar.MINUTE);
						}else{	
							timeTxt += "0" + cl.get(Calendar.MINUTE);
						}			    					

    					lastVisit.setText(timeTxt);
    				}
    				lastVisit.setVisibility(View.VISIBLE);
        		}else{
        			lastVisit.setVisibility(View.GONE);
        		}
        	}else{
        		visitCount.setVisibility(View.GONE);
        		imgv.setVisibility(View.VISIBLE);
        		lastVisit.setVisibility(View.GONE);
        		browseHistoryDatas.setVisibility(View.GONE);
        	}
        }
        
    	return result;
    }
    		    
    @Override
    public Filter getFilter()
    {
        Filter myFilter = new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Runs off the UI thread. A null constraint returns count 0, so publishResults
                // keeps the previous list.
                FilterResults filterResults = new FilterResults();
                if(constraint != null)
                {
                    // Lower-cased with a fixed locale so matching does not depend on the device
                    // language.
                    String searched = constraint.toString().toLowerCase(Locale.ENGLISH);
                    ArrayList<SiteParams> results = new ArrayList<SiteParams>(); 
                    
                    // The search row is added first, so any non-null constraint gives at least one
                    // result.
                    SiteParams sp = new SiteParams();
                    sp.url = bAct.getResources().getString(R.string.search_bar_search)+ ": " + constraint.toString();
                    sp.actionType = 1; //1:search
                    results.add(sp);
                    if(allValues != null){
                        for(int i = 0; i < allValues.size(); i++){
                        	// Matches a substring of the url or the title, ignoring case; entries
                        	// with a null title can match only by url.
                        	if(allValues.get(i).url.toLowerCase(Locale.ENGLISH).contains(searched) 
                        			|| ((allValues.get(i).title != null) && allValues.get(i).title.toLowerCase(Locale.ENGLISH).contains(searched))){
                        			results.add(allValues.get(i));
                        	}
                        }                   
                    }
                    filterResults.values = results;
                    filterResults.count = results.size();
                }               
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                if(results != null && results.count > 0) 
                {		                	
                	if(results.values instanceof ArrayList<?>){
                		// Copies into a new list rather than keeping the filter's own list.
                		suggestValues = new ArrayList<SiteParams>();
                		ArrayList<SiteParams> vals = (ArrayList<SiteParams>)results.values;
                		for(int i = 0; i < results.count; i++){
	                		suggestValues.add(vals.get(i));
	                	}                    
                	}                    
                	// Set here on the UI thread, together with the list getView reads.
                	searchedTxt = constraint.toString().toLowerCase(Locale.ENGLISH);
                    notifyDataSetChanged();
                }          
            }
        };
        return myFilter;
    }
    
    
    /**
     * Wraps the String hashCode in "a" on both sides, e.g. "a" gives "a97a". A negative hash keeps
     * its minus sign, and null gives a fixed value.
     */
    public String getCroppedDomainHash( String domain ){
		String result = "a123456789a";
		if( domain != null ){
			result = "a"+domain.hashCode()+"a";
		}
		return result;
	}
    
}

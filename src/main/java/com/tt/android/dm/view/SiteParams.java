/*
 * Holds one visited site or search entry and converts it to and from a single line whose fields
 * are joined by #_#.
 */
package com.tt.android.dm.view;

public class SiteParams {
	
	public int actionType = 0;
	public String url;
    public String domain;
    public String title;
    public long lastVisitTime = 0;
    public int visitCount;

    /**
     * A null field is written as the text null, which DeSerialize maps back to null for domain and
     * title but not url.
     */
    public String Serialize() {
        return url + "#_#" + domain + "#_#" + title +"#_#" + visitCount + "#_#" + actionType+ "#_#" + lastVisitTime;
    }


    /**
     * Returns true only with at least five parts; a sixth part sets lastVisitTime, otherwise the
     * field keeps its value. A field containing #_# shifts later parts, and non-numeric counts
     * throw NumberFormatException.
     */
    public boolean DeSerialize(String str) {
    	
    	boolean result = false;

        String[] datas = str.split("#_#");
        if (datas.length > 4) {
            url = datas[0];
            if (datas[1].equals("null")) {
                domain = null;
            } else {
                domain = datas[1];
            }
            if (datas[2].equals("null")) {
                title = null;
            } else {
                title = datas[2];
            }
            visitCount = Integer.parseInt(datas[3]);
            actionType = Integer.parseInt(datas[4]);
            result = true;
        }

        if (datas.length > 5){
            lastVisitTime = Long.parseLong(datas[5]);
        }

        return result;
    }

    public String setDomain(){
    	String result = "none";
    	if(url!=null){
    		int startIndex = url.indexOf('/');
    		int endIndex = url.indexOf('/',startIndex+2);
    		if (endIndex>0){
    			if (url.substring(startIndex+2, endIndex)!=null){
	    			result = url.substring(startIndex+2, endIndex);
    			}
    		} else if(url.substring(startIndex+2)!=null) {
    			result = url.substring(startIndex+2);
    		}
    		
    	}
    	return result;
    }
    
    /**
     * For a non-zero actionType, drops everything through the last colon plus the next character,
     * so search: cats gives cats; with no colon the index is 1, so only the first character is
     * dropped.
     */
    public String toString(){
    	String searchText;
    	if (actionType==0){
    		searchText = url;
    	} else{
			searchText = url;
			if (url.length()>searchText.lastIndexOf(":")+2){
				searchText = searchText.substring(searchText.lastIndexOf(":")+2).trim();
			}
		}
	    return searchText;    			
	}

}

package com.tt.android.dm.view;

public class SiteParams {
	
	public int actionType = 0;
	public String url;
    public String domain;
    public String title;
    public long lastVisitTime = 0;
    public int visitCount;

    public String Serialize() {
        String serializedStr = url + "#_#" + domain + "#_#" + title +"#_#" + visitCount + "#_#" + actionType+ "#_#" + lastVisitTime;
        return serializedStr;
    }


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
    		int startLength = url.indexOf('/');
    		int endLength = url.indexOf('/',startLength+2);
    		if (endLength>0){
    			if (url.substring(startLength+2, endLength)!=null){
	    			result = url.substring(startLength+2, endLength);
    			}
    		} else if(url.substring(startLength+2)!=null) {
    			result = url.substring(startLength+2);
    		}
    		
    	}
    	return result;
    }
    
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

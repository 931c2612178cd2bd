/*
 * Downloads the DownloadItem's URL in the background, either as one stream written from offset
 * zero or as parallelDownloadParts byte ranges handed to PartDownloaderTask instances. Range
 * support is detected by asking for bytes 0-1 and accepting only a reply whose Content-Range
 * starts with "bytes 0-1/" and whose content length is 2. Per-part progress lives in the owner's
 * downloadedSizes list (bytes per part) and downloadedStatus list (0 set on launch, 1 treated as
 * complete, 2 treated as failed), which this task and the part tasks share by index. When the
 * owner already holds one saved size per part, only parts not marked 1 are restarted. In the
 * parallel paths the background thread then polls every 10 ms, relaunching parts marked 2, until
 * owner.completed becomes true; the UI-thread callbacks format sizes into owner.progress and set
 * the finished or stopped status.
 */
package com.tt.android.dm.view;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

class FirstDownloaderTask extends AsyncTask<String, Long, Long> {

	/**
	 * Part tasks launched by this task, appended in launch order; in a fresh split entry i is part
	 * i, which lets the failure loop there replace entry i.
	 */
	public  ArrayList<PartDownloaderTask> pdts = new ArrayList<PartDownloaderTask>();
    /**
     * Supplies the URL, request headers, target folder and the shared progress lists, and is
     * written from both the background thread and the UI callbacks.
     */
    private DownloadItem owner;
    /**
     * Bytes written by the single-stream paths; in the resume path it holds part 0's saved size.
     * It is the task result and is also published after an exception.
     */
    private long total = 0;
    /**
     * Byte count of the last read; -1 marks end of stream and ends the copy loop.
     */
    private long count = 0;
    private String targetPath;
    
    private int bufferSize = DefaultPrefs.bufferSize;
    /**
     * A value of 1 selects the single-stream path on a fresh start, and it must equal
     * downloadedSizes.size() for a resume to be tried.
     */
    private int parallelDownloadParts; 

    private URLConnection conexion;
	/**
	 * Reset at the start of each run, set only by the catch block, and read by onPostExecute to
	 * choose stopped over finished.
	 */
	private boolean isInterupted = false;

    public FirstDownloaderTask(DownloadItem viewOwner, int buffSize, int parallParts) {
		owner = viewOwner;
        bufferSize = buffSize;
        parallelDownloadParts = parallParts; 
	}

	/**
	 * The URL is taken from owner.url; the sUrl arguments are not read. Returns the byte total,
	 * null after a cancel in the single-stream paths, or the total reached when an exception is
	 * caught.
	 */
	@Override
    protected Long doInBackground(String... sUrl) {

		isInterupted = false;
		BufferedInputStream is = null;
		RandomAccessFile raf = null;
    	
        try {
            URL url = new URL(owner.url);

	        // For example, 4 saved sizes with 4 parts resumes, while 1 saved size with 4 parts, or
	        // an empty list, starts over.
	        if( owner.downloadedSizes != null && owner.downloadedSizes.size() !=0 && owner.downloadedSizes.size() == parallelDownloadParts ){ // try to continue from the place where it stopped
	        	
	        	// get the already downloaded size of the first part  
	        	total = owner.downloadedSizes.get(0);
	        	
		        // Cookie, User-Agent, Referer and Authorization are sent only when the owner's
		        // value has more than one character; credentials are sent as Basic with their
		        // bytes Base64 encoded using flags 0.
		        conexion = url.openConnection();
		    	conexion.setRequestProperty("Accept-Charset","UTF-8");
		        if( owner.cookie != null && owner.cookie.length() > 1) conexion.setRequestProperty("Cookie",owner.cookie);
		        if( owner.userAgent != null && owner.userAgent.length() > 1 ) conexion.setRequestProperty("User-Agent", owner.userAgent);
		        if( owner.fromPage != null && owner.fromPage.length() > 1 ) conexion.setRequestProperty("Referer", owner.fromPage);
		        if( owner.auth != null && owner.auth.length() > 1 ) conexion.setRequestProperty( "Authorization", "Basic " + Base64.encodeToString(owner.auth.getBytes(), 0 ));
		        conexion.setRequestProperty("Range", "bytes=0-1");
		        conexion.connect();
		        
		        // Holds the length of this two-byte reply, not of the file, until it is replaced
		        // with the size parsed from Content-Range; it is -1 when the server sends no
		        // length.
		        owner.fileSize = conexion.getContentLength();
		        String conRange = conexion.getHeaderField( "Content-Range");
		        conexion.getHeaderField( "Accept-Ranges");

		        if( conRange == null || !conRange.toLowerCase(Locale.getDefault()).startsWith("bytes 0-1/") || owner.fileSize != 2 ){
		    		// not supported
			        conexion = url.openConnection();
			    	// The server did not honour the range, so the whole file is requested again on
			    	// a fresh connection without a Range header.
			    	conexion.setRequestProperty("Accept-Charset","UTF-8");
			        if( owner.cookie != null && owner.cookie.length() > 1) conexion.setRequestProperty("Cookie",owner.cookie);
			        if( owner.userAgent != null && owner.userAgent.length() > 1 ) conexion.setRequestProperty("User-Agent", owner.userAgent);
			        if( owner.fromPage != null && owner.fromPage.length() > 1 ) conexion.setRequestProperty("Referer", owner.fromPage);
			        if( owner.auth != null && owner.auth.length() > 1 ) conexion.setRequestProperty( "Authorization", "Basic " + Base64.encodeToString(owner.auth.getBytes(), 0 ));
			        // Range not supported
			        conexion.connect();
			        
			        // May be -1 for an unknown length, which the progress formatting handles by
			        // showing the downloaded amount.
			        owner.fileSize = conexion.getContentLength();
			        
			        is = new BufferedInputStream(conexion.getInputStream());

			        File testDirectory = new File(owner.parentFolder);
			        if( testDirectory.exists() == false ){
			        	testDirectory.mkdirs();
			        }
			        
			        // The path joins folder and file name with "/" and is also stored in
			        // owner.sdCardPath below.
			        targetPath = testDirectory+"/"+owner.fileName;
			        
			        raf = new RandomAccessFile(targetPath,"rw");
			        raf.seek(0);

			        byte data[] = new byte[bufferSize];
			        owner.sdCardPath = targetPath;
			        total = 0;
			        // The lists are reduced to a single entry, so from now on progress and later
			        // resume checks see a single part.
			        owner.downloadedSizes.clear();
			        owner.downloadedSizes.add(total);
			        
			        owner.downloadedStatus.clear();
			        owner.downloadedStatus.add(0);
			        
			        
			        // Cancellation is checked after each write, so at most one more buffer is
			        // written once the task has been cancelled.
			        while ((count = is.read(data)) != -1) {
			            total += count;
			            raf.write(data,0,(int)count);
			            owner.downloadedSizes.set(0, total);
			            publishProgress(total);
			            if( isCancelled() ) break;
			        }
	                // Returning after a cancel means AsyncTask calls onCancelled rather than
	                // onPostExecute, so neither status update below runs.
	                if( isCancelled() )
	                {
	                	is.close();
	                    raf.close();
	                	return null;
	                }
			        // finishTime is recorded only when the stream reaches its end.
			        owner.finishTime = System.currentTimeMillis();
			        is.close();
			        raf.close();
			        
				    return total;
		        }
		        // supported and size==2

		        owner.fileSize = Long.parseLong(conRange.substring(conRange.lastIndexOf('/') + 1));
		        
		        // restart the downloads that were not set status completed (1)
	        	for(int i =0; i<parallelDownloadParts; i++)
	        	{	
	        		// Parts marked 1 are skipped; every other part is restarted from its saved
	        		// byte count over the same range it had before.
	        		if( owner.downloadedStatus.get(i) != 1 )
	        		{
		                // With share = fileSize / parts, part i covers share*i - i to share*(i+1)
		                // + i. For example, fileSize 1000 and 4 parts gives 0-250, 249-501,
		                // 498-752 and 747-1003 clamped to 1000. start goes negative only when
		                // share is 0, as with fileSize 3 and 4 parts.
		                long start = i * (owner.fileSize / parallelDownloadParts) - i;
		                long end = i * (owner.fileSize / parallelDownloadParts) + (owner.fileSize / parallelDownloadParts) + i;
		                if (start < 0) {
		                	start = 0;
		                }
		                if (end > owner.fileSize) {
		                	end = owner.fileSize;
		                }
			            
			            // Set to 0 before launch so the polling loop does not relaunch the part
			            // again while it is still marked failed.
			            owner.downloadedStatus.set(i, 0);
			            PartDownloaderTask partDownloader = new PartDownloaderTask(owner, i, bufferSize
			            		, owner.downloadedSizes.get(i)
			            		, start , end);
			            // From API 11, execute() runs tasks one at a time, so the thread pool
			            // executor is used there to run parts concurrently.
			            if(Build.VERSION.SDK_INT>=11){
			            	partDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			            }else{
			            	partDownloader.execute();
			            }
			            pdts.add( partDownloader );
	        		}
		        }
	        	// wait the parts to finish
	        	while( owner.completed == false ){

	        		// restart the parts that failed (status 2)
	        		for( int i=0; i<owner.downloadedStatus.size(); i++){
	        			// A failed part is relaunched with its original range, continuing from the
	        			// byte count saved in downloadedSizes.
	        			if( owner.downloadedStatus.get(i) == 2){
			                long start = i * (owner.fileSize / parallelDownloadParts) - i;
			                long end = i * (owner.fileSize / parallelDownloadParts) + (owner.fileSize / parallelDownloadParts) + i;
			                if (start < 0) {
			                	start = 0;
			                }
			                if (end > owner.fileSize) {
			                	end = owner.fileSize;
			                }

			                PartDownloaderTask partDownloader = new PartDownloaderTask(owner, i, bufferSize, owner.downloadedSizes.get(i) , start, end );
				            if(Build.VERSION.SDK_INT>=11){
				            	partDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				            }else{
				            	partDownloader.execute();
				            }
				            // Added, not set at i: parts completed earlier have no entry here.
				            pdts.add(partDownloader);
				            // Resetting the status means the part is relaunched again only if it
				            // is marked 2 once more.
				            owner.downloadedStatus.set(i,0);
	        			}
	        		}

	        		// An interruption here throws InterruptedException, which the catch below
	        		// turns into a stopped download.
	        		Thread.sleep(10);
	        		publishProgress(0l); // just so it updates the files size, if needed
	        	}
	        }else // restart from the beginning.
	        {
	        	if(  parallelDownloadParts == 1 ){ // no parts, single download.
			        conexion = url.openConnection();
			    	conexion.setRequestProperty("Accept-Charset","UTF-8");
			        if( owner.cookie != null && owner.cookie.length() > 1) conexion.setRequestProperty("Cookie",owner.cookie);
			        if( owner.userAgent != null && owner.userAgent.length() > 1 ) conexion.setRequestProperty("User-Agent", owner.userAgent);
			        if( owner.fromPage != null && owner.fromPage.length() > 1 ) conexion.setRequestProperty("Referer", owner.fromPage);
			        if( owner.auth != null && owner.auth.length() > 1 ) conexion.setRequestProperty( "Authorization", "Basic " + Base64.encodeToString(owner.auth.getBytes(), 0 ));
					conexion.connect();
			        // A missing Content-Length leaves -1 here.
			        owner.fileSize = conexion.getContentLength();

					
			        is = new BufferedInputStream(conexion.getInputStream());

			        File testDirectory = new File(owner.parentFolder);
			        if( testDirectory.exists() == false ){
			        	testDirectory.mkdirs();
			        }
			        targetPath = testDirectory+"/"+owner.fileName;
			        raf = new RandomAccessFile(targetPath,"rw");
			        raf.seek(0);

			        byte data[] = new byte[bufferSize];
			        owner.sdCardPath = targetPath;
			        total = 0;
			        owner.downloadedSizes.clear();
			        owner.downloadedSizes.add(0l);
			        owner.downloadedStatus.clear();
			        owner.downloadedStatus.add(0);
			        

			        while ((count = is.read(data)) != -1) {
			            total += count;
			            raf.write(data,0,(int)count);
			            owner.downloadedSizes.set(0, total);
			            publishProgress(total);
			            if( isCancelled() ) break;
			        }
	                if( isCancelled() )
	                {
	                	is.close();
	                    raf.close();
	                	return null;
	                }
			        owner.finishTime = System.currentTimeMillis();
			        
			        // Only this path reports completion to the owner through setCompleted, passing
			        // part index 0.
			        owner.setCompleted(0);
			        is.close();
			        raf.close();

			        return total;
			        
	        	}else if ( parallelDownloadParts > 1 ){ // parts , parallel download.
	        		
	                // A fresh multi-part start first probes with the same two-byte Range request
	                // used in the resume path.
	                conexion = url.openConnection();
		        	conexion.setRequestProperty("Accept-Charset","UTF-8");
			        if( owner.cookie != null && owner.cookie.length() > 1) conexion.setRequestProperty("Cookie",owner.cookie);
			        if( owner.userAgent != null && owner.userAgent.length() > 1 ) conexion.setRequestProperty("User-Agent", owner.userAgent);
			        if( owner.fromPage != null && owner.fromPage.length() > 1 ) conexion.setRequestProperty("Referer", owner.fromPage);
			        if( owner.auth != null && owner.auth.length() > 1 ) conexion.setRequestProperty( "Authorization", "Basic " + Base64.encodeToString(owner.auth.getBytes(), 0 ));
			        conexion.setRequestProperty("Range", "bytes=0-1");
			        conexion.connect();
	        		
			        owner.fileSize = conexion.getContentLength();
			        String conRange = conexion.getHeaderField( "Content-Range");
			        conexion.getHeaderField( "Accept-Ranges");

			        // No Content-Range with a length above 2 means the server sent the whole body,
			        // for example 5000 bytes, so it is saved straight from this response. A null
			        // range with an unknown length (-1) falls to the next branch and is fetched
			        // again.
			        if( conRange == null && owner.fileSize > 2){
			        	// range ignored, the whole file comes on this connection
				        is = new BufferedInputStream(conexion.getInputStream());

				        File testDirectory = new File(owner.parentFolder);
				        if( testDirectory.exists() == false ){
				        	testDirectory.mkdirs();
				        }
				        targetPath = testDirectory+"/"+owner.fileName;
				        
				        raf = new RandomAccessFile(targetPath,"rw");
				        raf.seek(0);

				        byte data[] = new byte[bufferSize];
				        owner.sdCardPath = targetPath;
				        total = 0;
				        owner.downloadedSizes.clear();
				        owner.downloadedSizes.add(total);
				        
				        owner.downloadedStatus.clear();
				        owner.downloadedStatus.add(0);
				        
				        
				        while ((count = is.read(data)) != -1) {
				            total += count;
				            raf.write(data,0,(int)count);
				            owner.downloadedSizes.set(0, total);
				            publishProgress(total);
				            if( isCancelled() ) break;
				        }
		                if( isCancelled() )
		                {
		                	is.close();
		                    raf.close();
		                	return null;
		                }
					
				        owner.finishTime = System.currentTimeMillis();
				        
				        is.close();
				        raf.close();
				        
				        return total;
			        }
			        // Any other answer than an exact "bytes 0-1/" of length 2 is fetched again whole,
			        // on a new connection without Range.
			        else if( conRange == null || !conRange.toLowerCase(Locale.getDefault()).startsWith("bytes 0-1/") || owner.fileSize != 2 ){
				        conexion = url.openConnection();
				    	conexion.setRequestProperty("Accept-Charset","UTF-8");
				        if( owner.cookie != null && owner.cookie.length() > 1) conexion.setRequestProperty("Cookie",owner.cookie);
				        if( owner.userAgent != null && owner.userAgent.length() > 1 ) conexion.setRequestProperty("User-Agent", owner.userAgent);
				        if( owner.fromPage != null && owner.fromPage.length() > 1 ) conexion.setRequestProperty("Referer", owner.fromPage);
				        if( owner.auth != null && owner.auth.length() > 1 ) conexion.setRequestProperty( "Authorization", "Basic " + Base64.encodeToString(owner.auth.getBytes(), 0 ));
				        conexion.connect();
			        	// download the file
				        
				        owner.fileSize = conexion.getContentLength();
					
				        is = new BufferedInputStream(conexion.getInputStream());

				        File testDirectory = new File(owner.parentFolder);
				        if( testDirectory.exists() == false ){
				        	testDirectory.mkdirs();
				        }
				        targetPath = testDirectory+"/"+owner.fileName;
				        
				        raf = new RandomAccessFile(targetPath,"rw");
				        raf.seek(0);

				        byte data[] = new byte[bufferSize];
				        owner.sdCardPath = targetPath;
				        total = 0;
				        owner.downloadedSizes.clear();
				        owner.downloadedSizes.add(total);
				        
				        owner.downloadedStatus.clear();
				        owner.downloadedStatus.add(0);
				        
				        
				        while ((count = is.read(data)) != -1) {
				            total += count;
				            raf.write(data,0,(int)count);
				            owner.downloadedSizes.set(0, total);
				            publishProgress(total);
				            if( isCancelled() ) break;
				        }
		                if( isCancelled() )
		                {
		                	is.close();
		                    raf.close();
		                	return null;
		                }
					
				        owner.finishTime = System.currentTimeMillis();
				        
				        is.close();
				        raf.close();
				        
				        return total;

			        }
			        else if( conRange.toLowerCase(Locale.getDefault()).startsWith("bytes 0-1/") && owner.fileSize == 2 ){
			    		// The size is the number after the last '/': "bytes 0-1/1048576" gives
			    		// 1048576. A non-numeric size makes parseLong throw, which ends in the
			    		// catch below.
			    		owner.fileSize = Long.parseLong(conRange.substring(conRange.lastIndexOf('/') + 1));
			    		// Lists saved by an earlier run are dropped, so index i is part i.
			    		owner.downloadedSizes.clear();
			    		owner.downloadedStatus.clear();
			            // One entry per part is appended to each list in part order, so list
			            // index, part index and pdts index all match.
			            for (int i = 0; i < parallelDownloadParts; i++) {
			                long start = i * (owner.fileSize / parallelDownloadParts) - i;
			                long end = i * (owner.fileSize / parallelDownloadParts) + (owner.fileSize / parallelDownloadParts) + i;
			                if (start < 0) {
			                	start = 0;
			                }
			                if (end > owner.fileSize) {
			                	end = owner.fileSize;
			                }
				            
				            owner.downloadedSizes.add(0l);
				            owner.downloadedStatus.add(0);
				            // Parts in a fresh split start from 0 bytes of their range.
				            PartDownloaderTask partDownloader = new PartDownloaderTask(owner, i, bufferSize, 0 , start , end);
				            if(Build.VERSION.SDK_INT>=11){
				            	partDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				            }else{
				            	partDownloader.execute();
				            }
				            
				            pdts.add( partDownloader );
				        
			            }

					        File testDirectory = new File(owner.parentFolder);
					        if( testDirectory.exists() == false ){
					        	testDirectory.mkdirs();
					        }
					        targetPath = testDirectory+"/"+owner.fileName;

					        // wait the parts to finish
					        while( owner.completed == false ){
					        	
				        		// restart the parts that failed (status 2)
				        		for( int i=0; i<owner.downloadedStatus.size(); i++){
				        			if( owner.downloadedStatus.get(i) == 2){
						                long start = i * (owner.fileSize / parallelDownloadParts) - i;
						                long end = i * (owner.fileSize / parallelDownloadParts) + (owner.fileSize / parallelDownloadParts) + i;
						                if (start < 0) {
						                	start = 0;
						                }
						                if (end > owner.fileSize) {
						                	end = owner.fileSize;
						                }
						                // The status is reset before the relaunch so that the next
						                // pass does not start the same part twice.
						                owner.downloadedStatus.set(i,0);

						                PartDownloaderTask partDownloader = new PartDownloaderTask(owner, i, bufferSize, owner.downloadedSizes.get(i) , start, end );
							            if(Build.VERSION.SDK_INT>=11){
							            	partDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							            }else{
							            	partDownloader.execute();
							            }
							            // Replaces the entry for part i; this relies on pdts
							            // having been filled with exactly one task per part in
							            // order during this run.
							            pdts.set(i, partDownloader);
				        			}
				        		}

				        		Thread.sleep(10);
				        		publishProgress(0l); // just so it updates the files size, if needed
				        		
					        }
			        	
				        }

			        }

	        	}
        	
            // The parallel paths do not advance total, so the result here is part 0's saved size
            // on resume or 0 on a fresh split. A part count of zero or less also ends here.
            return total;
        } catch (Exception e) {
            // Any exception ends here, including a malformed URL, I/O failures, a bad
            // Content-Range size or an interrupted sleep. The task is then marked interrupted so
            // onPostExecute reports it as stopped.
            e.printStackTrace();
            ApplicationModel.appendLog(e.getMessage());
            isInterupted = true;
            publishProgress(total);
            try {
            	// Only the single-stream paths open these streams; in the parallel paths both are
            	// still null.
            	if( is != null ) is.close();
            	if( raf != null ) raf.close();
            } catch (IOException ce) {
            	ce.printStackTrace();
            }
            
            return total;
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        // Runs on the UI thread only when the task was not cancelled; the result value is not
        // used.
        super.onPostExecute(result);
        if( isInterupted == false ){
        	
	        // update the file size if needed
        	float lof = owner.fileSize;
        	// A negative size (unknown length) is replaced by the amount the owner reports as
        	// downloaded.
        	if( lof < 0 ) lof = owner.getTotalDownloadSize();
			  	
			String BSize = "B";
			// Each step divides by 1024 while the value is above 1024: 5,242,880 bytes becomes
			// 5120 KB and then 5.0 MB.
			if( lof > 1024f ){ lof = lof / 1024f ; BSize="KB";}
			if( lof > 1024f ){ lof = lof / 1024f ; BSize="MB";}
			if( lof > 1024f ){ lof = lof / 1024f ; BSize="GB";}
			
			// Truncates to one decimal instead of rounding: 2.37 becomes 23.7, then 23, then 2.3.
			lof = (float)( (int)(lof * 10) ) / 10f;
			
        	owner.progress = lof + BSize;
        	

        	owner.updateView();
        	owner.setStatus(DownloadStatus.finished);
        	owner.updateViewFinished();
        } else {
        	
        	owner.setStatus(DownloadStatus.stoped);
        	owner.updateViewStopped();
        }
    }


    /**
     * The published value is ignored; both numbers are read from the owner each time, which is why
     * publishProgress(0) still refreshes the view.
     */
    @Override
    protected void onProgressUpdate(Long... progress) {

    	float lof = owner.fileSize, ttl = owner.getTotalDownloadSize();
    	
    	// With an unknown size, both numbers show the amount downloaded.
    	if( lof < 0 ){
    		lof = owner.getTotalDownloadSize();
    		ttl = lof;
    	}
    	String BSize = "B";
    	// The unit is chosen from the file size and both numbers are scaled by it: for 307,200
    	// bytes of 2,097,152, the result is "0.2/2.0MB" after truncation.
    	if( lof > 1024f ){ lof = lof / 1024f ; ttl = ttl / 1024f; BSize="KB";}
    	if( lof > 1024f ){ lof = lof / 1024f ; ttl = ttl / 1024f; BSize="MB";}
    	if( lof > 1024f ){ lof = lof / 1024f ; ttl = ttl / 1024f; BSize="GB";}
	  	
	  	lof = (float)( (int)(lof * 10) ) / 10f;
	  	ttl = (float)( (int)(ttl * 10) ) / 10f;
	  	
		owner.progress = ttl + "/" + lof + BSize;
		
		owner.updateView();
    }



}

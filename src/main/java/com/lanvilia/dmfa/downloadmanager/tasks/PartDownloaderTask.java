/*
 * Downloads one byte range of owner.url into the shared target file as one worker of a split
 * download. The constructor turns the part's range and its already-saved byte count into the
 * offset to resume at. doInBackground requests that range, writes each buffer at the matching file
 * offset and records progress in owner.downloadedSizes at slot downloaderId. It ends by calling
 * owner.setCompleted or owner.setInterupted with that id.
 */
package com.lanvilia.dmfa.downloadmanager.tasks;

import android.os.AsyncTask;

import com.lanvilia.dmfa.downloadmanager.DownloadItem;
import com.lanvilia.dmfa.main.common.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class PartDownloaderTask extends AsyncTask<String, Long, Long> {
	private long count = 0;
	private long startPos = 0;
	/**
	 * Absolute file offset of the next byte to write; it advances with every read.
	 */
	private long currPos = 0;
	private long endPos = 0;
	private int downloaderId = 0;
	private String targetPath;
	private DownloadItem owner;
	private int bufferSize = Integer.parseInt("1024"); 
	private URLConnection conexion;
	private long downloadSpeed;
	private long startTime;
	private boolean isInterupted = false;
	

	public PartDownloaderTask(DownloadItem output, int downloaderId,
			int bufferSize, long downloaded, long startPos, long endPos) {
		this.isInterupted = false;
		this.owner = output;
		this.downloaderId = downloaderId;
		this.bufferSize = bufferSize;
		this.startPos = startPos;
		this.endPos = endPos;
		// Resume point: for startPos 249 with 100 bytes saved, currPos is 349.
		this.currPos = startPos + downloaded;
	}
	@Override
	protected Long doInBackground(String... arg0) {
		this.isInterupted = false;
		InputStream input = null;
		RandomAccessFile output = null;
		try {
			URL url = new URL(owner.url);
			conexion = url.openConnection();
            conexion.setRequestProperty("Accept-Charset", "UTF-8");
            if(owner.cookie!=null && owner.cookie.length()>1){
            	conexion.setRequestProperty(
		                    "Cookie",
		                    owner.cookie);
            }
            if(owner.userAgent!=null && owner.userAgent.length()>1){
            	conexion.setRequestProperty(
		                    "User-Agent", owner.userAgent);
            }
            if(owner.referer!=null && owner.referer.length()>1){
            	conexion.setRequestProperty(
		                    "Referer",
		                    owner.referer);
            }
            if(owner.auth!=null && owner.auth.length()>1){
            	conexion.setRequestProperty(
		                		"Authorization", 
		                		"Basic "+Base64.encodeToString(owner.auth.getBytes(), 0));
            }
            
            // Range ends are inclusive, so bytes=349-501 asks for 153 bytes.
            conexion.setRequestProperty("Range", "bytes="+currPos+ "-" + endPos);
            
            conexion.connect();
			// instance the buffered input stream
            input = new BufferedInputStream(conexion.getInputStream());
            // Output stream
            
            File folder = new File(owner.parentFolder);
    		if (!folder.exists()) {
    			folder.mkdirs();
    		}
    		targetPath = folder +"/"+ owner.fileName;
            try{
    		// Mode rw does not truncate, so several parts can open the same file and each write
    		// its own region.
    		output = new RandomAccessFile( targetPath, "rw" );
            }catch(FileNotFoundException ex)
            {
            	this.isInterupted = true;
            	input.close();
            	this.owner.setInterupted(this.downloaderId);
            	return null;
            }
		    // Seeking to currPos places this buffer's bytes at their position in the full file.
		    output.seek( currPos );
            byte data[] = new byte[bufferSize];
            
            this.owner.sdCardPath = targetPath;
            
            startTime = Calendar.getInstance().getTimeInMillis();
            downloadSpeed = 0;
            while ((count = input.read(data)) != -1) {
                currPos += count;
                output.write(data, 0, (int) count);
                
                // startTime is set once, so the saved size is skipped only for reads in the first
                // 10 ms. After that, every buffer stores currPos - startPos, the bytes this part
                // covers including resumed ones.
                if ((startTime+10) < Calendar.getInstance().getTimeInMillis()) {
	                owner.downloadedSizes.set(downloaderId, currPos-startPos);
                }
                // A cancelled part closes its streams and reports itself interrupted to the owner
                // rather than completed.
                if(this.isCancelled()) {
                	this.isInterupted = true;
            		// close the output stream when complete //
                	input.close();
		            output.close();
	                
	                this.owner.setInterupted(this.downloaderId);
	                	
                	return null;
                }
            }
            if(this.isCancelled()) {
            	this.isInterupted = true;
        		// close the output stream when complete //
            	input.close();
	            output.close();
	            
	            this.owner.setInterupted(this.downloaderId);
                	
            	return null;
            }
            
            // close the output stream when complete //
            input.close();
            output.close();
			
			// Reached only at end of stream without cancellation.
			this.owner.setCompleted(this.downloaderId);
			
			// Returns the absolute offset reached, not a byte count.
			return currPos;
		} catch (Exception e) {
			
			// Any failure closes whichever streams were opened, sets isInterupted and reports this
			// part interrupted to the owner.
			e.printStackTrace();
			// close the streams a failed read, seek or write left open //
			try { if(input != null) input.close(); } catch (Exception e1) { e1.printStackTrace(); }
			try { if(output != null) output.close(); } catch (Exception e1) { e1.printStackTrace(); }
			
	    	this.isInterupted = true;
			
            publishProgress(currPos);
            this.owner.setInterupted(this.downloaderId);
            
			return currPos;
		    
        }
	}

}

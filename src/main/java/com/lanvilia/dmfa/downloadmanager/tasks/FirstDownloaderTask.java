/*
 * Downloads the file at owner.url into owner.parentFolder/owner.fileName on a background thread,
 * either as one stream or split across PartDownloaderTask workers that write into the same file.
 * With no usable saved state it starts fresh. With one part it reads the whole body. With several
 * parts it first probes the server with a two-byte Range request and splits only when the reply
 * confirms range support; otherwise it reads the whole body as one part. When the saved per-part
 * sizes match the part count, it resumes instead and restarts only the parts not marked done.
 * While parts run, this task polls owner.downloadedStatus, restarts parts marked 2 and republishes
 * progress until owner.completed is true; onProgressUpdate and onPostExecute render sizes from
 * owner state into owner.progress.
 */
package com.lanvilia.dmfa.downloadmanager.tasks;

import android.os.AsyncTask;

import com.lanvilia.dmfa.downloadmanager.DownloadItem;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStatus;
import com.lanvilia.dmfa.main.common.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Published Long values are not read by onProgressUpdate, which takes its figures from the owner;
 * the Long result is total.
 */
public class FirstDownloaderTask  extends AsyncTask<String, Long, Long> {
	/**
	 * Bytes read by the current single-stream download; it is also what doInBackground returns,
	 * including after a failure.
	 */
	private long total = 0;
	/**
	 * Requested part count: 1 reads one stream and above 1 tries to split. Saved state is resumed
	 * only when owner.downloadedSizes has exactly this many entries. On a fresh start, 0 or below
	 * takes neither branch and returns total unchanged.
	 */
	private int parallelDownloadParts;
    private long count = 0;
    private String targetPath;
    private DownloadItem owner;
    /**
     * Read buffer size; the constructor always replaces this default.
     */
    private int bufferSize = Integer.parseInt("1024"); 
	/**
	 * Reassigned for each request: the two-byte probe, then any full-body request.
	 */
	private URLConnection conexion;
	/**
	 * Set only in the catch block; onPostExecute uses it to choose stopped over finished.
	 */
	private boolean isInterupted = false;
	
	/**
	 * Part tasks started here; on a fresh split index i holds part i, and restarts replace entries
	 * with pdts.set.
	 */
	public ArrayList<PartDownloaderTask> pdts = new ArrayList<PartDownloaderTask>();
	
	public FirstDownloaderTask(DownloadItem output, int bufferSize,
			int parallelDownloadParts) {
		this.isInterupted = false;
		this.owner = output;
		this.bufferSize = bufferSize;
		this.parallelDownloadParts = parallelDownloadParts;
		
	}
	
	@Override
	protected Long doInBackground(String... arg0) {
		this.isInterupted = false;
		InputStream input = null;
		RandomAccessFile output = null;
		try {
			URL url = new URL(owner.url);

			long endPos = 0;
			long startPos = 0;
			// Saved state counts as resumable only with one size entry per part; anything else,
			// including a changed part count, starts over from byte 0.
			if(owner.downloadedSizes == null || 
					owner.downloadedSizes.size() == 0 ||
					owner.downloadedSizes.size() != this.parallelDownloadParts) {
				if(parallelDownloadParts == 1) {
		            conexion = url.openConnection();
		            // Optional headers are sent only when the value is longer than one character,
		            // so empty or one-character cookie, agent, referer or auth values are left
		            // out; auth goes out Base64-encoded as Basic credentials.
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
		            
		            conexion.connect();
		            
		            
		            // getContentLength gives -1 when the server sends no length; that -1 is stored
		            // in fileSize, and the display then falls back to the downloaded total.
		            long lenghtOfFile = conexion.getContentLength();
		            owner.fileSize = lenghtOfFile;
		            // download the file
		            input = new BufferedInputStream(conexion.getInputStream());
		            // Output stream
		            
		            File folder = new File(owner.parentFolder);
		    		if (!folder.exists()) {
		    			folder.mkdirs();
		    		}
		    		targetPath = folder +"/"+ owner.fileName;
		    		
				    // Mode rw opens or creates the file without truncating it; writing starts at
				    // offset 0.
				    output = new RandomAccessFile( targetPath, "rw" );
				    output.seek(0);
		            byte data[] = new byte[bufferSize];
		            
		            owner.sdCardPath = targetPath;
		            
		            // Both per-part lists are reset to a single slot, so the owner sees one part
		            // whose size is total.
		            total = 0;
		            owner.downloadedSizes.clear();
		            owner.downloadedSizes.add(0L);
		            owner.downloadedStatus.clear();
		            owner.downloadedStatus.add(0);
		            
		            // read returns the count placed in data, or -1 at end of stream; only
		            // data[0..count) is written.
		            while ((count = input.read(data)) != -1) {
		                total += count;
		                // publishing the progress....
		                output.write(data, 0, (int) count);
		                
		                owner.downloadedSizes.set(0, total);
		                
		                // The value itself is not used by onProgressUpdate; the call schedules a
		                // display refresh on the main thread.
		                publishProgress(total);
		                
		                // Cancellation is checked after each buffer, so one more read's worth is
		                // written after cancel is requested. Returning null after cancel routes
		                // AsyncTask to onCancelled, not onPostExecute.
		                if(this.isCancelled()) {
	                		// close the output stream when complete //
							input.close();
				            output.close();
		                	return null;
		                }
		            }
		            // A cancel that arrives after the last read is caught here, before part 0 is
		            // marked complete.
		            if(this.isCancelled()) {
                		// close the output stream when complete //
						input.close();
			            output.close();
	                	return null;
	                }
		            owner.finishTime = System.currentTimeMillis();
		            // Reports part 0 complete to the owner once finishTime is recorded.
		            owner.setCompleted(0);
		            // close the output stream when complete //
					input.close();
		            output.close();
				
					return total;
				} else if(parallelDownloadParts > 1) {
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
		            
		            // Probe for only bytes 0 and 1. A server that honours ranges answers with
		            // Content-Length 2 and Content-Range "bytes 0-1/N", where N is the full size;
		            // a server that ignores the header sends the whole body.
		            conexion.setRequestProperty("Range", "bytes=0-1");
		            
		            conexion.connect();
		            
		            long lenghtOfFile = conexion.getContentLength();
		            owner.fileSize = lenghtOfFile;
		            
		            long    current = 0;
		            
		            String contentRange = conexion.getHeaderField("Content-Range");
		            conexion.getHeaderField("Accept-Ranges");
		            
		            // No Content-Range and a length above 2 means the range was ignored and this
		            // connection already carries the whole file, so the file is read here as one
		            // part without a second request.
		            if(contentRange == null && owner.fileSize > 2) {
		            
			            // download the file
			            input = new BufferedInputStream(conexion.getInputStream());
			            // Output stream
			            
			            File folder = new File(owner.parentFolder);
			    		if (!folder.exists()) {
			    			folder.mkdirs();
			    		}
			    		targetPath = folder +"/"+ owner.fileName;
						output = new RandomAccessFile( targetPath, "rw" );
						// current is always 0 here, so the single part is written from the start
						// of the file.
						output.seek( current );
			            byte data[] = new byte[bufferSize];
			            
			            owner.sdCardPath = targetPath;
			            
			            total = 0;
			            owner.downloadedSizes.clear();
			            owner.downloadedSizes.add(total);
			            owner.downloadedStatus.clear();
			            owner.downloadedStatus.add(0);
			            
			            while ((count = input.read(data)) != -1) {
			                total += count;
			                // publishing the progress....
			                output.write(data, 0, (int) count);
			                
			                owner.downloadedSizes.set(0, total);
			                
			                publishProgress(total);
			                
			                if(this.isCancelled()) {
		                		// close the output stream when complete //
								input.close();
					            output.close();
			                	return null;
			                }
			            }
			            if(this.isCancelled()) {
	                		// close the output stream when complete //
							input.close();
				            output.close();
		                	return null;
		                }
			            
			            owner.finishTime = System.currentTimeMillis();
			            
			            // close the output stream when complete //
						input.close();
			            output.close();
				
						return total;
		            
		            } else if(contentRange == null || !contentRange.toLowerCase(Locale.getDefault()).startsWith("bytes 0-1/") || owner.fileSize != 2) {
		            	// Any other answer (range ignored with a length of 2 or less, such as -1 for an
		            	// unknown length, or a Content-Range not "bytes 0-1/" with length 2): a new
		            	// connection without Range is opened and read whole as one part.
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
			            
			            conexion.connect();
			            
			            lenghtOfFile = conexion.getContentLength();
			            owner.fileSize = lenghtOfFile;
			            // download the file
			            input = new BufferedInputStream(conexion.getInputStream());
			            // Output stream
			            
			            File folder = new File(owner.parentFolder);
			    		if (!folder.exists()) {
			    			folder.mkdirs();
			    		}
			    		targetPath = folder +"/"+ owner.fileName;
			    		
			    		output = new RandomAccessFile( targetPath, "rw" );
			    		output.seek( current );
			            byte data[] = new byte[bufferSize];
			            
			            owner.sdCardPath = targetPath;
			            
			            total = 0;
			            owner.downloadedSizes.clear();
			            owner.downloadedSizes.add(total);
			            owner.downloadedStatus.clear();
			            owner.downloadedStatus.add(0);
			            
			            while ((count = input.read(data)) != -1) {
			                total += count;
			                // publishing the progress....
			                output.write(data, 0, (int) count);
			                
			                owner.downloadedSizes.set(0, total);
			                
			                publishProgress(total);
	
			                if(this.isCancelled()) {
		                		// close the output stream when complete //
								input.close();
					            output.close();
			                	return null;
			                }
			            }
			            if(this.isCancelled()) {
	                		// close the output stream when complete //
							input.close();
				            output.close();
		                	return null;
		                }
			            
			            owner.finishTime = System.currentTimeMillis();
			            
			            // close the output stream when complete //
						input.close();
			            output.close();
			            
		            } else if(contentRange.toLowerCase(Locale.getDefault()).startsWith("bytes 0-1/") && owner.fileSize == 2) {
			            // Takes the full size from after the last '/'; for example "bytes
			            // 0-1/1000" gives 1000. A non-numeric total makes parseLong throw, and the
			            // task ends in the catch block as stopped.
			            lenghtOfFile = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1));
			            owner.fileSize = lenghtOfFile;
			            // Slots left by an earlier run of another length are dropped first.
			            owner.downloadedSizes.clear();
			            owner.downloadedStatus.clear();
			            
			            // Part i gets chunk = fileSize/parallelDownloadParts bytes, widened by i
			            // on both sides and clamped to [0, fileSize], so neighbouring parts
			            // overlap. For 1000 bytes in 4 parts the ranges are 0-250, 249-501,
			            // 498-752 and 747-1000 (1003 clamped). The last end before clamping is
			            // chunk*n + n - 1, which is never below fileSize, so the dropped remainder
			            // is always covered.
			            for(int i = 0; i < parallelDownloadParts; i++) {
			            	PartDownloaderTask pdt;
			            	
			            	startPos = (owner.fileSize / parallelDownloadParts)*i - i;
			            	endPos = (owner.fileSize / parallelDownloadParts)*i + (owner.fileSize / parallelDownloadParts) + i;
			            	startPos = startPos < 0 ? 0 : startPos;
			            	endPos = endPos > owner.fileSize ? owner.fileSize : endPos;
			            	
			            	// One size slot and one status slot are appended per part before it
			            	// starts, so slot indexes match downloaderId.
			            	owner.downloadedSizes.add(0L);
			            	owner.downloadedStatus.add(0);
				            pdt = new PartDownloaderTask(owner, i, bufferSize,
		            				0, startPos, endPos);
				            // THREAD_POOL_EXECUTOR lets the parts run concurrently; plain
				            // execute() on current platforms queues them on a serial executor.
				            pdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
				            pdts.add(pdt);
			            }
			            
			            File folder = new File(owner.parentFolder);
			    		if (!folder.exists()) {
			    			folder.mkdirs();
			    		}
			    		// targetPath is kept on this task only; each part builds the same path
			    		// itself.
			    		targetPath = folder +"/"+ owner.fileName;
			    		
			    		PartDownloaderTask pdtTmp;
			    		// Supervision: every 10 ms, each slot with status 2 is restarted from its
			    		// saved size, then progress is republished. isCancelled is not checked
			    		// here. The loop ends when owner.completed becomes true, or when sleep is
			    		// interrupted, which lands in the catch block.
			    		while(!owner.completed) {
				    		for(int i = 0; i < owner.downloadedStatus.size(); i++) {
				    			if(owner.downloadedStatus.get(i) == 2) {
				    				startPos = (owner.fileSize / parallelDownloadParts)*i - i;
					            	endPos = (owner.fileSize / parallelDownloadParts)*i + (owner.fileSize / parallelDownloadParts)  + i;
					            	startPos = startPos < 0 ? 0 : startPos;
					            	endPos = endPos > owner.fileSize ? owner.fileSize : endPos;
				    				
					            	// PartDownloaderTask resumes at startPos plus the saved size,
					            	// so bytes already written are not fetched again. Status goes
					            	// back to 0 first so the next pass does not start it again.
					            	owner.downloadedStatus.set(i, 0);
					            	pdtTmp = new PartDownloaderTask(owner, i, bufferSize,
					            				owner.downloadedSizes.get(i), 
					            				startPos, endPos);
						            pdtTmp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
						            // Replacing the entry keeps pdts holding the live task for
						            // part i.
						            pdts.set(i, pdtTmp);
				    			}
				    		}
				    		Thread.sleep(10);
					        publishProgress(0L);
			    		}
					}
				}
			} else {
				// Resume path: total starts at part 0's saved size; that value is returned if the
				// probe fails and when the resumed parts finish.
				total = owner.downloadedSizes.get(0);
			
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
	            
	            // Same two-byte probe as the fresh path; saved part sizes are reused only when the
	            // server confirms range support.
	            conexion.setRequestProperty("Range", "bytes=0-1");
	            
	            conexion.connect();
	            
	            long lenghtOfFile = conexion.getContentLength();
	            owner.fileSize = lenghtOfFile;
	            
	            long    current = 0;
	            
	            String contentRange = conexion.getHeaderField("Content-Range");
	            conexion.getHeaderField("Accept-Ranges");
	            
	            // Assumes downloadedStatus has at least parallelDownloadParts entries, since only
	            // downloadedSizes was size-checked.
	            if(contentRange != null && contentRange.toLowerCase(Locale.getDefault()).startsWith("bytes 0-1/") && owner.fileSize == 2) {
	            	lenghtOfFile = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1));
		            owner.fileSize = lenghtOfFile;
		            
		            for(int i = 0; i < parallelDownloadParts; i++) {
		            	// Parts with status 1 are skipped; every other part restarts from its
		            	// saved offset.
		            	if(owner.downloadedStatus.get(i) == 1) {
		            		continue;
		            	}
		            	PartDownloaderTask pdt;
		            	
		            	startPos = (owner.fileSize / parallelDownloadParts)*i - i;
		            	endPos = (owner.fileSize / parallelDownloadParts)*i + (owner.fileSize / parallelDownloadParts) + i;
		            	startPos = startPos < 0 ? 0 : startPos;
		            	endPos = endPos > owner.fileSize ? owner.fileSize : endPos;
		            	owner.downloadedStatus.set(i, 0);
		            	// Each part resumes at startPos plus its saved size: for part 1 of 1000
		            	// bytes in 4 parts with 100 bytes saved, it requests bytes=349-501.
		            	pdt = new PartDownloaderTask(owner, i, bufferSize,
	            				owner.downloadedSizes.get(i), startPos, endPos);
			            pdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
			            pdts.add(pdt);
		            }
		    		
		    		PartDownloaderTask pdtTmp;
		    		// Same supervision loop as the fresh split: status-2 parts are restarted every
		    		// 10 ms until owner.completed is true.
		    		while(!owner.completed) {
			    		for(int i = 0; i < owner.downloadedStatus.size(); i++) {
			    			if(owner.downloadedStatus.get(i) == 2) {
			    				startPos = (owner.fileSize / parallelDownloadParts)*i - i;
				            	endPos = (owner.fileSize / parallelDownloadParts)*i + (owner.fileSize / parallelDownloadParts)  + i;
				            	startPos = startPos < 0 ? 0 : startPos;
				            	endPos = endPos > owner.fileSize ? owner.fileSize : endPos;
			    				
				            	pdtTmp = new PartDownloaderTask(owner, i, bufferSize,
				            				owner.downloadedSizes.get(i), 
				            				startPos, endPos);
					            pdtTmp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
					            pdts.set(i, pdtTmp);
					            owner.downloadedStatus.set(i, 0);
			    			}
			    		}
			    		Thread.sleep(10);
				        publishProgress(0L);
		    		}
	            } else {
	            	// Range support is not confirmed, so the saved sizes cannot be used. The whole
	            	// file is fetched again from byte 0 as one part, and both lists shrink to one
	            	// slot.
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
		            
		            conexion.connect();
		            
		            lenghtOfFile = conexion.getContentLength();
		            owner.fileSize = lenghtOfFile;
		            // download the file
		            input = new BufferedInputStream(conexion.getInputStream());
		            // Output stream
		            
		            File folder = new File(owner.parentFolder);
		    		if (!folder.exists()) {
		    			folder.mkdirs();
		    		}
		    		targetPath = folder +"/"+ owner.fileName;
		    		
		    		output = new RandomAccessFile( targetPath, "rw" );
		    		output.seek( current );
		            byte data[] = new byte[bufferSize];
		            
		            owner.sdCardPath = targetPath;
		            
		            total = 0;
		            owner.downloadedSizes.clear();
		            owner.downloadedSizes.add(total);
		            owner.downloadedStatus.clear();
		            owner.downloadedStatus.add(0);
		            
		            while ((count = input.read(data)) != -1) {
		                total += count;
		                // publishing the progress....
		                
		                output.write(data, 0, (int) count);
		                
		                owner.downloadedSizes.set(0, total);
		                
		                publishProgress(total);

		                if(this.isCancelled()) {
	                		// close the output stream when complete //
							input.close();
				            output.close();
		                	return null;
		                }
		            }
		            if(this.isCancelled()) {
                		// close the output stream when complete //
						input.close();
			            output.close();
	                	return null;
	                }
		            
		            owner.finishTime = System.currentTimeMillis();
		            
		            // close the output stream when complete //
					input.close();
		            output.close();
	            }
			}
            
            // On the split paths total is not advanced here, so it holds 0 on a fresh start or
            // part 0's saved size on resume.
            return total;
		} catch (Exception e) {

			// Any failure ends here, including connect errors, a non-numeric Content-Range total
			// or an interrupted sleep. Streams are closed, isInterupted makes onPostExecute show
			// stopped, and total is returned.
			e.printStackTrace();
			// close the streams a failed read or write left open //
			try { if(input != null) input.close(); } catch (Exception e1) { e1.printStackTrace(); }
			try { if(output != null) output.close(); } catch (Exception e1) { e1.printStackTrace(); }
			
			this.isInterupted = true;
			
			publishProgress(total);
			return total;
		    
        }
		
	}
	
	@Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        // Runs on the main thread only when doInBackground returned without cancellation.
        if(!this.isInterupted) {
			float size =   owner.fileSize;
			// A fileSize below 0 means no length was known, so the downloaded total is shown
			// instead.
			if(size < 0)
				size =  owner.getTotalDownloadSize();
			String unit = "B";
			// Each step divides by 1024 only while the value is above 1024: 1536000 bytes become
			// 1500 KB, then 1.46484375 MB.
			if(size>1024) {
				size/=1024;
				unit = "KB";
			}
			if(size>1024) {
				size/=1024;
				unit = "MB";
			}
			if(size>1024) {
				size/=1024;
				unit = "GB";
			}
			// Truncates to one decimal rather than rounding: 1.46484375 becomes 14.648, is cast to
			// 14, then becomes 1.4 and is shown as "1.4MB".
			size = (int) ( size*10);
			size = size/10;
		    owner.progress = size+unit;
			owner.updateView();
			owner.setStatus(DownloadStatus.finished);
			owner.updateViewFinished();
	    
        } else {
        	owner.setStatus(DownloadStatus.stoped);
        	owner.updateViewStopped();
        }
    }
	
    @Override
    protected void onProgressUpdate(Long... progress) {
			// The progress argument is ignored; both figures come from the owner, so the
			// supervision loop's calls with 0 still show real totals.
			float totalSize =   owner.fileSize;
			float doneSize =  owner.getTotalDownloadSize();
			// With an unknown length of -1, the shown total equals what has been downloaded.
			if(totalSize<0) {
				totalSize =   doneSize;
			}
			String unit = "B";
			// The unit is chosen from the total alone, and the done size is divided alongside it
			// so both share one unit: 2048000 total and 512000 done become 1.953125 and 0.48828125
			// MB.
			if(totalSize>1024) {
				totalSize/=1024;
				doneSize/=1024;
				unit = "KB";
			}
			if(totalSize>1024) {
				totalSize/=1024;
				doneSize/=1024;
				unit = "MB";
			}
			if(totalSize>1024) {
				totalSize/=1024;
				doneSize/=1024;
				unit = "GB";
			}
			// Both values are truncated to one decimal, so that example shows "0.4/1.9MB".
			totalSize = (int) ( totalSize*10);
			totalSize = totalSize/10;
			doneSize = (int) ( doneSize*10);
			doneSize = doneSize/10;
		    owner.progress = doneSize+"/"+(totalSize)+unit;
			owner.updateView();
    }
}

package com.cyvirix.downloadpool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Downloads one DownloadObject: probes the URL, settles the file name and folder, then either
 * fetches four byte ranges in parallel or streams the whole file. dc may be null, and every use of
 * it is checked.
 */
public class DownloadWorker implements Runnable {
	DownloadObject dlObject;
	private DownloadCallback dc;
	private DownloadPartCallback dpc;
	private Properties properties;
	
	public DownloadWorker( DownloadObject dlObject, DownloadCallback dc, DownloadPartCallback dpc, Properties properties ) {
		this.dlObject = dlObject;
		this.dc = dc;
		this.dpc = dpc;
		this.properties = properties;

		DPLogger.info( "download worker initialized with URL " + dlObject.getUrl() );
	}
	
	@Override
	public void run() { 
		DPLogger.info( "download worker started" );
		try {
			DownloadInfo di = downloadHeadv3( dlObject.getUrl() );
			
			// check response from the range request
			if( di == null ) {
				// the request failed
				DownloadStatus.getInstance().setError( dlObject.getUrl() );
				
				if( dc != null )
					dc.onDownloadError( dlObject.getUrl(), "Error connecting to host" );
				return;
			}
			else {
				// 206 and 200 both continue. 401 goes back to the client for credentials without
				// marking an error, and any other status is an error.
				if( di.getResponseCode() == 206 ) {
					// URL accepts byte ranges, download in parts
					di.setAcceptByteRanges( true );
				}
				else if( di.getResponseCode() == 200 ) {
					// stream only
					di.setAcceptByteRanges( false );
				}
				// the following response codes should be handled by the client
				// /- return to client with 401 as authentication required
				// |- return with error otherwise
				else if( di.getResponseCode() == 401 ) {
					if( dc != null ) dc.onDownloadAuthenticationRequired( dlObject.getUrl() );
					return;
				}
				else {
					DownloadStatus.getInstance().setError( dlObject.getUrl() );
					if( dc != null ) dc.onDownloadError( dlObject.getUrl(), "Host returned status " + di.getResponseCode() );
					return;
				}
			}
			
			// if the size returned from head is good, set it
			if( di.getContentLength() != -1 ) {
				dlObject.setSize( di.getContentLength() );
				DPLogger.info( "file size set to " + dlObject.getSize() );
			}
			else {
				// no size found, just log it
				DPLogger.warning( "no content length found from head" );
			}
			
			// if name is null ...
			boolean nameFromServer = false;
			// A name is derived only when the client gave none. The filename found by the probe
			// comes first, and the URL passed in is the fallback.
			if( dlObject.getName() == null ) {
				nameFromServer = true;
				// from head, filename could be included in response header
				if( di.getFilename() != null ) {
					dlObject.setName( di.getFilename() );
					DPLogger.info( "filename updated to " + dlObject.getName() + " based on server response" );
				}
				else {
					// or we can still try to find it from the URL
					int index2 = dlObject.getUrl().indexOf( "?" ); /* sometimes we might have some parameters in the URL */
					int index1 = dlObject.getUrl().lastIndexOf( "/", index2 == -1 ? dlObject.getUrl().length() : index2 );
					
					if( index1 != -1 ) {
						if( index2 == -1 ) {
							// if no parameters in URL
							String n = dlObject.getUrl().substring( (index1+1) );
							dlObject.setName( n );
						}
						else {
							String n = dlObject.getUrl().substring( (index1+1), index2 );
							dlObject.setName( n );
						}
					}
					DPLogger.info( "filename set to " + dlObject.getName() + " based on URL" );
				}
			}
			else {
				// name already set by client
				DPLogger.info( "filename set to " + dlObject.getName() + " as requested" );
			}
			
			// decode URL-encoded characters of a name from the server or the URL
			if( nameFromServer ) {
				dlObject.setName( URLDecoder.decode( dlObject.getName(), "UTF-8" ) );
				DPLogger.info( "filename URL decoded to " + dlObject.getName() );
			}

			// Trimming happens after decoding so that encoded separators count too:
			// "..%2Fdocs%2Fa.txt" decodes to "../docs/a.txt" and is cut to "a.txt", which keeps
			// the file directly inside the target folder. A name the client set is left as given.
			if( nameFromServer ) {
				// a name from the server or the URL is kept to its last path segment
				String n = lastPathSegment( dlObject.getName() );
				// "." or ".." would name the folder itself or its parent, so the download is
				// refused instead.
				if( n.equals( "." ) || n.equals( ".." ) ) {
					DPLogger.warning( "invalid filename " + dlObject.getName() + " - returning download error" );
					DownloadStatus.getInstance().setError( dlObject.getUrl() );
					if( dc != null ) dc.onDownloadError( dlObject.getUrl(), "Invalid filename " + dlObject.getName() );
					return;
				}
				dlObject.setName( n );
			}

			boolean renamed = false;
			// An existing file is kept aside only when overwriting is off; otherwise the same name
			// is reused.
			if( ! dlObject.isOverWrite() ) {
				if( new File( dlObject.getFolder(), dlObject.getName() ).exists() ) {
					DPLogger.info( "file " + dlObject.getName() + " already exists in folder " + dlObject.getFolder() ); 
					
					int index = 0;
					
					String filename;
					// Each try builds on the original name, not on the previous try, and puts the
					// suffix before the last dot: "report.pdf" becomes "report_1.pdf", then
					// "report_2.pdf". A dot at index 0, as in ".profile", counts as no extension
					// and gives ".profile_1".
					do {
						index++;
						filename = "";
						int i = dlObject.getName().lastIndexOf( "." );
						if( i > 0 ) {
							filename = dlObject.getName().substring( 0, i );
							filename += "_" + index;
							filename += dlObject.getName().substring( i );
						}
						else {
							filename = dlObject.getName();
							filename += "_" + index;
						}
					}
					while( new File( dlObject.getFolder(), filename ).exists() );
					
					// reached a point where this filename does not exist yet
					dlObject.setName( filename );
					renamed = true;
					DPLogger.info( "file renamed to " + filename ); 
				}
			}
			
			// notify the client of the final file info
			if( dc != null ) {
				// Sent before the folder is checked or created, so the client may get this
				// callback and then a folder error.
				dc.onDownloadFileInfoConfirmed( dlObject.getUrl(), dlObject.getName(), renamed, dlObject.getSize(), di.isAcceptByteRanges() );
			}

			// check if folder exists
			File folder = new File( dlObject.getFolder() );
			if( ! folder.exists() ) {
				DPLogger.info( "folder " + dlObject.getFolder() + " does not exist" );
				
				// folder doesn't exist, create? at client's request?
				if( ! (DownloadPool.Props.getBooleanProperty( properties, "boolean_create_folders", true )) ) {
					DPLogger.warning( "not allowed to create folder - returning download error" );
					
					// can't create folder, not authorised, set error back to pool and finish
					DownloadStatus.getInstance().setError( dlObject.getUrl() );
					if( dc != null ) dc.onDownloadError( dlObject.getUrl(), "Folder " + dlObject.getFolder() + " does not exist" );
					return;
				}
				else {
					DPLogger.info( "allowed to create folder - proceeding with creation" );
					
					// can create folder, create it
					if( ! folder.mkdirs() ) {
						DPLogger.error( "could not create folder - returning download error" );
						// problem creating folder, set error back to pool and finish
						DownloadStatus.getInstance().setError( dlObject.getUrl() );
						if( dc != null ) dc.onDownloadError( dlObject.getUrl(), "Error creating folder " + dlObject.getFolder() );
						return;
					}
					// folder has been created, continue
					DPLogger.info( "created folder " + dlObject.getFolder() );
				}
			}
				
			// check if the response determined that we can use parts
			if( di.isAcceptByteRanges() && di.getContentLength() != -1 ) {
				DPLogger.info( "URL accepts byte ranges and has content length" );

				// calculate parts
				List<DownloadPartObject> parts = getPartsByNumParts( 4, dlObject.getSize() );
				
				ArrayList<Future<DownloadPartObject>> futures = new ArrayList<Future<DownloadPartObject>>();
				// The pool size matches the four parts, so all of them run at the same time.
				ExecutorService es = Executors.newFixedThreadPool( 4 );

				DPLogger.info( "created executor service for file parts" );

				// we will now start transferring, set total transferred = offsets
				dlObject.setTransferred( dlObject.getOffset1() + dlObject.getOffset2() + dlObject.getOffset3() + dlObject.getOffset4() );
				// Set up before any part worker is submitted.
				ProgressQueue.getInstance().init( dlObject.getUrl() );

				// create worker objects
				DownloadPartObject dpo1 = parts.get( 0 );
				dpo1.setOffset( dlObject.getOffset1() ); dpo1.setTransferred( dlObject.getOffset1() );
				Future<DownloadPartObject> future1 = es.submit( new DownloadPartWorker( 0, dlObject, dpo1, dc, dpc, properties ), dpo1 );
				futures.add( future1 );
				
				DownloadPartObject dpo2 = parts.get( 1 );
				dpo2.setOffset( dlObject.getOffset2() ); dpo2.setTransferred( dlObject.getOffset2() );
				Future<DownloadPartObject> future2 = es.submit( new DownloadPartWorker( 1, dlObject, dpo2, dc, dpc, properties ), dpo2 );
				futures.add( future2 );

				DownloadPartObject dpo3 = parts.get( 2 );
				dpo3.setOffset( dlObject.getOffset3() ); dpo3.setTransferred( dlObject.getOffset3() );
				Future<DownloadPartObject> future3 = es.submit( new DownloadPartWorker( 2, dlObject, dpo3, dc, dpc, properties ), dpo3 );
				futures.add( future3 );

				DownloadPartObject dpo4 = parts.get( 3 );
				dpo4.setOffset( dlObject.getOffset4() ); dpo4.setTransferred( dlObject.getOffset4() );
				Future<DownloadPartObject> future4 = es.submit( new DownloadPartWorker( 3, dlObject, dpo4, dc, dpc, properties ), dpo4 );
				futures.add( future4 );
				
				DPLogger.info( "added file part workers to executor service" );
				// The submitted parts still run to their end; no thread stays behind if waiting fails.
				es.shutdown();
				// Waits on each part in submission order; the status is checked only after all
				// four have returned.
				for( Future<DownloadPartObject> future : futures ) {
					DownloadPartObject dlPartObject = future.get();
					DPLogger.info( "file part worker finished for part " + dlPartObject.getPart() );
				}

				DPLogger.info( "all file part workers finished" );

				// only if the download was paused
				if( DownloadStatus.getInstance().isPaused( dlObject.getUrl() ) ) {
					// call the pause callback
					if( dc != null ) dc.onDownloadPaused( dlObject.getUrl() );
				}
				else {

					if( DownloadStatus.getInstance().isError( dlObject.getUrl() ) ) {
						if( dc != null ) dc.onDownloadError( dlObject.getUrl(), null );
					}
					else {
						DownloadStatus.getInstance().setCompleted( dlObject.getUrl() );
						// call the download callback
						if( dc != null ) dc.onDownloadCompleted( dlObject.getUrl() );
						
						// The checksum is compared only after completion, ignoring case.
						if( dlObject.getMd5() != null && dlObject.getMd5().length() > 0 ) {
							DPLogger.info( "client specified MD5 checksum " + dlObject.getMd5() );
							
							String md5 = DownloadPool.MD5( new File( dlObject.getFolder(), dlObject.getName() ) );
							DPLogger.info( "downloaded file has checksum " + md5 );
							if( dlObject.getMd5().equalsIgnoreCase( md5 ) ) {
								// match
								DPLogger.info( "checksum match" );							
								if( dc != null ) dc.onDownloadMD5Passed( dlObject.getUrl(), dlObject.getMd5(), md5 );
							}
							else {
								// mismatch
								DPLogger.info( "checksum mismatch" );
								if( dc != null ) dc.onDownloadMD5Failed( dlObject.getUrl(), dlObject.getMd5(), md5 );
							}
						}
					}
				}
			}
			else {
				DPLogger.info( "URL does not accept byte ranges or does not have content length" );
				// not 206, stream only
				downloadv2( dlObject.getUrl() );

				// only if the download was paused
				if( DownloadStatus.getInstance().isPaused( dlObject.getUrl() ) ) {
					// call the pause callback
					if( dc != null ) dc.onDownloadPaused( dlObject.getUrl() );					
				}
				else {
					
					// downloadv2 has already reported an error with its reason
					if( ! DownloadStatus.getInstance().isError( dlObject.getUrl() ) ) {
						// downloadv2 has already called the download callback

						if( dlObject.getMd5() != null && dlObject.getMd5().length() > 0 ) {
							DPLogger.info( "client specified MD5 checksum " + dlObject.getMd5() );
		
							String md5 = DownloadPool.MD5( new File( dlObject.getFolder(), dlObject.getName() ) );
							DPLogger.info( "downloaded file has checksum " + md5 );
							
							if( dlObject.getMd5().equalsIgnoreCase( md5 ) ) {
								// match
								DPLogger.info( "checksum match" );
								if( dc != null ) dc.onDownloadMD5Passed( dlObject.getUrl(), dlObject.getMd5(), md5 );
							}
							else {
								// mismatch
								DPLogger.info( "checksum mismatch" );
								if( dc != null ) dc.onDownloadMD5Failed( dlObject.getUrl(), dlObject.getMd5(), md5 );
							}
						}
					}
				}
			}
		}
		catch( ExecutionException e ) {
			DPLogger.warning( "caught execution exception: " + e.getMessage() );
			DownloadStatus.getInstance().setError( dlObject.getUrl() );
			if( dc != null ) dc.onDownloadError( dlObject.getUrl(), e.getMessage() );
		} 
		catch (InterruptedException e) {
			DPLogger.warning( "caught interrupted exception: " + e.getMessage() );
			DownloadStatus.getInstance().setError( dlObject.getUrl() );
			if( dc != null ) dc.onDownloadError( dlObject.getUrl(), e.getMessage() );
		}
		catch (IOException e) {
			DPLogger.error( "cuaght IO exception: "+ e.getMessage() );
			
			DownloadStatus.getInstance().setError( dlObject.getUrl() );
			if( dc != null ) dc.onDownloadError( dlObject.getUrl(), e.getMessage() );
		}
	}
	
	/**
	 * Returns a DownloadInfo for any status the server sends, and null only after an IOException.
	 * The client is shut down in every case, so nothing is reused between requests.
	 */
	private DownloadInfo downloadHeadv3( String url ) {
		DPLogger.info( "request HTTP GET (range 0-0) for URL " + url );
		
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		try {
			DownloadInfo di = new DownloadInfo(); 

			String proxyURL = DownloadPool.Props.getStringProperty( properties, "string_proxy_url", null );
			// An unset or empty proxy setting means a direct connection. The value is used as a
			// host name with the default port.
			if( proxyURL != null ) {
				if( proxyURL.length() > 0 ) {
					HttpHost proxy = new HttpHost( proxyURL );
					defaultHttpClient.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy );
					DPLogger.info( "using proxy " + proxyURL );
				}
			}

			String user = dlObject.getUsername();
			String pass = dlObject.getPassword();
			// Credentials are set only when both user and password are non-empty, and only for the
			// URL's host and port. With no explicit port, getPort returns -1, which AuthScope
			// treats as any port.
			if( user != null && user.length() > 0 &&
				pass != null && pass.length() > 0 ) {
				URL u = new URL( url );
				defaultHttpClient.getCredentialsProvider().setCredentials( new AuthScope( u.getHost(), u.getPort() ), new UsernamePasswordCredentials( user, pass ) );
			}
			
			HttpGet httpGet = new HttpGet( url );
			// Asks for only the first byte. A 206 reply means the server honours byte ranges and
			// reports the total size in Content-Range; a 200 means the range was ignored and
			// Content-Length gives the size.
			httpGet.setHeader( "Range", "bytes=0-0" );
			// Both timeouts are in milliseconds and default to 30 seconds.
			httpGet.getParams().setIntParameter( CoreConnectionPNames.CONNECTION_TIMEOUT, DownloadPool.Props.getIntProperty( properties, "int_connect_timeout", 30000 ) );
			httpGet.getParams().setIntParameter( CoreConnectionPNames.SO_TIMEOUT, DownloadPool.Props.getIntProperty( properties, "int_read_timeout", 30000 ) );
			
			HttpContext localContext = new BasicHttpContext();
			HttpResponse httpResponse = defaultHttpClient.execute( httpGet, localContext );
			
			// Reads back the request that was executed, as stored in the context, and takes its
			// last path segment before any query as a default filename. For ".../files/a.zip?x=1"
			// that is "a.zip". A Content-Disposition header below replaces it.
			String s = ((HttpUriRequest)localContext.getAttribute( "http.request" )).getURI().toString();
			if( s != null ) {
				int index2 = s.indexOf( "?" ); /* sometimes we might have some parameters in the URL */
				int index1 = s.lastIndexOf( "/", index2 == -1 ? s.length() : index2 );
				
				if( index1 != -1 ) {
					if( index2 == -1 ) {
						// if no parameters in URL
						String n = s.substring( (index1+1) );
						di.setFilename( n );
					}
					else {
						String n = s.substring( (index1+1), index2 );
						di.setFilename( n );
					}
				}
			}
			
			StatusLine statusLine = httpResponse.getStatusLine();
			DPLogger.info( "server responded with status " + statusLine.getStatusCode() );
			
			di.setResponseCode( statusLine.getStatusCode() );
			if( statusLine.getStatusCode() == 200 ) {
				
				Header[] headers = httpResponse.getAllHeaders();
				for( int i = 0; i < headers.length; i++ ) {
					String name = headers[i].getName();
					String value = headers[i].getValue();
					DPLogger.info( "found response header: " + name + " = " + value );
					
					if( "Content-Length".equalsIgnoreCase( name ) ) {
						// content length of this specific file
						di.setContentLength( Long.parseLong( value ) );
						DPLogger.info( "detected content length " + di.getContentLength() + " from Content-Length header" );
					}
					if( "Content-Disposition".equalsIgnoreCase( name ) ) {
						// filename if any
						int is = value.indexOf( "=" );
						if( is != -1 ) {
							String n = value.substring( is + 1 );
							if( n.startsWith( "\"" ) ) n = n.substring( 1 );
							if( n.endsWith( "\"" ) ) n = n.substring( 0, n.length() - 1 );

							di.setFilename( n );
							DPLogger.info( "detected filename " + di.getFilename() );
						}
					}
				}
			}
			else if( statusLine.getStatusCode() == 206 ) {

				Header[] headers = httpResponse.getAllHeaders();
				for( int i = 0; i < headers.length; i++ ) {
					String name = headers[i].getName();
					String value = headers[i].getValue();
					DPLogger.info( "found response header: " + name + " = " + value );
					
					if( "Content-Range".equalsIgnoreCase( name ) ) {
						// the form is 0-0/12345123
						int is = value.indexOf( "/" );
						if( is != -1 ) {
							di.setContentLength( Long.parseLong( value.substring( is + 1 ) ) );
						}
						DPLogger.info( "detected content length " + di.getContentLength() + " from Content-Range" );
					}
					if( "Content-Disposition".equalsIgnoreCase( name ) ) {
						// filename if any
						int is = value.indexOf( "=" );
						if( is != -1 ) {
							String n = value.substring( is + 1 );
							if( n.startsWith( "\"" ) ) n = n.substring( 1 );
							if( n.endsWith( "\"" ) ) n = n.substring( 0, n.length() - 1 );

							di.setFilename( n );
							DPLogger.info( "detected filename " + di.getFilename() );
						}
					}
				}
				
				return di;
			}
			
			return di;
		}
    	catch( IOException e ) {
			DPLogger.error( "caught IO exception: " + e.getMessage() );
			e.printStackTrace( System.err );
		}
		finally {
			defaultHttpClient.getConnectionManager().shutdown();
			DPLogger.info( "client connection manager shut down" );
		}

		// only reached after an IO error
		return null;
	}

	/**
	 * Streams the whole file in one request, always writing from byte 0, so nothing saved earlier
	 * is resumed. Success is decided in the finally block by comparing the bytes written with the
	 * size.
	 */
	private void downloadv2( String url ) {
		DPLogger.info( "request HTTP GET for URL " + url );
		
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		long totalBytesWritten = 0;
		// set when the transfer ended early, so an unknown size does not count it as complete
		boolean failed = false;
		RandomAccessFile raf = null;
		
		try {
			String proxyURL = DownloadPool.Props.getStringProperty( properties, "string_proxy_url", null );
			if( proxyURL != null ) {
				if( proxyURL.length() > 0 ) {
					HttpHost proxy = new HttpHost( proxyURL );
					defaultHttpClient.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy );
					DPLogger.info( "using proxy " + proxyURL );
				}
			}

			String user = dlObject.getUsername();
			String pass = dlObject.getPassword();
			if( user != null && user.length() > 0 &&
				pass != null && pass.length() > 0 ) {
				URL u = new URL( url );
				defaultHttpClient.getCredentialsProvider().setCredentials( new AuthScope( u.getHost(), u.getPort() ), new UsernamePasswordCredentials( user, pass ) );
			}
			
			HttpGet httpGet = new HttpGet( url );
			httpGet.getParams().setIntParameter( CoreConnectionPNames.CONNECTION_TIMEOUT, DownloadPool.Props.getIntProperty( properties, "int_connect_timeout", 30000 ) );
			httpGet.getParams().setIntParameter( CoreConnectionPNames.SO_TIMEOUT, DownloadPool.Props.getIntProperty( properties, "int_read_timeout", 30000 ) );
			
			
			HttpResponse response = defaultHttpClient.execute( httpGet );
			StatusLine statusLine = response.getStatusLine();
			DPLogger.info( "server responded with status " + statusLine.getStatusCode() );
			if( statusLine.getStatusCode() == 200 ) {
				// take the size from the actual download if present

				Header[] headers = response.getAllHeaders();
				for( int i = 0; i < headers.length; i++ ) {
					String name = headers[i].getName();
					String value = headers[i].getValue();

					if( "content-length".equalsIgnoreCase( name ) ) {
						// The size from this response replaces the one from the probe, so the
						// final check compares against what this transfer announced.
						dlObject.setSize( Long.parseLong( value ) );
						DPLogger.info( "updated content length to " + value + " from actual download" );
					}
				}
				
				if( dlObject.getSize() == -1 ) {
					DPLogger.warning( "download starting, still no content length" );
				}
				
				HttpEntity httpEntity = response.getEntity();
				
				File file = new File( dlObject.getFolder(), dlObject.getName() );
				raf = new RandomAccessFile( file, "rw" );
				raf.seek( 0 );
				// a longer file of the same name, kept when overwriting, would leave its tail behind
				raf.setLength( 0 );

				// buffer size is configurable
				byte[] buffer = new byte[ DownloadPool.Props.getIntProperty( properties, "int_buffer_size", 32768 ) ];
				
				int bytesRead;
				boolean loop = true;
				
				long startTime = System.currentTimeMillis();

				long bytesCallback = 0;
				BufferedInputStream in = new BufferedInputStream( httpEntity.getContent() );
				while( loop ) {

					// throttle reads with a configurable sleep
					Thread.sleep( DownloadPool.Props.getIntProperty( properties, "int_buffer_timeout", 3 ) );
					
					// abort if the pool was closed
					if( DownloadStatus.getInstance().isPoolClosed() ) {
						httpGet.abort();
						failed = true;
						break;
					}
					
					// abort if the download was paused
					if( DownloadStatus.getInstance().isPaused( dlObject.getUrl() ) ) {
						httpGet.abort();
						break;
					}
					
					if( ( bytesRead = in.read( buffer ) ) != -1 ) {
						raf.write( buffer, 0, bytesRead );

						// increase total and keep track of total
						totalBytesWritten += bytesRead;

						// update object
						long t = dlObject.getTransferred();
						dlObject.setTransferred( t + bytesRead );
							
						// only call when at least 256 KiB have been transferred
						if( t > (bytesCallback + (1024 * 256)) ) {
							if( dc != null ) dc.onDownloadProgressChanged( dlObject.getUrl(), dlObject.getTransferred(), dlObject.getSize(), ( totalBytesWritten * 8 ) / ( System.currentTimeMillis() - startTime ) * 1000 );

							// reset
							bytesCallback = t;
						}
					}
					else {
						loop = false;
					}
				}

				raf.close();
				in.close();
				
				DPLogger.info( "wrote " + totalBytesWritten + " bytes" );
				if( dc != null ) dc.onDownloadProgressChanged( dlObject.getUrl(), dlObject.getTransferred(), dlObject.getSize(), ( totalBytesWritten * 8 ) / ( System.currentTimeMillis() - startTime ) * 1000 );
			}
		}
    	catch( InterruptedException e ) {
			DPLogger.warning( "caught interrupted exception: " + e.getMessage() );
			e.printStackTrace( System.err );
			failed = true;
		}
    	catch( IOException e ) {
			DPLogger.warning( "caught IO exception: " + e.getMessage() );
			e.printStackTrace( System.err );			
			failed = true;
		}
		finally {
			// the file is closed here too when the transfer ended in an exception
			if( raf != null ) {
				try { raf.close(); } catch( IOException e ) { DPLogger.warning( "could not close file: " + e.getMessage() ); }
			}
			defaultHttpClient.getConnectionManager().shutdown();
			DPLogger.info( "client connection manager shut down" );
			
			// Runs after errors too. Unless the download is paused, an unknown size (-1) counts as
			// complete when the stream ended normally, and otherwise the bytes written must equal
			// the size exactly.
			if( ! DownloadStatus.getInstance().isPaused( dlObject.getUrl() ) ) {
				// not aborted by user
				
				// additional check to see if the bytes written == the size received from HEAD
				if( dlObject.getSize() == -1 && ! failed ) {
					// it could always be == -1 if there was no Content-Length header from HEAD
					DownloadStatus.getInstance().setCompleted( dlObject.getUrl() );
					// call the download callback
					if( dc != null ) dc.onDownloadCompleted( dlObject.getUrl() );
				}
				else if( totalBytesWritten == dlObject.getSize() ) {
					// transferred bytes == size expected from HEAD
					DownloadStatus.getInstance().setCompleted( dlObject.getUrl() );
					// call the download callback
					if( dc != null ) dc.onDownloadCompleted( dlObject.getUrl() );
				}
				else {
					// transferred bytes differ from the expected size
					DownloadStatus.getInstance().setError( dlObject.getUrl() );
					if( dc != null ) dc.onDownloadError( dlObject.getUrl(), "server did not return expected number of bytes (" + dlObject.getSize() + ")" );
				}
			}
		}
	}
	
	/**
	 * Treats both '/' and '\' as separators. With neither present the index is -1 and the whole
	 * name is returned; "a/b\c.txt" gives "c.txt", and a trailing separator gives "".
	 */
	private static String lastPathSegment( String name ) {
		int i = Math.max( name.lastIndexOf( '/' ), name.lastIndexOf( '\\' ) );
		return name.substring( i + 1 );
	}

	/**
	 * Splits fileSize into numParts inclusive byte ranges, and the last part takes the remainder.
	 * For 10 bytes and 4 parts, partSize is 2 and the ranges are 0-1, 2-3, 4-5 and 6-9. When
	 * fileSize is below numParts, partSize is 0, so the earlier parts get end -1 and the last part
	 * covers the whole file.
	 */
	private List<DownloadPartObject> getPartsByNumParts( int numParts, long fileSize ) {
		DPLogger.info( "request for " + numParts + " parts for size " + fileSize );
		
		ArrayList<DownloadPartObject> parts = new ArrayList<DownloadPartObject>();
		long partSize = fileSize / numParts;

		for( int i = 0; i < numParts; i++ ) {
			DownloadPartObject dlPartObject = new DownloadPartObject();
			// Part numbers start at 1, while the index passed to DownloadPartWorker starts at 0.
			dlPartObject.setPart( (i+1) );
			dlPartObject.setStart( i * partSize );
			long end = ( (i+1) * partSize ) - 1;
			if( i == (numParts-1) ) { end = fileSize - 1; }
			
			dlPartObject.setEnd( end );
			
			parts.add( dlPartObject );
			DPLogger.info( "added part range " + dlPartObject.getStart() + " - " + dlPartObject.getEnd() );
		}
		
		DPLogger.info( "returning " + parts.size() + " parts" );
		return parts;
	}
}

package com.tt.android.dm.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvirix.downloadpool.DownloadPool;
import com.tt.android.dm.common.Util;

import java.net.URL;

public class AddActivity extends Activity implements View.OnClickListener
{
	/**
	 * Opened in onCreate on the "AndroidDM" file, the same file SettingsActivity writes, so it is
	 * null until onCreate runs and start() depends on that order.
	 */
	private SharedPreferences prefs = null;

	// Start download
	private void start() throws Exception
	{
		// Get URL
		EditText editTextURL = (EditText)findViewById(R.id.download_url_text);
		String downloadURL = editTextURL.getText().toString();

		try
		{
			// Building a URL only checks that the text parses: text without a known protocol, such
			// as "abc", throws and ends start() with a toast, while the object itself is not used
			// later.
			URL url = new URL(downloadURL);
		}
		catch(Exception e)
		{
			Toast.makeText(this, "URL format not recognized - please check and try again.", Toast.LENGTH_SHORT).show();

			return;
		}

		// Get download folder
		EditText editTextFolder = (EditText)findViewById(R.id.download_folder_text);
		String downloadFolder = editTextFolder.getText().toString();

		// Only an empty folder is rejected here; this method does not check whether the path
		// exists or can be written.
		if(downloadFolder == null || downloadFolder.length() == 0)
		{
			Toast.makeText(this, "Invalid folder - please check and try again.", Toast.LENGTH_SHORT).show();

			return;
		}

		// Get MD5
		EditText editTextMD5 = (EditText)findViewById(R.id.md5_text);
		String md5 = editTextMD5.getText().toString();
		// An empty MD5 field becomes null, and that null is what addDownload receives when no
		// checksum was entered.
		md5 = (md5.length()==0) ? null : md5;

		// Download already started/paused?
		if(DownloadPool.getPool().isActive(downloadURL)||DownloadPool.getPool().isPaused(downloadURL))
		{
			// The pool is asked about this exact URL text, and an active or paused entry for it
			// blocks a second download.
			Toast.makeText(this, "Download for this URL already active/paused - please check and try again.", Toast.LENGTH_SHORT).show();

			return;
		}

		// Create folder option
		DownloadPool.getPool().setProperty("boolean_create_folders", true);

		// Proxy options
		DownloadPool.getPool().setProperty("string_proxy_url", prefs.getString("ProxyURL", ""));
			
		// Timeout option
		DownloadPool.getPool().setProperty("int_buffer_timeout", prefs.getInt("Timeout", 3));
				
		// Buffer size option
		DownloadPool.getPool().setProperty("int_buffer_size", prefs.getInt("BufferSize", 32768));

		// All systems go!
		DownloadPool.getPool().addDownload(downloadURL, downloadFolder, null, false, md5, null, null);
		// The properties above are set on the shared pool before each addDownload. When nothing is
		// saved they use the same timeout (3) and buffer size (32768) defaults that
		// SettingsActivity displays.
		Toast.makeText(this, "Download started.", Toast.LENGTH_SHORT).show();
		// Finishing only after the download is queued keeps the form open on every failed check,
		// so the user can correct it.
		this.finish();
	}

	// ---
	// --- Overrides
	// ---

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = this.getSharedPreferences("AndroidDM", Context.MODE_PRIVATE);

		// Layout
		this.setContentView(R.layout.add_activity);

		// URL
		EditText editTextURL = (EditText)findViewById(R.id.download_url_text);
		editTextURL.setText("http://");
		
		// Folder
		EditText editTextFolder = (EditText)findViewById(R.id.download_folder_text);
		editTextFolder.setText(prefs.getString("DownloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath()));
		
		// Start
		Button b = (Button)findViewById(R.id.start_button);
		b.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Only the start button is wired to this listener, in onCreate.
		if(v.getId()==R.id.start_button)
		{
			try
			{
				start();
			}
			catch(Exception e)
			{
				// The dialog only reports the failure: the form stays open and the stack trace
				// goes to standard error.
				Util.createOopsDialog(this, "An unexpected error occurred:\n\n" +

						"- Problem starting download\n" +
						"- Log saved to error.log").show();

				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.add_menu, menu);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId())
	    {
	    	case R.id.start:
				try
				{
					// start() reports the result and closes the activity itself
					start();
				}
				catch(Exception e)
				{
					Util.createOopsDialog(this, "An unexpected error occurred:\n\n" +

							"- Problem starting download\n" +
							"- Log saved to error.log").show();

					e.printStackTrace();
				}

		        return true;
		        
	    	// Cancel closes the form without queuing anything.
	    	case R.id.cancel:
	    		this.finish();
	    		
	    		return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}

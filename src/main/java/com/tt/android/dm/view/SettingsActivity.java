/*
 * Edits four download settings stored in the "AndroidDM" preferences file, which AddActivity reads
 * when it starts a download. onCreate opens the preferences, sets the layout and calls load() to
 * fill the fields, using defaults for absent keys. The save menu item calls save() to write the
 * fields back. A failure in either step is shown in an error dialog and the activity stays open.
 */
package com.tt.android.dm.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import com.tt.android.dm.common.Util;

public class SettingsActivity extends Activity
{
	private SharedPreferences prefs = null;

	// ---
	// --- Load/Save
	// ---

	private void load() throws Exception
	{
		// Download folder
		EditText editTextDownloadFolder = (EditText)findViewById(R.id.download_folder_text);
		// The folder, buffer size and timeout defaults match AddActivity's, so an unsaved setting
		// shows the value a download would actually get.
		editTextDownloadFolder.setText(prefs.getString("DownloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath()));
		
		// Proxy url
		EditText editTextProxyURL = (EditText)findViewById(R.id.proxy_url_text);
		editTextProxyURL.setText(prefs.getString("ProxyURL", null));
		
		// Buffer size
		EditText bufferSize = (EditText)findViewById(R.id.size_text);
		// The integers are shown as text; save() parses them back.
		bufferSize.setText(""+prefs.getInt("BufferSize", 32768));

		// Buffer timeout
		EditText timeout = (EditText)findViewById(R.id.timeout_text);
		timeout.setText(""+prefs.getInt("Timeout", 3));
	}
	
	private void save() throws Exception
	{
		// All four values go into one editor, so nothing is written until the commit at the end.
		SharedPreferences.Editor ed = prefs.edit();
		
		// Download folder
		ed.putString("DownloadFolder", ((EditText)findViewById(R.id.download_folder_text)).getText().toString());
		
		// Proxy url
		ed.putString("ProxyURL", ((EditText)findViewById(R.id.proxy_url_text)).getText().toString());
		
		// Buffer size
		ed.putInt("BufferSize", Integer.parseInt(((EditText)findViewById(R.id.size_text)).getText().toString()));
		
		// Buffer timeout
		ed.putInt("Timeout", Integer.parseInt(((EditText)findViewById(R.id.timeout_text)).getText().toString()));
		
		// If either number field holds non-integer text, such as an empty field or "32k", parseInt
		// throws before this commit and none of the four values is stored; commit itself writes
		// synchronously.
		ed.commit();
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
		this.setContentView(R.layout.settings_activity);
		
		// Load
		try
		{
			load();
		}
		catch(Exception e)
		{
			Util.createOopsDialog(this, "An unexpected error occurred:\n\n" +

					"- Problem loading settings\n" +
					"- Log saved to error.log").show();

			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Go back to default page
		try
		{
			// As on the history tab, back selects the first tab, and any failure to find the tab
			// host is ignored.
			TabHost th = (TabHost)this.getParent().findViewById(android.R.id.tabhost);
			th.setCurrentTab(0);
		}
		catch(Exception e)
		{
			// Do nothing
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.settings_menu, menu);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId())
	    {
	    	case R.id.save:
	    		try
	    		{
					save();

					// The toast is reached only when save() returns without throwing.
					Toast.makeText(this, "Settings saved.", Toast.LENGTH_SHORT).show();
				}
	    		catch(Exception e)
	    		{
	    			Util.createOopsDialog(this, "An unexpected error occurred:\n\n" +

							"- Problem saving settings\n" +
							"- Log saved to error.log").show();

					e.printStackTrace();
				}
		        return true;
		        
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}

/*
 * Shows the saved download history as a list, loaded from HistoryManager into an ArrayAdapter each
 * time the activity starts and again on the refresh menu item. The clear menu item empties both
 * the stored history and the list. Tapping a row opens a details dialog whose open button launches
 * a viewer for the saved file, using an ACTION_VIEW intent with a MIME type guessed from the
 * extension. Every list reload and clear is posted through one Handler, so it runs on the thread
 * that created the activity. The adapter is the shared state read by the row views and by the open
 * handler.
 */
package com.tt.android.dm.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.android.dm.common.Util;
import com.tt.android.dm.controller.HistoryManager;
import com.tt.android.dm.model.HistoryObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HistoryActivity extends ListActivity implements AdapterView.OnItemClickListener
{
	// Adapter
	private ArrayAdapter<HistoryObject> listAdapter = null;
	
	// Handler
	Handler handler = new Handler();

	// ---
	// --- Clear
	// ---

	private synchronized void clear()
	{
		// The Thread is never started: handler.post runs its run() method as a plain Runnable on
		// the handler's thread, in order with other posted work.
		Thread t = new Thread()
		{
			public void run()
			{
				// If clearing the stored history throws, the adapter is not emptied and the error
				// dialog appears instead of the toast.
				try
				{
					// Clear
					HistoryManager.INSTANCE.clear(HistoryActivity.this);

					// Refresh
					listAdapter.clear();

					// Notify
					Toast.makeText(HistoryActivity.this, "History cleared.", Toast.LENGTH_SHORT).show();
				}
				catch(Exception e)
				{
					Util.createOopsDialog(HistoryActivity.this, "An unexpected error occurred:\n\n" +

							"- Problem clearing history\n" +
							"- Log saved to error.log").show();

					e.printStackTrace();
				}
			}
		};
		handler.post(t);
	}

	// ---
	// --- Refresh
	// ---

	private synchronized void refresh()
	{
		// Uses the same posting pattern as clear(); the adapter is emptied first so that reloading
		// never duplicates rows.
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					// Refresh
					listAdapter.clear();
				
					// Because notifyOnChange is set in onCreate, each add below updates the list
					// view.
					List<HistoryObject> history = HistoryManager.INSTANCE.getHistory(HistoryActivity.this);
					Iterator<HistoryObject> i = history.iterator();
					while(i.hasNext())
					{
						listAdapter.add(i.next());
					}
				
					// Notify
					Toast.makeText(HistoryActivity.this, "History refreshed.", Toast.LENGTH_SHORT).show();
				}
				catch(Exception e)
				{
					Util.createOopsDialog(HistoryActivity.this, "An unexpected error occurred:\n\n" +

							"- Problem refreshing history\n" +
							"- Log saved to error.log").show();

					e.printStackTrace();
				}
			}
		};
		handler.post(t);
	}

	// ---
	// --- Overrides
	// ---

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Create adapter
		listAdapter = new HistoryListAdapter(this, new ArrayList<HistoryObject>());
		// After this, every add or clear on the adapter notifies the list view without an explicit
		// call.
		listAdapter.setNotifyOnChange(true);
		this.setListAdapter(listAdapter);

		// Customize view
		ListView lv = getListView();
		// The ListActivity's own ListView becomes the whole content, with no layout file.
		this.setContentView(lv);
		lv.setOnItemClickListener(this);
	}
	
	@Override
	public void onBackPressed()
	{
		// Go back to default page
		try
		{
			// Back switches the enclosing tab host to its first tab instead of finishing. If there
			// is no parent or no tab host, the exception is swallowed and back does nothing.
			TabHost th = (TabHost)this.getParent().findViewById(android.R.id.tabhost);
			th.setCurrentTab(0);
		}
		catch(Exception e)
		{
			// Do nothing
		}
	}	

	@Override
	protected void onStart()
	{
		super.onStart();
		// Populate list
		
		handler.post(new Runnable()
		{
			public void run()
			{
				// Reloading on every onStart keeps the list current each time the activity becomes
				// visible, without the toast that refresh() shows.
				listAdapter.clear();
				
				List<HistoryObject> history = HistoryManager.INSTANCE.getHistory(HistoryActivity.this);
				Iterator<HistoryObject> i = history.iterator();
				while(i.hasNext())
				{
					listAdapter.add(i.next());
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.history_menu, menu);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId())
	    {
	    	case R.id.refresh:
				refresh();
		        return true;
		        
	    	case R.id.clear:
	    		clear();
	    		return true;
		        
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Create details dialog
		Dialog details = Util.details(HistoryActivity.this, listAdapter.getItem(position));
		
		// Cancel
		Button cancel = (Button)details.findViewById(R.id.detail_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				details.cancel();
			}
		});

		// Open
		Button open = (Button)details.findViewById(R.id.detail_open);
		// The handler keeps only the row position and reads the item from the adapter when the
		// button is pressed.
		open.setOnClickListener(new OpenHandler(position));

		// Show detail dialog
		details.show();
	}

	// ---
	// --- Inner-classes
	// ---

	private class HistoryListAdapter extends ArrayAdapter<HistoryObject>
	{
		public HistoryListAdapter(Activity activity, List<HistoryObject> downloads)
		{
			// Resource id 0 is passed because getView below builds each row itself.
			super(activity, 0, downloads);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Activity activity = (Activity)getContext();
			// A new row is inflated on every call; convertView is not reused.
			View v = activity.getLayoutInflater().inflate(R.layout.history, null);
			
			HistoryObject ho = this.getItem(position);
			
			TextView filename = (TextView)v.findViewById(R.id.history_filename);
			filename.setText(ho.getName());
			
			TextView details = (TextView)v.findViewById(R.id.history_details);
			// Size and time are shown exactly as HistoryObject returns them, joined by " | ".
			details.setText(ho.getSize() + " | " + ho.getTime());

			return(v);
		}
	}

	private class OpenHandler implements View.OnClickListener
	{
		private int position;
		
		private OpenHandler(int position)
		{
			this.position = position;
		}

		public void onClick(View v)
		{
			// The id check confirms the click came from the open button this handler was attached
			// to.
			if(v.getId() == R.id.detail_open)
			{
				// Open file
				try
				{
					HistoryObject ho = listAdapter.getItem(position);
					// The file path is rebuilt from the save folder and file name recorded in the
					// history entry.
					File f = new File(ho.getSaveFolder(), ho.getName());

					Intent i = new Intent(Intent.ACTION_VIEW);
					String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
					// For an extension the MIME map does not know, mime is null and the intent
					// carries no type.
					String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
					i.setDataAndType(Uri.fromFile(f), mime);

					// If no installed app handles the intent, startActivity throws and the catch
					// below shows the error dialog.
					HistoryActivity.this.startActivity(i);
				}
				catch(Exception e)
				{
					Util.createOopsDialog(HistoryActivity.this, "An unexpected error occurred:\n\n" +

							"- Problem opening file\n" +
							"- Log saved to error.log").show();

					e.printStackTrace();
				}
			}
		}
	}
}

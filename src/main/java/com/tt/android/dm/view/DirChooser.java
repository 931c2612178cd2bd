/*
 * Shows a dialog for browsing folders, starting at a given path, and reports the chosen folder
 * through DirChooserCallback. The constructor checks the start folder, falling back to external
 * storage, and then list fills the adapter with the subdirectories of current. Tapping an entry
 * moves current into that folder, or up to its parent for the null entry, and lists again. Open
 * passes current's absolute path to the callback and closes the dialog.
 */
package com.tt.android.dm.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class DirChooser extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener{
	private DirChooserCallback dcc;
	private File current;
	private ArrayAdapter<File> listAdapter = null;
	
	private Button cancel;
	private Button open;
	
	public DirChooser(Context context, String dir, DirChooserCallback dcc) {
		super(context,R.style.custom_dialog);
		this.dcc = dcc;
		setTitle("Choose Folder");
		setContentView(R.layout.dirchooser);
		listAdapter = new DirListAdapter(getContext(), new ArrayList<File>());
		// Because notify-on-change is on, each clear and add in list refreshes the ListView
		// straight away.
		listAdapter.setNotifyOnChange(true); 
		ListView lv = (ListView)findViewById(R.id.dirchooser_list);
		lv.setAdapter(listAdapter);
		lv.setOnItemClickListener(this);
		
		cancel = (Button)findViewById(R.id.dirchooser_cancel);
		cancel.setOnClickListener(this);
		open = (Button)findViewById(R.id.dirchooser_open);
		open.setOnClickListener(this);
		
		
		current = new File(dir);
		// The four checks run in sequence, so after one fallback the later checks test external
		// storage rather than dir, while their messages still name dir.
		if(!current.exists()){
			Toast.makeText(context, "Folder '" + dir + "' doesn't exist, using default", Toast.LENGTH_SHORT).show();
			current = Environment.getExternalStorageDirectory();
		}
		if(!current.isDirectory()){
			Toast.makeText(context, "Folder '" + dir + "' isn't a directory, using default", Toast.LENGTH_SHORT).show();
			current = Environment.getExternalStorageDirectory();
		}
		if(!current.canRead()){
			Toast.makeText(context, "Folder '" + dir + "' isn't readable, using default", Toast.LENGTH_SHORT).show();
			current = Environment.getExternalStorageDirectory();
		}
		if(!current.canWrite()){
			Toast.makeText(context, "Folder '" + dir + "' isn't writable, using default", Toast.LENGTH_SHORT).show();
			current = Environment.getExternalStorageDirectory();
		}
		
		list(current.getAbsolutePath());
	}
	
	private void list(String folder){
		TextView tv = (TextView)findViewById(R.id.dirchooser_current);
		// The label shows current rather than folder; every caller passes current's path, so the
		// two match.
		tv.setText(current.getAbsolutePath());
		
		listAdapter.clear();
		File file = new File(folder);
		// The filter keeps only directories, so plain files never appear in the list.
		File[] files = file.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		// A null entry stands for the parent link and is drawn as "[ .. ]"; at the root "/" there
		// is no parent, so it is left out.
		if(!folder.equals("/")) listAdapter.add(null);
		// listFiles returns null for an unreadable folder, which leaves only the parent entry.
		if(files != null){
			for(int i=0;i<files.length;i++){
				listAdapter.add(files[i]);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(cancel))
			cancel();
		if(v.equals(open)){
			dcc.dirSelected(current.getAbsolutePath());
			cancel();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A null item is the parent entry that list adds.
		File f = listAdapter.getItem(position);
		if(f == null){
			current = current.getParentFile();
		}else{
			current = f;
		}
		list(current.getAbsolutePath());
	}
	
	private class DirListAdapter extends ArrayAdapter<File>{

		public DirListAdapter(Context context, List<File> dirs) {
			super(context, 0, dirs);
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            LayoutInflater inflater = 
            	(LayoutInflater)getContext()
            		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call; convertView is not reused.
            View v = inflater.inflate(R.layout.dir, null);

            TextView name = (TextView)v.findViewById(R.id.dir_name);

            File f = getItem(position);
            if(f == null){
            	name.setText("[ .. ]");
            }else{
	            name.setText(f.getName());
            }
            
            return v;
		}
	}
}

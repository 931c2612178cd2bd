/*
 * Lets the user browse folders, starting at the saved "downloadMainFolder" preference, and pick
 * one by ticking its checkbox. Ticking writes the folder's absolute path back to that preference
 * and finishes the activity with RESULT_OK. Tapping a row, the home item or the parent item
 * changes currentFolder and rebuilds the list through adaptFilesLayouts, which shows only
 * subfolders and refreshes the menu.
 */
package com.tt.android.dm.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

public class FolderPickDialog extends SherlockFragmentActivity {

	/**
	 * Read from preferences in initFolderPickActivity; the home menu item reads the preference
	 * again instead of using this field.
	 */
	private String mainFolder="";
	/**
	 * Set in initFolderPickActivity before any rows or menu are built, and replaced on each
	 * navigation.
	 */
	private File currentFolder;
	/** The listing that the rows shown were built from. */
	private File[] shownFiles;
	
	private ActionBar myActBar;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initFolderPickActivity, because adaptFilesLayouts looks up
		// its views.
		setContentView(R.layout.folder_pick_dialog_layout);

		initFolderPickActivity();
		
        myActBar = getSupportActionBar();
        myActBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        myActBar.setTitle(R.string.app_name);
        myActBar.setSubtitle(R.string.tab_text_files);
        myActBar.setDisplayHomeAsUpEnabled(true);
        myActBar.setHomeButtonEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
 		menu.add(MenuItemGroups.fileMenuGroup, MenuItemTypes.fileHomeFolder, MenuItemTypes.fileHomeFolder, R.string.files_home_button).setIcon(R.drawable.home)
 		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
 		
 		// The parent item is added only when a parent exists, so it is hidden at the filesystem
 		// root. invalidateOptionsMenu after each navigation rebuilds this menu.
 		if( currentFolder.getParentFile() != null )
 		{
 			menu.add(MenuItemGroups.fileMenuGroup, MenuItemTypes.fileParentFolder, MenuItemTypes.fileParentFolder, R.string.files_parent_folder_button).setIcon( R.drawable.parent_folder )
 			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
 		}
		return super.onCreateOptionsMenu(menu);
	}
	
	private void initFolderPickActivity(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        mainFolder = prefs.getString( "downloadMainFolder", DefaultPrefs.downloadMainFolder );
		currentFolder = new File( mainFolder );
		
		adaptFilesLayouts();
		invalidateOptionsMenu();
	}
	
	
	
	public void adaptFilesLayouts(){
		
		TextView filesFolderPathText = (TextView) findViewById(R.id.folderPathText);
		filesFolderPathText.setText( currentFolder.getAbsolutePath() );
		
	    LinearLayout filesparent = (LinearLayout) findViewById(R.id.filesItemListLayout);
	    // Rows from the previous folder are removed before the new listing is added.
	    filesparent.removeAllViews();


		// listFiles gives null for a non-folder or an I/O error, and the list is then left empty.
		// The rows' tags index this listing, kept so that a later change to the folder does not
		// move them.
		File[] sortedFiles = shownFiles = currentFolder.listFiles(); 
		ArrayList<File> currentFiles = new ArrayList<File>();
		if( sortedFiles != null ){
			
			String[] sizes = new String[sortedFiles.length];
			for(int i=0; i<sortedFiles.length; i++){
				sizes[i]="...";
				currentFiles.add( sortedFiles[i] );
			}
			
			

			for(int i=0; i< currentFiles.size(); i++){
				
				// Plain files get no row, but i still counts them: in a listing of [a.txt, Music],
				// the Music row is tagged 1.
				if( currentFiles.get(i).isDirectory() == true )
				{
					// add to the layout.
					String fileName = currentFiles.get(i).getName();
					   
					FilesLayout fl = new  FilesLayout(this);
					
					// The checkbox reports its tag and its new checked state.
					fl.checkBox.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							onFileItemCheckChanged((Integer)v.getTag(), ((CheckBox)v).isChecked());
						}
					});
					
					LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					
					fl.setLayoutParams(lyp);
					
					// The tag is an index into shownFiles, not into the rows shown, because files
					// are skipped.
					fl.rootView.setTag(i);
					fl.checkBox.setTag(i);
					fl.rootView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						    
						    // The row's folder is taken from the listing the rows were built from.
						    if( ((FilesLayout)v.getParent()).isDirectory && shownFiles.length > (Integer)v.getTag() ){
						    	
						    	// The bounds check keeps a stale tag from indexing past the
						    	// listing.
						    	currentFolder = shownFiles[ (Integer)v.getTag() ];
						    	adaptFilesLayouts();
							}
						}
					});
					
					// These defaults are used if the entry is null; the child count stays 0 when
					// list() returns null for an unreadable folder.
					float fileLength = 0; boolean isDirectory = false; String abspath=""; int childCount=0;
					File f = currentFiles.get(i);
					if( f!= null){
						fileLength = f.length();
						isDirectory = f.isDirectory();
						abspath = f.getAbsolutePath();
						String[] fList = f.list();
						if( fList != null ) childCount = fList.length;
					}
					
					fl.SetParameters(fileName, fileLength, FileTypes.folder, isDirectory, abspath, this, childCount);
					
					filesparent.addView(fl);
				}
			}
		}
		
		// Refreshes the menu so the parent item matches the new folder.
		invalidateOptionsMenu();
	}
	

	/**
	 * index refers to shownFiles, as tagged in adaptFilesLayouts. Unchecking does nothing.
	 */
	public void onFileItemCheckChanged(Integer index, Boolean checked){

		if( checked )
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        	// commit() writes the preference synchronously before the result is set and the
        	// activity finishes.
        	prefs.edit().putString( "downloadMainFolder", "" + shownFiles[index].getAbsolutePath() ).commit();
        	setResult( RESULT_OK );
        	finish();
		}
	}
	

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

    	// Home returns to the folder saved in preferences, not to the filesystem root.
    	if( item.getItemId() == MenuItemTypes.fileHomeFolder ){ // user clicked on the home button in the top.
    		
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        	String mainFolder = prefs.getString( "downloadMainFolder", DefaultPrefs.downloadMainFolder );
    		currentFolder = new File( mainFolder );
    		adaptFilesLayouts();
    	}
    	
    	// go one level above now.
    	else if( item.getItemId() == MenuItemTypes.fileParentFolder ){
    		
    		// Going up stops at the root, where getParentFile returns null.
    		if( currentFolder != null && currentFolder.getParentFile() != null ){
    			currentFolder = currentFolder.getParentFile();
    			adaptFilesLayouts();
    		}
    	}
    	
		
        return super.onMenuItemSelected(featureId, item);
    }
	
	

}

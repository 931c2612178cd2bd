/*
 * Backs the download list as an ArrayAdapter of DLObject, kept newest-first. For each entry it
 * builds a row with a status icon, a name, a detail line, a progress bar and an action icon. Every
 * add re-sorts the whole list through DLObject.compareTo, so item positions shift after each add.
 * getView tags each action icon with its row position and gives it the one listener from
 * setOnClickListener; that listener must read the tag to find the item. getStats counts items by
 * status group, and find looks them up by URL.
 */
package com.tt.android.dm.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tt.android.dm.common.Util;
import com.tt.android.dm.view.R;

import java.util.Comparator;

public class DLListAdapter extends ArrayAdapter<DLObject> {

	/**
	 * Stays null until setOnClickListener is called; rows built before that get no click handler.
	 */
	private View.OnClickListener ocl = null;

	public void setOnClickListener(View.OnClickListener ocl) {
		this.ocl = ocl;
	}

	private DLObjectComparator oc = new DLObjectComparator();

	public DLListAdapter(Context context,
			int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public void add(DLObject object) {
		super.add(object);
		// Re-sorting after every single add keeps creation time descending, so a newly created
		// download lands at position 0.
		this.sort(oc);
	}

	/**
	 * Returns four counts: [0] added or in progress, [1] paused, [2] error, [3] completed with or
	 * without an MD5 result. For example, two in progress and one COMPLETE_MD5ERROR give {2, 0, 0,
	 * 1}.
	 */
	public int[] getStats() {
		int[] answer = new int[4];
		for (int i=0;i<this.getCount();i++) {
			DLObject o = this.getItem(i);
			int s = o.getStatus();
			if (s == DLObject.STATUS_ADDED||s == DLObject.STATUS_INPROGRESS) {
				answer[0]++;
			}
			if (s == DLObject.STATUS_PAUSED) {
				answer[1]++;
			}
			if (s == DLObject.STATUS_ERROR) {
				answer[2]++;
			}
			if (s == DLObject.STATUS_COMPLETED
					|| s == DLObject.STATUS_COMPLETE_MD5OK
					|| s == DLObject.STATUS_COMPLETE_MD5ERROR) {
				answer[3]++;
			}
			
		}
		return answer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The adapter's context must be an Activity, or this cast throws.
		Activity activity = (Activity) this.getContext();
		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.downloadobject, null);
		
		DLObject o = this.getItem(position);
		ImageView ivStatus = (ImageView) rowView.findViewById(R.id.status);
		switch (o.getStatus()) {
			case DLObject.STATUS_COMPLETED:
				ivStatus.setImageResource(R.drawable.download_completed);
				break;
			case DLObject.STATUS_COMPLETE_MD5OK:
				ivStatus.setImageResource(R.drawable.download_completed);
				break;
			case DLObject.STATUS_COMPLETE_MD5ERROR:
				ivStatus.setImageResource(R.drawable.download_completed_warning);
				break;
			case DLObject.STATUS_ERROR:
				ivStatus.setImageResource(R.drawable.download_error);
				break;
			case DLObject.STATUS_ADDED:
				ivStatus.setImageResource(R.drawable.download_added);
				break;
			case DLObject.STATUS_INPROGRESS:
				ivStatus.setImageResource(R.drawable.download_active);
				break;
			case DLObject.STATUS_PAUSED:
				ivStatus.setImageResource(R.drawable.download_paused);
				break;
		}
		
		TextView tvFilename = (TextView) rowView.findViewById(R.id.filename);
		// An ADDED entry shows "Starting..." even when a name is known; otherwise a null filename
		// falls back to the URL.
		if (o.getStatus()==DLObject.STATUS_ADDED) {
			tvFilename.setText("Starting...");
		} else {
			if (o.getFilename()==null) {
				tvFilename.setText(o.getUrl());
			} else {
				tvFilename.setText(o.getFilename());
			}
		}		
		
		TextView tvFileDetails = (TextView) rowView.findViewById(R.id.details);
		// completed, eta...
		switch (o.getStatus()) {
			case DLObject.STATUS_COMPLETED:
				tvFileDetails.setText("Completed | "+Util.formatTimeShort(o.getCompleted())+" | "+Util.formatSize(o.getFileSize()));
				break;
			case DLObject.STATUS_COMPLETE_MD5OK:
				tvFileDetails.setText("Completed | "+Util.formatTimeShort(o.getCompleted())+" | "+Util.formatSize(o.getFileSize()));
				break;
			case DLObject.STATUS_COMPLETE_MD5ERROR:
				tvFileDetails.setText("Completed | "+Util.formatTimeShort(o.getCompleted())+" | "+Util.formatSize(o.getFileSize()));
				break;
				
			case DLObject.STATUS_ADDED:
				tvFileDetails.setText("--");
				break;
			case DLObject.STATUS_INPROGRESS:
				// A negative progress is not shown; only size and speed appear, with no percent or
				// ETA.
				if (o.getProgress() < 0) {
					tvFileDetails.setText( Util.formatSize(o.getFileSize()) +" | "+ o.getSpeed() +" kB/s" );
				} else {
					// The ETA goes through formatTimeTaken, so it shows only one whole unit, such
					// as "2 h".
					tvFileDetails.setText( Util.formatSize(o.getFileSize()) +" | "+ Util.formatProgress(o.getProgress()) +" | "+ o.getSpeed() +" kB/s" + " | "+ Util.formatTimeTaken(o.getEta()) );
				}
				break;
			case DLObject.STATUS_PAUSED:
				tvFileDetails.setText( "Paused | "+Util.formatProgress(o.getProgress()) );
				break;
			case DLObject.STATUS_ERROR:
				tvFileDetails.setText( "Error | "+Util.formatProgress(o.getProgress()) );
				break;
		}
		
		ImageView ivProgress = (ImageView) rowView.findViewById(R.id.progress);
		if (o.getStatus()==DLObject.STATUS_INPROGRESS) {

			// The bar is as wide as the list in pixels and always 24 pixels high.
			int width = parent.getWidth();
			int height = 24;
			
			if (o.isAcceptByteRanges()) {
			
				// Each of the four offsets is scaled against a quarter of the file and drawn in
				// its own quarter of the width. For example, with fileSize 400, width 200 and
				// offset1 50, the fill is 50/100*200/4 = 25 pixels of a 50-pixel quarter.
				int progressS1 = (int) ( ( ( (double)o.getOffset1() ) / (o.getFileSize()/4.0) ) * width / 4);
				int progressS2 = (int) ( ( ( (double)o.getOffset2() ) / (o.getFileSize()/4.0) ) * width / 4);
				int progressS3 = (int) ( ( ( (double)o.getOffset3() ) / (o.getFileSize()/4.0) ) * width / 4);
				int progressS4 = (int) ( ( ( (double)o.getOffset4() ) / (o.getFileSize()/4.0) ) * width / 4);
	
				Bitmap bitmap = Bitmap.createBitmap(width, height,
		                Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(bitmap);
		        Paint paint = new Paint();
		        paint.setAntiAlias(true);
		        paint.setStyle(Paint.Style.FILL);
		        
		        // A grey background fills the whole bitmap first, so the blue segments drawn after
		        // it sit on top.
		        paint.setColor(Color.rgb(192, 192, 192));
		        canvas.drawRect(0, 0, width-1, height-1, paint);
		        
		        paint = new Paint();
		        paint.setAntiAlias(true);
		        paint.setStyle(Paint.Style.FILL);
		        
		        paint.setColor(Color.rgb(0, 148, 255));
		        canvas.drawRect(0, 0, progressS1, height-1, paint);
		        // Each blue segment starts at the left edge of its own quarter: 0, width/4,
		        // width/2 and width/4*3.
		        canvas.drawRect(width/4, 0, width/4 + progressS2, height-1, paint);
		        canvas.drawRect(width/2, 0, width/2 + progressS3, height-1, paint);
		        canvas.drawRect(width/4*3, 0, width/4*3 + progressS4, height-1, paint);
		        
		        ivProgress.setImageBitmap(bitmap);
				ivProgress.setVisibility(View.VISIBLE);
			} else {
				// Percent maps straight to pixels: 40% of a 300-pixel width gives a 120-pixel
				// fill.
				int progress = (int) ( (o.getProgress()/100.0)*width );
				Bitmap bitmap = Bitmap.createBitmap(width, height,
		                Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(bitmap);
		        Paint paint = new Paint();
		        paint.setAntiAlias(true);
		        paint.setStyle(Paint.Style.FILL);
		        
		        paint.setColor(Color.rgb(192, 192, 192));
		        canvas.drawRect(0, 0, width-1, height-1, paint);
		        
		        paint = new Paint();
		        paint.setAntiAlias(true);
		        paint.setStyle(Paint.Style.FILL);
		        
		        paint.setColor(Color.rgb(0, 148, 255));
		        canvas.drawRect(0, 0, progress-1, height-1, paint);
		        
		        ivProgress.setImageBitmap(bitmap);
				ivProgress.setVisibility(View.VISIBLE);				
			}
		} else {
			// Every other status clears the bitmap and removes the bar from the layout.
			ivProgress.setImageBitmap(null);
			ivProgress.setVisibility(View.GONE);
		}
		
		ImageView ivAction = (ImageView) rowView.findViewById(R.id.action);
		switch (o.getStatus()) {
			case DLObject.STATUS_COMPLETED:
				ivAction.setImageResource(R.drawable.action_view);
				break;
			case DLObject.STATUS_COMPLETE_MD5OK:
				ivAction.setImageResource(R.drawable.action_view);
				break;
			case DLObject.STATUS_COMPLETE_MD5ERROR:
				ivAction.setImageResource(R.drawable.action_view);
				break;
			
			case DLObject.STATUS_ERROR:
				ivAction.setImageResource(R.drawable.action_resume);
				break;
			case DLObject.STATUS_PAUSED:
				ivAction.setImageResource(R.drawable.action_resume);
				break;
			case DLObject.STATUS_ADDED:
				// An ADDED entry has no action icon, although the click listener is still attached
				// below.
				ivAction.setImageDrawable(null);
				break;
			case DLObject.STATUS_INPROGRESS:
				ivAction.setImageResource(R.drawable.action_pause);
				break;
		}
        // The row position stored here is how the shared listener finds which item was tapped.
        ivAction.setTag(position);
        ivAction.setOnClickListener(ocl);
		
        return rowView;
	}

	private class DLObjectComparator implements Comparator<DLObject> {
		@Override
		public int compare(DLObject lhs, DLObject rhs) {
			return lhs.compareTo(rhs);
		}
	}

	/**
	 * Returns the first entry whose URL equals url, or null; url itself must not be null.
	 */
	public DLObject find(String url) {
		for (int i=0;i<this.getCount();i++) {
			DLObject o = this.getItem(i);
			if (url.equals(o.getUrl())) {
				return o;
			}
		}
		return null;
	}

}

/*
 * Runs a download manager screen: it keeps a list of DLObject rows in an adapter, starts, pauses
 * and resumes transfers through the shared DownloadPool, and mirrors the pool's callbacks back
 * into those rows. User actions (the add dialog, shared-text intents, row buttons and list taps)
 * call the pool and set a row's status at once. Pool callbacks find the row by URL, update its
 * fields, and then post list refreshes, stats and notifications to the main-thread handler.
 * onCreate must run first because it loads prefs, registers the callbacks and restores persisted
 * rows. onDestroy pauses running transfers, writes every started row through PersistenceManager
 * and shuts the pool down.
 */
package com.tt.android.dm.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvirix.downloadpool.DownloadCallback;
import com.cyvirix.downloadpool.DownloadPartCallback;
import com.cyvirix.downloadpool.DownloadPool;
import com.tt.android.dm.common.Util;
import com.tt.android.dm.controller.PersistenceManager;
import com.tt.android.dm.model.DLListAdapter;
import com.tt.android.dm.model.DLObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Main Android Download Manager activity class
 *
 * Download status values: -1 error, 0 initialized, 1 active, 2 paused,
 * 3 completed, 4 completed and verified, 5 completed with integrity warning
 */
public class AndroidDMActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, DownloadCallback, DownloadPartCallback {

    // member fields
    private ListView lv = null;
    /**
     * Holds every download row. Pool callbacks only carry a URL, so rows are looked up with
     * find(url), and the URL works as the key that links pool events to rows.
     */
    private DLListAdapter dla = null;
    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main thread's looper. Runnables posted here touch views and the adapter on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Notifications are posted with url.hashCode() as the id, so each new stage of one download
     * replaces the previous notification for that URL.
     */
    private NotificationManager nm = null;
    /**
     * Stays null until onCreate assigns it, so getSaveFolder and the settings dialog can only be
     * used after onCreate.
     */
    private SharedPreferences prefs = null;
    /**
     * Loads saved rows in onCreate and writes started rows back in onDestroy.
     */
    private PersistenceManager pm = null;

    /**
     * Save folder
     *
     * @return The current download save folder
     */
    private String getSaveFolder() {
        // Falls back to the external storage root while "DownloadFolder" has never been saved.
        // Only the settings Save button writes that key, and only after its folder checks pass.
        // The value is read fresh on each call.
        return prefs.getString("DownloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Order matters here: prefs must be loaded before the pool properties are set, and the adapter
     * must exist before restore and share handling add rows to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise those lookups find
        // no views.
        setContentView(R.layout.main);

        // get settings
        prefs = getSharedPreferences("AndroidDM", MODE_PRIVATE);

        // add button
        ImageButton add = (ImageButton) findViewById(R.id.add);
        // onClick tells the buttons apart by tag, so these string tags must not clash with the
        // Integer positions carried by row views.
        add.setTag("add");
        add.setOnClickListener(this);

        // settings button
        ImageButton settings = (ImageButton) findViewById(R.id.settings);
        settings.setTag("settings");
        settings.setOnClickListener(this);

        // adapter
        dla = new DLListAdapter(this, 0);
        // With notify-on-change on, add and remove refresh the list by themselves. Field changes
        // on a DLObject do not, which is why the callbacks still call notifyDataSetChanged.
        dla.setNotifyOnChange(true);
        // onClick treats any tag other than "add" or "settings" as an Integer row position, so
        // views the adapter wires to this listener need that tag.
        dla.setOnClickListener(this);

        // list view
        lv = (ListView) findViewById(R.id.filelist);
        lv.setAdapter(dla);
        // A tap on a row goes to onItemClick, which offers a choice dialog. A row's own button
        // goes to onClick, which acts without asking.
        lv.setOnItemClickListener(this);

        // Download Pool
        DownloadPool.getPool().registerDownloadCallback(this);
        // Registers for both callback interfaces. Each callback below ignores URLs that have no
        // row in the adapter.
        DownloadPool.getPool().registerDownloadPartCallback(this);
        // These keys and defaults (30000 ms, 30000 ms, 32768 bytes) match the ones the settings
        // dialog shows. The Save handler only writes prefs, so edited values reach the pool the
        // next time onCreate runs.
        DownloadPool.getPool().setProperty("int_connect_timeout", prefs.getInt("ConnectTimeout", 30000));
        DownloadPool.getPool().setProperty("int_read_timeout", prefs.getInt("ReadTimeout", 30000));
        DownloadPool.getPool().setProperty("int_buffer_size", prefs.getInt("BufferSize", 32768));

        // notification mgr
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // persistence manager
        pm = new PersistenceManager(this);
        // Rows come back as onDestroy wrote them. For example, with three stored rows of which one
        // has status 0, two are added and the toast reports 2.
        List<DLObject> list = pm.get(this);
        if (list.size() > 0)
        {
            // Entries with status 0 were never started and are dropped. The toast counts the
            // entries that were restored.
            for (DLObject o : list)
            {
                // skip initialized (not yet started) downloads
                if (o.getStatus() != DLObject.STATUS_ADDED)
                    dla.add(o);
            }
            Toast.makeText(this, "Restored state for " + dla.getCount() + " download(s)", Toast.LENGTH_SHORT).show();
            // The store is emptied after restore, so rows are not restored a second time.
            // onDestroy writes the current set again.
            pm.clear();
        }

        // shared URL?
        try
        {
            // Handles a launch by a share intent. onNewIntent repeats the same steps when the
            // activity is already running.
            final Intent i = getIntent();
            if (i != null && Intent.ACTION_SEND.equals(i.getAction()))
            {
                final String url = i.getStringExtra(Intent.EXTRA_TEXT);
                if (url != null)
                {
                    // download exists already?
                    DLObject o = dla.find(url);
                    // Only rows that are added or in progress block a new request. A paused,
                    // failed or finished row with the same URL is reused by the runnable below and
                    // reset to status 0.
                    if (o != null && (o.getStatus() == DLObject.STATUS_ADDED || o.getStatus() == DLObject.STATUS_INPROGRESS))
                    {
                        Toast.makeText(this, "Download already exists for the selected URL, please complete it first", Toast.LENGTH_SHORT).show();
                        // Returning ends onCreate here, so the updateStats call at its end does
                        // not run on this path.
                        return;
                    }

                    // add to queue
                    handler.post(new Runnable() {
                        // Runs later on the UI thread. It looks the URL up again rather than
                        // reusing the row found above, because the list can change before the post
                        // runs.
                        public void run() {
                            DLObject o = dla.find(url);
                            if (o == null)
                            {
                                o = new DLObject();
                                o.setUrl(url);
                                dla.add(o);
                            }
                            // a new or reused row takes the folder, name and checksum that the pool is given
                            o.setStatus(DLObject.STATUS_ADDED);
                            // No file name or checksum is given, so the pool chooses the name and
                            // reports it later through onDownloadFileInfoConfirmed.
                            o.setFolder(getSaveFolder());
                            o.setFilename(null);
                            o.setMd5(null);
                            // The row already exists in the adapter when the pool is called, so
                            // callbacks for this URL can find it.
                            DownloadPool.getPool().addDownload(url, getSaveFolder(), null, false, null, null, null);
                        }
                    });
                    // Clearing the text extra means a later read of this same Intent object finds
                    // no URL to queue.
                    i.removeExtra(Intent.EXTRA_TEXT);
                }
            }
        }
        catch (Exception x)
        {
        }

        // initial update
        updateStats();
    }

    //======================================
    // Overrides
    //======================================

    /**
     * Event handler for click events (add/settings/list item buttons)
     *
     * @param v View
     */
    public void onClick(View v) {
        // Tags are either the strings set in onCreate or an Integer row position.
        Object tag = v.getTag();

        // "add"
        if ("add".equals(tag))
        {
            handleAdd();
        }

        // "settings"
        else if ("settings".equals(tag))
        {
            handleSettings();
        }

        // other
        else
        {
            // get download object
            int position = (Integer) v.getTag();
            // A tag that is neither string is unboxed from Integer here. A null tag would throw a
            // NullPointerException, and a non-Integer tag a ClassCastException.
            final DLObject o = dla.getItem(position);
            if (o != null)
            {
                // active (pause)
                if (o.getStatus() == DLObject.STATUS_INPROGRESS)
                {
                    // Status becomes paused at once, before the pool confirms. onDownloadPaused
                    // later sets it again and posts the paused notification.
                    Toast.makeText(this, "Pausing '" + o.getFilename() + "'...", Toast.LENGTH_SHORT).show();
                    DownloadPool.getPool().pauseDownload(o.getUrl());
                    o.setStatus(DLObject.STATUS_PAUSED);
                    handler.post(new Runnable() {
                        public void run() {
                            dla.notifyDataSetChanged();
                        }
                    });
                }

                // paused (resume)
                else if (o.getStatus() == DLObject.STATUS_PAUSED) {
                    // Offsets are reused only when the server accepted byte ranges and the size is
                    // known, with -1 meaning unknown. Otherwise all four offsets are zero: a
                    // server without range support restarts at byte 0 even if part 1 had reached
                    // 500000.
                    if (o.isAcceptByteRanges() && o.getFileSize() != -1)
                    {
                        Toast.makeText(this, "Resuming '" + o.getFilename() + "'...", Toast.LENGTH_SHORT).show();
                        // The four offsets are the per-part positions stored by
                        // onDownloadPartProgressChanged for parts 1 to 4.
                        DownloadPool.getPool().resumeDownload(o.getUrl(), o.getFolder(), o.getFilename(), o.getMd5(), o.getFileSize(), o.getOffset1(), o.getOffset2(), o.getOffset3(), o.getOffset4(), o.getUsername(), o.getPassword());
                    }
                    else
                    {
                        Toast.makeText(this, "Cannot resume '" + o.getFilename() + "', starting from beginning...", Toast.LENGTH_SHORT).show();
                        DownloadPool.getPool().resumeDownload(o.getUrl(), o.getFolder(), o.getFilename(), o.getMd5(), o.getFileSize(), 0L, 0L, 0L, 0L, o.getUsername(), o.getPassword());

                    }
                    // Marked in progress straight away. onDownloadFileInfoConfirmed sets the same
                    // status again once the pool has the file details.
                    o.setStatus(DLObject.STATUS_INPROGRESS);
                    handler.post(new Runnable() {
                        public void run() {
                            dla.notifyDataSetChanged();
                        }
                    });
                }

                // error (restart)
                else if (o.getStatus() == DLObject.STATUS_ERROR) {
                    // The file name is still null when the error came before the pool confirmed
                    // file info, so the toast leaves it out.
                    if (o.getFilename() == null)
                        Toast.makeText(this, "Restarting...", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, "Restarting '" + o.getFilename() + "'...", Toast.LENGTH_SHORT).show();
                    // An error row always restarts from zero offsets here, whatever byte-range
                    // support was recorded.
                    DownloadPool.getPool().resumeDownload(o.getUrl(), o.getFolder(), o.getFilename(), o.getMd5(), o.getFileSize(), 0L, 0L, 0L, 0L, o.getUsername(), o.getPassword());
                    o.setStatus(DLObject.STATUS_INPROGRESS);
                    handler.post(new Runnable() {
                        public void run() {
                            dla.notifyDataSetChanged();
                        }
                    });
                }

                // completed (details)
                else if (o.getStatus() == DLObject.STATUS_COMPLETED || o.getStatus() == DLObject.STATUS_COMPLETE_MD5OK || o.getStatus() == DLObject.STATUS_COMPLETE_MD5ERROR) {
                    // Statuses 3, 4 and 5 open the details dialog. A row with status 0 gets no
                    // action from this button.
                    handleDetails(o);
                }
            }
        }
    }

    /**
     * Share intents that reach an already running activity arrive here. The notification intents
     * use FLAG_ACTIVITY_SINGLE_TOP and also land here, but they carry no ACTION_SEND, so they are
     * ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The duplicate check, posted runnable and pool call below follow the same steps as the
        // share block in onCreate.
        super.onNewIntent(intent);
        try
        {
            if (intent != null && Intent.ACTION_SEND.equals(intent.getAction()))
            {
                final String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (url != null)
                {
                    // download exists already?
                    DLObject o = dla.find(url);
                    // As in onCreate, only rows that are added or in progress count as duplicates.
                    if (o != null && (o.getStatus() == DLObject.STATUS_ADDED || o.getStatus() == DLObject.STATUS_INPROGRESS))
                    {
                        Toast.makeText(this, "Download already exists for the selected URL, please complete it first", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // add to queue
                    handler.post(new Runnable() {
                        public void run() {
                            DLObject o = dla.find(url);
                            if (o == null)
                            {
                                o = new DLObject();
                                o.setUrl(url);
                                dla.add(o);
                            }
                            // a new or reused row takes the folder, name and checksum that the pool is given
                            o.setStatus(DLObject.STATUS_ADDED);
                            o.setFolder(getSaveFolder());
                            o.setFilename(null);
                            o.setMd5(null);
                            DownloadPool.getPool().addDownload(url, getSaveFolder(), null, false, null, null, null);
                        }
                    });
                    // Clears the URL so this Intent object is not queued a second time.
                    intent.removeExtra(Intent.EXTRA_TEXT);
                }
            }
        }
        catch (Exception x)
        {
        }
    }

    //======================================
    // Other methods
    //======================================
    /**
     * Updates stats text box
     */
    private void updateStats() {
        // The adapter returns counts by index: 0 active, 1 paused, 2 error, 3 completed.
        int[] stats = dla.getStats();
        int active = stats[0];
        int paused = stats[1];
        int error = stats[2];
        int completed = stats[3];
        TextView statsCount = (TextView) findViewById(R.id.stats);
        // Called after each status-changing callback and each row removal, so the counts line
        // follows the list.
        statsCount.setText(active + " active | " + paused + " paused | " + error + " error | " + completed + " completed");
    }

    /**
     * Handles settings dialog
     */
    private void handleSettings()
    {
        // Opens the settings dialog with its fields filled from prefs. Nothing is stored unless
        // Save passes every check.
        final Dialog dialog = new Dialog(this, R.style.custom_dialog);
        dialog.setTitle("Settings");
        dialog.setContentView(R.layout.settings);

        // save folder
        EditText etFolder = (EditText) dialog.findViewById(R.id.settings_folder);
        etFolder.setText(getSaveFolder());

        // connect timeout
        EditText etCT = (EditText) dialog.findViewById(R.id.settings_connect_timeout);
        // Uses the same default as onCreate, so an unset key shows the value the pool was given.
        etCT.setText("" + prefs.getInt("ConnectTimeout", 30000));

        // read timeout
        EditText etRT = (EditText) dialog.findViewById(R.id.settings_read_timeout);
        etRT.setText("" + prefs.getInt("ReadTimeout", 30000));

        // buffer size
        EditText etBS = (EditText) dialog.findViewById(R.id.settings_buffer_size);
        etBS.setText("" + prefs.getInt("BufferSize", 32768));

        // play sounds
        CheckBox cbSounds = (CheckBox) dialog.findViewById(R.id.settings_sounds);
        cbSounds.setChecked(prefs.getBoolean("Sounds", false));

        // choose button
        Button choose = (Button) dialog.findViewById(R.id.settings_choose);
        choose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The chooser starts at the saved folder, not at the text currently in the field.
                // The chosen folder only fills the field; Save stores it.
                DirChooser dc = new DirChooser(AndroidDMActivity.this, getSaveFolder(), new DirChooserCallback() {
                    public void dirSelected(String dir) {
                        EditText etFolder = (EditText) dialog.findViewById(R.id.settings_folder);
                        etFolder.setText(dir);
                    }
                });
                dc.show();
            }
        });

        // cancel button
        Button cancel = (Button) dialog.findViewById(R.id.settings_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel throws away any edits, since prefs are untouched until Save.
                dialog.cancel();
            }
        });

        // save button
        Button save = (Button) dialog.findViewById(R.id.settings_save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // get options
                EditText etFolder = (EditText) dialog.findViewById(R.id.settings_folder);
                // The typed path is read when Save is pressed, so a folder picked with the chooser
                // is included.
                String folder = etFolder.getText().toString();

                // validate save folder
                File f = new File(folder);
                // Checks run in order (exists, is a directory, writable). The first failure shows
                // a toast and returns, which leaves the dialog open for a correction.
                if (!f.exists())
                {
                    Toast.makeText(AndroidDMActivity.this, "Folder '" + folder + "' does not exist", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!f.isDirectory())
                {
                    Toast.makeText(AndroidDMActivity.this, "Folder '" + folder + "' is not a directory", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!f.canWrite())
                {
                    Toast.makeText(AndroidDMActivity.this, "Folder '" + folder + "' is not writable", Toast.LENGTH_SHORT).show();
                    return;
                }

                // get connect timeout
                int ct;
                EditText etCT = (EditText) dialog.findViewById(R.id.settings_connect_timeout);
                try
                {
                    // A value that does not parse, such as an empty field, falls into the catch
                    // below. The range is inclusive, so "1000" passes and "999" is rejected.
                    ct = Integer.parseInt(etCT.getText().toString());
                    if (ct < 1000 || ct > 60000)
                    {
                        Toast.makeText(AndroidDMActivity.this, "Connect timeout needs to be between 1000-60000", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                catch (Exception x)
                {
                    Toast.makeText(AndroidDMActivity.this, "Unable to parse connect timeout", Toast.LENGTH_SHORT).show();
                    return;
                }

                // get read timeout
                int rt;
                EditText etRT = (EditText) dialog.findViewById(R.id.settings_read_timeout);
                try
                {
                    // Same rules as the connect timeout: an integer from 1000 to 60000 inclusive.
                    rt = Integer.parseInt(etRT.getText().toString());
                    if (rt < 1000 || rt > 60000)
                    {
                        Toast.makeText(AndroidDMActivity.this, "Read timeout needs to be between 1000-60000", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                catch (Exception x)
                {
                    Toast.makeText(AndroidDMActivity.this, "Unable to parse read timeout", Toast.LENGTH_SHORT).show();
                    return;
                }

                // get buffer size
                int bs;
                EditText etBS = (EditText) dialog.findViewById(R.id.settings_buffer_size);
                try
                {
                    bs = Integer.parseInt(etBS.getText().toString());
                    // Accepts 1024 to 1048576 bytes inclusive, that is 1 KiB up to 1 MiB.
                    if (bs < 1024 || bs > 1048576)
                    {
                        Toast.makeText(AndroidDMActivity.this, "Buffer size needs to be between 1024-1048576", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                catch (Exception x)
                {
                    Toast.makeText(AndroidDMActivity.this, "Unable to parse buffer size", Toast.LENGTH_SHORT).show();
                    return;
                }

                // get "play sounds"
                CheckBox cbSounds = (CheckBox) dialog.findViewById(R.id.settings_sounds);
                boolean sounds = cbSounds.isChecked();

                // save folder and settings
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DownloadFolder", folder);
                editor.putInt("ConnectTimeout", ct);
                editor.putInt("ReadTimeout", rt);
                editor.putInt("BufferSize", bs);
                editor.putBoolean("Sounds", sounds);
                // commit writes the prefs before it returns.
                editor.commit();
                Toast.makeText(AndroidDMActivity.this, "Saved settings", Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Handle details dialog
     */
    private void handleDetails(final DLObject o)
    {
        // Details are shown for finished rows (status 3, 4 or 5). Its buttons hand Runnable
        // handlers to the UI handler.
        final Dialog dialog = new Dialog(this, R.style.custom_dialog);
        dialog.setTitle("Download Details");
        dialog.setContentView(R.layout.details);

        // file name
        TextView tvFilename = (TextView) dialog.findViewById(R.id.details_filename);
        tvFilename.setText(o.getFilename());

        // folder
        TextView tvFolder = (TextView) dialog.findViewById(R.id.details_folder);
        tvFolder.setText(o.getFolder());

        // size
        TextView tvSize = (TextView) dialog.findViewById(R.id.details_size);
        // The size is the last value the callbacks stored. On the unknown-size path that is the
        // bytes received so far.
        tvSize.setText(Util.formatSize(o.getFileSize()));

        // started at
        TextView tvStarted = (TextView) dialog.findViewById(R.id.details_started);
        tvStarted.setText(Util.formatTimeLong(o.getCreated()));

        // completed at
        TextView tvCompleted = (TextView) dialog.findViewById(R.id.details_completed);
        tvCompleted.setText(Util.formatTimeLong(o.getCompleted()));

        // time taken
        TextView tvTimeTaken = (TextView) dialog.findViewById(R.id.details_timetaken);
        // Both timestamps are in milliseconds. Created 10000 and completed 70000 give 60 seconds
        // for the formatter.
        tvTimeTaken.setText(Util.formatTimeTaken((o.getCompleted() - o.getCreated()) / 1000));

        // md5 exp
        TextView tvMD5Exp = (TextView) dialog.findViewById(R.id.details_expectedmd5);
        // A row added without a checksum shows "--" here.
        tvMD5Exp.setText(o.getMd5() == null ? "--" : o.getMd5());

        // md5 calc
        TextView tvMD5Calc = (TextView) dialog.findViewById(R.id.details_calculatedmd5);
        tvMD5Calc.setText(o.getMd5Calculated() == null ? "--" : o.getMd5Calculated());

        // md5 color
        if (o.getMd5() != null && o.getMd5Calculated() != null)
        {
            // The hex strings are compared case-insensitively. The ARGB colours are opaque green
            // when they match and opaque red when they differ.
            if (o.getMd5Calculated().equalsIgnoreCase(o.getMd5()))
                tvMD5Calc.setTextColor(0xff00ff00);
            else
                tvMD5Calc.setTextColor(0xffff0000);
        }

        // speed
        double sizeKb = (o.getFileSize() / 1024.0);
        // Speed is kilobytes over elapsed seconds: 2048000 bytes in 10 s gives 2000 kB / 10 =
        // 200.0 kB/s. Equal timestamps give zero seconds, and the double division then yields
        // Infinity or NaN rather than throwing.
        double seconds = ((o.getCompleted() - o.getCreated()) / 1000.0);
        double speed =  sizeKb / seconds;
        TextView tvSpeed = (TextView) dialog.findViewById(R.id.details_speed);
        tvSpeed.setText(new DecimalFormat("0.0").format(speed) + " kB/s");

        // clear button
        final ClearHandler ch = new ClearHandler(o);
        Button clear = (Button) dialog.findViewById(R.id.details_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Posted rather than run directly, so the row is removed after this click handler
                // has returned and the dialog has been cancelled.
                handler.post(ch);
                dialog.cancel();
            }
        });

        // md5 button
        final MD5Handler mh = new MD5Handler(o, dialog);
        Button md5Button = (Button) dialog.findViewById(R.id.details_md5);
        md5Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is not cancelled here because MD5Handler writes its result into this
                // dialog. A large file takes long to hash, so that runs off the UI thread and
                // MD5Handler is posted with the result.
                new Thread(new Runnable() {
                    public void run() {
                        // The result is stored on the handler before it is posted, so run sees it.
                        // A null result shows "--" and skips the clipboard.
                        mh.md5 = DownloadPool.MD5(new File(o.getFolder(), o.getFilename()));
                        handler.post(mh);
                    }
                }).start();
            }
        });

        // delete button
        final DeleteHandler dh = new DeleteHandler(o);
        Button delete = (Button) dialog.findViewById(R.id.details_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handler.post(dh);
                dialog.cancel();
            }
        });

        // open button
        final OpenHandler oh = new OpenHandler(o);
        Button open = (Button) dialog.findViewById(R.id.details_open);
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handler.post(oh);
                dialog.cancel();
            }
        });

        // file existence
        File file = new File(o.getFolder(), o.getFilename());
        // When the file is gone, the buttons that need it are turned off. Clear stays enabled so
        // the row can still be removed.
        if (!file.exists())
        {
            delete.setEnabled(false);
            open.setEnabled(false);
            md5Button.setEnabled(false);
        }

        dialog.show();
    }

    /**
     * Handles add dialog
     */
    private void handleAdd()
    {
        // Builds the add dialog. Start validates the URL, checks for a duplicate and validates the
        // folder, then queues the download.
        final Dialog dialog = new Dialog(this, R.style.custom_dialog);
        dialog.setTitle("Add Download");
        dialog.setContentView(R.layout.add);

        // folder
        EditText etFolder = (EditText) dialog.findViewById(R.id.add_folder);
        // Starts from the saved folder. The chooser or typing can change it for this one download
        // without touching prefs.
        etFolder.setText(getSaveFolder());

        // choose button
        Button choose = (Button) dialog.findViewById(R.id.add_choose);
        choose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DirChooser dc = new DirChooser(AndroidDMActivity.this, getSaveFolder(), new DirChooserCallback() {
                    public void dirSelected(String dir) {
                        EditText etFolder = (EditText) dialog.findViewById(R.id.add_folder);
                        etFolder.setText(dir);
                    }
                });
                dc.show();
            }
        });

        // cancel button
        Button cancel = (Button) dialog.findViewById(R.id.add_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // start button
        Button start = (Button) dialog.findViewById(R.id.add_start);
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // get options
                EditText etURL = (EditText) dialog.findViewById(R.id.add_url);
                final String url = etURL.getText().toString();
                if (url.length() == 0 || url.equalsIgnoreCase("http://") || url.equalsIgnoreCase("https://"))
                {
                    Toast.makeText(AndroidDMActivity.this, "Please enter the download URL", Toast.LENGTH_SHORT).show();
                    return;
                }
                // java.net.URL only checks for a protocol it knows, so any such URL passes, not
                // only http and https.
                try
                {
                    // validate URL format
                    new URL(url);
                }
                catch (MalformedURLException x)
                {
                    Toast.makeText(AndroidDMActivity.this, "Unknown download URL format", Toast.LENGTH_SHORT).show();
                    return;
                }

                // download exists already?
                DLObject o = dla.find(url);
                // A URL that is added or in progress blocks the request. A finished or failed row
                // with the same URL is reused below.
                if (o != null && (o.getStatus() == DLObject.STATUS_ADDED || o.getStatus() == DLObject.STATUS_INPROGRESS))
                {
                    Toast.makeText(AndroidDMActivity.this, "Download already exists for the selected URL, please complete it first", Toast.LENGTH_SHORT).show();
                    return;
                }

                EditText etFolder = (EditText) dialog.findViewById(R.id.add_folder);
                final String folder = etFolder.getText().toString();

                // validate save folder
                File f = new File(folder);
                // Uses the same three folder checks as the settings dialog, in the same order.
                if (!f.exists())
                {
                    Toast.makeText(AndroidDMActivity.this, "Folder '" + folder + "' does not exist", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!f.isDirectory())
                {
                    Toast.makeText(AndroidDMActivity.this, "Folder '" + folder + "' is not a directory", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!f.canWrite())
                {
                    Toast.makeText(AndroidDMActivity.this, "Folder '" + folder + "' is not writable", Toast.LENGTH_SHORT).show();
                    return;
                }

                EditText etFilename = (EditText) dialog.findViewById(R.id.add_filename);
                // An empty field becomes null, which leaves the file name to the pool, as with
                // shared URLs.
                final String filename = etFilename.getText().length() == 0 ? null : etFilename.getText().toString();

                EditText etMD5 = (EditText) dialog.findViewById(R.id.add_md5);
                // An empty field becomes null, so no expected checksum is passed to the pool.
                final String md5 = etMD5.getText().length() == 0 ? null : etMD5.getText().toString();

                // The row is created or reset on the UI thread before the pool is called, so the
                // pool's callbacks for this URL can find it.
                handler.post(new Runnable() {
                    public void run() {
                        DLObject o = dla.find(url);
                        if (o == null)
                        {
                            o = new DLObject();
                            o.setUrl(url);
                            dla.add(o);
                        }
                        // a new or reused row takes the folder, name and checksum that the pool is given
                        o.setStatus(DLObject.STATUS_ADDED);
                        o.setFolder(folder);
                        o.setFilename(filename);
                        o.setMd5(md5);
                        // Same call as the share path, except that the user's folder, name and
                        // checksum are passed through.
                        DownloadPool.getPool().addDownload(url, folder, filename, false, md5, null, null);
                    }
                });
                // The dialog closes right away. The download is queued when the posted runnable
                // runs.
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Asks for confirmation only while at least one row is in progress. Otherwise back behaves as
     * usual.
     */
    @Override
    public void onBackPressed() {
        // any download active?
        boolean active = false;
        // Stops at the first in-progress row, since one is enough to ask.
        for (int i=0; i<dla.getCount(); i++)
        {
            DLObject o = dla.getItem(i);
            if (o.getStatus() == DLObject.STATUS_INPROGRESS)
            {
                active = true;
                break;
            }
        }

        if (active)
        {
            // back requested dialog
            final Dialog dialog = new Dialog(this, R.style.custom_dialog);
            dialog.setTitle("Exit Requested");
            dialog.setContentView(R.layout.back);

            // no button
            Button no = (Button) dialog.findViewById(R.id.back_no);
            no.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            // yes button
            Button yes = (Button) dialog.findViewById(R.id.back_yes);
            yes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    // Calls the Activity's own back handling, which by default finishes the
                    // activity. onDestroy then pauses and saves the downloads.
                    AndroidDMActivity.super.onBackPressed();
                }
            });

            dialog.show();
        }
        else
            super.onBackPressed();
    }

    /**
     * Rows with status 0 are skipped, which matches onCreate dropping them on restore.
     */
    @Override
    protected void onDestroy() {
        // persist all started downloads
        int savedCount = 0;
        for (int i=0; i<dla.getCount(); i++)
        {
            DLObject o = dla.getItem(i);
            if (o.getStatus() != DLObject.STATUS_ADDED)
            {
                // first pause downloads
                if (o.getStatus() == DLObject.STATUS_INPROGRESS)
                {
                    // In-progress rows are paused first, so they are stored as paused with the
                    // offsets last reported by the part callbacks. After restore they can then be
                    // resumed from the list.
                    DownloadPool.getPool().pauseDownload(o.getUrl());
                    o.setStatus(DLObject.STATUS_PAUSED);
                }
                // Only successful writes are counted, so the toast reports the rows actually
                // stored.
                if (pm.write(o))
                    savedCount++;
            }
        }
        if (savedCount > 0)
            Toast.makeText(this, "Saved state for " + savedCount + " download(s)", Toast.LENGTH_SHORT).show();

        // destroy download pool
        DownloadPool.getPool().closePoolNow();
        // The pool is closed before the platform teardown runs.
        super.onDestroy();
    }

    //=============================
    // Download pool methods
    //=============================
    /**
     * Download part progress changed
     * 
     * @param url Download URL
     * @param part 1..4
     * @param offset Current offset
     * @param size Part size
     * @param speed Speed
     */
    public void onDownloadPartProgressChanged(String url, int part, long offset, long size, long speed) {
        // Keeps the latest offset of each part for later resume calls. A part number outside 1 to
        // 4 matches no case and is not stored.
        DLObject o = dla.find(url);
        if (o != null)
        {
            switch (part)
            {
                case 1:
                    o.setOffset1(offset);
                    break;
                case 2:
                    o.setOffset2(offset);
                    break;
                case 3:
                    o.setOffset3(offset);
                    break;
                case 4:
                    o.setOffset4(offset);
                    break;
            }
        }

        // force list refresh
        handler.post(new Runnable() {
            // A refresh is posted on every part update, even when no row matched the URL.
            public void run() {
                dla.notifyDataSetChanged();
            }
        });
    }

    /**
     * Download part error occurred
     *
     * @param url Download URL
     * @param part Part
     * @param error Error message
     */
    public void onDownloadPartError(String url, int part, String error) {
        // nothing to do here
    }

    /**
     * Download part completed
     *
     * @param url Download URL
     * @param part Part
     */
    public void onDownloadPartCompleted(String url, int part) {
        // nothing to do here
    }

    /**
     * An authentication question has been received
     *
     * @param url Download URL
     */
    public void onDownloadAuthenticationRequired(String url) {
        // Only a URL that has a row gets a prompt. A URL with no row is ignored.
        DLObject o = dla.find(url);
        if (o != null)
        {
            AuthenticationHandler authHandler = new AuthenticationHandler(o);
            // runOnUiThread runs the handler at once when already on the UI thread and posts it
            // otherwise. The handler builds a dialog, which needs the UI thread.
            runOnUiThread(authHandler);
        }
    }

    /**
     * Download completed handler
     *
     * @param url Download URL
     */
    public void onDownloadCompleted(final String url) {
        // Fields are set on the thread that calls back. Only the view and notification work is
        // posted to the handler.
        final DLObject o = dla.find(url);
        if (o != null)
        {
            o.setStatus(DLObject.STATUS_COMPLETED);
            // This timestamp is the end time used by the details dialog for time taken and speed.
            o.setCompleted(System.currentTimeMillis());
            handler.post(new Runnable() {
                public void run() {
                    dla.notifyDataSetChanged();
                    updateStats();
                    // This first Notification only carries the icon and time into the builder. The
                    // builder's result replaces it.
                    Notification n = new Notification(R.drawable.download_completed, null, System.currentTimeMillis());
                    Intent i = new Intent(AndroidDMActivity.this, AndroidDMActivity.class);
                    // Single-top makes a tap reuse the running instance through onNewIntent
                    // instead of stacking a new one.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                    // PendingIntent, updated in place. All of them open the same activity.
                    PendingIntent pi = PendingIntent.getActivity(AndroidDMActivity.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    n = new Notification.Builder(AndroidDMActivity.this).setSmallIcon(n.icon).setWhen(n.when).setContentTitle(url).setContentText("Download completed").setContentIntent(pi).build();
                    // The id is the URL's hash, so this replaces the progress notification for the
                    // same download. Two URLs with equal hash codes would share one slot.
                    nm.notify(url.hashCode(), n);
                }
            });

            // play sounds
            if (prefs.getBoolean("Sounds", false))
            {
                handler.post(new Runnable() {
                    public void run()
                    {
                        // The beep plays only when the Sounds setting is on when the download
                        // finishes.
                        MediaPlayer mp = MediaPlayer.create(AndroidDMActivity.this, R.raw.beep);
                        // released once the beep has played
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer player)
                            {
                                // Releasing in the completion listener frees the player once the
                                // beep has finished.
                                player.release();
                            }
                        });
                        mp.start();
                    }
                });
            }
        }
    }

    /**
     * Download error handler
     *
     * @param url Download URL
     * @param reason Error reason
     */
    public void onDownloadError(final String url, final String reason) {
        // An error ends the download, so it also gets an end time.
        final DLObject o = dla.find(url);
        if (o != null)
        {
            o.setStatus(DLObject.STATUS_ERROR);
            o.setCompleted(System.currentTimeMillis());
            // Keeps the shown progress between 0 and 100. The unknown-size path stores -1, which
            // becomes 0.0 here.
            if (o.getProgress() < 0 || o.getProgress() > 100)
                o.setProgress(0.0);
            handler.post(new Runnable() {
                public void run() {
                    dla.notifyDataSetChanged();
                    updateStats();
                    Notification n = new Notification(R.drawable.download_error, null, System.currentTimeMillis());
                    Intent i = new Intent(AndroidDMActivity.this, AndroidDMActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pi = PendingIntent.getActivity(AndroidDMActivity.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The pool's reason text goes into the notification body.
                    n = new Notification.Builder(AndroidDMActivity.this).setSmallIcon(n.icon).setWhen(n.when).setContentTitle(url).setContentText("Download error (" + reason + ")").setContentIntent(pi).build();
                    nm.notify(url.hashCode(), n);
                }
            });
        }
    }

    /**
     * Download file information confirmed
     *
     * @param url Download URL
     * @param filename Filename
     * @param renamed Filename has been renamed or not
     * @param fileSize File size totals
     * @param acceptByteRanges Whether byte ranges are supported
     */
    public void onDownloadFileInfoConfirmed(final String url, final String filename, final boolean renamed, long fileSize, boolean acceptByteRanges) {
        // Usually the first callback for a download. It records what the resume paths depend on:
        // the final file name, the total size and whether byte ranges are accepted.
        final DLObject o = dla.find(url);
        if (o != null)
        {
            o.setStatus(DLObject.STATUS_INPROGRESS);
            // The name may differ from the one requested. When renamed is true, the pool chose
            // another name and the toast below shows it.
            o.setFilename(filename);
            o.setRenamed(renamed);
            o.setFileSize(fileSize);
            o.setAcceptByteRanges(acceptByteRanges);
            handler.post(new Runnable() {
                public void run() {
                    dla.notifyDataSetChanged();
                    updateStats();
                    Notification n = new Notification(R.drawable.download_active, null, System.currentTimeMillis());
                    Intent i = new Intent(AndroidDMActivity.this, AndroidDMActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pi = PendingIntent.getActivity(AndroidDMActivity.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    n = new Notification.Builder(AndroidDMActivity.this).setSmallIcon(n.icon).setWhen(n.when).setContentTitle(url).setContentText("Download starting...").setContentIntent(pi).build();
                    nm.notify(url.hashCode(), n);
                    if (renamed)
                        Toast.makeText(AndroidDMActivity.this, "File exists, renamed to '" + filename + "'", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Download MD5 failed (integrity check)
     *
     * @param url Download URL
     * @param expectedMd5 Expected MD5 checksum
     * @param calculatedMd5 Calculated MD5 checksum
     */
    public void onDownloadMD5Failed(final String url, final String expectedMd5, final String calculatedMd5) {
        // Status 5 means the file arrived but failed the checksum test. Both checksums are kept
        // for the details dialog.
        final DLObject o = dla.find(url);
        if (o != null)
        {
            o.setStatus(DLObject.STATUS_COMPLETE_MD5ERROR);
            o.setCompleted(System.currentTimeMillis());
            // Stores the expected checksum the pool reports, which the details dialog then shows.
            o.setMd5(expectedMd5);
            o.setMd5Calculated(calculatedMd5);
            handler.post(new Runnable() {
                public void run() {
                    dla.notifyDataSetChanged();
                    updateStats();
                    Notification n = new Notification(R.drawable.download_completed_warning, null, System.currentTimeMillis());
                    Intent i = new Intent(AndroidDMActivity.this, AndroidDMActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pi = PendingIntent.getActivity(AndroidDMActivity.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    n = new Notification.Builder(AndroidDMActivity.this).setSmallIcon(n.icon).setWhen(n.when).setContentTitle(url).setContentText("Download completed, but integrity check failed").setContentIntent(pi).build();
                    nm.notify(url.hashCode(), n);
                }
            });
        }
    }

    /**
     * Download MD5 passed (integrity check)
     *
     * @param url Download URL
     * @param expectedMd5 Expected MD5 checksum
     * @param calculatedMd5 Calculated MD5 checksum
     */
    public void onDownloadMD5Passed(final String url, final String expectedMd5, final String calculatedMd5) {
        // Status 4 means the file arrived and passed the checksum test. Both checksums are kept
        // for the details dialog.
        final DLObject o = dla.find(url);
        if (o != null)
        {
            o.setStatus(DLObject.STATUS_COMPLETE_MD5OK);
            o.setCompleted(System.currentTimeMillis());
            o.setMd5(expectedMd5);
            o.setMd5Calculated(calculatedMd5);
            handler.post(new Runnable() {
                public void run() {
                    dla.notifyDataSetChanged();
                    updateStats();
                    Notification n = new Notification(R.drawable.download_completed, null, System.currentTimeMillis());
                    Intent i = new Intent(AndroidDMActivity.this, AndroidDMActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pi = PendingIntent.getActivity(AndroidDMActivity.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    n = new Notification.Builder(AndroidDMActivity.this).setSmallIcon(n.icon).setWhen(n.when).setContentTitle(url).setContentText("Download completed and integrity verified").setContentIntent(pi).build();
                    nm.notify(url.hashCode(), n);
                }
            });
        }
    }

    /**
     * Download paused handler
     *
     * @param url Download URL
     */
    public void onDownloadPaused(final String url) {
        // Confirms a pause. Status was usually set already by the pause action that caused this
        // callback.
        final DLObject o = dla.find(url);
        if (o != null)
        {
            o.setStatus(DLObject.STATUS_PAUSED);
            handler.post(new Runnable() {
                public void run() {
                    dla.notifyDataSetChanged();
                    updateStats();
                    Notification n = new Notification(R.drawable.download_paused, null, System.currentTimeMillis());
                    Intent i = new Intent(AndroidDMActivity.this, AndroidDMActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pi = PendingIntent.getActivity(AndroidDMActivity.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    n = new Notification.Builder(AndroidDMActivity.this).setSmallIcon(n.icon).setWhen(n.when).setContentTitle(url).setContentText("Download paused").setContentIntent(pi).build();
                    nm.notify(url.hashCode(), n);
                }
            });
        }
    }

    /**
     * Download progress changed handler
     *
     * @param url Download URL
     * @param bytesDone Bytes downloaded
     * @param totalSize Total bytes
     * @param rate Download rate
     */
    public void onDownloadProgressChanged(final String url, final long bytesDone, final long totalSize, long rate) {
        // Two paths: with a known total, progress and ETA are computed; with a total of -1, only
        // the bytes so far and the speed are shown.
        final DLObject o = dla.find(url);
        if (o != null)
        {
            if (totalSize == -1)
            {
                // Progress -1 marks the size as unknown. onDownloadError resets it to 0 if the
                // download later fails.
                o.setProgress(-1.0);
                o.setEta(-1L);
                // With no total known, the file size keeps growing with the bytes received, so the
                // details dialog shows the amount transferred.
                o.setFileSize(bytesDone);
                // The rate is divided by 1024 and then by 8, and the result is shown as kB/s. A
                // rate of 819200 gives 800, then 100 kB/s.
                final int speed = (int) (rate / 1024.0 / 8.0);
                o.setSpeed(speed);
                handler.post(new Runnable() {
                    public void run() {
                        dla.notifyDataSetChanged();
                        Notification n = new Notification(R.drawable.download_active, null, System.currentTimeMillis());
                        Intent i = new Intent(AndroidDMActivity.this, AndroidDMActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pi = PendingIntent.getActivity(AndroidDMActivity.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                        n = new Notification.Builder(AndroidDMActivity.this).setSmallIcon(n.icon).setWhen(n.when).setContentTitle(url).setContentText(Util.formatSize(bytesDone) + " | " + speed + " kB/s").setContentIntent(pi).build();
                        nm.notify(url.hashCode(), n);
                    }
                });
            }
            else
            {
                // Percentage done: 512 of 2048 bytes gives 25.0.
                final double progress = ((double) bytesDone / (double) totalSize) * 100.0;
                o.setProgress(progress);
                // Uses the same factor of 8 as the speed. Remaining 8192000 at rate 819200 gives
                // 8192000 * 8 / 819200 = 80 s. A rate of 0 gives Infinity, which the cast turns
                // into Long.MAX_VALUE.
                final long eta = (long) ((totalSize - bytesDone) * 8.0 / rate); // in seconds
                o.setEta(eta);
                final int speed = (int) (rate / 1024.0 / 8.0);
                o.setSpeed(speed);
                handler.post(new Runnable() {
                    public void run() {
                        dla.notifyDataSetChanged();
                        Notification n = new Notification(R.drawable.download_active, null, System.currentTimeMillis());
                        Intent i = new Intent(AndroidDMActivity.this, AndroidDMActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pi = PendingIntent.getActivity(AndroidDMActivity.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                        // With a known size, the notification shows total size, percent, speed and
                        // ETA.
                        n = new Notification.Builder(AndroidDMActivity.this).setSmallIcon(n.icon).setWhen(n.when).setContentTitle(url).setContentText(Util.formatSize(totalSize) + " | " + Util.formatProgress(progress) + " | " + speed + " kB/s | " + Util.formatTimeTaken(eta)).setContentIntent(pi).build();
                        nm.notify(url.hashCode(), n);
                    }
                });
            }
        }
    }

    //=====================================
    // AdapterView.OnItemClickListener
    //=====================================

    /**
     * List item has been clicked (resume etc.)
     *
     * @param parent Parent view
     * @param view View
     * @param position Selected item
     * @param id Row id
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // get selected object
        DLObject o = dla.getItem(position);
        // A missing row leaves the tap without effect.
        if (o == null)
            return;

        // active?
        int status = o.getStatus();
        // In-progress rows offer pause. Other statuses get their own menus below, and a row with
        // status 0 gets none.
        if (status == DLObject.STATUS_INPROGRESS)
        {
            final PauseHandler pauseHandler = new PauseHandler(o);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCustomTitle(getLayoutInflater().inflate(R.layout.title, null));
            // The position in this array is the which value in the listener, so the cases below
            // follow this order.
            dialog.setItems(new CharSequence[] {"Pause Download", "Back"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case 0:
                                // Pausing runs on the handler after the menu click returns.
                                handler.post(pauseHandler);
                                dialog.cancel();
                                break;
                            case 1:
                                dialog.cancel();
                                break;
                        }
                    }
                });
            dialog.show();
        }

        // paused?
        else if (status == DLObject.STATUS_PAUSED)
        {
            // Resume uses the stored offsets when byte ranges were accepted and the size is known.
            // Abort deletes the partial file and removes the row.
            final ResumeHandler resumeHandler = new ResumeHandler(o);
            final AbortHandler abortHandler = new AbortHandler(o);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCustomTitle(getLayoutInflater().inflate(R.layout.title, null));
            dialog.setItems(new CharSequence[] {"Resume Download", "Abort Download", "Back"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case 0:
                                handler.post(resumeHandler);
                                dialog.cancel();
                                break;
                            case 1:
                                handler.post(abortHandler);
                                dialog.cancel();
                                break;
                            case 2:
                                dialog.cancel();
                                break;
                        }
                    }
                });
            dialog.show();
        }

        // error?
        else if (status == DLObject.STATUS_ERROR)
        {
            // Unlike the error branch in onClick, which always restarts at zero, ResumeHandler
            // passes the stored offsets here when byte ranges were accepted.
            final ResumeHandler resumeHandler = new ResumeHandler(o);
            final AbortHandler abortHandler = new AbortHandler(o);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCustomTitle(getLayoutInflater().inflate(R.layout.title, null));
            dialog.setItems(new CharSequence[] {"Resume Download", "Abort Download", "Back"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case 0:
                                handler.post(resumeHandler);
                                dialog.cancel();
                                break;
                            case 1:
                                handler.post(abortHandler);
                                dialog.cancel();
                                break;
                            case 2:
                                dialog.cancel();
                                break;
                        }
                    }
                });
            dialog.show();
        }

        // completed?
        else if (status == DLObject.STATUS_COMPLETED || status == DLObject.STATUS_COMPLETE_MD5OK || status == DLObject.STATUS_COMPLETE_MD5ERROR)
        {
            // Finished rows open the same details dialog as their row button.
            handleDetails(o);
        }
    }

    /**
     * Abort handler class
     */
    private class AbortHandler implements Runnable
    {
        /**
         * The row being aborted. The null check in run also covers a null row.
         */
        private DLObject o;

        /**
         * Constructor
         *
         * @param o Download object
         */
        private AbortHandler(DLObject o)
        {
            this.o = o;
        }

        /**
         * impl of Runnable - runs handler
         */
        public void run()
        {
            // file known?
            if (o != null && o.getFolder() != null && o.getFilename() != null)
            {
                // delete physical file
                File f = new File(o.getFolder(), o.getFilename());
                // The delete is only tried when the file exists. A missing file and a failed
                // delete both show the "Could not clean" toast.
                if (f.exists() && f.delete())
                    Toast.makeText(AndroidDMActivity.this, "Cleaned file '" + o.getFilename() + "'", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(AndroidDMActivity.this, "Could not clean file '" + o.getFilename() + "'", Toast.LENGTH_SHORT).show();
            }

            // remove from adapter
            dla.remove(o);
            // Runs after the file step whether or not the delete succeeded, so the row always
            // leaves the list.
            dla.notifyDataSetChanged();
            updateStats();
        }
    }

    /**
     * Pause handler class
     */
    private class PauseHandler implements Runnable
    {
        private DLObject o;

        /**
         * Constructor
         *
         * @param o Download object
         */
        private PauseHandler(DLObject o)
        {
            this.o = o;
        }

        /**
         * impl of Runnable - runs handler
         */
        public void run()
        {
            // Same steps as the pause branch in onClick, run directly since this is already on the
            // handler.
            Toast.makeText(AndroidDMActivity.this, "Pausing '" + o.getFilename() + "'...", Toast.LENGTH_SHORT).show();
            DownloadPool.getPool().pauseDownload(o.getUrl());
            // Set before the pool confirms. onDownloadPaused sets it again.
            o.setStatus(DLObject.STATUS_PAUSED);
            dla.notifyDataSetChanged();
        }
    }

    /**
     * Resume handler class
     */
    private class ResumeHandler implements Runnable
    {
        private DLObject o;

        /**
         * Constructor
         *
         * @param o Download object
         */
        private ResumeHandler(DLObject o)
        {
            this.o = o;
        }

        /**
         * impl of Runnable - runs handler
         */
        public void run()
        {
            // Same rule as in onClick: stored offsets only with byte-range support and a known
            // size, otherwise zeros.
            if (o.isAcceptByteRanges() && o.getFileSize() != -1)
            {
                Toast.makeText(AndroidDMActivity.this, "Resuming '" + o.getFilename() + "'...", Toast.LENGTH_SHORT).show();
                DownloadPool.getPool().resumeDownload(o.getUrl(), o.getFolder(), o.getFilename(), o.getMd5(), o.getFileSize(), o.getOffset1(), o.getOffset2(), o.getOffset3(), o.getOffset4(), o.getUsername(), o.getPassword());
            }
            else
            {
                Toast.makeText(AndroidDMActivity.this, "Cannot resume '" + o.getFilename() + "', starting from beginning...", Toast.LENGTH_SHORT).show();
                DownloadPool.getPool().resumeDownload(o.getUrl(), o.getFolder(), o.getFilename(), o.getMd5(), o.getFileSize(), 0L, 0L, 0L, 0L, o.getUsername(), o.getPassword());
            }
            // Marked in progress straight away. The list is refreshed here because this runs on
            // the handler.
            o.setStatus(DLObject.STATUS_INPROGRESS);
            dla.notifyDataSetChanged();
        }
    }

    /**
     * Open handler class
     */
    private class OpenHandler implements Runnable
    {
        private DLObject o;

        /**
         * Constructor
         *
         * @param o Download object
         */
        private OpenHandler(DLObject o)
        {
            this.o = o;
        }

        /**
         * impl of Runnable - runs handler
         */
        public void run()
        {
            try
            {
                // The file name must already be known. Open is only enabled when the file exists.
                File f = new File(o.getFolder(), o.getFilename());
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The extension is taken from the file's URI. An extension MimeTypeMap does not
                // know gives a null type.
                String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                i.setDataAndType(Uri.fromFile(f), mime);
                // With no app to handle the intent, startActivity throws
                // ActivityNotFoundException, which the catch turns into a toast.
                startActivity(i);
            }
            catch (Exception x)
            {
                Toast.makeText(AndroidDMActivity.this, "Could not open file '" + o.getFilename() + "'", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * MD5 handler class
     */
    private class MD5Handler implements Runnable
    {
        /**
         * The row whose file was hashed. Its expected checksum decides the text colour.
         */
        private DLObject o;
        /**
         * The details dialog that shows the computed checksum.
         */
        private Dialog dialog;
        /** The checksum of the file, computed before this handler is posted. */
        private String md5;

        /**
         * Constructor
         *
         * @param o Download object
         * @param dialog Dialog
         */
        private MD5Handler(DLObject o, Dialog dialog)
        {
            // md5 is not set here. The button's background thread fills it in before posting.
            this.o = o;
            this.dialog = dialog;
        }

        /**
         * Uses the older text clipboard API, chosen in run for API levels below 11.
         */
        @SuppressWarnings("deprecation")
        public void clipboardOld(String md5)
        {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setText(md5);
        }

        /**
         * HONEYCOMB is API 11, the same bound that run checks before choosing this method.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void clipboardNew(String md5)
        {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Puts the checksum on the clipboard as plain text.
            ClipData cd = ClipData.newPlainText("Copied Text", md5);
            cm.setPrimaryClip(cd);
        }

        /**
         * impl of Runnable - runs handler
         */
        public void run()
        {

            // md5 calc
            TextView tvMD5Calc = (TextView) dialog.findViewById(R.id.details_calculatedmd5);
            // Shows the freshly computed value in place of the one stored on the row.
            tvMD5Calc.setText(md5 == null ? "--" : md5);

            // md5 color
            if (o.getMd5() != null && md5 != null)
            {
                // Case-insensitive, as in the details dialog. It is coloured only when an expected
                // checksum exists.
                if (o.getMd5().equalsIgnoreCase(md5))
                    tvMD5Calc.setTextColor(0xff00ff00);
                else
                    tvMD5Calc.setTextColor(0xffff0000);
            }

            // copy md5 to clipboard
            if (md5 != null)
            {
                // Picks the clipboard API by platform level. Nothing is copied when hashing
                // returned null.
                if (android.os.Build.VERSION.SDK_INT < 11)
                    clipboardOld(md5);
                else
                    clipboardNew(md5);
                Toast.makeText(AndroidDMActivity.this, "MD5 checksum copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Authentication handler class
     */
    private class AuthenticationHandler implements Runnable
    {
        /**
         * The row that needs credentials. The dialog below stores them on it.
         */
        private DLObject o;

        /**
         * Constructor
         *
         * @param o Download object
         */
        private AuthenticationHandler(DLObject o)
        {
            this.o = o;
        }

        /**
         * impl of Runnable - runs handler
         */
        public void run()
        {
            // Built on the UI thread, since the callback sends this runnable through
            // runOnUiThread.
            final Dialog dialog = new Dialog(AndroidDMActivity.this, R.style.custom_dialog);
            dialog.setTitle("Authentication Required");
            dialog.setContentView(R.layout.auth);

            // host text view
            TextView tvHost = (TextView) dialog.findViewById(R.id.auth_host);
            try
            {
                // The host name is shown so the user knows which server is asking. A URL that does
                // not parse shows "--".
                URL u = new URL(o.getUrl());
                tvHost.setText(u.getHost());
            }
            catch (Exception x)
            {
                tvHost.setText("--");
            }

            // cancel button
            Button cancel = (Button) dialog.findViewById(R.id.auth_cancel);
            // Cancel only removes the row from the list. The pool is not called here.
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // remove from adapter
                    handler.post(new Runnable() {
                        public void run() {
                            dla.remove(o);
                            dla.notifyDataSetChanged();
                            updateStats();
                        }
                    });
                    dialog.cancel();
                }
            });

            // submit button
            Button submit = (Button) dialog.findViewById(R.id.auth_submit);
            submit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // username
                    EditText etUsername = (EditText) dialog.findViewById(R.id.auth_username);
                    final String username = etUsername.getText().toString();

                    // password
                    EditText etPassword = (EditText) dialog.findViewById(R.id.auth_password);
                    final String password = etPassword.getText().toString();

                    // set on download object
                    o.setUsername(username);
                    // Kept on the row so that later resume calls pass the same credentials.
                    o.setPassword(password);

                    // then restart
                    handler.post(new Runnable() {
                        public void run() {
                        // Queues the download again with the row's folder, file name and checksum,
                        // now with the credentials.
                        DownloadPool.getPool().addDownload(o.getUrl(), o.getFolder(), o.getFilename(), false, o.getMd5(), username, password);
                        }
                    });
                    // The dialog closes at once. The new request runs when the posted runnable
                    // does.
                    dialog.cancel();
                }
            });

            dialog.show();
        }
    }

    /**
     * Delete handler class
     */
    private class DeleteHandler implements Runnable
    {
        /**
         * The row whose file is deleted.
         */
        private DLObject o;

        /**
         * Constructor
         *
         * @param o Download object
         */
        private DeleteHandler(DLObject o)
        {
            this.o = o;
        }

        /**
         * impl of Runnable - runs handler
         */
        public void run()
        {
            // file known?
            if (o != null && o.getFolder() != null && o.getFilename() != null)
            {
                // delete physical file
                File f = new File(o.getFolder(), o.getFilename());
                // The delete is only tried when the file exists. A missing file and a failed
                // delete both show the "Could not delete" toast.
                if (f.exists() && f.delete())
                    Toast.makeText(AndroidDMActivity.this, "Deleted file '" + o.getFilename() + "'", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(AndroidDMActivity.this, "Could not delete file '" + o.getFilename() + "'", Toast.LENGTH_SHORT).show();
            }

            // remove from adapter
            dla.remove(o);
            // The row is removed even when the file could not be deleted.
            dla.notifyDataSetChanged();
            updateStats();
        }
    }

    /**
     * Clear handler class
     */
    private class ClearHandler implements Runnable
    {
        /**
         * The row to take off the list. Its file is left on disk.
         */
        private DLObject o;

        /**
         * Constructor
         *
         * @param o Download object
         */
        private ClearHandler(DLObject o)
        {
            this.o = o;
        }

        /**
         * impl of Runnable - runs handler
         */
        public void run()
        {
            // remove from adapter
            dla.remove(o);
            // Refreshes the list and counts after the removal.
            dla.notifyDataSetChanged();
            updateStats();
        }
    }
}

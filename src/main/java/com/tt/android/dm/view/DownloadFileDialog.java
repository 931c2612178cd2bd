package com.tt.android.dm.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Opened by another app component (which expects a result) or by an outside share or view intent
 * (which gets a BrowserActivity launch instead). Every action ends by calling finish(), so the
 * dialog handles exactly one choice.
 */
public class DownloadFileDialog extends Activity {

	/**
	 * Mirrors the "parallelDownloadParts" preference. It is overwritten from preferences in
	 * onCreate and refreshInterfaceElements, and cycled by the part-count button.
	 */
	private Integer partCount = 4;
	/**
	 * Default shared preferences, assigned in onCreate before any click listener can read them.
	 */
	private SharedPreferences prefs = null;

	/**
	 * "fromPage" extra of a data intent, or the shared text itself. It is forwarded unchanged in
	 * result intents and may be null when the extra is absent.
	 */
	private String fromPage = "";
	/**
	 * "category" extra of the incoming intent, possibly null. The value "video" (any case) forces
	 * the video file type and keeps the dialog out of the browser-style layout.
	 */
	private String categoryEx = "";
	
	/**
	 * True only when a data intent carries the extra "fromApp" equal to "true". It decides whether
	 * actions return a result or start BrowserActivity.
	 */
	private boolean calledFromApp = false;
	
	/**
	 * Fills the part-count and folder labels from preferences and wires every button. It then lets
	 * controlUrl() populate the URL-dependent views, and finally preselects the file name for
	 * editing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_dialog_layout);

		// Integer.parseInt throws NumberFormatException if the stored part count is not a decimal
		// number, so the preference must stay numeric.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// get parts count from settings
		partCount = Integer.parseInt(prefs.getString("parallelDownloadParts",
				"" + DefaultPrefs.parallelDownloadPart));
		// set part text
		final String prtTxt = "" + partCount;
		TextView partText = (TextView) findViewById(R.id.downloadDialogPartCountText);
		partText.setText(prtTxt);

		String mainFolder = prefs.getString("downloadMainFolder",
				DefaultPrefs.downloadMainFolder);
		TextView folderText = (TextView) findViewById(R.id.downloadDialogFolderPathText);
		folderText.setText(mainFolder);

		Button watch = (Button) findViewById(R.id.downloadDialogWatchButton);
		watch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				watchVideo();

			}
		});

		Button download = (Button) findViewById(R.id.downloadDialogDownloadButton);
		download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				downloadFile();
			}
		});

		Button browse = (Button) findViewById(R.id.downloadDialogBrowseButton);
		browse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				browseUrl();
			}
		});

		Button search = (Button) findViewById(R.id.downloadDialogSearchButton);
		search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchYoutubeVideo();
			}
		});

		// A tap on the dimmed area around the dialog closes it without setting any result.
		LinearLayout root = (LinearLayout) findViewById(R.id.downloadDialogRootLayout);
		root.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// This empty listener makes the inner window clickable, so taps inside it are consumed
		// there and never reach the root listener that closes the dialog.
		LinearLayout main = (LinearLayout) findViewById(R.id.downloadDialogMainWindow);
		main.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// do nothing
			}
		});

		// Toggles the extra-options panel. Any state other than VISIBLE, including INVISIBLE,
		// counts as hidden.
		FrameLayout more = (FrameLayout) findViewById(R.id.downloadDialogMoreButton);
		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout options = (LinearLayout) findViewById(R.id.downloadDialogMoreOptions);
				if (options.getVisibility() != View.VISIBLE) {
					options.setVisibility(View.VISIBLE);
				} else {
					options.setVisibility(View.GONE);
				}
			}
		});

		// The options panel starts collapsed. controlUrl() hides it again whenever a URL is
		// present.
		LinearLayout options = (LinearLayout) findViewById(R.id.downloadDialogMoreOptions);
		options.setVisibility(View.GONE);

		LinearLayout folderPick = (LinearLayout) findViewById(R.id.downloadDialogFolderPick);
		folderPick.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startFolderPickIntent();
			}
		});

		// Cycles the parallel part count and saves the new value at once, so later dialogs start
		// from the last choice.
		LinearLayout part = (LinearLayout) findViewById(R.id.downloadDialogPartCountButton);
		part.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sequence is 1 → 2 → 4 → 8 → 1. Any other stored value, such as 3, falls to
				// default and never changes, so the button does nothing for it.
				switch (partCount) {
				case 1:
					partCount = 2;
					break;
				case 2:
					partCount = 4;
					break;
				case 4:
					partCount = 8;
					break;
				case 8:
					partCount = 1;
					break;

				default:
					break;
				}
				final String prtTxt = "" + String.valueOf(partCount);

				TextView partText = (TextView) findViewById(R.id.downloadDialogPartCountText);
				partText.setText(prtTxt);

				// commit() writes synchronously; the value is stored as a string to match how it
				// is parsed back.
				prefs.edit().putString("parallelDownloadParts",
						"" + String.valueOf(partCount)).commit();
			}
		});

		// get url and other stuff
		controlUrl();

		// Must run after controlUrl(), which fills the name. For "clip.mp4" the dot is at index 4,
		// so only "clip" is selected. For ".hidden" the dot is at index 0, which fails the > 0
		// test, so the whole text is selected.
		EditText fileName = (EditText) findViewById(R.id.downloadDialogFileNameText);
		int dotIndex = fileName.getText().toString().lastIndexOf(".");
		if (dotIndex > 0) {
			fileName.setSelection(0, dotIndex);
		} else {
			fileName.selectAll();
		}
	}
	
	/**
	 * With calledFromApp set, it returns the current URL, file name, original fromPage and
	 * category with type "youtube_search". Otherwise it opens BrowserActivity with the URL as
	 * data, using the URL itself as fromPage and "video" as category.
	 */
	private void searchYoutubeVideo() {

		if (calledFromApp) {
			Intent searchIntent = new Intent();
			EditText url = (EditText) findViewById(R.id.downloadDialogRemotePathText);
			searchIntent.putExtra("url", url.getText().toString());
			// set fileName
			EditText fileName = (EditText) findViewById(R.id.downloadDialogFileNameText);
			searchIntent.putExtra("fileName", fileName.getText().toString());
			// set page
			searchIntent.putExtra("fromPage", fromPage);
			searchIntent.putExtra("category", categoryEx);
			searchIntent.putExtra("type", "youtube_search");

			// The caller receives these extras in its onActivityResult; finish() delivers them.
			setResult(RESULT_OK, searchIntent);
			finish();
		} else {
			// search with browser if not called from app
			Intent searchActivity = new Intent(getBaseContext(),
					BrowserActivity.class);
			TextView url = (TextView) findViewById(R.id.downloadDialogRemotePathText);
			searchActivity.putExtra("url", url.getText().toString());
			searchActivity.setData(Uri.parse(url.getText().toString()));
			// set fileName
			searchActivity.putExtra("fileName", (((EditText) findViewById(R.id.downloadDialogFileNameText))).getText().toString());
			// Outside callers have no page of origin, so the URL being searched stands in as
			// fromPage.
			searchActivity.putExtra("fromPage", url.getText().toString());
			searchActivity.putExtra("category", "video");
			searchActivity.putExtra("type", "youtube_search");
			startActivity(searchActivity);

			// RESULT_OK without data tells an external caller only that the dialog completed.
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Returns or launches with type "browse" and only the URL (as extra and as data); no file name
	 * or category is passed.
	 */
	private void browseUrl() {

		if (calledFromApp) {
			Intent browseIntent = new Intent();
			EditText url = (EditText) findViewById(R.id.downloadDialogRemotePathText);
			browseIntent.putExtra("url", url.getText().toString());
			browseIntent.setData(Uri.parse(url.getText().toString()));
			browseIntent.putExtra("type", "browse");

			setResult(RESULT_OK, browseIntent);
			finish();
		} else {
			// browse with browser if not called from app
			Intent browseActivity = new Intent(getBaseContext(),
					BrowserActivity.class);
			EditText url = (EditText) findViewById(R.id.downloadDialogRemotePathText);
			browseActivity.putExtra("url", url.getText().toString());
			browseActivity.setData(Uri.parse(url.getText().toString()));
			browseActivity.putExtra("type", "browse");

			startActivity(browseActivity);

			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Returns the edited URL and file name, plus the incoming fromPage and category, with type
	 * "download". Outside callers get BrowserActivity started with category "other" and fromPage
	 * equal to the URL.
	 */
	private void downloadFile() {

		if (calledFromApp) {
			Intent downloadIntent = new Intent();
			EditText url = (EditText) findViewById(R.id.downloadDialogRemotePathText);
			downloadIntent.putExtra("url", url.getText().toString());
			// set fileName
			EditText fileName = (EditText) findViewById(R.id.downloadDialogFileNameText);
			downloadIntent.putExtra("fileName", fileName.getText().toString());
			downloadIntent.putExtra("fromPage", fromPage);
			downloadIntent.putExtra("category", categoryEx);
			downloadIntent.putExtra("type", "download");
			setResult(RESULT_OK, downloadIntent);
			finish();
		} else {
			// download with browser if not called from app
			Intent downloadActivity = new Intent(getBaseContext(),
					BrowserActivity.class);
			EditText url = (EditText) findViewById(R.id.downloadDialogRemotePathText);
			downloadActivity.putExtra("url", url.getText().toString());
			downloadActivity.setData(Uri.parse(url.getText().toString()));
			// set fileName
			EditText fileName = (EditText) findViewById(R.id.downloadDialogFileNameText);
			downloadActivity.putExtra("fileName", fileName.getText().toString());
			downloadActivity.putExtra("fromPage", url.getText().toString());
			downloadActivity.putExtra("category", "other");
			downloadActivity.putExtra("type", "download");
			startActivity(downloadActivity);

			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Unlike the other actions, this passes the URL under the key "videoPath" rather than "url",
	 * together with the data URI and type "watch_video".
	 */
	private void watchVideo() {

		if (calledFromApp) {
			Intent watchIntent = new Intent();
			EditText url = (EditText) findViewById(R.id.downloadDialogRemotePathText);
			watchIntent.putExtra("videoPath", url.getText().toString());
			watchIntent.setData(Uri.parse(url.getText().toString()));
			watchIntent.putExtra("type", "watch_video");
			setResult(RESULT_OK, watchIntent);
			finish();
		} else {
			// watch with browser if not called from app
			Intent watchActivity = new Intent(getBaseContext(),
					BrowserActivity.class);
			EditText url = (EditText) findViewById(R.id.downloadDialogRemotePathText);
			watchActivity.putExtra("videoPath", url.getText().toString());
			watchActivity.setData(Uri.parse(url.getText().toString()));
			watchActivity.putExtra("type", "watch_video");
			startActivity(watchActivity);
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Reads the incoming intent and, when a URL is found, sets button visibility, icon, folder
	 * label, file name and the URL field. If no URL is found, the layout keeps its XML defaults.
	 */
	private void controlUrl() {
		Intent intent = getIntent();
		String url = "";
		// A data URI takes priority. Without one, the URL is taken from EXTRA_TEXT, as in a
		// plain-text share, and calledFromApp is forced false.
		if (intent != null) {
			if (intent.getData() != null) {
				Uri data = intent.getData();

				fromPage = intent.getStringExtra("fromPage");
				categoryEx = intent.getStringExtra("category");

				// Only the exact string "true" counts; a missing extra or a value such as "TRUE"
				// leaves calledFromApp false.
				String fromApp = intent.getStringExtra("fromApp");
				if (fromApp != null && fromApp.equals("true")) {
					calledFromApp = true;
				} else {
					calledFromApp = false;
				}

				url = data.toString();
			} else {
				// For shared text the shared string doubles as fromPage. It can be null, in which
				// case everything below is skipped.
				url = intent.getStringExtra(Intent.EXTRA_TEXT);
				calledFromApp = false;
				fromPage = url;
			}

			// if url is null no file to download
			if (url != null) {
				// resolve vd:// urls
				url = url.replaceFirst("vd://", "http://");
				// resolve FDDM urls
				url = url.replaceFirst("fddm://", "http://");
				// resolve cb:// urls
				url = url.replaceFirst("cb://", "http://");

				// download url controller
				MimeTypeMap myMime = MimeTypeMap.getSingleton();
				String fExt = fileExt(url);
				String mimeType = null;
				if (fExt != null) {
					mimeType = myMime.getMimeTypeFromExtension(fExt.substring(1));
				}
				String category = "none";
				if (mimeType != null) {
					// The category is the part before the slash, so "audio/mpeg" becomes "audio".
					// Without a MIME type it stays "none".
					category = mimeType.substring(0, mimeType.indexOf("/"));
				}

				// Baseline layout for a URL: download and the options toggle are shown; search,
				// browse and watch are hidden. The checks below may override this.
				Button download = (Button) findViewById(R.id.downloadDialogDownloadButton);
				download.setVisibility(View.VISIBLE);

				FrameLayout more = (FrameLayout) findViewById(R.id.downloadDialogMoreButton);
				more.setVisibility(View.VISIBLE);

				LinearLayout options = (LinearLayout) findViewById(R.id.downloadDialogMoreOptions);
				options.setVisibility(View.GONE);

				Button search = (Button) findViewById(R.id.downloadDialogSearchButton);
				search.setVisibility(View.GONE);

				Button browse = (Button) findViewById(R.id.downloadDialogBrowseButton);
				browse.setVisibility(View.GONE);

				Button watch = (Button) findViewById(R.id.downloadDialogWatchButton);
				watch.setVisibility(View.GONE);

				// disable button for youtube
				if (url.toLowerCase().contains("youtube")
						&& (DefaultPrefs.type.equals("1") || DefaultPrefs.type.equals("11"))) {
					// For URLs containing "youtube" while DefaultPrefs.type is "1" or "11",
					// download is replaced by watch. App callers also get search; outside callers
					// get browse instead.
					if (calledFromApp) {
						download.setVisibility(View.GONE);
						search.setVisibility(View.VISIBLE);
						more.setVisibility(View.GONE);
						options.setVisibility(View.GONE);
						browse.setVisibility(View.GONE);
						watch.setVisibility(View.VISIBLE);
					} else {
						download.setVisibility(View.GONE);
						search.setVisibility(View.GONE);
						more.setVisibility(View.GONE);
						options.setVisibility(View.GONE);
						browse.setVisibility(View.VISIBLE);
						watch.setVisibility(View.VISIBLE);
					}
				}

				// open internal browser if no mime type, it's text or it's html,
				// unless the given category is "video"
				if (((fExt == null)
						|| !myMime.hasMimeType(mimeType)
						|| (category.equalsIgnoreCase("text")
								|| mimeType.equals("application/xhtml+xml")
								|| mimeType.equals("application/xml") || mimeType
									.equals("application/xhtml")))
								&& !((categoryEx != null && categoryEx
										.equalsIgnoreCase("video")))) {

					// Browser-style layout, used when the extension has no known MIME type or maps
					// to text or XML/XHTML, unless the caller's category is "video". Download and
					// browse are shown and the options toggle is hidden.
					download.setVisibility(View.VISIBLE);
					more.setVisibility(View.GONE);
					options.setVisibility(View.GONE);
					search.setVisibility(View.GONE);
					browse.setVisibility(View.VISIBLE);

					// The YouTube rule is applied again because the lines just above have
					// overwritten the visibility it set earlier.
					if (url.toLowerCase().contains("youtube")
							&& (DefaultPrefs.type.equals("1") || DefaultPrefs.type.equals("11"))) {
						if (calledFromApp) {
							download.setVisibility(View.GONE);
							search.setVisibility(View.VISIBLE);
							more.setVisibility(View.GONE);
							options.setVisibility(View.GONE);
							browse.setVisibility(View.GONE);
							watch.setVisibility(View.VISIBLE);
						} else {
							download.setVisibility(View.GONE);
							search.setVisibility(View.GONE);
							more.setVisibility(View.GONE);
							options.setVisibility(View.GONE);
							browse.setVisibility(View.VISIBLE);
							watch.setVisibility(View.VISIBLE);
						}
					}

					// set download item properties
					final DownloadItem dItem = new DownloadItem(null);
					// set basic info
					dItem.url = url;
					// fromPage on the item is the URL itself, not the caller's fromPage field.
					dItem.fromPage = url;
					// set download name
					dItem.fileName = BrowserActivity.getFileNameFromUrl(url);

					// The folder label starts from the "downloadMainFolder" preference and gets a
					// type subfolder appended.
					prefs = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext());
					String fullPath = prefs.getString("downloadMainFolder",
							DefaultPrefs.downloadMainFolder);

					// The branch order decides the type. An audio, video or image MIME category
					// wins first, then a caller category of "video", then the extensions .apk and
					// .zip, then "other". Zip files share the "/Other/" folder with unknown types.
					if (category.equalsIgnoreCase("audio")) {
						dItem.fileType = FileTypes.music;
						fullPath += "/Music/";
					} else if (category.equalsIgnoreCase("video")
							|| (categoryEx != null && categoryEx
									.equalsIgnoreCase("video"))) {
						dItem.fileType = FileTypes.video;
						fullPath += "/Video/";
					} else if (category.equalsIgnoreCase("image")) {
						dItem.fileType = FileTypes.image;
						fullPath += "/Image/";
					} else if (fileExt(url) != null
							&& fileExt(url).equalsIgnoreCase(".apk")) {
						dItem.fileType = FileTypes.apk;
						fullPath += "/Apk/";
					} else if (fileExt(url) != null
							&& fileExt(url).equalsIgnoreCase(".zip")) {
						dItem.fileType = FileTypes.zip;
						fullPath += "/Other/";
					} else {
						dItem.fileType = FileTypes.other;
						fullPath += "/Other/";
					}

					TextView folderText = (TextView) findViewById(R.id.downloadDialogFolderPathText);
					folderText.setText(fullPath);

					// The item's status, user agent, cookie and auth are set here, but only its
					// url, fileName and fileType feed the views below.
					dItem.setStatus(DownloadStatus.initialized);

					// set download properties
					dItem.userAgent = "Default";
					dItem.cookie = ".";
					dItem.auth = ".";

					EditText fileName = (EditText) findViewById(R.id.downloadDialogFileNameText);

					// A non-empty "fileName" extra from the caller takes precedence over the name
					// derived from the URL. The empty string counts as absent.
					if ((intent.getStringExtra("fileName") == null)
							|| intent.getStringExtra("fileName").equals("")) {
						fileName.setText(dItem.fileName);
					} else {
						fileName.setText(intent.getStringExtra("fileName"));
					}

					// The icon follows the chosen type. Video also makes the watch button visible,
					// even if the YouTube rule hid or showed it before.
					if (dItem.fileType == FileTypes.video) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.video_file);
						watch.setVisibility(View.VISIBLE);
					} else if (dItem.fileType == FileTypes.apk) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.apk_file);
					} else if (dItem.fileType == FileTypes.music) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.music_file);
					} else if (dItem.fileType == FileTypes.image) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.image_file);
					} else if (dItem.fileType == FileTypes.zip) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.file_zip);
					} else if (dItem.fileType == FileTypes.other) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.browser);
					}

					EditText filePath = (EditText) findViewById(R.id.downloadDialogRemotePathText);
					filePath.setText(dItem.url);
				} else {
					// Same item setup, folder, name, icon and URL steps as the branch above, but
					// the layout from the baseline and YouTube checks is kept unchanged.
					final DownloadItem dItem = new DownloadItem(null);
					// set basic info
					dItem.url = url;
					dItem.fromPage = url;
					// set download name
					dItem.fileName = BrowserActivity.getFileNameFromUrl(url);

					prefs = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext());
					String fullPath = prefs.getString("downloadMainFolder",
							DefaultPrefs.downloadMainFolder);

					if (category.equalsIgnoreCase("audio")) {
						dItem.fileType = FileTypes.music;
						fullPath += "/Music/";
					} else if (category.equalsIgnoreCase("video")
							|| (categoryEx != null && categoryEx
									.equalsIgnoreCase("video"))) {
						dItem.fileType = FileTypes.video;
						fullPath += "/Video/";
					} else if (category.equalsIgnoreCase("image")) {
						dItem.fileType = FileTypes.image;
						fullPath += "/Image/";
					} else if (fileExt(url) != null
							&& fileExt(url).equalsIgnoreCase(".apk")) {
						dItem.fileType = FileTypes.apk;
						fullPath += "/Apk/";
					} else if (fileExt(url) != null
							&& fileExt(url).equalsIgnoreCase(".zip")) {
						dItem.fileType = FileTypes.zip;
						fullPath += "/Other/";
					} else {
						dItem.fileType = FileTypes.other;
						fullPath += "/Other/";
					}

					TextView folderText = (TextView) findViewById(R.id.downloadDialogFolderPathText);
					folderText.setText(fullPath);

					dItem.setStatus(DownloadStatus.initialized);

					// set download properties
					dItem.userAgent = "Default";
					dItem.cookie = ".";
					dItem.auth = ".";

					EditText fileName = (EditText) findViewById(R.id.downloadDialogFileNameText);

					if ((intent.getStringExtra("fileName") == null)
							|| intent.getStringExtra("fileName").equals("")) {
						fileName.setText(dItem.fileName);
					} else {
						fileName.setText(intent.getStringExtra("fileName"));
					}

					if (dItem.fileType == FileTypes.video) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.video_file);
						watch.setVisibility(View.VISIBLE);
					} else if (dItem.fileType == FileTypes.apk) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.apk_file);
					} else if (dItem.fileType == FileTypes.music) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.music_file);
					} else if (dItem.fileType == FileTypes.image) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.image_file);
					} else if (dItem.fileType == FileTypes.zip) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.file_zip);
					} else if (dItem.fileType == FileTypes.other) {
						ImageView fileTypeImage = (ImageView) findViewById(R.id.downloadDialogFileNameTypeImage);
						fileTypeImage.setImageResource(R.drawable.browser);
					}

					EditText filePath = (EditText) findViewById(R.id.downloadDialogRemotePathText);
					filePath.setText(dItem.url);
				}
			}
		}
		
	}

	private String fileName(String url) {
		if((url.indexOf("?"))>-1) {
			url = url.substring(0,url.indexOf("?"));
		}
		int splIndex = url.lastIndexOf("/");
		String name = url.substring(splIndex + 1);
		return name.toLowerCase(Locale.getDefault());
	}

	private String fileExt(String url) {
		String retValueStr = "none";
		if (url != null) {
			if ((url.indexOf("?")) > 0) {
				url = url.substring(0, url.indexOf("?"));
			}
			if (url.lastIndexOf(".") == -1) {
				retValueStr = "none";
			} else if (url.lastIndexOf(".") != -1) {
				String ext = url.substring(url.lastIndexOf("."));
				if ((ext.indexOf("%")) > -1) {
					ext = ext.substring(0, ext.indexOf("%"));
				}
				if ((ext.indexOf("/")) > -1) {
					ext = ext.substring(0, ext.indexOf("/"));
				}
				retValueStr = ext.toLowerCase(Locale.getDefault());
			}
		}
		return retValueStr;
	}

	/**
	 * Recomputes the part-count label and the folder label after the folder picker returns. It
	 * rebuilds the folder from the current text of the URL field and its MIME category, not from
	 * the original intent.
	 */
	private void refreshInterfaceElements() {

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// get parts count from settings
		partCount = Integer.parseInt(prefs.getString("parallelDownloadParts",
				"" + DefaultPrefs.parallelDownloadPart));
		// set part text
		final String prtTxt = "" + partCount;
		TextView partText = (TextView) findViewById(R.id.downloadDialogPartCountText);
		partText.setText(prtTxt);

		prefs.getString("downloadMainFolder",
				DefaultPrefs.downloadMainFolder);

		// download url controller
		String url = (((EditText) findViewById(R.id.downloadDialogRemotePathText))
				.getText().toString())
				.replaceFirst("vd://", "http://");
		// resolve FDDM urls
		url = url.replaceFirst("fddm://", "http://");
		// resolve cb:// urls
		url = url.replaceFirst("cb://", "http://");

		// The extension and category are derived the same way as in controlUrl(), so both paths
		// map a URL to the same subfolder.
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		String fExt = fileExt(url);
		String mimeType = null;
		if (fExt != null) {
			mimeType = myMime.getMimeTypeFromExtension(fExt.substring(1));
		}
		String category = "none";
		if (mimeType != null) {
			category = mimeType.substring(0, mimeType.indexOf("/"));
		}

		// open not internal browser if there is mime type and it's not text and
		// it's not html
		if ((fExt != null)
				&& myMime.hasMimeType(mimeType)
				&& !(category.equalsIgnoreCase("text")
						|| mimeType.equals("application/xhtml+xml")
						|| mimeType.equals("application/xml") || mimeType
							.equals("application/xhtml"))) {
			// The folder is re-read from preferences. The label is only updated for a known,
			// non-text MIME type; otherwise it keeps its previous text.
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			String fullPath = prefs.getString("downloadMainFolder", DefaultPrefs.downloadMainFolder);

			if (category.equalsIgnoreCase("audio")) {
				fullPath += "/Music/";
			} else if (category.equalsIgnoreCase("video")) {
				fullPath += "/Video/";
			} else if (category.equalsIgnoreCase("image")) {
				fullPath += "/Image/";
			} else if (fileExt(url) != null
					&& fileExt(url).equalsIgnoreCase(".apk")) {
				fullPath += "/Apk/";
			} else if (fileExt(url) != null
					&& fileExt(url).equalsIgnoreCase(".zip")) {
				fullPath += "/Other/";
			} else {
				fullPath += "/Other/";
			}

			TextView folderText = (TextView) findViewById(R.id.downloadDialogFolderPathText);
			folderText.setText(fullPath);

		}
	}
	
	/**
	 * Request code 123 is the only one checked in onActivityResult. Changing it here requires the
	 * same change there.
	 */
	private void startFolderPickIntent() {
		Intent folderPickDialogIntent = new Intent(this, FolderPickDialog.class);
		startActivityForResult(folderPickDialogIntent, 123);
	}
	
	/**
	 * After the folder picker closes, whatever its result code, the labels are refreshed from
	 * preferences before the base class handles the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		if (requestCode == 123) {
			refreshInterfaceElements();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}

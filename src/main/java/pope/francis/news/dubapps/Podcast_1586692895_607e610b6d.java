/*
 * Shows one podcast playlist in a RecyclerView, plays it through a bound AudioService and caches
 * episodes through a bound AudioCacheService. The playlist is either built here from resource
 * arrays or, when expandable, loaded or expanded by the playlist manager service and announced
 * through local broadcasts. onStart binds both services and registers four receivers; onStop saves
 * the playlist and the cache, then unbinds and unregisters. Per-track context menus play,
 * download, rewind, delete, share, look up track info, or set a track as a sound after a
 * write-settings then storage permission chain. A background CacheRefreshTask reconciles cache
 * states with the files on disk and with the playing track.
 */
package pope.francis.news.dubapps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter is constructed with this activity in its three listener positions, so episode
 * opening and context-menu building requested by the list come back to openEpisode and
 * populateContextMenu here; button clicks arrive through onClick.
 */
public class Podcast_1586692895_607e610b6d extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ItemMenuListener {

	//==============================================================================================
	// Constants
	//==============================================================================================

	private static final String STATE_KEY_CURRENT_LIST_INDEX = "listIndex";
	/**
	 * Keys in this activity's private preferences, written by savePlaybackState;
	 * restoreScrollPosition reads back the list index and uses row 0 when none was saved.
	 */
	private static final String STATE_KEY_PLAYER_STATE        = "playerState";
	private static final String STATE_KEY_CURRENT_TRACK_INDEX = "currentTrack";
	
	/**
	 * Ids of the activity's managed dialogs. Showing DIALOG_LOADING_TRACK_INFO makes
	 * onPrepareDialog start the track-info lookup, and a successful lookup removes that dialog and
	 * shows DIALOG_TRACK_INFO with the results.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;

	//==============================================================================================
	// Fields
	//==============================================================================================

	protected RecyclerView recyclerView;
	/**
	 * Kept so that savePlaybackState can read the first fully visible row and
	 * restoreScrollPosition can scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreate builds it or the playlist manager supplies one. onServiceConnected may
	 * swap it for the service's own instance when both describe the same playlist, so the list
	 * shows the service's current index and state.
	 */
	private Playlist playlist;

	/**
	 * Asks for track 0 to be played at the first point where both a playlist and the audio service
	 * exist; onCreate sets it false, and both onServiceConnected and refreshAdapter reset it once
	 * they have acted on it.
	 */
	private boolean autoPlayFirst;

	/**
	 * The refresh action item, captured in onCreateOptionsMenu only while refreshNeeded is set. It
	 * is null before the menu exists and after the item was removed, which is why
	 * startRefreshAnimation may have to defer.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Live service instances taken from the binders in the connection callbacks; onStop clears
	 * audioCacheService and onDestroy clears audioService, so most uses test them for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	/**
	 * True from onServiceConnected until disconnection or the unbinding in onStop; playTrack reads
	 * serviceBound so it does not bind a second time.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	/**
	 * Record that bindService was issued, so onStart binds at most once per start and onStop calls
	 * unbindService only for connections that were actually requested. playTrack also sets
	 * audioBindRequested when it binds.
	 */
	private boolean audioBindRequested = false;
	private boolean cacheBindRequested = false;
	
	/**
	 * Views found lazily on first use; onStop drops trackTitleView and seekBar so they are looked
	 * up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	/**
	 * Flipped by the blinker runnable on every run, so the current-time view alternates between
	 * visible and invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * The last text shown in the track title view, kept so onSaveInstanceState can store it and
	 * onCreate can show it again after recreation.
	 */
	private String statusText;
	/**
	 * Created with the activity on the main thread, so posting to it moves dialog removal and view
	 * updates from the lookup callbacks onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * shareMenuEnabled gates the share entry in the per-track context menu and its handling;
	 * shareMenuVisible decides in onCreateOptionsMenu whether the toolbar share action is kept or
	 * removed.
	 */
	private boolean shareMenuEnabled = false;
	private boolean shareMenuVisible = false;

	/**
	 * progressStartPending remembers a refresh animation requested before the menu item existed
	 * and survives recreation in the saved state; refreshNeeded, taken from whether the playlist
	 * is expandable, decides whether the refresh item stays in the menu.
	 */
	private boolean progressStartPending;
	private boolean refreshNeeded;

	//==============================================================================================
	// Broadcast receiver fields
	//==============================================================================================
	
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and set back to null in onStop, so one start registers exactly one instance of
	 * each.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Fetched in onCreate because onStart registers all four receivers with it.
	 */
	private LocalBroadcastManager localBroadcast;

	//==============================================================================================
	// Play style
	//==============================================================================================

	private PlayerType streamMode = PlayerType.STREAM;

	//==============================================================================================
	// Expandable playlist management
	//==============================================================================================

	private boolean playlistExpandable;
	
	//==============================================================================================
	// Service connections
	//==============================================================================================

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the service instance; a null
			// result from get() is allowed for by the check below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Three cases: the service holds a non-empty playlist matching this one, so the
			// activity adopts the service's instance and gives it to the adapter; the service
			// holds nothing or an empty list, so it receives this playlist; or it holds a
			// different non-empty playlist, which is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				// Restarts the cache refresh now that the playing item can be known. The old task
				// is cancelled first so its loop stops at the next isCancelled check and its
				// onPostExecute redraw does not run.
				if (cacheTask != null) {
					cacheTask.cancel(true);
				}
				cacheTask = new CacheRefreshTask();
				cacheTask.execute();
				// A track index from the launching intent's AutoPlayTrack extra wins over
				// autoPlayFirst, and both are cleared afterwards so a later reconnection does not
				// start playback again. refreshAdapter consumes the same fields, so whichever of
				// the two first runs with both a playlist and a service acts on them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Rebuilds the options menu, because onPrepareOptionsMenu shows goto_current_track
			// only once the service is known to play this playlist.
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService is left holding the last instance.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is started as well as bound in onStart; once it connects, its
			// cache data is selected here and the adapter is given it as its cache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects the shared audio_cache.dat and then preloads this playlist's own cache file;
			// a LOADED broadcast for either name makes AudioCacheServiceReceiver rerun the cache
			// refresh.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1586692895_607e610b6d_cache.dat");
			
			// When the audio service is already playing this playlist, playback is told to use the
			// cache now that one is available.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setUseCache(true);
				}
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			
			// Same cancel-then-restart as in the audio connection, so only the newest task's
			// result redraws the list.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheRefreshTask();
			cacheTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The adapter stops using the cache; audioCacheService keeps its old reference until
			// onStop clears it.
			cacheBound = false;
			adapterSource = null;
			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Callers pass distinct request codes: PendingIntent matching ignores extras, so two play
	 * intents with the same request code and flags 0 would resolve to one shared PendingIntent
	 * carrying the first track's extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist newPlaylist, int trackIndex, String displayTitle, int requestCode) {
		Intent intent = createPlayIntent(context, newPlaylist, trackIndex, displayTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
	
	/**
	 * Builds the service PLAY action with the track index, player type, the playlist id when a
	 * playlist is given, the manager's action prefix and an optional title. It also nests a
	 * PendingIntent that starts the playlist manager's load of the saved JSON file, so the
	 * receiver of this intent can request that load.
	 */
	private static Intent createPlayIntent(Context context, Playlist newPlaylist, int trackIndex, String displayTitle) {
		Intent intent = new Intent(context, AudioService.class);
		intent.setAction("pope.francis.news.dubapps.audio.action.PLAY");
		intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
		if (newPlaylist != null) {
			intent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_ID", newPlaylist.id);
		}
		intent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586692895_607e610b6d_PlaylistManager.getActionPrefix());
		// Null or empty titles are omitted, so the extra is present only with real text.
		if (displayTitle != null && !displayTitle.isEmpty()) {
			intent.putExtra("pope.francis.news.dubapps.extra.TITLE", displayTitle);
		}
		// The nested load intent gets its own fresh request code so it does not match any other
		// pending load intent.
		Intent playlistIntent = Podcast_1586692895_607e610b6d_PlaylistManager.createLoadIntent(context, "Podcast_1586692895_607e610b6d_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
		intent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}
	
	/**
	 * Builds share text: the title, then in parentheses whichever of artist, album and publication
	 * date are present, then the URL, all passed through the listening_to format. For example
	 * title "Ep 1", artist "A", no album and a pubDate give "Ep 1 (A, <formatted date>) <url>";
	 * with no title only the URL is used, and a null item yields the format applied to an empty
	 * string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				description = itemTitle;
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.pubDate;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				// The parentheses open only when at least one detail exists, so a bare title gets
				// no empty "()".
				if (hasArtist || hasAlbum || hasYear) {
					description +=  " (";
					if (hasArtist) {
						description += itemArtist;
						if (hasAlbum) {
							description += ", " + itemAlbum;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// date through DateUtils; the same formatting appears in all three
							// branches.
							Date date = DateParser.parse(itemYear);
							description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						description += itemAlbum;
						if (hasYear) {
							Date date = DateParser.parse(itemYear);
							description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						// Reached only when artist and album are both absent, so the date alone
						// fills the parentheses without a leading comma.
						Date date = DateParser.parse(itemYear);
						description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					description += ")";
				}
				if (description.length() > 0) {
					description += " ";
				}
				// The URL follows the details after one space; the description is non-empty at
				// this point because the title was.
				description += item.url;
			} else {
				String filename = item.url;
				// Untitled items fall back to the URL alone when it is non-empty.
				if (filename != null && filename.length() > 0) {
					description = item.url;
				}
			}
		}
		// Every path, including a null item, ends in this format call.
		description = getString(R.string.listening_to, description);
		return description;
	}
	
	//==============================================================================================
	// Context menu fields
	//==============================================================================================
	
	private boolean ringtoneMenuEnabled = false;
	/**
	 * Gate the three set-as-sound context groups; onContextItemSelected ignores a group whose flag
	 * is false.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;

	//==============================================================================================
	// Ringtone, notification and alarm sound settings
	//==============================================================================================
	
	private int permissionRequestCode = -1;
	/**
	 * Hold the pending sound request while permission dialogs and the system settings screen are
	 * up, since the later callbacks carry no track index of their own; -1 in both means nothing is
	 * pending.
	 */
	private int permissionTrackIndex = -1;
	
	/**
	 * Serve both as permission request codes and as the selectors in requestStorageForSound and
	 * onRequestPermissionsResult that pick the RingtoneManager type.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE    = 1;
	private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
	private static final int SET_ALARM_REQUEST_CODE       = 3;
	
	/**
	 * Second step of the set-as-sound chain, after write-settings access. With
	 * WRITE_EXTERNAL_STORAGE already granted it calls setAsSound at once and clears the pending
	 * request; otherwise it asks for the permission, through a rationale dialog first when the
	 * platform advises one, and onRequestPermissionsResult finishes the work.
	 */
	private void requestStorageForSound(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field, which holds the same requestCode that was
								// passed in above.
								ActivityCompat.requestPermissions(Podcast_1586692895_607e610b6d.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining, or any other button, drops the pending request so a
								// later grant cannot act on stale values.
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
				// Cancelling the dialog has the same effect as declining.
				DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), l, cl);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Only the three known codes map to a sound type; any other value does nothing but
			// still clears the pending state.
			switch (requestCode) {
				case SET_RINGTONE_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}
	
	/**
	 * Kept apart from the permission codes 1 to 3 so onActivityResult can recognise the return
	 * from the write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS_REQUEST_CODE = 50;
	
	/**
	 * Devices below API 23 need no runtime grant to write system settings, so the check applies
	 * only from API 23 on.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * First step of the set-as-sound chain when writing settings is not allowed: stores the
	 * request, explains the need in a dialog and, on OK, opens the system write-settings screen
	 * for this package, whose result arrives in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI targets this app's own entry on the write-settings
						// screen.
						intent.setData(Uri.parse("package:pope.francis.news.dubapps"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showPermissionRationale(getString(R.string.write_settings_permission_request), l, cl);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen the chain resumes with the storage step only
		// when access is now granted and a request is still pending; otherwise the pending request
		// is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestStorageForSound(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex  = -1;
			}
		}
		// Every result, including this one, is passed to the superclass as well.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a cancelled
	 * dialog goes to the cancel listener instead.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, l)
				.setNegativeButton(android.R.string.cancel, l)
				.setOnCancelListener(cl)
				.create()
				.show();
	}
	
	/**
	 * pendingItem is the item whose info is being fetched and is saved across recreation under
	 * GettingTrackInfo; trackInfoTask is the running lookup, cancelled when the loading dialog is
	 * cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	
	/**
	 * Success path of a track-info lookup: clears the lookup state, then on the main thread
	 * removes the loading dialog, fills the fields that onPrepareDialog reads and shows
	 * DIALOG_TRACK_INFO.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_LOADING_TRACK_INFO);
				String status = "";
				// StreamInfo.empty() is compared by identity; the branch in onPrepareDialog that
				// skips a lookup passes exactly that instance, so only the item title is shown.
				if (streamInfo != null && streamInfo != StreamInfo.empty()) {
					String newLine = System.getProperty("line.separator");
					if (streamInfo.getCurrentSong().length() > 0) {
						// With a current song, the title becomes the item title, an empty line,
						// then the song text.
						trackTitle = item.title + newLine + newLine + streamInfo.getCurrentSong();
					} else {
						trackTitle = item.title;
					}
					int statusTextId = R.string.metadata_status_offline;
					// A non-zero serverStatus counts as online.
					if (streamInfo.serverStatus != 0) {
						statusTextId = R.string.metadata_status_online;
					}
					// Five lines joined with the platform line separator: online or offline,
					// current and unique listeners, peak listeners, maximum listeners and bitrate.
					status = getString(statusTextId) + newLine
							+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
				} else {
					trackTitle = item.title;
				}
				// Artist, album and year are emptied so onPrepareDialog hides those rows; the
				// stream status text stays empty when no stream info came back.
				trackShoutcast = status;
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				
				// A fresh dialog starts at the top; only a recreated one restores the saved scroll
				// offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				
				// The event label depends on whether the item URL differs from lastBadHtml.
				Analytics.trackEvent("Podcast",
						"Show Track Info",
						differsFromLastBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}

	/**
	 * True only for a non-null URL unequal to lastBadHtml; while lastBadHtml is null, any non-null
	 * URL differs.
	 */
	private boolean differsFromLastBadHtml(String itemUri) {
		return itemUri != null && !itemUri.equals(lastBadHtml);
	}

	/**
	 * The text is kept in statusText even when the title view is missing, so it still survives
	 * recreation.
	 */
	private void showStatusText(String text) {
		statusText = text;
		// Looked up lazily because playTrack and onStop set the field back to null.
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Carries the service's current track and player state over to a newly loaded playlist
	// and hands that playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service's playlist passes sameAs against the activity's current one, the
				// index search is skipped and only the state below is copied; if it fails both
				// sameAs and isSamePlaylist, the service is playing another list and nothing is
				// changed.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's own index only while it points, in the new list, at the
					// item the service is playing. If not, find that item in the new list, first
					// by item and then by URI. For example, a refreshed feed that gained two
					// episodes at the top moves the playing episode from index 0 to index 2.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range, as when the playing item is gone from
					// the new list, leaves the new playlist's own current index in place.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copied so the context menu, which reads playlist.state, matches the service.
				newPlaylist.state = audioService.getState();
			}
			// When the service has no playlist at all, the new one is handed over without any
			// index or state carry-over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at the index, not a live
	 * stream, and for ringtones a phone radio; each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back
	 * through the RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						// On devices reporting no phone type only the ringtone is refused;
						// notification and alarm sounds go ahead.
						if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other type throws, and
	 * setAsSound, its only caller here, passes one of the three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	//==============================================================================================
	// Playlist management
	//==============================================================================================
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager to load the saved JSON playlist with the given age limit. The
		// answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
		// expand the playlist instead. onCreate passes one day, or 0 when track info is shown or
		// pending.
		Intent intent = new Intent(this,
				Podcast_1586692895_607e610b6d_PlaylistManager.class);
		intent.setAction("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.action.LOAD");
		intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586692895_607e610b6d_playlist.json");
		intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void expandPlaylist() {
		Intent intent = new Intent(getApplicationContext(),
				Podcast_1586692895_607e610b6d_PlaylistManager.class);
		intent.setAction("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.action.EXPAND");
		// The configuration reaches the manager through setCurrentPlaylist rather than through the
		// intent, so it is stored before the service is started.
		Playlist.Builder configBuilder = new Playlist.Builder(this);
		// folder containing audio files
		configBuilder.folder = "Podcast_1586692895_607e610b6d/podcast_playlist_6";
		configBuilder.expandMode = Playlist.ExpandMode.MANUAL;
		configBuilder.playOrder = getPlayOrder();
		configBuilder.repeatMode = Playlist.RepeatMode.OFF;
		// the playlist uses a custom Episode activity
		configBuilder.episodeClassName = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d_Episode";
		Podcast_1586692895_607e610b6d_PlaylistManager.setCurrentPlaylist(configBuilder.build());
		
		// The manager expands from these four parallel resource arrays of files, titles,
		// descriptions and types and, with SAVE_AFTER_EXPANDING, writes the result to the JSON
		// file.
		intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILES_RES_ID",        R.array.Podcast_1586692895_607e610b6d_track_files);
		intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.TITLES_RES_ID",       R.array.Podcast_1586692895_607e610b6d_track_titles);
		intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586692895_607e610b6d_track_descriptions);
		intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Podcast_1586692895_607e610b6d_track_types);
		intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586692895_607e610b6d_playlist.json");
		intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		// The animation stops when the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status, or in onStop.
		startRefreshAnimation();
	}
	
	/**
	 * When the default is null, falls back to the current playlist's order, then the service's,
	 * then SEQUENTIAL, taking the first source that exists.
	 */
	private Playlist.PlayOrder getPlayOrder() {
		Playlist.PlayOrder order = getPlayOrderDefault();
		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Returns at once without a RecyclerView. Otherwise it creates the adapter on first use with
	 * the playlist, the cache service (possibly null) and the row layout, and on later calls only
	 * swaps in the playlist and cache. It then restores the scroll position and, with both a
	 * playlist and the service present, handles a pending auto-play.
	 */
	private void refreshAdapter() {
		
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586692895_607e610b6d));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: playback starts when the service is stopped, or paused
				// on a different playlist. A service that is playing, or paused on this playlist,
				// is not interrupted.
				if (audioService.isStopped() ||
					audioService.isPaused() && !playingPlaylist) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed whether or not it was played.
				autoPlayTrack = -1;
			} else {
				if (autoPlayFirst) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						audioService.isPaused() && !playingPlaylist) {
						playTrack(0);
					}
				} else {
					// With nothing pending it returns before the reset, as autoPlayFirst is
					// already false.
					return;
				}
			}
			autoPlayFirst = false;
		}
	}
	
	private void restoreScrollPosition() {
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int listIndex = state.getInt(STATE_KEY_CURRENT_LIST_INDEX, 0);
			// restore list position
			if (layoutManager != null) {
				// Row index saved by savePlaybackState, 0 when none was stored.
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent(this,
				Podcast_1586692895_607e610b6d_PlaylistManager.class);
		intent.setAction("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.action.SAVE");
		intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586692895_607e610b6d_playlist.json");
		// Hands the in-memory playlist to the manager before the SAVE request, whose intent
		// carries only the filename; the PLAYLIST_SAVED reply needs no action here.
		Podcast_1586692895_607e610b6d_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Runs in onPause and before a manual refresh, so the list can return to the same row
	 * afterwards.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// determine the position of the first completely visible item in the list:
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0; // no view is completely visible, so use first position instead
			}
			
			// save this position
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor stateEditor = state.edit();
				if (stateEditor != null) {
					// commit writes synchronously, so the values are stored before this method
					// returns.
					stateEditor.putInt(STATE_KEY_CURRENT_LIST_INDEX, visibleIndex);
					if (playlist != null) {
						// Player state and track index are stored only when a playlist exists.
						stateEditor.putString(STATE_KEY_PLAYER_STATE, playlist.state.name());
						stateEditor.putInt(STATE_KEY_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					stateEditor.commit();
				}
			}
		}
	}

	/**
	 * Marks the track current; then, if the adapter has an item there and the service is present,
	 * gives the service this playlist with cache use on and starts its play action. A saved cache
	 * position goes along as SEEK_TO, so progress 90000 resumes 90 seconds in; a negative value
	 * sends no seek extra.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item comes from the adapter, so without an adapter nothing plays even though the
		// current index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// resume from the saved position, if there is one
				int position = audioCacheService.getProgress(item.url);
				if (position >= 0) {
					playIntent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", position);
				}
			}
			startService(playIntent);
			// Dropped so showStatusText looks the view up again.
			trackTitleView = null;
			// When unbound, binds with the same play intent so the connection callback fills in
			// audioService.
			if (!serviceBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	private boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}
	
	/**
	 * True only with a bound cache service, a non-empty name, and a file that exists at the path
	 * the cache service maps that name to.
	 */
	private boolean isCachedFile(String filePath) {
		return audioCacheService != null &&
				filePath != null &&
				filePath.length() > 0 &&
				(new File(audioCacheService.getFilePath(filePath))).exists();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being available; only PHONE_TYPE_NONE
		// reports none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view at once when the item exists; otherwise
	 * progressStartPending makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		// if we're already ready to refresh, start the progress animation
		boolean needDelayedStart = true;
		if (refreshItem != null) {
			needDelayedStart = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		// otherwise, delay it until the options menu is created
		progressStartPending = needDelayedStart;
	}
	
	/**
	 * Also clears any deferred start so a later menu rebuild does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	//==============================================================================================
	// Button event handlers
	//==============================================================================================
	@Override
	public void onClick(View target) {
		// Play gives the service this playlist and plays its current index, or 0 without a
		// playlist; pause and stop forward the service's actions; prev and next are handled below;
		// the repeat indicator cycles the mode.
		if (target != null) {
			final int resId = target.getId();
			if (resId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					Analytics.trackEvent("Podcast", "Play", "Podcast_1586692895_607e610b6d");
				}
				
			} else if (resId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				
			} else if (resId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
			} else if (resId == R.id.prev) {
				// When the service plays this playlist it steps tracks itself; otherwise only the
				// list's current index moves and the rows are redrawn, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (resId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (resId == R.id.indicator_shuffle) {
				
			} else if (resId == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's mode, or
				// from the value getRepeatModeDefault returns while there is no playlist.
				switch (playlist != null ? playlist.repeatMode : getRepeatModeDefault()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	private Playlist.PlayOrder getPlayOrderDefault() {
		return Playlist.PlayOrder.SEQUENTIAL;
	}
	
	private Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
	 * shared preferences file and, with a non-empty message, shows it in one reused Toast, so
	 * quick repeated taps replace the text instead of queuing toasts. The options-menu path passes
	 * null and shows nothing.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("pope.francis.news.dubapps.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	@Override
	public void openEpisode(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0) {
			return;
		}
		final Intent intent = new Intent(this, Podcast_1586692895_607e610b6d_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		// The Episode screen receives the playlist through the manager's current playlist and the
		// index through the TRACK_INDEX extra; CLEAR_TOP removes activities above an existing
		// Episode instance.
		Podcast_1586692895_607e610b6d_PlaylistManager.setCurrentPlaylist(playlist);
		// The intent is wrapped in a NavigationAction and run through AdManager.runAction rather
		// than started directly.
		AdManager.runAction(this, new NavigationAction(this, intent));
	}

	//==============================================================================================
	// Context menu support methods
	//==============================================================================================
	// Menu group ids; each menu item's id carries the track index.
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_DELETE = 19;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_TRACK_INFO_GROUP = 6;
	/**
	 * Groups 1 to 3 share values with the sound request codes but are used separately: these
	 * select the menu action, while the request codes travel through the permission flow.
	 */
	private static final int SET_RINGTONE_GROUP = 1;
	private static final int SET_NOTIFICATION_GROUP = 2;
	private static final int SET_ALARM_GROUP = 3;

	@Override
	public void populateContextMenu(ContextMenu menu, int itemId) {
        // Any entry needs a valid index. Without a bound cache service only the share entry can
        // appear. Remote, non-live items not yet cached get download and stream options; every
        // other item gets play, pause, stop, rewind and delete choices based on playback state.
        if (playlist != null && playlist.isValidIndex(itemId)) {
        	AudioItem item = playlist.getItem(itemId);
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (audioCacheService != null) {
        		// A remote episode not in the cache is cacheable; a local, live or already cached
        		// item is not.
        		boolean isCacheable = (item != null &&
        				  item.isRemote() &&
        				  !item.type.isLiveStream() &&
        				  !audioCacheService.isInCache(item.url));
        		
        		boolean foundPlayingItem = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback controls appear only for the row that is the current track of the
				// playlist the service holds.
				boolean showControls = foundPlayingItem && playlist.isCurrentIndex(itemId);
				
        		if (isCacheable) {
        			
        			// downloadsEnabled is a static switch; without it a cacheable item is offered
        			// only cancel, stream and the playback controls.
        			if (downloadsEnabled) {
	        			boolean showDownloadOptions = canDownloadItem(item.url);
	        			
	        			if (showDownloadOptions) {
		        			// Download-and-play is left out while the item is streaming; a plain
		        			// download is still offered.
		        			if (audioCacheService.getStatus(item.url) != CacheItem.Status.STREAMING) {
		        				menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, itemId, 0, R.string.audio_context_menu_download_and_play);
		        			}
		        			menu.add(MENU_ITEM_DOWNLOAD, itemId, 0, R.string.audio_context_menu_download);
	        			}
        			}
        			
        			// Cancel appears only while the item is actively downloading, not while it is
        			// queued.
        			boolean showCancelOption = (audioCacheService.getStatus(item.url) == CacheItem.Status.DOWNLOADING);
        			if (showCancelOption) {
        				menu.add(MENU_ITEM_CANCEL_DOWNLOAD, itemId, 0, R.string.audio_context_menu_cancel_download);
        			}

        			boolean showStreamOption = canStreamItem(item.url);
        			if (showStreamOption) {
        				menu.add(MENU_ITEM_STREAM, itemId, 0, R.string.audio_context_menu_stream);
        			}
        			
        			if (showControls && audioService.isPlaying()) {
        				menu.add(MENU_ITEM_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
        			}
        			
        			// Stop and rewind belong to the playing or paused current row; any other row
        			// offers rewind when the cache holds a saved position above zero.
        			if (showControls && (audioService.isPlaying() || audioService.isPaused())) {
        				menu.add(MENU_ITEM_STOP, itemId, 0, R.string.audio_context_menu_stop);
        				if (audioService.getPosition() > 0) {
        					menu.add(MENU_ITEM_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
        				}
        			} else if (audioCacheService.getProgress(item.url) > 0) {
        				menu.add(MENU_ITEM_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
        			}
        			
        		} else {

        			boolean playingCurrentItem = foundPlayingItem &&
        					playlist.isCurrentIndex(itemId);
        			AudioService.PlaybackState state = playlist.state;
        			// Play is offered unless this row is the current track and the playlist state
        			// is Playing; that state is the one syncServicePlaylist copied from the
        			// service.
        			if (!playingCurrentItem || state != AudioService.PlaybackState.Playing) {
        				menu.add(MENU_ITEM_PLAY, itemId, 0, R.string.audio_context_menu_play);
        			}
        			if (playingCurrentItem) {
        				// Pause is also offered while Preparing, and stop in every state but
        				// Stopped.
        				if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
        					menu.add(MENU_ITEM_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
        				}
        				if (state != AudioService.PlaybackState.Stopped) {
        					menu.add(MENU_ITEM_STOP, itemId, 0, R.string.audio_context_menu_stop);
        				}
        				if (audioService.getPosition() > 0) {
        					menu.add(MENU_ITEM_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
        				}
        			} else if (audioCacheService.getProgress(item.url) > 0) {
        				menu.add(MENU_ITEM_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
        			}

        			// Delete is shown for any item that has a cached copy.
        			if (item != null && audioCacheService.isInCache(item.url)) {
        				menu.add(MENU_ITEM_DELETE, itemId, 0, R.string.audio_context_menu_delete);
        			}
        		}
        	}
        	
    		// Share does not depend on the cache service.
    		if (shareMenuEnabled) {
        		menu.add(MENU_ITEM_SHARE, itemId, 0, R.string.audio_context_menu_share);
    		}
    		
		}
	}

	/**
	 * The status is read once into the local inside the condition; && short-circuiting guarantees
	 * that assignment runs before the later comparisons. NONE or STREAMING allow a download;
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
	 */
	private boolean canDownloadItem(String filename) {
		CacheItem.Status status;
		return (audioCacheService != null &&
				(status = audioCacheService.getStatus(filename)) != CacheItem.Status.QUEUED &&
				 status != CacheItem.Status.DOWNLOADING &&
				 status != CacheItem.Status.DOWNLOADED &&
				 status != CacheItem.Status.PLAYING);
	}

	/**
	 * Same pattern as canDownloadItem with STREAMING in place of QUEUED: a queued item may still
	 * be streamed, an item already streaming may not.
	 */
	private boolean canStreamItem(String filename) {
		CacheItem.Status status;
		return (audioCacheService != null &&
				(status = audioCacheService.getStatus(filename)) != CacheItem.Status.STREAMING &&
				 status != CacheItem.Status.DOWNLOADING &&
				 status != CacheItem.Status.DOWNLOADED &&
				 status != CacheItem.Status.PLAYING);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Entries are added with the track index as item id and the action as group id, so the
		// group selects the case and the id the track; -1 leaves the item to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		boolean propagate = false;
		
		switch (item.getGroupId()) {

			// Cancelling goes only through the bound cache service; without it nothing happens.
			case MENU_ITEM_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Uses the bound cache service when available, otherwise starts AudioCacheService with
			// a DOWNLOAD intent, so a download can begin before the cache connection arrives;
			// AUTOPLAY false means download only.
			case MENU_ITEM_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false);
						} else {
							Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", audioItem.url);
							intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// The cache service receives a PendingIntent that plays the track after the download,
			// through startDownload or, when unbound, the AUTOPLAY_INTENT extra. A fresh request
			// code keeps each such PendingIntent separate.
			case MENU_ITEM_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int rc = RequestCodes.next();
						PendingIntent pi = createPlayPendingIntent(this, playlist, itemId, audioItem.title, rc);
						if (pi != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, true, pi);
							} else {
								Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", audioItem.url);
								intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", true);
								intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							Analytics.trackEvent("Podcast", "Play", "Podcast_1586692895_607e610b6d");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
						
			// Stream and play take the same path through playTrack with cache use enabled.
			case MENU_ITEM_STREAM:
			case MENU_ITEM_PLAY:
				playTrack(itemId);
				Analytics.trackEvent("Podcast", "Play", "Podcast_1586692895_607e610b6d");
				break;
						
			case MENU_ITEM_PAUSE:
				// Pause and stop act only when the selected row is the current track of the
				// playlist the service holds; for other rows they do nothing.
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isSelected = playingPlaylist && playlist.isCurrentIndex(itemId);
					if (isSelected) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case MENU_ITEM_STOP:
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isSelected = playingPlaylist && playlist.isCurrentIndex(itemId);
					if (isSelected) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// For the current row the service seeks to 0 and the saved progress is reset; for any
			// other row only the saved progress is set to 0, which playTrack later sends as
			// SEEK_TO 0. With no cache service and another row nothing changes and the list is not
			// redrawn.
			case MENU_ITEM_REWIND:
				boolean changed = false;
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isSelected = playingPlaylist && playlist.isCurrentIndex(itemId);
					if (isSelected) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletion goes through the bound cache service or a DELETE intent; the resulting
			// DELETED broadcast shows a toast when the URI belongs to this playlist.
			case MENU_ITEM_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.url);
						} else {
							Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
				
		    case MENU_ITEM_SHARE:
		    	if (shareMenuEnabled) {
			    	String text = "";
			    	if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(itemId);
			    		if (audioItem != null) {
			    			text = describeItem(audioItem);
			    			// If the formatted description comes out empty, the app name is used
			    			// in its place.
			    			if (text.length() == 0) {
			    				String appName = ActivityUtils.getAppName(this, themeColor);
			    				text = getString(R.string.listening_to, appName);
			    			}
				    		Intent intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, text);
				    		startActivity(intent);
			    		} else {
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    		}
			    	} else {
			    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    	}
		    	}
		    	break;

			// Each sound group needs write-settings access first and storage permission second;
			// the track index rides along in permissionTrackIndex through both steps.
			case SET_RINGTONE_GROUP:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForSound(SET_RINGTONE_REQUEST_CODE, itemId);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, itemId);
					}
		    	}
				break;
					
			case SET_NOTIFICATION_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForSound(SET_NOTIFICATION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, itemId);
					}
		    	}
				break;
					
			case SET_ALARM_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForSound(SET_ALARM_REQUEST_CODE, itemId);
					} else {
						requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, itemId);
					}
		    	}
				break;
					
			case MENU_TRACK_INFO_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingItem = audioItem;
						// onPrepareDialog for the loading dialog starts the lookup for
						// pendingItem, so the item must be set before showDialog.
						showDialog(DIALOG_LOADING_TRACK_INFO);
					}
				}
				break;
					
			default:
				propagate = true;
				break;
		}
		// Handled groups report true; unknown groups go to the superclass.
		return propagate ? super.onContextItemSelected(item) : true;
	}

	//==============================================================================================
	// AndromoActivity overrides
	//==============================================================================================
	int themeColor = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586692895_607e610b6d_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means no swatch color, so the previous toolbar color stays.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so one helper is shared by all instances of this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Needed before onStart registers the receivers.
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1586692895_607e610b6d_activity_title);
		
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 marks the color as not yet read, so the theme color is looked up once per instance.
        if (themeColor == -1) {
        	themeColor = ActivityUtils.getThemeColor(this);
        }

		// Set when a lookup was pending before recreation; it makes the playlist load below pass
		// an age limit of 0.
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			// Restores the track-info dialog contents and the refresh flags saved by
			// onSaveInstanceState under the same keys.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needTrackInfo = true;
			}
			trackTitle       = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum       = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist      = savedInstanceState.getString("TrackInfoArtist");
			trackYear        = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt   ("TrackInfoScrollY", 0);
			statusText       = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded  = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent asks for no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;
		
		// With the manager idle, an expandable playlist is loaded asynchronously from its saved
		// file, while a fixed one is built here from the resource arrays and shown at once. With
		// the manager busy, the manager's current playlist is shown now and the broadcast is
		// awaited, restarting the refresh animation if an expansion is underway.
		if (!Podcast_1586692895_607e610b6d_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586692895_607e610b6d_track_types, R.array.Podcast_1586692895_607e610b6d_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || needTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Same configuration as expandPlaylist, but filled from the resource arrays
				// directly.
				Playlist.Builder configBuilder = new Playlist.Builder(this);
				configBuilder.folder = "Podcast_1586692895_607e610b6d/podcast_playlist_6";
				configBuilder = configBuilder.fromResources(this, R.array.Podcast_1586692895_607e610b6d_track_files, R.array.Podcast_1586692895_607e610b6d_track_titles, R.array.Podcast_1586692895_607e610b6d_track_descriptions, R.array.Podcast_1586692895_607e610b6d_track_types);
				configBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				configBuilder.playOrder = getPlayOrder();
				configBuilder.repeatMode = Playlist.RepeatMode.OFF;
				configBuilder.episodeClassName = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d_Episode";
				playlist = configBuilder.build();
				refreshAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the saved flags stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586692895_607e610b6d_track_types, R.array.Podcast_1586692895_607e610b6d_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast_1586692895_607e610b6d_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
			// May be null until the manager reports a playlist.
			playlist = Podcast_1586692895_607e610b6d_PlaylistManager.getCurrentPlaylist();
			refreshAdapter();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, after resetting the ad manager, an EXPANDED manager status
		// triggers a new expansion and SAVED a reload with the one-day limit; other statuses
		// change nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Podcast_1586692895_607e610b6d_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the player type from preferences each time the activity starts.
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// The audio service is only bound here, while the cache service below is both started and
		// bound; a started service keeps running after onStop unbinds it.
		if (!serviceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent i = new Intent("pope.francis.news.dubapps.audio.action.START", null, this, AudioService.class);
			i.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		startService(intent);
    		bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1586692895_607e610b6d_cache.dat");
			}
		}
		
		// Registers for the cache events this activity reacts to; the same null-check pattern
		// repeats for the other three receivers.
		if (audioCacheReceiver == null) {
	        IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DELETED");
	        filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.LOADED");
	        filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED");
	        filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        localBroadcast.registerReceiver(audioCacheReceiver, filter);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.broadcast.STATE_CHANGED");
			filter.addAction("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("pope.francis.news.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("pope.francis.news.dubapps.broadcast.TRACK_CHANGED");
		    filter.addAction("pope.francis.news.dubapps.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
			localBroadcast.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("pope.francis.news.dubapps.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        localBroadcast.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        localBroadcast.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE:
				// Acts only when the first result is a grant; an empty result array, as after an
				// interrupted request, does nothing. The pending request is cleared afterwards in
				// every case.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves only when the manager is not already saving or expanding.
		if (playlistExpandable && !Podcast_1586692895_607e610b6d_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancels the refresh, which reads audioCacheService, before that field is cleared below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds only what onStart or playTrack bound.
		if (audioBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindRequested = false;
		}
		
		// The adapter lets go of the cache before the cache is saved and unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		// Saves the cache state while the service reference is still held.
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null) {
	        localBroadcast.unregisterReceiver(audioCacheReceiver);
	        audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
	        localBroadcast.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
	        localBroadcast.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
	        localBroadcast.unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
        }
        
        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Any running lookup is cancelled and the item and service references are dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * lastBadHtml is volatile; it is restored from saved state and compared by
	 * differsFromLastBadHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * showingTrackInfo is set when the info dialog is shown and cleared by OK or cancel; the
	 * fields below hold the dialog's contents so they survive recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog and read for the scroll offset and the row views.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// pendingItem is saved only when a lookup is pending.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is captured only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",       trackTitle);
		outState.putString("TrackInfoAlbum",       trackAlbum);
		outState.putString("TrackInfoArtist",      trackArtist);
		outState.putString("TrackInfoYear",        trackYear);
		outState.putString("TrackInfoShoutcast",   trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Managed dialogs are created once per id until removeDialog, while onPrepareDialog runs
		// on every showDialog; that is why the lookup starts in onPrepareDialog and the loading
		// dialog is removed rather than dismissed.
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
				
			case DIALOG_LOADING_TRACK_INFO:
				// Indeterminate progress while the lookup runs.
				dialog = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog) dialog;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Cancelling stops a running lookup and removes the dialog so the next
						// request creates it anew.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		String fileName;
		switch (id) {
			// Each optional field has a heading, a divider line and a text view, shown together
			// only when the value is non-empty and set to GONE otherwise.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// An empty title shows the track_has_no_title text instead.
						if (trackTitle != null && trackTitle.length() > 0) {
							text.setText(trackTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine   = trackInfoView.findViewById(R.id.artist_line);
					text              = trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumLine   = trackInfoView.findViewById(R.id.album_line);
					text             = trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearLine   = trackInfoView.findViewById(R.id.year_line);
					text             = trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine   = trackInfoView.findViewById(R.id.shoutcast_line);
					text                 = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine   = trackInfoView.findViewById(R.id.description_line);
					text                   = trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
				
			case DIALOG_LOADING_TRACK_INFO:
				// Chooses the lookup by item kind: live streams use LiveTrackInfoTask on the URL,
				// assets an AssetTrackInfoTask on the opened file, other items UrlTrackInfoTask.
				// Each success calls showTrackInfo; each failure removes the dialog and shows the
				// title as status text.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						// A live stream whose URL equals lastBadHtml skips the lookup and shows
						// the dialog with empty stream info.
						if (differsFromLastBadHtml(item.url)) {
							TrackInfoTask.OnTrackInfoListener listener = new TrackInfoTask.OnTrackInfoListener() {
								@Override
								public void onTrackInfo(boolean success, StreamInfo info, String detailMessage) {
									if (!success) {
										trackInfoTask = null;
										pendingItem = null;
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_LOADING_TRACK_INFO);
												showStatusText(item.title);
											}
										});
									} else {
										trackInfoTask = null;
										showTrackInfo(item, info);
									}
								}
							};
							LiveTrackInfoTask task = new LiveTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						TrackInfoTask.OnTrackInfoListener listener = new TrackInfoTask.OnTrackInfoListener() {
							@Override
							public void onTrackInfo(boolean success, StreamInfo info, String detailMessage) {
								if (!success) {
									trackInfoTask = null;
									pendingItem = null;
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_LOADING_TRACK_INFO);
											showStatusText(item.title);
										}
									});
								} else {
									trackInfoTask = null;
									showTrackInfo(item, info);
								}
							}
						};
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;
							try {
								fileName = item.url;
								String folder = playlist.folder;
								// The asset path includes the playlist folder when set: folder
								// "a/b" and URL "ep.mp3" give "a/b/ep.mp3".
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor fd = getAssets().openFd(fileName);
								task.execute(fd);
							} catch (IOException e) {
								// An asset that cannot be opened ends the same way as a failed
								// lookup.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_LOADING_TRACK_INFO);
										showStatusText(item.title);
									}
								});
							}
						} else {
							UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				} else {
					// With no pending item, the loading dialog is removed and an analytics event
					// records the error.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					});
					Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
				}
				break;
				
			default:
				break;
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		// The share action is removed unless shareMenuVisible is set, and the refresh action is
		// kept only while refreshNeeded is set.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is off, the share item is removed.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// The item exists now, so a start requested earlier runs here.
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        
		return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only while the service plays this playlist and it has a current track.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
			boolean showItem = false;
			if (playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (playingPlaylist && trackIndex != -1) {
					showItem = true;
				}
			}
			item.setVisible(showItem);
        }
		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean propagate = true;
		Intent intent = null;
		switch (item.getItemId()) {

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				propagate = false;
				break;
				
			case R.id.refresh:
				// Saves the scroll row before expanding, so the refreshed list can return to it.
				savePlaybackState();
				expandPlaylist();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586692895_607e610b6d");
				Analytics.trackEvent("Podcast", "Refresh", null);
				propagate = false;
				break;
				
			case R.id.share:
            {
				// When the service is active, the text is its now-playing text in the listening_to
				// format, unless that is the no_track placeholder, followed by the playing item's
				// URL; otherwise describeItem for the current track; with nothing found, the app
				// name. For example "Ep 2" with URL "u" gives the listening_to text for "Ep 2", a
				// space, then "u".
				String text = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
	        		}
    				AudioItem audioItem = audioService.getCurrentItem();
    				if (audioItem != null) {
    					if (text.length() > 0) {
    						text += ' ';
    					}
    					text += audioItem.url;
    				}
                } else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = describeItem(playlist.getCurrentItem());
					}
				}
			    if (text.length() == 0) {
			    	String appName = ActivityUtils.getAppName(this, themeColor);
			    	text = getString(R.string.listening_to, appName);
			    }
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
			    shareIntent.setType("text/plain");
			    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			    startActivity(shareIntent);
				propagate = false;
                break;
            }
				
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				propagate = false;
				break;
				
			case R.id.shuffle_mode_off:
				break;
				
			case R.id.shuffle_mode_on:
				break;
				
			// Repeat items act only with a playlist; without one they go to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					propagate = false;
				}
				break;
					
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					propagate = false;
				}
				break;
					
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					propagate = false;
				}
				break;
					
			// Opens the Episode screen on the current track, handing over the playlist through the
			// manager, or shows no_current_track when there is none.
			case R.id.goto_current_track:
				boolean gotItem = false;
				if (playlist != null && audioService != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (playingPlaylist && trackIndex != -1) {
						intent = new Intent(this, Podcast_1586692895_607e610b6d_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						gotItem = true;
						Podcast_1586692895_607e610b6d_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				if (!gotItem) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				propagate = false;
				break;
					
			default:
				break;
		}
		return propagate ? super.onOptionsItemSelected(item) : true;
	}

	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		// configChanging is true only between onRetainCustomNonConfigurationInstance and the next
		// onPause.
		configChanging = false;
	}

	private boolean configChanging;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//==============================================================================================
	// Activity overrides
	//==============================================================================================
	@Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Reused by setRepeatMode so that one toast shows at a time.
	 */
	private Toast toast = null;
	private int placeholderA = 0xDFFFFFFF;
	private int placeholderB = 0xDFFFFFFF;
	private int displayRotation = -1;
	/**
	 * Static, so the setting is shared by all instances; it starts false.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Filled from the AutoPlayTrack extra in onCreate and reset to -1 once refreshAdapter or
	 * onServiceConnected acts on it.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private int toolbarColor;

	/**
	 * STATUS_CHANGE redraws the list; DELETED shows a toast when the URI belongs to this playlist;
	 * LOADED for either cache file reruns the refresh task and redraws; ERROR shows a non-empty
	 * message. The remaining actions do nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String uri;
			if ("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				uri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOf(uri) != -1) {
						Toast.makeText(Podcast_1586692895_607e610b6d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files that this activity selects trigger a refresh.
				String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
					 filename.equals("Podcast_1586692895_607e610b6d_cache.dat"))) {
					if (cacheTask != null) {
						cacheTask.cancel(true);
					}
					cacheTask = new CacheRefreshTask();
					cacheTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast_1586692895_607e610b6d.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist, which also means
	 * audioService is non-null below. STATE_CHANGED redraws; POSITION_CHANGED sets the seek bar
	 * range to the service duration, its progress and the time text; ERROR shows the message as
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("pope.francis.news.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("pope.francis.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is looked up on the first position update.
				if (seekBar == null) {
					seekBar = findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("pope.francis.news.dubapps.extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seekPosition);
					String position = TimeFormatter.formatMillis(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(position);
					}
				}
			} else if ("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("pope.francis.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("pope.francis.news.dubapps.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
				if (msg != null) {
					showStatusText(msg);
				}
			}
		}
	}
	
	/**
	 * Toggles the current-time view between visible and invisible on each run, and only once the
	 * view has been found.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
        	if (currentTimeView != null) {
	        	if (timeVisible) {
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	} else {
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	}
	        	timeVisible = !timeVisible;
        	}
        }
    });

	/**
	 * While playing, reschedules itself on the seek bar every 1000 ms, updating progress and time
	 * text; it stops once playback stops or the seek bar is gone. A position of -1 shows as
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

        	if (audioService == null) {
        		return;
        	}

        	if (seekBar != null) {
	        	int seekPosition = audioService.getPosition();
	            String position = seekPosition == -1 ? "0:00" : TimeFormatter.formatMillis(seekPosition);
	            seekBar.setProgress(seekPosition);
	
	            if (currentTimeView == null) {
	            	currentTimeView = findViewById(R.id.time_current);
	            }
	            if (currentTimeView != null) {
	            	currentTimeView.setText(position);
	            }
	
	            if (audioService.isPlaying()) {
		            // Repeat every second
		        	seekBar.postDelayed(progressUpdater, 1000);
	            }
        	}
        }
    };
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		boolean success = "pope.francis.news.dubapps.SetRingtoneService.RINGTONE_SET".equals(action);
    		boolean error = "pope.francis.news.dubapps.SetRingtoneService.ERROR".equals(action);
    		if (success) {
    		} else if (error) {
    		}
    	}
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the default repeat mode and the play
     * order from getPlayOrder, sync it with the service and refresh the list, LOADED also saving
     * it back; NOT_LOADED starts an expansion; an ERROR with ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Decided before the playlist field is replaced, because it compares the service's
    			// playlist with the previous one.
    			boolean updateService = audioService != null &&
    					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode repeatMode = getRepeatModeDefault();
    			Playlist.PlayOrder playOrder = getPlayOrder();
    			Playlist loadedPlaylist = Podcast_1586692895_607e610b6d_PlaylistManager.getCurrentPlaylist();
    			if (loadedPlaylist != null) {
    				playlist = loadedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.playOrder = playOrder;
    				syncServicePlaylist(playlist);
    				refreshAdapter();
    				// Saves the playlist together with the repeat mode and play order just
    				// applied.
    				savePlaylist();
    				if (updateService) {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
    				}
    				supportInvalidateOptionsMenu();
    			}
    		} else if ("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			expandPlaylist();
    		} else if ("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean updateService = audioService != null &&
    					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode repeatMode = getRepeatModeDefault();
    			Playlist.PlayOrder playOrder = getPlayOrder();
    			Playlist expandedPlaylist = Podcast_1586692895_607e610b6d_PlaylistManager.getCurrentPlaylist();
    			if (expandedPlaylist != null) {
    				playlist = expandedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.playOrder = playOrder;
    				syncServicePlaylist(playlist);
    				refreshAdapter();
    				if (updateService) {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
    				}
    				supportInvalidateOptionsMenu();
    			}
    			stopRefreshAnimation();
    		} else if ("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		} else if ("pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String status = intent.getStringExtra("pope.francis.news.dubapps.PlaylistManager.extra.STATUS");
    			if (status != null) {
    				// valueOf throws IllegalArgumentException for a status name that is not a
    				// PlaylistStatus constant.
    				switch (PlaylistStatus.valueOf(status)) {
    					case ERROR_EXPANDING:
    						stopRefreshAnimation();
    						break;
    					default:
    						break;
    				}
    			}
    		}
    	}
    }

    /**
     * Runs in the background and returns whether any cache status changed, and onPostExecute
     * redraws only then. For each playlist item the cache knows, a kept item whose file is gone
     * loses its keep flag, and a downloaded one is marked kept if its file exists or reset to
     * NONE. With the service bound, queued remote items start downloading when allowed, stale
     * PLAYING or STREAMING marks become STOPPED, and the current item's status follows the
     * service.
     */
    final class CacheRefreshTask extends AsyncTask<Void,Void,Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if (playlist != null && audioCacheService != null) {
				// When isAllowed is false no cache file counts as present, so kept items lose the
				// flag and downloaded items go back to NONE.
				boolean enforceConnectionPolicy = ConnectionPolicy.isAllowed();
				boolean allowDownloads = ConnectionPolicy.isDownloadAllowed();
				if (audioService != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playingItem;
					if (playingPlaylist) {
						playingItem = audioService.getCurrentItem();
					} else {
						// An empty item matches no row, so while another playlist plays, no row
						// counts as current.
						playingItem = AudioItem.empty();
					}
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.isSameAs(playingItem);
							if (audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.keep) {
									boolean cacheFileExists = enforceConnectionPolicy &&
															  isCachedFile(cacheItem.fileName);
									if (!cacheFileExists) {
										audioCacheService.setKeep(uri, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean cacheFileExists = enforceConnectionPolicy &&
															  isCachedFile(cacheItem.fileName);
									if (cacheFileExists) {
										audioCacheService.setKeep(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									result = true;
								}
								CacheItem.Status status = cacheItem.status;
								if (allowDownloads && status == CacheItem.Status.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.url, false);
									}
								} else if (status == CacheItem.Status.PLAYING ||
										   status == CacheItem.Status.STREAMING) {
									if (!playingPlaylist || !isCurrentItem) {
										audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										result = true;
									}
								}
							}
							// Set for the current item even when the cache did not know it before;
							// a stopped service leaves the status unchanged.
							if (playingPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									result = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; queued and playing
					// states are left alone.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.keep) {
									boolean cacheFileExists = enforceConnectionPolicy &&
															  isCachedFile(cacheItem.fileName);
									if (!cacheFileExists) {
										audioCacheService.setKeep(uri, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean cacheFileExists = enforceConnectionPolicy &&
															  isCachedFile(cacheItem.fileName);
									if (cacheFileExists) {
										audioCacheService.setKeep(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
    	}
	    @Override
	    protected void onCancelled() {
	    }
		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled or unchanged run leaves the list as it is.
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * The single refresh task handle; every restart cancels the previous task, and onStop cancels
	 * and clears it.
	 */
	private CacheRefreshTask cacheTask;

	private AudioCacheApi adapterSource;
}

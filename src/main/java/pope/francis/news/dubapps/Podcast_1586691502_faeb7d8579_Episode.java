/*
 * Shows one podcast episode from a playlist (title, "x of y" position, relative date, description)
 * and lets the user play, pause, stop, rewind, seek, share, download and delete it. The screen
 * drives two bound services: an audio service that plays the track and a cache service that
 * downloads, stores and tracks the episode file and its saved position. onStart resolves the
 * playlist and shown track, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them. showTrack is the central refresh that sets
 * trackIndex and redraws text, seek bar and menus. Service callbacks and broadcasts then keep the
 * buttons, status text, seek bar and menu items in step with the services.
 */
package pope.francis.news.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import pope.francis.news.dubapps.AudioService.PlaybackState;

/**
 * Detail screen for a single episode. trackIndex selects the item in playlist, and -1 means no
 * track has been shown yet; most helpers read the current URL through that index.
 */
public class Podcast_1586691502_faeb7d8579_Episode extends AndromoActivity {

	/**
	 * Flipped on each blink tick so the current-time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean timeVisible;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to the go-to, download, cancel and delete items so updateGoToTrackItem,
		// updateMenuItems and onPrepareOptionsMenu can later change their visibility without
		// searching the menu again.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is pinned to the toolbar with its own icon only when shareEnabled is set;
		// otherwise it is removed from the menu entirely.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled case returns true so the selection is consumed; unknown ids fall through to
		// the base class.
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.stop:
			// STOP goes to the audio service as a start command, and only when the service holds
			// the same playlist as this screen; otherwise the tap does nothing.
			if (isPlaylistActive()) {
				startService(new Intent("pope.francis.news.dubapps.audio.action.STOP", null, getApplicationContext(),
						AudioService.class));
			}
			return true;
		case R.id.goto_current_track:
			// Jumps this screen to the track the playlist marks as current. A current index of -1
			// means nothing is playing, so a toast is shown instead.
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.rewind:
			// isPlaylistActive guarantees audioService is bound here. The service seeks to 0 and
			// the saved progress of the playlist's current item is cleared; the seek bar and time
			// text are only reset when the shown track is the one the service plays.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.url, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.share:
			// Builds "Title (artist, album, date) url", skipping parts that are empty. For
			// example, title "Ep 5" with artist "A", no album and a parsable date gives "Ep 5 (A,
			// <formatted date>) <url>"; with none of the three it is just "Ep 5 <url>".
			String shareString = "";
			StringBuilder builder = null;
			String itemTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				// If the playlist has no item at trackIndex, shareString stays empty and only the
				// surrounding listening_to text is shared.
				if (audioItem != null) {
					itemTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String published = audioItem.pubDate;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = published != null && published.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						builder = new StringBuilder();
						builder.append(itemTitle);
						builder.append(" (");

						if (hasArtist) {
							builder.append(artist);
							if (hasAlbum) {
								builder.append(", ").append(album);
							}
							if (hasDate) {
								// A date that DateParser cannot parse is dropped rather than shown
								// raw, so the parenthesis keeps only the other parts.
								Date publishedDate = DateParser.parse(published);
								if (publishedDate != null) {
									builder.append(", ");
									builder.append(DateUtils.formatDateTime(this, publishedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						} else if (hasAlbum) {
							builder.append(album);
							if (hasDate) {
								Date publishedDate = DateParser.parse(published);
								if (publishedDate != null) {
									builder.append(", ");
									builder.append(DateUtils.formatDateTime(this, publishedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						} else if (hasDate) {
							Date publishedDate = DateParser.parse(published);
							if (publishedDate != null) {
								builder.append(DateUtils.formatDateTime(this, publishedDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
						}

						builder.append(")");
					}

					// Starts from the parenthesised builder when one was made, otherwise from the
					// bare title, then appends a space and the episode URL.
					StringBuilder builder2 = new StringBuilder();
					if (builder == null) {
						builder2.append(itemTitle);
					} else {
						builder2.append(builder);
					}
					builder2.append(" ");
					builder2.append(audioItem.url);
					shareString = builder2.toString();
				}
			} else {
				shareString = itemTitle;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The composed text is wrapped in the listening_to format string and handed to any app
			// that accepts plain text.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));
			startActivity(shareIntent);
			return true;
		case R.id.download:
			// When the cache service is bound the download is started directly; otherwise a
			// DOWNLOAD command carrying the URL and autoplay false starts the service so the
			// request still goes through before binding completes.
			if (cacheService != null) {
				cacheService.download(getCurrentFileUrl(), false);
			} else {
				Intent cacheIntent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
				cacheIntent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			return true;
		case R.id.cancel_download:
			// Cancel only works while the cache service is bound; with no binding there is nothing
			// to cancel through.
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case R.id.delete:
			// Same bound-or-command pattern as download: a DELETE command with the URL is sent
			// when the service is not bound yet.
			if (cacheService != null) {
				cacheService.deleteCached(getCurrentFileUrl());
			} else {
				Intent cacheIntent = new Intent("pope.francis.news.dubapps.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
				startService(cacheIntent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds the entry only if no item with that id exists, so building the context menu more than
	 * once does not produce duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// supportsCaching is true for a remote item that is not yet in the cache; those get
			// download, cancel and stream choices, while local or cached items get plain play,
			// pause and stop.
			boolean isDownloadable = audioItem != null && audioItem.isRemote();
			boolean isCached = cacheService.isInCache(getCurrentFileUrl());
			boolean supportsCaching = isDownloadable && !isCached;

			if (supportsCaching) {
				// Download entries also require downloadsEnabled and a status that canDownload
				// accepts, so a file already queued, downloading, downloaded or playing is not
				// offered again.
				if (downloadsEnabled) {
					if (canDownload(getCurrentFileUrl())) {
						addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered only when the file is in none of the streaming,
				// downloading, downloaded, playing or paused states, for example NONE or QUEUED.
				CacheItem.Status status = cacheService.getStatus(getCurrentFileUrl());
				if (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
						&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING
						&& status != CacheItem.Status.PAUSED) {
					addMenuItem(menu, CONTEXT_MENU_PLAY_FROM_STREAM, R.string.audio_context_menu_stream);
				}

				// isPlayingCurrentTrack returns true only with a bound audio service, so the
				// short-circuit keeps audioService from being dereferenced while null.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// For local or cached items, play is offered when the audio service is unbound or
				// is not playing this track; pause and stop need the service to be on this track.
				if (audioService == null) {
					addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only when the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached file, whichever branch above ran.
			if (cacheService.isInCache(getCurrentFileUrl())) {
				addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		// Mirrors the options-menu actions. Play uses the player type read from preferences in
		// onStart, while play-from-stream forces STREAM whatever the preference says.
		switch (item.getItemId()) {
		case CONTEXT_MENU_PLAY:
			playTrack(playerMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586691502_faeb7d8579");
			return true;
		case CONTEXT_MENU_PLAY_FROM_STREAM:
			playTrack(PlayerType.STREAM);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586691502_faeb7d8579");
			return true;
		case CONTEXT_MENU_PAUSE:
			if (isPlayingCurrentTrack()) {
				pauseTrack();
			}
			return true;
		case CONTEXT_MENU_STOP:
			if (isPlaylistActive()) {
				intent = new Intent("pope.francis.news.dubapps.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			return true;
		case CONTEXT_MENU_REWIND:
			// Same rewind sequence as the options menu: seek the service to 0, clear the saved
			// position of the playlist's current item, then reset the bar only if this track is
			// the one playing.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.url, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case CONTEXT_MENU_DOWNLOAD:
			if (cacheService != null) {
				cacheService.download(getCurrentFileUrl(), false);
			} else {
				intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case CONTEXT_MENU_DELETE:
			if (cacheService != null) {
				cacheService.deleteCached(getCurrentFileUrl());
			} else {
				intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		// Download-and-play builds a pending play intent for this playlist and track with a new
		// request code from RequestCodes, then passes it with the autoplay flag set, either
		// straight to the bound cache service or inside a DOWNLOAD command.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast_1586691502_faeb7d8579.pendingPlayIntent(this, playlist, trackIndex,
							audioItem.title, requestCode);
					if (cacheService != null) {
						cacheService.startDownload(getCurrentFileUrl(), false, true,
								pendingIntent);
					} else {
						intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
						intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", true);
						intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586691502_faeb7d8579");
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Static, so the setting is shared by every instance; it gates the download entries in the
	 * context menu and the download, cancel and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = false;

	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Shared helper used here only to decide whether the parent screen can be reached.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586691502_faeb7d8579_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed in a string array resource rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586691502_faeb7d8579_activity_title);

		ViewStub placeholderView = findViewById(R.id.music_controls);
		if (placeholderView != null) {
			// setInflatedId(View.NO_ID) makes the inflated view keep the id given in its own
			// layout instead of taking the stub's id.
			placeholderView.setLayoutResource(R.layout.episode_controls);
			placeholderView.setInflatedId(View.NO_ID);
			View inflatedView = placeholderView.inflate();
			if (inflatedView == null) {
				// Silently hide the inflated panel if it doesn't exist
				placeholderView.setVisibility(View.GONE);
			}
		}

		// Play, pause and the buttons container all open the same context menu on long-press; the
		// click on the container is set later by updatePlayPauseButtons.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// -1 means the activity index has not been resolved yet, so it is looked up only once per
		// instance.
		if (activityIndex == -1) {
			activityIndex = ActivityUtils.findIndex(this, "pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579");
		}

		// The saved "Track" index comes from onSaveInstanceState. showTrack only runs once a
		// playlist is present; onStart repeats the lookup with the stored trackIndex.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			// Activity was created directly from an intent.
			Intent intent = getIntent();
			if (intent != null) {
				// This local shadows the field; showTrack stores it into the field only if the
				// playlist has an item at that index.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586691502_faeb7d8579_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyToolbarColor to derive the tint from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under "Track" and read back in onCreate so the same episode reappears after
		// recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);

			Playlist newPlaylist = Podcast_1586691502_faeb7d8579_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// finish is called before the base handler so the screen closes even if the base class
		// would otherwise act differently on back.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		// The playlist and track are resolved before the services are bound so that the connection
		// callbacks and refreshSeekBar see them.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1586691502_faeb7d8579_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int trackIndex = -1;
			// A track already held by the instance wins over the launching intent; for example,
			// after recreation with "Track" 3 the screen shows item 3 even if the intent still
			// says 0.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Re-read on each start so a changed preference takes effect for the next play.
		playerMode = PodcastPreferences.getPlayerType(this);

		// The pending flag stops a second bind while the first connection has not been delivered
		// yet; onStop clears both flags when it unbinds.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			// The START command carries player type 2; BIND_AUTO_CREATE creates the audio service
			// if it is not running.
			Intent intent = new Intent("pope.francis.news.dubapps.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it running after this screen unbinds
			// in onStop, until it is stopped; BIND_IMPORTANT raises the priority of the bound
			// service's process.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.switchTo("audio_cache.dat");
			cacheService.preloadFile("Podcast_1586691502_faeb7d8579_cache.dat");
		}

		// Receivers go through LocalBroadcastManager, so they only hear broadcasts sent through it
		// inside this app. The null checks avoid registering twice; onStop unregisters and nulls
		// them.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("pope.francis.news.dubapps.broadcast.STATE_CHANGED");
			intentFilter.addAction("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("pope.francis.news.dubapps.broadcast.POSITION_CHANGED");
			intentFilter.addAction("pope.francis.news.dubapps.broadcast.TRACK_CHANGED");
			intentFilter.addAction("pope.francis.news.dubapps.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloadReceiver, intentFilter);
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DELETED");
			intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.LOADED");
			intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Runs last so the seek bar reflects the service if it is already bound, or the saved
		// progress otherwise.
		refreshSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cache state is saved before the cache service reference is dropped below.
		AudioCacheService.saveCache(this, cacheService);

		// Clearing the bound and pending flags lets the next onStart bind again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These cached views are reloaded lazily through findViewById by their helpers on next
		// use.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void setContentView() {
		// Supplies audio_episode_main as this screen's layout.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the ad into the same container as onCreate.
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 until onCreate resolves it; showTrack uses it to name the analytics category.
	 */
	int activityIndex = -1;

	/**
	 * Index into playlist of the episode on screen. showTrack changes it only to an index that has
	 * an item; -1 means none.
	 */
	private int trackIndex = -1;

	private boolean shareEnabled = false;

	/**
	 * STREAM until onStart reads the preference; used by the play button and the plain play
	 * context entry.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * May be replaced by the audio service's own instance when both describe the same playlist, so
	 * current index and state are shared with the service.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Bound flags are set in the connection callbacks; pending flags are set before bindService so
	 * onStart does not issue duplicate binds.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	private boolean cacheBound;
	private boolean cacheBindPending;

	/**
	 * Both services are obtained from the binder and set back to null on unbind or disconnect;
	 * every use checks for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;

	/**
	 * Created on the thread that builds the activity, so posted runnables touch views on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	private int toolbarColorValue;

	/**
	 * Default tint for the control icons and texts until applyToolbarColor replaces it.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Single instances are reused so updatePlayPauseButtons can swap the container's click handler
	 * between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Plays with the preferred player type and records a play event.
			playTrack(playerMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586691502_faeb7d8579");
		}
	}

	final class PauseClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {
			pauseTrack();
		}
	}

	/**
	 * toolbarTint -1 means take the primary text color of the toolbar theme; if the theme
	 * attribute resolves to 0 the previous tintColor is kept. SRC_IN draws the tint through the
	 * icon's own alpha, so only the shapes of the play and pause icons are recolored.
	 */
	private void applyToolbarColor(int toolbarTint) {
		if (toolbarTint == -1) {
			int toolbarThemeId = ThemeLookup.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarTint = ThemeLookup.toColor(ThemeLookup.getPrimaryTextColor(this, toolbarThemeId));
				tintColor = toolbarTint;
			}
		} else {
			tintColor = toolbarTint;
		}
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
		if (toolbarColor != -1) {
			toolbarColorValue = toolbarColor;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColorValue);
			}
			linearLayout = findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColorValue);
			}
		}
		applyToolbarColor(toolbarTitleColor);
	}

	/**
	 * Context menu ids 11 to 19 are distinct so onContextItemSelected can switch on them and
	 * addMenuItem can detect duplicates.
	 */
	private static final int CONTEXT_MENU_PLAY_FROM_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

	/**
	 * Each tick sets visibility from timeVisible and then flips it, so the current-time text
	 * blinks while paused; stopTimeBlink forces it back to visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Lazily finds the seek bar; callers use the seekBar field directly after a non-null return.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Ignores a missing playlist or an index with no item, so trackIndex changes only to a valid
	 * track. It then redraws every text field, cache status, progress and duration, menu items and
	 * play state.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		this.trackIndex = trackIndex;
		String title = audioItem.title;
		String description = audioItem.description;
		String date = "";
		// A parsable date becomes relative text measured to the minute from now; a date that
		// cannot be parsed is shown as the raw pubDate string.
		if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
			Date published = DateParser.parse(audioItem.pubDate);
			Date currentDate = new Date();
			if (published != null) {
				date = DateUtils
						.getRelativeTimeSpanString(published.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
						.toString();
			} else {
				date = audioItem.pubDate;
			}
		}
		String artist = "";
		String trackText;
		TextView textView = findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		trackText = "";
		textView = findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// Position is shown one-based: index 2 in a playlist of 10 gives x_of_y with 3 and 10.
			trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = findViewById(R.id.description_text);
		if (textView != null) {
			// A null description is replaced by the no_description text.
			textView.setText(description == null ? getString(R.string.no_description) : description);
		}
		TextView headingView = findViewById(R.id.artist_heading);
		View lineView = findViewById(R.id.artist_line);
		textView = findViewById(R.id.artist_text);
		// With artist left empty, the artist heading, divider and text are all set to GONE.
		if (artist.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (headingView != null) {
				headingView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		// The download progress bar stays visible only while the file is DOWNLOADING; any other
		// status hides it.
		updateCacheStatus(audioItem.url);
		if (getCacheStatus(audioItem.url) != CacheItem.Status.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreProgress(audioItem.url);
		// Duration is in seconds while the bar works in milliseconds: 300 s gives a maximum of
		// 300000, matching the positions from the service and cache.
		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// Menu items and play state are refreshed after trackIndex changes because both depend on
		// which track is shown.
		updateGoToTrackItem();
		updateMenuItems();
		syncPlaybackState();
		Analytics.trackEvent("Podcast (" + ActivityUtils.getName(this, activityIndex) + ")", "Show Track", title);
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; isCurrentFile and the
	 * receivers reject empty strings, so an empty URL never matches a broadcast.
	 */
	private String getCurrentFileUrl() {
		String url = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				url = audioItem.url;
			}
		}
		return url;
	}

	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheItem.Status getCacheStatus(String fileUrl) {
		CacheItem.Status cacheStatus = CacheItem.Status.NONE;
		if (cacheService != null) {
			cacheStatus = cacheService.getStatus(fileUrl);
		}
		return cacheStatus;
	}

	private boolean isCurrentFile(String fileUrl) {
		return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()));
	}

	/**
	 * Compares against the playlist's own current index, unlike isPlayingCurrentTrack, which asks
	 * the audio service for its track index.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True only when the service is bound, holds the same playlist and is on trackIndex; callers
	 * rely on this to use audioService without another null check.
	 */
	private boolean isPlayingCurrentTrack() {
		boolean isCurrentTrack = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.trackIndex == trackIndex) {
					isCurrentTrack = true;
				}
			}
		}
		return isCurrentTrack;
	}

	/**
	 * True only with a bound service holding this playlist, which lets callers use audioService
	 * after this check.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * False while unbound; otherwise any status other than queued, downloading, downloaded or
	 * playing allows a new download, for example NONE or CANCELLED.
	 */
	private boolean canDownload(String fileUrl) {
		if (cacheService == null) {
			return false;
		} else {
			CacheItem.Status cacheStatus = cacheService.getStatus(fileUrl);
			return (cacheStatus != CacheItem.Status.QUEUED && cacheStatus != CacheItem.Status.DOWNLOADING
					&& cacheStatus != CacheItem.Status.DOWNLOADED && cacheStatus != CacheItem.Status.PLAYING);
		}
	}

	/**
	 * Used for the cancel entries, so a queued file can be cancelled as well as one in progress.
	 */
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.Status cacheStatus = cacheService.getStatus(fileUrl);
		return (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING);
	}

	/**
	 * Narrower than isQueuedOrDownloading; updateMenuItems shows the cancel item only while the
	 * file is actually DOWNLOADING.
	 */
	private boolean isDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.Status cacheStatus = cacheService.getStatus(fileUrl);
		return (cacheStatus == CacheItem.Status.DOWNLOADING);
	}

	/**
	 * Looks the view up lazily and silently skips if the layout has no such view.
	 */
	private void setTotalTime(String time) {
		if (timeTotalText == null) {
			timeTotalText = findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentText == null) {
			timeCurrentText = findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(time);
		}
	}

	private void startTimeBlink() {
		blinkTimer.start();
	}

	/**
	 * Visibility is forced back to VISIBLE because the blinker may stop on a tick that left the
	 * text hidden.
	 */
	private void stopTimeBlink() {
		if (timeCurrentText != null) {
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * STOPPED and READY show blank text; every other status shows its own label from getText.
	 */
	private void showCacheStatus(CacheItem.Status cacheStatus) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheStatus == CacheItem.Status.STOPPED || cacheStatus == CacheItem.Status.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getText(this));
			}
		}
	}

	private void showStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * A saved position of 0 or less leaves the bar untouched, unlike refreshSeekBar, which resets
	 * it to 0.
	 */
	private void restoreProgress(String fileUrl) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(fileUrl);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The cache status wins unless it is NONE; for example, a DOWNLOADED file reported as playing
	 * still shows DOWNLOADED, while an unknown file shows the given default.
	 */
	private CacheItem.Status resolveCacheStatus(String fileUrl, CacheItem.Status defaultStatus) {
		CacheItem.Status cacheStatus = CacheItem.Status.NONE;
		if (cacheService != null) {
			cacheStatus = cacheService.getStatus(fileUrl);
		}
		return (cacheStatus != CacheItem.Status.NONE) ? cacheStatus : defaultStatus;
	}

	/**
	 * Checks in order: local or asset files play at once; live streams and non-remote items stop
	 * here; an unbound cache service shows a toast; a cached file plays; STREAM mode streams;
	 * otherwise the file is downloaded with autoplay. Every play path sends PLAY with the track,
	 * player type 2 and the seek bar position.
	 */
	private void playTrack(PlayerType mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// A bound service is given this playlist first so the PLAY command's TRACK_INDEX refers to
		// it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		if (audioItem.isLocalFile() || audioItem.isAsset()) {
			Intent intent = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
			// The seek bar position in milliseconds becomes the start point and is saved as
			// progress, so playback resumes where the bar was left.
			int seekPosition = getSeekPosition();
			intent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.setProgress(audioItem.url, seekPosition);
			}
			showCacheStatus(CacheItem.Status.PLAYING);
			startAndBind(intent);
			return;
		}
		if (audioItem.type.isLiveStream() || !audioItem.isRemote()) {
			return;
		}
		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (cacheService.isInCache(audioItem.url)) {
			Intent intent = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekPosition);
			cacheService.setProgress(audioItem.url, seekPosition);
			// Keeps the STREAMING label when the service is already streaming this same file;
			// otherwise the cached file is reported as PLAYING.
			showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
					&& audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
			startAndBind(intent);
			return;
		}
		if (mode == PlayerType.STREAM) {
			Intent intent = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekPosition);
			cacheService.setProgress(audioItem.url, seekPosition);
			// In stream mode the label is PLAYING only if the service is already playing this file
			// locally; otherwise STREAMING.
			showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
					&& audioService.isPlayingLocal() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
			startAndBind(intent);
			return;
		}
		// Download mode: nothing happens when the file is already queued, downloading, downloaded
		// or playing. The progress is saved first so playback after the download can start from
		// the bar position.
		if (canDownload(audioItem.url)) {
			String fileUrl = audioItem.url;
			if (fileUrl != null && fileUrl.length() > 0) {
				if (ConnectionPolicy.isAllowed()) {
					cacheService.setProgress(audioItem.url, getSeekPosition());
					if (!cacheService.download(fileUrl, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Marks the file PAUSED in the cache before sending PAUSE, and only when the service is on
	 * this track, so pausing never affects another playing episode.
	 */
	private void pauseTrack() {
		if (isPlayingCurrentTrack()) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFileUrl(), CacheItem.Status.PAUSED);
			}
			startService(new Intent("pope.francis.news.dubapps.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class));
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap anywhere on the container does the
	 * opposite of the current state.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Visible only when the service plays this playlist but the playlist's current track differs
	 * from the shown one. The menu is invalidated only on a real change, so repeated calls do not
	 * rebuild it.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean currentState = goToTrackItem.isVisible();
			boolean newState = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (currentState != newState) {
				goToTrackItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * With no cache service or playlist every cache item is hidden. Invalidating makes the
	 * framework call onPrepareOptionsMenu, which recomputes these items with the downloadsEnabled
	 * gate and so has the final say.
	 */
	private void updateMenuItems() {
		if (cacheService == null || playlist == null) {
			boolean needInvalidate = false;

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}

			if (needInvalidate) {
				supportInvalidateOptionsMenu();
			}

			return;
		}

		String url = getCurrentFileUrl();
		AudioItem audioItem = playlist.getItem(trackIndex);
		// Same rule as the context menu: download and cancel need a remote, uncached item; delete
		// only needs the file to be cached.
		boolean isDownloadable = audioItem != null && audioItem.isRemote();
		boolean isCached = cacheService.isInCache(url);
		boolean supportsCaching = isDownloadable && !isCached;

		boolean needInvalidate = false;

		if (downloadItem != null) {
			boolean currentState = downloadItem.isVisible();
			boolean newState = (supportsCaching && canDownload(url));
			if (currentState != newState) {
				downloadItem.setVisible(newState);
				needInvalidate = true;
			}
		}

		if (cancelDownloadItem != null) {
			boolean currentState = cancelDownloadItem.isVisible();
			boolean newState = supportsCaching && isDownloading(url);
			if (currentState != newState) {
				cancelDownloadItem.setVisible(newState);
				needInvalidate = true;
			}
		}

		if (deleteItem != null) {
			boolean currentState = deleteItem.isVisible();
			boolean newState = cacheService.isInCache(getCurrentFileUrl());
			if (currentState != newState) {
				deleteItem.setVisible(newState);
				needInvalidate = true;
			}
		}

		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				boolean goToTrackEnabled = playlistActive && currentTrack != -1 && currentTrack != trackIndex;
				goToTrackItem.setVisible(goToTrackEnabled);
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String url = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isRemote();
			boolean isCached = cacheService.isInCache(url);
			boolean supportsCaching = isDownloadable && !isCached;
			if (downloadItem != null) {
				downloadItem.setVisible(supportsCaching && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(supportsCaching && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isInCache(getCurrentFileUrl()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Re-finds the bar because onStop clears it. Nothing is done until the audio service is bound;
	 * then the bar follows the live player when the service is prepared on this track, and the
	 * saved cache progress otherwise.
	 */
	private void refreshSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean isCurrentTrack = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.trackIndex == trackIndex) {
						isCurrentTrack = true;
					}
				}

				// Service duration and position are in milliseconds; a playing service starts the
				// one-second progress poll.
				if (audioService.isPrepared() && isCurrentTrack) {
					seekBar.setMax(audioService.getDuration());

					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalDuration = audioService.getDuration();
					setTotalTime((totalDuration > 0) ? TimeFormatter.formatMillis(totalDuration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
					}
					if (cacheService != null && audioItem != null) {
						int progress = cacheService.getProgress(audioItem.url);
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.formatMillis(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}

				// User drags seek the service only when it is on this track, but the new position
				// is always shown and saved as progress, so a later play starts there.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							boolean isCurrentTrack = false;
							if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.trackIndex == trackIndex) {
									isCurrentTrack = true;
								}
							}

							if (isCurrentTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (cacheService != null) {
								cacheService.setProgress(getCurrentFileUrl(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The pause button shows only when the service is playing this very track.
				updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
			}
		}
	}

	/**
	 * Reads the service's state directly, used by showTrack when the shown track changes; the
	 * branches match the STATE_CHANGED handling in AudioServiceReceiver.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				refreshSeekBar();
				stopTimeBlink();
				showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startTimeBlink();
				showCacheStatus(CacheItem.Status.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopTimeBlink();
				showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						boolean isDownloadable = audioItem.isRemote();
						boolean isCached = cacheService != null && cacheService.isInCache(audioItem.url);
						boolean needBuffering = isDownloadable && !isCached;
						if (needBuffering) {
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Milliseconds on the seek bar, or 0 when the layout has no bar.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Polls the service once a second while it plays. Once it is paused or stopped the runnable
	 * stops rescheduling itself, and refreshSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.trackIndex == trackIndex) {
						isCurrentTrack = true;
					}
				}

				// Another track's position is never drawn, but polling continues while the service
				// plays.
				if (isCurrentTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder only holds a reference to the service. If it yields null, audioBound
			// stays false and audioBindPending stays true. onStop clears the flag only while bound,
			// so onStart does not bind again; startAndBind still does.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Reconciles playlists: if the service holds the same playlist, its instance is
			// adopted; if it holds a different one that is not preparing, playing or paused, or
			// holds none, it is given this screen's playlist with player type 2.
			if (audioService == null) {
				return;
			}
			audioBound = true;

			refreshSeekBar();

			if (playlist != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist != null && playingPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(playingPlaylist)) {
						playlist = playingPlaylist;
					} else {
						if (playingPlaylist.state != PlaybackState.Preparing
								&& playingPlaylist.state != PlaybackState.Playing
								&& playingPlaylist.state != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The go-to-track item depends on the service's playlist, so the menu is rebuilt
				// now that the service is known.
				supportInvalidateOptionsMenu();

				// Resumes the blinking time when the service is paused on exactly the item shown
				// here.
				if (playlist.getCurrentIndex() == trackIndex
						&& audioService.state == PlaybackState.Paused) {
					AudioItem selectedItem = playlist.getCurrentItem();
					if (selectedItem != null) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (selectedItem.isSameAs(currentItem)) {
							startTimeBlink();
						}
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist only if
				// it was started with player type 2 and belongs to this activity by class name or
				// by an id contained in the class name, then shows its current track.
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist != null && playingPlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String activityName = Podcast_1586691502_faeb7d8579_Episode.this.getClass().getName();
					if (activityName.equals(playingPlaylist.activityClassName) || activityName.contains(playingPlaylist.id)) {
						playlist = playingPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The pending flag is left as it is, so onStart does not rebind until onStop has run.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even if the reference is null, so onStop still unbinds.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			if (cacheService != null) {
				// Selects the shared cache file and preloads this podcast's cache file, as onStart
				// does on an existing binding.
				cacheService.switchTo("audio_cache.dat");
				cacheService.preloadFile("Podcast_1586691502_faeb7d8579_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.url);
						boolean isCurrentTrack = false;
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.trackIndex == trackIndex) {
									isCurrentTrack = true;
								}
							}
						}

						// When the service is playing this track, its live position from
						// refreshSeekBar wins over the saved progress.
						if (!isCurrentTrack) {
							restoreProgress(audioItem.url);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Applies audio service broadcasts to the screen; each action is checked against the shown
	 * track or file before changing views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("pope.francis.news.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("pope.francis.news.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("pope.francis.news.dubapps.extra.CURRENT_ITEM");

				// A state change applies only to player type 2 and to the item shown here; any
				// other update resets the controls to a not-playing look.
				if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex
						&& audioItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf needs the exact constant name in the STATE extra; a missing or
					// unknown name would throw.
					PlaybackState state = PlaybackState.valueOf(stateExtra);
					updatePlayPauseButtons(state == PlaybackState.Playing);

					if (state == PlaybackState.Playing) {
						refreshSeekBar();
						stopTimeBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startTimeBlink();
						showCacheStatus(CacheItem.Status.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopTimeBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopTimeBlink();
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							boolean isDownloadable = currentItem.isRemote();
							boolean isCached = cacheService != null && cacheService.isInCache(currentItem.url);
							boolean needBuffering = isDownloadable && !isCached;
							if (needBuffering) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// Starting playback may change the playlist's current track, so go-to
					// visibility is recalculated.
					if (state == PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			} else if ("pope.francis.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("pope.francis.news.dubapps.extra.FILE");
				// Positions for other files are ignored; a matching one moves the bar and is saved
				// as progress.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("pope.francis.news.dubapps.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}

					if (cacheService != null) {
						cacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("pope.francis.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to the new track of this playlist; another
				// playlist's index is ignored. showTrack leaves it unchanged when the playlist has
				// no item at that index.
				int newTrackIndex = intent.getIntExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			} else if ("pope.francis.news.dubapps.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress and outcomes, but only for the URL of the shown track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("pope.francis.news.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUrl = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					long progressBytes = intent.getLongExtra("pope.francis.news.dubapps.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("pope.francis.news.dubapps.extra.TOTAL_BYTES", 0);
					// With a known total the text reads "x of y" and the bar hides once progress
					// reaches the total; an unknown total (0) shows only the bytes received.
					if (totalBytes > 0) {
						showStatusMessage(
								TimeFormatter.formatProgress(context, progressBytes, totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both values go through the same bytesToProgress so the ratio shown by the int
						// progress bar is kept.
						int downloadProgress = TimeFormatter.bytesToProgress(progressBytes);
						int downloadTotal = TimeFormatter.bytesToProgress(totalBytes);
						if (Podcast_1586691502_faeb7d8579_Episode.this.downloadProgress == null) {
							Podcast_1586691502_faeb7d8579_Episode.this.downloadProgress = findViewById(R.id.download_progress);
						}
						if (Podcast_1586691502_faeb7d8579_Episode.this.downloadProgress != null) {
							Podcast_1586691502_faeb7d8579_Episode.this.downloadProgress.setMax(downloadTotal);
							Podcast_1586691502_faeb7d8579_Episode.this.downloadProgress.setProgress(downloadProgress);
							Podcast_1586691502_faeb7d8579_Episode.this.downloadProgress
									.setVisibility((downloadProgress < downloadTotal) ? View.VISIBLE : View.GONE);
						}
					} else {
						showStatusMessage(TimeFormatter.formatSize(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					// Menu items follow the download state as it changes.
					updateMenuItems();
				}
			} else if ("pope.francis.news.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					showCacheStatus(CacheItem.Status.CANCELLED);
					// A cancelled or failed download hides the progress bar and restores the
					// download menu items.
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("pope.francis.news.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
					// A message sent by the downloader is shown verbatim inside error_message;
					// otherwise the generic ERROR status is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.Status.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts for the shown file, or to the loading of either cache
	 * file this screen uses.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUrl = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUrl = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					// Both a finished download and an already-cached file end in the DOWNLOADED
					// state with the progress bar hidden.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.Status.DOWNLOADED);

					if (cacheService != null && playlist != null) {
						// Unless the audio service is on this track, -1 marks the position as
						// unknown and only the status is stored.
						int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						if (progress != -1) {
							cacheService.updateItem(fileUrl, progress, CacheItem.Status.DOWNLOADED);
						} else {
							cacheService.setStatus(fileUrl, CacheItem.Status.DOWNLOADED);
						}
					}
				}
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
				if (cacheName != null) {
					if (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast_1586691502_faeb7d8579_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("pope.francis.news.dubapps.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
					String statusValue = intent.getStringExtra("pope.francis.news.dubapps.extra.STATUS");
					if (statusValue != null) {
						// Same exact-name requirement as the playback state: an unknown STATUS
						// value would throw.
						CacheItem.Status status = CacheItem.Status.valueOf(statusValue);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUrl = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					// "Deleted" stays visible for 4.5 seconds, then the status falls back to
					// playing, paused or the cache's own status, and the menu is refreshed.
					showStatusMessage(context.getString(R.string.status_deleted));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									showCacheStatus(CacheItem.Status.PLAYING);
								} else if (audioService.isPaused()) {
									showCacheStatus(CacheItem.Status.PAUSED);
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
								}
							} else if (cacheService != null) {
								showCacheStatus(cacheService.getStatus(getCurrentFileUrl()));
							}

							updateMenuItems();
						}
					}, 4500L);

					// The toast confirms the deletion alongside the temporary status text.
					Toast.makeText(Podcast_1586691502_faeb7d8579_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					// Cache-level cancellation only updates the status and menu; the downloader's
					// CANCELLED broadcast is the one that hides the progress bar.
					showCacheStatus(CacheItem.Status.CANCELLED);
					updateMenuItems();
				}
			} else if ("pope.francis.news.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.Status.ERROR);
					}
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Does nothing while the cache service is unbound, leaving the previous status text.
	 */
	private void updateCacheStatus(String fileUrl) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(fileUrl));
		}
	}

	/**
	 * Starts the audio service with the play command so it keeps running on its own, and binds if
	 * not yet bound. When already bound no connection callback will come, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);

		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}
}

/*
 * Handles one request at a time on the IntentService worker. It reads the AudioItem, an optional
 * asset folder and a ringtone type from prefixed extras and picks the public folder for that type.
 * It then copies the audio there from assets, a local file or a URL, and makes the copy the
 * default sound of that type. Any IO or runtime failure, including a missing item, makes the reply
 * ERROR. The reply goes only through LocalBroadcastManager, so only receivers registered with it
 * in this process hear it.
 */
package pope.francis.news.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a track to the shared ringtone, notification or alarm folder and makes it the default
 * sound of that type, then replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "pope.francis.news.dubapps.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than alarm or notification, this default included, lands in the ringtones
        // folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String reply = "RINGTONE_SET";
        try {
            // The file takes the last path segment of the item's URL, so …/songs/bell.mp3 becomes
            // bell.mp3 in that folder.
            File target = new File(Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES), Uri.parse(item.url).getLastPathSegment());
            // The result of mkdirs is ignored; a folder that cannot be made shows up as an
            // IOException from the copy.
            target.getParentFile().mkdirs();
            // An asset is opened as folder/url when a folder is given, so folder audio and url
            // bell.mp3 give audio/bell.mp3. A local file is read through a file: URL built from
            // the URL's path.
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url)
                    : new URL(item.isLocalFile() ? Uri.fromFile(new File(Uri.parse(item.url).getPath())).toString() : item.url).openStream()) {
                // REPLACE_EXISTING overwrites a same-named file left by an earlier request.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // A RuntimeException here, such as a SecurityException, also ends in ERROR, and the
            // copied file stays.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
        } catch (IOException | RuntimeException e) {
            reply = "ERROR";
        }
        // Sent in every case, with the outcome carried in the action name rather than in an extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + reply));
    }
}

/*
 * Shows the preference screen built from R.xml.podcast_preferences and offers a static getter for
 * the player type.
 */
package pope.francis.news.dubapps;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcasts' preferences screen, and the getters the screens read its settings with.
 */
public class PodcastPreferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** How an episode that is not in the cache plays. */
    static PlayerType getPlayerType(Context context) {
        // Reads player_type, defaulting to STREAM's name when unset; valueOf throws
        // IllegalArgumentException if the stored string matches no PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}

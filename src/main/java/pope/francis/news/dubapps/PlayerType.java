/*
 * Two choices, with no data or behaviour attached.
 */
package pope.francis.news.dubapps;

/**
 * How an episode that is not in the cache plays: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}

/*
 * Two-way end callback: TrackInfoTask calls onTaskComplete from onPostExecute and onTaskCanceled
 * from onCancelled.
 */
package pope.francis.news.dubapps;

/**
 * Told on the main thread how a background task ended: with its result, or cancelled.
 */
interface TaskListener<R> {
    void onTaskComplete(R result);

    void onTaskCanceled();
}

/*
 * A fixed pair of a TaskStatus code and a value; TrackInfoTask fills it with COMPLETE and a
 * TrackInfo.
 */
package pope.francis.news.dubapps;

/**
 * A background task's outcome: a TaskStatus and, when it completed, its value.
 */
class TaskResult<V> {
    final int status;
    final V value;

    TaskResult(int status, V value) {
        this.status = status;
        this.value = value;
    }
}

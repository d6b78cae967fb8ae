/*
 * Int codes for TaskResult.status; the private constructor keeps the class from being
 * instantiated.
 */
package pope.francis.news.dubapps;

/**
 * How a background task ended.
 */
final class TaskStatus {
    static final int COMPLETE = 0;
    static final int FAILED = -1;

    private TaskStatus() {
    }
}

// Stand-in for the analytics service: it records and sends nothing.
package pope.francis.news.dubapps;

final class Analytics {
    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
    }
}

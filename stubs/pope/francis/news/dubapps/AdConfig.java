// Stand-in for the ad layer's settings: only the placements the screens name.
package pope.francis.news.dubapps;

final class AdConfig {
    private AdConfig() {
    }

    enum Placement {
        CONTENT
    }
}

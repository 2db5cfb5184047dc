// Stand-in for java-semver's Version under the renamed name the code calls (g = parse,
// b = major version); hands on to com.github.zafarkhaja.semver.Version.
package rb;

import com.github.zafarkhaja.semver.Version;

public class b_2 {
    public final Version version;

    public b_2(Version version) {
        this.version = version;
    }

    public static b_2 g(String text) {
        return new b_2(Version.parse(text));
    }

    public long b() {
        return version.majorVersion();
    }
}

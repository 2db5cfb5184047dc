// Stand-in for OkHttp 4's MediaType under the renamed name the code calls (g and e = get); wraps a real
// okhttp3.MediaType.
package ta;

import okhttp3.MediaType;

public final class w_2 {
    private final MediaType type;

    public w_2(MediaType type) {
        this.type = type;
    }

    public MediaType unwrap() {
        return type;
    }

    public static w_2 g(String type) {
        return new w_2(MediaType.get(type));
    }

    public static w_2 e(String type) {
        return g(type);
    }
}

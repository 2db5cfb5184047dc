// Stand-in for OkHttp 4's CookieJar under the renamed name the code calls (b = loadForRequest,
// a = saveFromResponse). y_2.a_2.e adapts an implementation to a real okhttp3.CookieJar.
package ta;

import java.util.List;

public interface n_2 {
    List<m_2> b(u_2 url);

    void a(u_2 url, List<m_2> cookies);
}

// Stand-in for OkHttp 4's Callback under the renamed name the code calls, with the call and
// response under their renamed types.
package ta;

import java.io.IOException;

public interface f_2 {
    void onFailure(e_2 call, IOException e);

    void onResponse(e_2 call, c0_2 response) throws IOException;
}

// Stand-in for the AppUpdate library's download listener under the renamed name the code calls
// (b = downloading(current, total), a = done(file), c = error).
package i4;

import java.io.File;

public interface c_2 {
    void start();

    void b(int current, int total);

    void a(File file);

    void c(Throwable e);

    void cancel();
}

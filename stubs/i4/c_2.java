// Stand-in for the AppUpdate library's download listener under the renamed name the code calls
// (start, downloading(current, total), done(file), error, cancel: the library's own names).
package i4;

import java.io.File;

public interface c_2 {
    void start();

    void downloading(int current, int total);

    void done(File file);

    void error(Throwable e);

    void cancel();
}

// Stand-in for the Sunmi print service's result callback (AIDL, a vendor device service): the type
// the service's calls take. Nothing in the build listens to it, so it has no calls of its own.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}

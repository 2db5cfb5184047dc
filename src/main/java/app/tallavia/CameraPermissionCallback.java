/*
 * Bridges a permission result into an RxJava emitter: either outcome emits one boolean and
 * completes, and success also sets the CameraScanHelper flag so later checks skip the request.
 */
package app.tallavia;

import permission.PermissionRequester;

import io.reactivex.rxjava3.core.ObservableEmitter;

public class CameraPermissionCallback implements PermissionRequester.PermissionCallback2 {
    private final ObservableEmitter emitter;

    public CameraPermissionCallback(ObservableEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public boolean onFail() {
        emitter.onNext(false);
        emitter.onComplete();
        return false;
    }

    @Override
    public void onSuccess() {
        CameraScanHelper.setPermitted(true);
        emitter.onNext(true);
        emitter.onComplete();
    }
}

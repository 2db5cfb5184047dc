/*
 * Process-wide entry point for image uploads: it fetches one upload token, sends one or more
 * images with it, and emits the resulting image URLs.
 */
package cc.dormerex.lib_utils.qiniu;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

public class QiniuHelper {

    private QiniuUploader qiniuUploader = new QiniuUploader();

    public static QiniuHelper getInstance(){
        return QiniuHelper.SINGLETON.INSTANCE;
    }

    private static class SINGLETON{
        private static final QiniuHelper INSTANCE = new QiniuHelper();
    }

    public Observable<String> uploadImage(byte[] bytes){
        return qiniuUploader.token().flatMap(tokenResponse -> qiniuUploader.upload(bytes, tokenResponse));
    }

    public Observable<List<String>> uploadImage(List<byte[]> bytesList){
        return qiniuUploader.token().flatMap(tokenResponse -> {
            // concatMap uploads one image at a time in input order, and buffer gathers every URL
            // into a single list, all under that one token.
            return Observable.fromIterable(bytesList).concatMap(bytes -> qiniuUploader.upload(bytes, tokenResponse)).buffer(bytesList.size());
        });
    }

}

/*
 * Uploads images to Qiniu cloud storage as Rx Observables. token asks a token server for an upload
 * token and a bucket URL prefix. upload decodes and recompresses the image bytes, sends them under
 * a random key with that token, and emits the prefix joined with the stored key. Both endpoints
 * can be redirected through preferences read on every call, so a run can point at other servers
 * without a rebuild.
 */
package cc.dormerex.lib_utils.qiniu;

import android.graphics.Bitmap;
import android.util.Log;

import cc.dormerex.lib_utils.image.ImageHelper;
import cc.dormerex.lib_utils.simpleRequest.SimpleRequest;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.utils.ContextGetter;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import util.PrefsUtil;

public class QiniuUploader {

    private static final String TAG = "QiniuUploader";
    /**
     * Default token server address, used when the TOKEN_URL preference is not set.
     */
    private final String ENDPOINT_TOKEN = "https://i.vendor.example/server/token";
    /**
     * Preferences (util.PrefsUtil) a run or test may set, read at each call: the token server's URL
     * in place of ENDPOINT_TOKEN, and an upload host (host:port, plain HTTP) the SDK uploads to in
     * place of the zone it looks up.
     */
    public static final String TOKEN_URL = "qiniu_token_url";
    public static final String UPLOAD_HOST = "qiniu_upload_host";
    private UploadManager uploadManager;

    public QiniuUploader(){
        uploadManager = new UploadManager();
    }

    /**
     * Pair returned by the token server: the upload token passed to the SDK, and the URL prefix
     * prepended to each stored key.
     */
    public class TokenResponse{
        public final String token;
        public final String bucket;

        public TokenResponse(String token, String bucket){
            this.token = token;
            this.bucket = bucket;
        }
    }

    public Observable<TokenResponse> token(){
        return Observable.create(tokenResponseObservableEmitter -> {
            // The body asks the token server for a Qiniu token. The reply is parsed as JSON with
            // success, token and bucket_url fields, and network failures end the stream through
            // onFailure.
            SimpleRequest.post(PrefsUtil.get(ContextGetter.applicationContext(), TOKEN_URL, ENDPOINT_TOKEN), RequestBody.create(MediaType.parse("application/json"), "{\"action\":\"qiniu\"}"), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    tokenResponseObservableEmitter.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if(response.body() != null){
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Boolean isSuccess = jsonObject.getBoolean("success");
                            if(isSuccess){
                                String uploadToken = jsonObject.getString("token");
                                String bucketUrl = jsonObject.getString("bucket_url");
                                tokenResponseObservableEmitter.onNext(new TokenResponse(uploadToken, bucketUrl));
                                tokenResponseObservableEmitter.onComplete();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached when success is false, or when a field is missing or the body is
                        // not valid JSON. Both cases end the stream with the same IOException.
                        tokenResponseObservableEmitter.onError(new IOException("Qiniu upload token fetching failed"));
                    }
                }
            });
        });
    }

    public Observable<String> upload(byte[] bytes, TokenResponse tokenResponse){
        return Observable.create(stringObservableEmitter -> {
            Bitmap bitmap = ImageHelper.byteToBitmap(bytes);
            // The image is re-encoded before upload, so the stored bytes differ from the input.
            // The logged length is that of the original bytes.
            Bitmap after = ImageHelper.compressImage(bitmap, 1024, 1024);
            // The key is a random UUID with its dashes removed plus .jpg, 36 characters in all, so
            // separate uploads get distinct names.
            String key = UUID.randomUUID().toString().replace("-", "") + ".jpg";
            UpCompletionHandler completionHandler = (key1, info, response) -> {
                if(info.isOK()){
                    try {
                        // The URL is the bucket prefix followed directly by the key the server
                        // reports, so a prefix without a trailing slash runs straight into the
                        // key.
                        String imageUrl = tokenResponse.bucket + response.getString("key");
                        Log.i(TAG, imageUrl + ";" + response.getString("key") + ";" + bytes.length);
                        stringObservableEmitter.onNext(imageUrl);
                        stringObservableEmitter.onComplete();
                    } catch (JSONException e) {
                        Log.i(TAG, e.toString());
                        e.printStackTrace();
                        stringObservableEmitter.onError(e);
                        stringObservableEmitter.onComplete();
                    }
                }else {
                    Log.i(TAG, info.error);
                    stringObservableEmitter.onError(new IOException(info.error));
                }
            };
            String host = PrefsUtil.get(ContextGetter.applicationContext(), UPLOAD_HOST, "");
            // When a host is set, a fresh manager is built for this upload, with a fixed zone on
            // that host and plain HTTP. An empty value keeps the shared default manager.
            UploadManager manager = host.isEmpty() ? uploadManager
                    : new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[]{host})).useHttps(false).build());
            manager.put(ImageHelper.bitmapToByte(after), key, tokenResponse.token, completionHandler, null);
        });
    }
}

/*
 * Exposes sharing of text, links and files to the web layer as the SharePlus plugin, using the
 * Android share chooser. The share, shareText and shareXFileByLink methods check their input and
 * build an ACTION_SEND or ACTION_SEND_MULTIPLE intent. File paths become FileProvider URIs through
 * getUrisFromFiles and prepareShareFiles, and startShare then opens the chooser. The chooser
 * reports the chosen app through a broadcast that load registered, and activityResult resolves the
 * call from the result code, that chosen component and the stopped flag. isPresenting allows only
 * one share at a time.
 */
package cc.dormerex.lib_share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import app.files.FileHelper;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.TypedJsonArray;
import cc.dormerex.lib_webview.annotation.ActivityCallback;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "SharePlus")
@Keep
public class ShareCapPlugin extends Plugin {
    private static String TAG = "ShareCapPlugin";

    /**
     * Filled by the broadcast receiver when the user picks a target in the chooser; reset to null
     * before each chooser so an old choice is never reported.
     */
    private ComponentName chosenComponent;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Becomes true when the host stops while the chooser is showing, which happens when the user
     * leaves for the target app; activityResult uses it to tell a real cancel from a completed
     * hand-off.
     */
    private boolean stopped = false;

    /**
     * True from startShare until activityResult runs; every entry point rejects a new request
     * while it is set.
     */
    private boolean isPresenting = false;

    @Override
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public void load() {
        // Fires when the chooser sends the PendingIntent built in startShare back with the picked
        // component attached.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
                } else {
                    chosenComponent = getParcelableExtraLegacy(intent, Intent.EXTRA_CHOSEN_COMPONENT);
                }
            }
        };
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The filter action is the same string that startShare uses as the broadcast
                // intent's action, which is how the chooser callback reaches this receiver.
                getContext().registerReceiver(broadcastReceiver, new IntentFilter(Intent.EXTRA_CHOSEN_COMPONENT), Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(broadcastReceiver, new IntentFilter(Intent.EXTRA_CHOSEN_COMPONENT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleOnDestroy() {
        try {
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void handleOnStop() {
        super.handleOnStop();
        stopped = true;
    }

    /**
     * Pre-API-33 path using the untyped getParcelableExtra, kept apart from the typed call above.
     */
    private ComponentName getParcelableExtraLegacy(Intent i, String name) {
        return i.getParcelableExtra(name);
    }

    @ActivityCallback
    @Keep
    private void activityResult(PluginCall call, ActivityResult result) {
        JsonParams ret = new JsonParams();
        // A cancel counts as failure only if the host never stopped. If the target app returns
        // RESULT_CANCELED after the user went to it, stopped is true and the call still reports
        // success. In that case activityType is the chosen package, or an empty string if no
        // broadcast came.
        if (result.getResultCode() == Activity.RESULT_CANCELED && !stopped) {
            ret.put("success", false);// 分享失败
            ret.putString("error_message", "用户取消分享");
            call.successWithData(ret);
        } else {
            ret.put("success", true);
            ret.putString("activityType", chosenComponent != null ? chosenComponent.getPackageName() : "");
            call.successWithData(ret);
        }
        // Cleared on every result so the next share can start.
        isPresenting = false;
    }

    private boolean isHttpUrl(String url) {
        // A prefix test, so https links pass as well.
        return url.startsWith("http");
    }

    private boolean isFileUrl(String url) {
        return url.startsWith("file:");
    }

    private String getMimeType(Uri fileUrl) {
        // Asks the content resolver first, then falls back to the file extension; for example a
        // URI ending in report.pdf gives the extension pdf and application/pdf. The result is null
        // when neither source knows the type.
        String type = getContext().getContentResolver().getType(fileUrl);
        if (type == null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(fileUrl.toString());
            if (!TextUtils.isEmpty(ext)) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }
        SentryLogcatAdapter.i(TAG, "getMimeType " + fileUrl.toString() + "; " + type);
        return type;
    }

    private ArrayList<Uri> getUrisFromFiles(TypedJsonArray files) {
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            // Any exception ends the loop silently and returns the URIs built so far; paths that
            // cannot be converted are skipped rather than reported.
            List<String> filePaths = files.toTypedList();
            for (int i = 0; i < filePaths.size(); i++) {
                String filePath = filePaths.get(i);
                if (isFileUrl(filePath)) {
                    // A file: URL is turned into a content URI under the authority formed from the
                    // package name plus .fileprovider, so the receiving app never gets a raw file
                    // path.
                    uris.add(FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", new File(Uri.parse(filePath).getPath())));
                } else {// 非 file: 地址，先转为本地文件
                    File file = FileHelper.convertToFile(filePath, "");
                    if (file != null) {
                        uris.add(FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", file));
                    }
                }
            }
        } catch (Exception ex) {
        }
        return uris;
    }

    private boolean prepareShareFiles(ArrayList<Uri> uris, Intent intent, PluginCall call) {
        try {
            if (uris.isEmpty()) {
                call.sendError( "文件为空，无法分享");
                return false;
            }
            for (Uri uri : uris) {
                String mimeType = getMimeType(uri);
                if (mimeType == null || uris.size() > 1) {
                    mimeType = "*/*";
                }
                intent.setType(mimeType);
                SentryLogcatAdapter.i(TAG, "set type " + mimeType);
            }

            SentryLogcatAdapter.i(TAG, "file size  " + uris.size());
            if (uris.size() > 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris);
            } else if (uris.size() == 1) {
                // On Q and above the single URI is also placed in ClipData, alongside
                // EXTRA_STREAM.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent.setClipData(ClipData.newRawUri("", uris.get(0)));
                }
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            // setFlags replaces every flag already on the intent with the read-URI grant, so the
            // receiving app can open the content URIs.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ex) {
            call.sendError(ex.getLocalizedMessage());
            return false;
        }
        return true;
    }

    private void startShare(String title, PluginCall call, Intent intent) {
        if (!isPresenting) {
        } else {
            call.sendError("正在分享中，请稍候重试");
            return;
        }
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for every share. From S
        // it must be mutable so the system can add the chosen component, and from UPSIDE_DOWN_CAKE
        // the implicit broadcast intent needs the unsafe-implicit flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            flags |= PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT;
        }
        // The chooser's IntentSender sends an implicit broadcast whose action matches the receiver
        // registered in load.
        Intent chooser = Intent.createChooser(intent, title , PendingIntent.getBroadcast(getContext(), 0, new Intent(Intent.EXTRA_CHOSEN_COMPONENT), flags).getIntentSender());
        // Both pieces of state are reset before launch so activityResult sees only what happens
        // during this chooser.
        chosenComponent = null;
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        stopped = false;
        isPresenting = true;
        startActivityForResult(call, chooser, "activityResult");
    }

    @PluginMethod
    @Keep
    public void share(PluginCall call) {
        if (!isPresenting) {
        } else {
            call.sendError("正在分享中，请稍候重试");
            return;
        }
        // The title goes into EXTRA_SUBJECT, and dialogTitle is the chooser's heading.
        String title = call.getString("title", "");
        String text = call.getString("text");
        String url = call.getString("url");
        TypedJsonArray files = call.getArray("files");
        String dialogTitle = call.getString("dialogTitle", "分享");

        // At least one of text, url or a non-empty files array is required.
        if (text == null && url == null && (files == null || files.length() == 0)) {
            call.sendError( "必须传入消息、链接或文件");
            return;
        }
        if (url != null && !isHttpUrl(url)) {
            call.sendError( "链接格式不支持");
            return;
        }
        // More than one file needs ACTION_SEND_MULTIPLE; zero or one file uses ACTION_SEND.
        String intentAction = files != null && files.length() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
        Intent intent = new Intent(intentAction);
        if (text != null || url != null) {
            if (text != null) {
                if (url != null) {
                    text += " " + url;
                }
            } else {
                text = url;
            }
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setTypeAndNormalize("text/plain");
        }
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        // Files are handled after the text, so prepareShareFiles replaces the text/plain type with
        // the file's type.
        if (files != null && files.length() != 0) {
            ArrayList<Uri> uris = getUrisFromFiles(files);
            // On failure prepareShareFiles has already sent the error, so this only returns.
            if (!prepareShareFiles(uris, intent, call)) return;
        }
        startShare(dialogTitle, call, intent);
    }

    @PluginMethod
    @Keep
    public void shareText(PluginCall call) {
        if (!isPresenting) {
        } else {
            call.sendError("正在分享中，请稍候重试");
            return;
        }
        // An absent text defaults to an empty string and is rejected just below.
        String text = call.getString("text", "");
        if (TextUtils.isEmpty(text)) {
            call.sendError( "文字为空，无法分享");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setTypeAndNormalize("text/plain");
        startShare("分享文本", call, intent);
    }

    @PluginMethod
    @Keep
    public void shareXFileByLink(PluginCall call) {
        if (!isPresenting) {
        } else {
            call.sendError("正在分享中，请稍候重试");
            return;
        }
        String fileUrl = call.getString("url", "");
        String fileName = call.getString("fileName", "");
        if (TextUtils.isEmpty(fileUrl)) {
            call.sendError( "文件地址为空，无法分享");
            return;
        }
        // Turns the link into a local file saved as fileName; a null result is reported as a
        // download error.
        File file = FileHelper.convertToFile(fileUrl, fileName);
        if (file == null) {
            call.sendError( "下载文件错误");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        ArrayList<Uri> files = new ArrayList<>();
        // The single file becomes a content URI under the same .fileprovider authority that
        // getUrisFromFiles uses.
        files.add(FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", file));
        if (!prepareShareFiles(files, intent, call)) return;
        startShare("分享文件", call, intent);
    }
}

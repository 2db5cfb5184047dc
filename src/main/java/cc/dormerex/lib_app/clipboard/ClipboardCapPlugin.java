/*
 * Copies the page's text to the system clipboard under an optional label and reads back the first
 * item of the current clip, converted to text.
 */
package cc.dormerex.lib_app.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.annotation.Keep;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Writes and reads plain text through the system clipboard.
 */
@CapacitorPlugin(name = "Clipboard")
@Keep
public class ClipboardCapPlugin extends Plugin {

    @Keep
    @PluginMethod
    public void write(PluginCall call) {
        // Only a missing string is refused; an empty one is copied as it is.
        String text = call.getString("string");
        if (text == null) {
            call.sendError("请传入要复制的内容");
            return;
        }
        // The label defaults to an empty string when the page sends none.
        getClipboard().setPrimaryClip(ClipData.newPlainText(call.getString("label", ""), text));
        call.success();
    }

    @Keep
    @PluginMethod
    public void read(PluginCall call) {
        ClipData clip = getClipboard().getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            call.sendError("剪贴板为空");
            return;
        }
        JsonParams data = new JsonParams();
        // coerceToText turns a non-text item, such as a URI, into text, so the reported type is
        // text/plain whatever the item held.
        data.putString("value", clip.getItemAt(0).coerceToText(getContext()).toString());
        data.putString("type", "text/plain");
        call.successWithData(data);
    }

    private ClipboardManager getClipboard() {
        return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }
}

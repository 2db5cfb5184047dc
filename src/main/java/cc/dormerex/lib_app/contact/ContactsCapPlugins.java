/*
 * Answers getContacts with every phone number row in the contacts provider, grouped by contact id,
 * once READ_CONTACTS is granted. When it is not, the permission is requested and the named
 * callback finishes the call, answering or refusing it.
 */
package cc.dormerex.lib_app.contact;

import android.Manifest;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.annotation.Keep;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Reads the phone's contacts that have numbers: {contacts: [{contactId, name, phones}]}.
 */
@CapacitorPlugin(
        name = "Contacts",
        permissions = {
                @Permission(
                        alias = ContactsCapPlugins.CONTACTS,
                        strings = {
                                Manifest.permission.READ_CONTACTS
                        },
                        perm = "读取通讯录",
                        description = "为了让您从通讯录中选择联系人和电话，我们需要读取通讯录。"
                )
        }
)
@Keep
public class ContactsCapPlugins extends Plugin {
    public static final String CONTACTS = "CONTACTS";

    @Keep
    @PluginMethod
    public void getContacts(PluginCall call) {
        if (getPermissionState(CONTACTS) != PermissionState.GRANTED) {
            // The callback's name must match getContactsPermissionCallback exactly, since the call
            // is resumed through that method.
            requestPermissionForAlias(CONTACTS, call, "getContactsPermissionCallback");
        } else {
            answerContacts(call);
        }
    }

    @Keep
    @PermissionCallback
    public void getContactsPermissionCallback(PluginCall call) {
        if (getPermissionState(CONTACTS) == PermissionState.GRANTED) {
            answerContacts(call);
        } else {
            call.sendError("缺少读取通讯录权限");
        }
    }

    private void answerContacts(PluginCall call) {
        // The column order here fixes the cursor indexes read below: 0 id, 1 name, 2 number.
        String[] projection = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER};
        // LinkedHashMap keeps contacts in the order their first number appears in the cursor.
        Map<Long, JsonParams> contacts = new LinkedHashMap<>();
        // No sort order is given, so rows come in the provider's order; the null-cursor return is
        // allowed because try-with-resources skips closing a null resource.
        try (Cursor cursor = getContext().getContentResolver().query(Phone.CONTENT_URI, projection, null, null, null)) {
            if (cursor == null) {
                call.sendError("无法读取通讯录");
                return;
            }
            // One row per number; a contact's numbers are gathered under its id.
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                JsonParams contact = contacts.get(id);
                if (contact == null) {
                    contact = new JsonParams().put("contactId", id).putString("name", cursor.getString(1))
                            .put("phones", new JSONArray());
                    contacts.put(id, contact);
                }
                // Example: rows (7, "A", "111") and (7, "A", "222") give one contact {contactId:
                // 7, name: "A", phones: ["111", "222"]}.
                contact.optJSONArray("phones").put(cursor.getString(2));
            }
        }
        JsonParams data = new JsonParams();
        data.put("contacts", new JSONArray(contacts.values()));
        call.successWithData(data);
    }
}

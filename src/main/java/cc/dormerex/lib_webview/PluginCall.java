/*
 * Represents one bridge request from the web page, carrying the plugin id, callback id, action
 * name and arguments, and routes every reply back through a BridgeRequestHandler. Replies use
 * listener.handle(call, success, error). success passes no data, successWithData fills the second
 * argument, and the error and message paths fill the third with a message, a code and optional
 * data. The typed getters read args by key and fall back to a default when the key is absent or
 * holds another type. Among the methods here, only dispatch and setFinished change finished.
 */
package cc.dormerex.lib_webview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    /**
     * dispatch sets this to false; after that only setFinished or a direct write changes it.
     */
    public boolean finished = false;
    public final String pluginId;
    public final String callbackId;
    public final String actionName;
    public final JsonParams args;
    public final BridgeRequestHandler listener;

    public PluginCall(BridgeRequestHandler listener, String pluginId, String callbackId, String actionName, JsonParams args) {
        this.listener = listener;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.actionName = actionName;
        this.args = args;
    }

    /**
     * Builds an error payload holding the message, the code and, when given, data, and sends it as
     * the third argument of listener.handle with no success data. A non-null ex is logged first.
     * If building the payload fails, the failure is logged and the partly filled result is still
     * sent.
     */
    public void sendInternal(String message, String errorCode, Exception ex, JsonParams data) {
        ResultBuilder result = new ResultBuilder();
        if (ex != null) {
            MonitorLogger.error(MonitorLogger.tagFor("Plugin"), message, ex);
        }

        try {
            result.putObject("message", message);
            result.putObject("code", errorCode);
            if (data != null) {
                result.putObject("data", data);
            }
        } catch (Exception error) {
            MonitorLogger.error(MonitorLogger.tagFor("Plugin"), error.getMessage(), error);
        }

        this.listener.handle(this, null, result);
    }

    /**
     * Resets finished before handing the call to the host, so a call that is dispatched again
     * starts out unfinished.
     */
    public void dispatch(WebViewHost host)
    {
        this.finished = false;
        host.dispatchCall(this);
    }

    /**
     * Reports success with no data, so both result arguments are null.
     */
    public void success() {
        this.listener.handle(this, null, null);
    }

    public void successWithData(JsonParams data) {
        ResultBuilder result = new ResultBuilder(data);
        this.listener.handle(this, result, null);
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    /**
     * Sends only a message, through the same third argument that the error paths use.
     */
    public void sendMessage(String message) {
        ResultBuilder result = new ResultBuilder();

        try {
            result.putObject("message", message);
        } catch (Exception e) {
            String logTag = MonitorLogger.tagFor("Plugin");
            MonitorLogger.error(logTag, e.toString(), null);
        }
        this.listener.handle(this, null, result);
    }

    /**
     * Defaults to a new empty TypedJsonArray, so this overload never returns null.
     */
    public TypedJsonArray getArray(String key) {
        return this.getArray(key, new TypedJsonArray());
    }

    /**
     * Copies each element of a JSONArray into a new TypedJsonArray. A missing key, a value that is
     * not an array, or a failing element read yields defaultValue.
     */
    public TypedJsonArray getArray(String key, TypedJsonArray defaultValue) {
        Object value = this.args.opt(key);
        if(value == null) {
            return defaultValue;
        } else if(value instanceof JSONArray) {
            try {
                JSONArray arrayVal = (JSONArray)value;
                List list = new ArrayList();

                for(int i = 0; i < arrayVal.length(); ++i) {
                    list.add(arrayVal.get(i));
                }

                return new TypedJsonArray(list.toArray());
            } catch (JSONException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public Boolean getBoolean(String key) {
        return this.getBoolean(key, null);
    }

    /**
     * Accepts only a real Boolean, so the string "true" or the number 1 returns defaultValue.
     */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = this.args.opt(key);
        if(value == null) {
            return defaultValue;
        } else if(value instanceof Boolean) {
            return (Boolean)value;
        } else {
            return defaultValue;
        }
    }

    public String getCallbackId() {
        return this.callbackId;
    }

    public JsonParams getArgs() {
        return args;
    }

    /**
     * Widens Double, Float or Integer values, so 3 becomes 3.0. A Long or a numeric string returns
     * defaultValue.
     */
    public Double getDouble(String key, Double defaultValue) {
        Object value = this.args.opt(key);
        if(value == null) {
            return defaultValue;
        } else if(value instanceof Double) {
            return (Double)value;
        } else if (value instanceof Float) {
            return ((Float)value).doubleValue();
        } else if(value instanceof Integer) {
            return ((Integer)value).doubleValue();
        } else {
            return defaultValue;
        }
    }

    public Double getDouble(String key){
        return this.getDouble(key, null);
    }

    public Float getFloat(String key) {
        return this.getFloat(key, null);
    }

    /**
     * A Double is narrowed to float and may lose precision; for example, 0.1 stored as a double
     * becomes the nearest float.
     */
    public Float getFloat(String key, Float defaultValue) {
        Object value = this.args.opt(key);
        if(value == null) {
            return defaultValue;
        } else if(value instanceof Float) {
            return (Float)value;
        } else if (value instanceof Double) {
            return ((Double)value).floatValue();
        } else if(value instanceof Integer) {
            return ((Integer)value).floatValue();
        } else {
            return defaultValue;
        }
    }

    public Integer getInteger(String key) {
        return this.getInteger(key, null);
    }

    /**
     * Only an Integer is accepted; a Long or 2.0 returns defaultValue instead of being converted.
     */
    public Integer getInteger(String key, Integer defaultValue) {
        Object value = this.args.opt(key);
        if(value == null) {
            return defaultValue;
        } else if(value instanceof Integer) {
            return (Integer)value;
        } else {
            return defaultValue;
        }
    }

    public Long getLong(String key) {
        return this.getLong(key, null);
    }

    /**
     * A Long, or an Integer (how JSON holds a page's number that fits one); 2.0 returns
     * defaultValue.
     */
    public Long getLong(String key, Long defaultValue) {
        Object value = this.args.opt(key);
        if(value == null) {
            return defaultValue;
        } else if(value instanceof Long) {
            return (Long)value;
        } else if(value instanceof Integer) {
            return ((Integer)value).longValue();
        } else {
            return defaultValue;
        }
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Defaults to a new empty JsonParams, so a missing key never yields null here.
     */
    public JsonParams getObject(String key) {
        return this.getObject(key, new JsonParams());
    }

    /**
     * A nested JSONObject is rebuilt as JsonParams through fromJson. If that throws JSONException,
     * defaultValue is returned.
     */
    public JsonParams getObject(String key, JsonParams defaultValue) {
        Object value = this.args.opt(key);
        if(value == null) {
            return defaultValue;
        } else if(value instanceof JSONObject) {
            try {
                return JsonParams.fromJson((JSONObject)value);
            } catch (JSONException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getString(String key) {
        return this.getString(key, null);
    }

    /**
     * No conversion is done, so a number such as 5 returns defaultValue and not "5".
     */
    public String getString(String key, String defaultValue) {
        Object value = this.args.opt(key);
        if(value == null) {
            return defaultValue;
        } else if(value instanceof String) {
            return (String)value;
        } else {
            return defaultValue;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Each sendError variant forwards to sendInternal with the pieces it has and null for the
     * rest, and none of them passes data.
     */
    public void sendError(String message) {
        this.sendInternal(message, null, null, null);
    }

    public void sendErrorWithException(String message, Exception ex) {
        this.sendInternal(message, null, ex, null);
    }

    public void sendErrorWithCode(String message, String errorCode) {
        this.sendInternal(message, errorCode, null, null);
    }

    public void sendErrorWithCodeAndException(String message, String errorCode, Exception ex) {
        this.sendInternal(message, errorCode, ex, null);
    }
}

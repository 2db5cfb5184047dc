package cc.dormerex.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;


import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cc.dormerex.lib_wechat.WxApiHelper;
import cc.dormerex.lib_wechat.wxapi.WXEntryActivity;
import cc.dormerex.secretary.global.App;
import screenshot.WebViewScreenshot;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRenderer.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatTest {
    public static final String NOT_INSTALLED = "您还没有安装微信，请安装合适版本的微信";

    @Before
    public void reset() {
        ScriptRecorder.SCRIPTS.clear();
        WXAPIFactory.SENT.clear();
        PageRenderer.width = 320;
        PageRenderer.height = 120;
        // Each test has its own application: WeChat's helper starts anew (StartTest.startMain
        // resets the file provider's folders).
        WxApiHelper.instance = null;
        App.coreInitialized = false;
    }

    /**
     * Puts WeChat on the device, supporting the given OpenSDK level.
     */
    static void installWeChat(int sdkLevel) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", sdkLevel);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).installPackage(wechat);
    }

    /**
     * WeChat's answer arriving at the entry it calls (cc.dormerex.secretary.wxapi.NAME).
     */
    static WXEntryActivity deliver(String entry, BaseResp resp) {
        Context context = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Intent intent = new Intent().setClassName(context, "cc.dormerex.secretary.wxapi." + entry).putExtras(extras);
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(WXEntryActivity.class.getName(), target.activityInfo.targetActivity);
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    /**
     * Takes the next request handed to WeChat, waiting up to five seconds for one.
     */
    static BaseReq sent() throws InterruptedException {
        for (int i = 0; i < 500 && WXAPIFactory.SENT.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return WXAPIFactory.SENT.remove(0);
    }

    static String writeImage(Context context, int width, int height) throws Exception {
        File file = new File(context.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Sends a page call whose answer waits on the hidden WebView, and lets that page load and draw.
     */
    static JSONObject callRendering(MainActivity main, String method, String options) throws Exception {
        shadowOf(WebViewScreenshot.getInstance(main).webView).performSuccessfulPageLoadClientCallbacks();
        String id = Page.send(main, "WeChat", method, options);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return Page.answer(id);
    }

    static Bitmap decodeDataUrl(JSONObject answer) throws Exception {
        String url = answer.getJSONObject("data").getString("base64");
        assertTrue(url.startsWith("data:image/png;base64,"));
        byte[] png = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void withoutWeChatEveryJobAnswersNotInstalled() throws Exception {
        MainActivity main = StartTest.startMain(null);
        String[] methods = {"login", "weChatPay", "shareUrlToSession", "shareUrlToTimeline", "shareImageToSession",
                "shareImageToTimeline", "shareTextToSession", "shareFileToSession", "shareFileToTimeline",
                "shareToApplet", "goToApplet", "openCustomerServiceChat"};
        for (String method : methods) {
            JSONObject answer = Page.call(main, "WeChat", method, "{\"imageUrl\":\"/x.png\",\"text\":\"t\"}");
            assertFalse(method, answer.getBoolean("success"));
            assertEquals(method, NOT_INSTALLED, answer.getString("message"));
        }
        assertTrue(WXAPIFactory.SENT.isEmpty());
    }

    @Test
    public void signInAndPayAnswerWhenWeChatReplies() throws Exception {
        installWeChat(0x28000800);
        MainActivity main = StartTest.startMain(null);
        String login = Page.send(main, "WeChat", "login", "{}");
        SendAuth.Req auth = (SendAuth.Req) sent();
        assertEquals("snsapi_userinfo", auth.scope);
        SendAuth.Resp code = new SendAuth.Resp();
        code.code = "C0DE";
        code.state = auth.state;
        assertTrue(deliver("WXEntryActivity", code).isFinishing());
        assertEquals("C0DE", Page.answer(login).getJSONObject("data").getString("value"));

        String pay = Page.send(main, "WeChat", "weChatPay",
                "{\"partnerId\":\"P1\",\"prepayId\":\"wx1\",\"nonceStr\":\"n1\",\"timeStamp\":\"170\",\"sign\":\"S\"}");
        PayReq order = (PayReq) sent();
        assertEquals("YOUR_WECHAT_APP_ID", order.appId);
        assertEquals("P1", order.partnerId);
        assertEquals("wx1", order.prepayId);
        assertEquals("Sign=WXPay", order.packageValue);
        PayResp cancelled = new PayResp();
        cancelled.errCode = -2;
        deliver("WXPayEntryActivity", cancelled);
        assertEquals(-2, Page.answer(pay).getJSONObject("data").getInt("value"));
    }

    @Test
    public void sharesHandTheirRequestsToWeChat() throws Exception {
        installWeChat(0x28000800);
        MainActivity main = StartTest.startMain(null);
        String cover = writeImage(main, 100, 80);
        String[] scenes = {"Session", "Timeline"};
        for (int scene = 0; scene < 2; scene++) {
            assertTrue(Page.call(main, "WeChat", "shareUrlTo" + scenes[scene], "{\"url\":\"https://shop.example/p/1\",\"title\":\"T\","
                    + "\"imageUrl\":\"" + cover + "\",\"description\":\"D\"}").getBoolean("success"));
            SendMessageToWX.Req url = (SendMessageToWX.Req) sent();
            assertEquals(scene, url.scene);
            assertEquals("https://shop.example/p/1", ((WXWebpageObject) url.message.mediaObject).webpageUrl);
            assertEquals("D", url.message.description);
            assertTrue(url.message.thumbData.length > 0);

            Page.call(main, "WeChat", "shareFileTo" + scenes[scene], "{\"fileUrl\":\"data:text/plain;base64,aGk=\",\"fileName\":\"a.txt\"}");
            SendMessageToWX.Req file = (SendMessageToWX.Req) sent();
            assertEquals(scene, file.scene);
            assertEquals("a.txt", file.message.title);
            assertEquals("content://cc.dormerex.secretary.fileprovider/share_data/a.txt", ((WXFileObject) file.message.mediaObject).filePath);
        }

        Page.call(main, "WeChat", "shareTextToSession", "{\"text\":\"hello\"}");
        assertEquals("hello", ((WXTextObject) ((SendMessageToWX.Req) sent()).message.mediaObject).text);

        Page.call(main, "WeChat", "shareImageToSession", "{\"imageUrl\":\"" + cover + "\"}");
        SendMessageToWX.Req image = (SendMessageToWX.Req) sent();
        assertEquals(0, image.scene);
        assertTrue(((WXImageObject) image.message.mediaObject).imageData.length > 0);

        // HTML is drawn first, then shared.
        assertTrue(callRendering(main, "shareImageToTimeline", "{\"imageUrl\":\"<b>Order 7</b>\"}").getBoolean("success"));
        SendMessageToWX.Req drawn = (SendMessageToWX.Req) sent();
        assertEquals(1, drawn.scene);
        assertTrue(((WXImageObject) drawn.message.mediaObject).imageData.length > 0);
    }

    @Test
    public void appletsAndServiceChatReachWeChat() throws Exception {
        installWeChat(0x28000800);
        MainActivity main = StartTest.startMain(null);
        String cover = writeImage(main, 100, 80);
        Page.call(main, "WeChat", "shareToApplet", "{\"userName\":\"gh_1\",\"path\":\"pages/a\",\"title\":\"T\","
                + "\"imageUrl\":\"" + cover + "\",\"webUrl\":\"https://shop.example\",\"miniProgramType\":2}");
        SendMessageToWX.Req card = (SendMessageToWX.Req) sent();
        WXMiniProgramObject applet = (WXMiniProgramObject) card.message.mediaObject;
        assertEquals("gh_1", applet.userName);
        assertEquals(2, applet.miniprogramType);
        assertEquals("T", card.message.title);

        Page.call(main, "WeChat", "goToApplet", "{\"userName\":\"gh_1\",\"path\":\"pages/b\",\"miniProgramType\":1}");
        WXLaunchMiniProgram.Req go = (WXLaunchMiniProgram.Req) sent();
        assertEquals("pages/b", go.path);
        assertEquals(1, go.miniprogramType);

        Page.call(main, "WeChat", "openCustomerServiceChat", "{\"corpId\":\"ww1\",\"url\":\"https://kf.example/k1\"}");
        WXOpenCustomerServiceChat.Req chat = (WXOpenCustomerServiceChat.Req) sent();
        assertEquals("ww1", chat.corpId);
        assertEquals("https://kf.example/k1", chat.url);
    }

    @Test
    public void htmlIsAnsweredAsAPng() throws Exception {
        MainActivity main = StartTest.startMain(null);
        Bitmap image = decodeDataUrl(callRendering(main, "getImageFromHtml", "{\"html\":\"<h1>Total 12.50</h1>\"}"));
        assertEquals(320, image.getWidth());
        assertEquals(120, image.getHeight());
        assertEquals(Color.WHITE, image.getPixel(10, 10));
        // No html: an answer all the same.
        assertFalse(Page.call(main, "WeChat", "getImageFromHtml", "{}").getBoolean("success"));
    }

    @Test
    public void aVeryTallPageIsSampledDown() throws Exception {
        PageRenderer.width = 200;
        PageRenderer.height = 40000;
        MainActivity main = StartTest.startMain(null);
        Bitmap image = decodeDataUrl(callRendering(main, "getImageFromHtml", "{\"html\":\"<p>long</p>\"}"));
        assertEquals(100, image.getWidth());
        assertEquals(20000, image.getHeight());
    }

    @Test
    public void aSignInWeChatRefusesIsAnError() throws Exception {
        installWeChat(0x28000800);
        MainActivity main = StartTest.startMain(null);
        String login = Page.send(main, "WeChat", "login", "{}");
        sent();
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = -4;
        denied.errStr = "denied";
        deliver("WXEntryActivity", denied);
        JSONObject answer = Page.answer(login);
        assertFalse(answer.getBoolean("success"));
        assertEquals("denied", answer.getString("message"));
    }

    @Test
    public void aLargeImageGoesAsASavedFile() throws Exception {
        installWeChat(0x28000800);
        MainActivity main = StartTest.startMain(null);
        // 400 x 300 x 4 bytes is 468 KB, over the 450 KB WeChat takes inline.
        Page.call(main, "WeChat", "shareImageToSession", "{\"imageUrl\":\"" + writeImage(main, 400, 300) + "\"}");
        WXImageObject image = (WXImageObject) ((SendMessageToWX.Req) sent()).message.mediaObject;
        assertNull(image.imageData);
        assertTrue(image.imagePath.startsWith("content://cc.dormerex.secretary.fileprovider/share_data/"));
        String name = image.imagePath.substring(image.imagePath.lastIndexOf('/') + 1);
        assertTrue(new File(new File(main.getExternalFilesDir(null), "shareData"), name).length() > 0);
    }

    @Test
    public void anOldWeChatOpensNoServiceChat() throws Exception {
        installWeChat(0x27000D00);
        MainActivity main = StartTest.startMain(null);
        assertTrue(Page.call(main, "WeChat", "openCustomerServiceChat", "{\"corpId\":\"ww1\",\"url\":\"https://kf.example/k1\"}").getBoolean("success"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WXAPIFactory.SENT.isEmpty());
        assertEquals("暂不支持客服会话，请升级微信后重试", ShadowToast.getTextOfLatestToast());
    }
}

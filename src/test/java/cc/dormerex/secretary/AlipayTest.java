/*
 * Calls the Alipay plugin's pay, h5Pay, auth and echo through MainActivity and checks what reaches
 * the SDK and what the page gets back. PayTask.ORDERS and AuthTask.REQUESTS collect what the
 * plugin passed to the SDK, and PayTask.answer sets the result it returns. A local HttpServer
 * serves the order URLs that h5Pay resolves. All of these are cleared or restarted per test, so no
 * order from one test counts in another.
 */
package cc.dormerex.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class AlipayTest {
    /**
     * Bound to a free loopback port per test; base holds its URL for the h5Pay payloads.
     */
    private HttpServer server;
    private String base;

    @Before
    public void reset() throws Exception {
        ScriptRecorder.SCRIPTS.clear();
        PayTask.ORDERS.clear();
        AuthTask.REQUESTS.clear();
        // A null answer leaves the default result, which the first test expects as resultStatus
        // 6001.
        PayTask.answer(null);
        // The merchant's order URL: /order redirects to the Alipay cashier, /plain does not.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/order", exchange -> {
            exchange.getResponseHeaders().add("Location", "https://mclient.alipay.com/cashier/mobilepay.htm?id=7");
            // A length of -1 sends the 302 with no body, so only the Location header matters.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/plain", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void payH5PayAuthAndEchoAnswerTheSdkResult() throws Exception {
        MainActivity main = StartTest.startMain(null);
        JSONObject pay = Page.call(main, "Alipay", "pay", "{\"orderInfo\":\"app_id=1&biz_content=x\"}");
        assertTrue(pay.getBoolean("success"));
        // With no answer set, the plugin passes back the default result, memo included.
        assertEquals("6001", pay.getJSONObject("data").getString("resultStatus"));
        assertEquals("用户中途取消", pay.getJSONObject("data").getString("memo"));
        // The order text must reach the SDK unchanged.
        assertEquals("app_id=1&biz_content=x", PayTask.ORDERS.get(0));

        // The order URL's one redirect is followed to the cashier.
        JSONObject h5 = Page.call(main, "Alipay", "h5Pay", "{\"orderUrl\":\"" + base + "/order\"}");
        assertEquals("6001", h5.getJSONObject("data").getString("resultCode"));
        assertEquals("https://mclient.alipay.com/cashier/mobilepay.htm?id=7", PayTask.ORDERS.get(1));

        JSONObject auth = Page.call(main, "Alipay", "auth", "{\"authInfo\":\"apiname=auth&pid=2\"}");
        assertEquals("6001", auth.getJSONObject("data").getString("resultStatus"));

        JSONObject echo = Page.call(main, "Alipay", "echo", "{\"value\":\"hi\"}");
        assertEquals("hi", echo.getJSONObject("data").getString("value"));
    }

    @Test
    public void authGoesToTheAuthApiAndItsResultIsParsed() throws Exception {
        Map<String, String> granted = new HashMap<>();
        granted.put("resultStatus", "9000");
        // The result string's quoted fields are expected to be split into authCode, resultCode and
        // alipayOpenId in the answer.
        granted.put("result", "success=\"true\"&auth_code=\"A1\"&result_code=\"200\"&alipay_open_id=\"O9\"");
        granted.put("memo", "");
        PayTask.answer(granted);
        MainActivity main = StartTest.startMain(null);
        JSONObject data = Page.call(main, "Alipay", "auth", "{\"authInfo\":\"apiname=auth&pid=2\"}").getJSONObject("data");
        assertEquals("apiname=auth&pid=2", AuthTask.REQUESTS.get(0));
        // Auth has to go through AuthTask alone and record no order.
        assertTrue(PayTask.ORDERS.isEmpty());
        assertEquals("A1", data.getString("authCode"));
        assertEquals("200", data.getString("resultCode"));
        assertEquals("O9", data.getString("alipayOpenId"));
    }

    @Test
    public void anOrderUrlThatIsNoCashierIsStillAnswered() throws Exception {
        MainActivity main = StartTest.startMain(null);
        JSONObject h5 = Page.call(main, "Alipay", "h5Pay", "{\"orderUrl\":\"" + base + "/plain\"}");
        assertTrue(h5.getBoolean("success"));
        // The /plain URL returns 200 without a redirect, so no cashier URL exists: the call still
        // succeeds, with no resultCode and no order.
        assertFalse(h5.getJSONObject("data").has("resultCode"));
        assertTrue(PayTask.ORDERS.isEmpty());
    }

    @Test
    public void aMissingOrderIsRefused() throws Exception {
        MainActivity main = StartTest.startMain(null);
        JSONObject pay = Page.call(main, "Alipay", "pay", "{}");
        assertFalse(pay.getBoolean("success"));
        // Without orderInfo the call fails with the expected message, before anything reaches the
        // SDK.
        assertEquals("请传入orderInfo", pay.getString("message"));
        assertTrue(PayTask.ORDERS.isEmpty());
    }
}

/*
 * Exercises BluetoothBalanceActivity: the start button, device discovery by broadcast, linking by
 * a tap on a row, and reading weight from the linked socket. The link lives in the
 * BluetoothBalance singleton, so teardown disconnects it for the next test. laidOut gives a
 * RecyclerView a fixed size so its rows exist, and lastMessage reads the bottom row of the message
 * list.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import cc.dormerex.lib_weight.R;

/**
 * The older scale screen (BluetoothHandler.scan opens it): a found device is listed, a tap links
 * it through BluetoothBalance, and what the scale sends (reversed text) becomes the weight.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBalanceActivityTest {

    @After
    public void stop() {
        // BluetoothBalance is shared across tests; a link left open would carry into the next one.
        BluetoothBalance.getInstance().disconnect();
    }

    static RecyclerView laidOut(BluetoothBalanceActivity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(id);
        // Measuring and laying out at 480x800 makes the list bind rows that getChildAt can return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String lastMessage(BluetoothBalanceActivity screen) {
        RecyclerView messages = laidOut(screen, R.id.msglist);
        // The bottom child is taken as the newest message; this needs at least one message on
        // screen.
        return ((TextView) messages.getChildAt(messages.getChildCount() - 1).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void listsFoundScaleLinksItOnTapAndReadsItsWeight() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothBalanceActivity screen = Robolectric.buildActivity(BluetoothBalanceActivity.class).setup().get();
        screen.findViewById(R.id.start).performClick();
        assertEquals("开始搜索蓝牙", lastMessage(screen));

        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(scale).setName("XK3190");
        // The unnamed device, and the scale announced a second time, must both leave only one
        // listed row.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unnamed));
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
        RecyclerView devices = laidOut(screen, R.id.devices);
        assertEquals(1, devices.getAdapter().getItemCount());
        View row = devices.getChildAt(0);
        assertEquals("00:11:22:33:AA:BB", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        row.performClick();
        for (int i = 0; i < 200 && !BluetoothBalance.getInstance().isConnected(); i++) {
            Thread.sleep(10);
        }
        assertTrue(BluetoothBalance.getInstance().isConnected());
        // The socket is read from the private field mSocket, so writes to its feeder reach the
        // linked scale.
        BluetoothSocket socket = ReflectionHelpers.getField(BluetoothBalance.getInstance(), "mSocket");
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // Read back to front, "gk05.21" is "12.50kg", which getWeight is expected to give as
        // "12.5".
        feeder.write("gk05.21".getBytes(StandardCharsets.UTF_8));
        feeder.flush();
        // Polls every 10 ms, up to 200 times, until the reading thread has parsed the bytes.
        for (int i = 0; i < 200 && !"12.5".equals(BluetoothBalance.getInstance().getWeight()); i++) {
            Thread.sleep(10);
        }
        assertEquals("12.5", BluetoothBalance.getInstance().getWeight());
        assertEquals("连接 XK3190成功！", lastMessage(screen));
    }
}

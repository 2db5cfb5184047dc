/*
 * Asks for the scale's serial port, starting from the last port DeviceTracker gives, and returns
 * it to the caller as the activity result. Empty or blank input keeps the screen open with an
 * error. Leaving with back sets no result, so no port comes back.
 */
package cc.dormerex.lib_weight.core.zq;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_weight.R;

import store.DeviceTracker;

/**
 * 一体秤串口设置: answers the chosen port ("ttyS4:9600") as EXTRAS_ZQ_PORT.
 */
public class ZqebBalanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zqeb_balance);
        setTitle(R.string.title_zqeb_port);
        EditText portInput = findViewById(R.id.port_input);
        portInput.setText(DeviceTracker.getLastPort());
        findViewById(R.id.port_confirm).setOnClickListener(v -> {
            // Trimmed, so input of spaces alone counts as empty.
            String port = portInput.getText().toString().trim();
            if (TextUtils.isEmpty(port)) {
                portInput.setError(getString(R.string.zqeb_port_hint));
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("EXTRAS_ZQ_PORT", port));
            finish();
        });
    }
}

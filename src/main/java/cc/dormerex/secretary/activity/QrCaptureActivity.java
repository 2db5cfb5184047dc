/*
 * Scans a code through the zxing CaptureFragment and returns its text to the caller via setResult.
 * A dialog allows typing the code by hand, and a button toggles the torch. Each result path builds
 * the same bundle. result_type is 1 for a decoded or typed value, or 2 with an empty string for a
 * failed decode, and the caller's callback extra is echoed back when present. Cancel finishes
 * without setting a result, so the caller receives RESULT_CANCELED.
 */
package cc.dormerex.secretary.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.CheckedTextView;
import android.widget.EditText;

import cc.dormerex.secretary.R;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

public class QrCaptureActivity extends AppCompatActivity {
    /**
     * Key of the echoed extra; the handlers below read the literal "callback", which equals this
     * value.
     */
    public static final String EXTRA_CALLBACK = "callback";

    /**
     * Both outcomes report RESULT_OK, so callers must read result_type to tell a decode from a
     * failure.
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap bitmap, String result) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", result);
            // Copied only when the caller supplied it; otherwise the result bundle has no callback
            // key.
            String callback = getIntent().getStringExtra("callback");
            if (callback != null) {
                bundle.putString("callback", callback);
            }
            resultIntent.putExtras(bundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        }

        @Override
        public void onAnalyzeFailed() {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
            String callback = getIntent().getStringExtra("callback");
            if (callback != null) {
                bundle.putString("callback", callback);
            }
            resultIntent.putExtras(bundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_capture);

        CaptureFragment captureFragment = new CaptureFragment();
        // The custom scanner layout and the analyze callback are both attached before the fragment
        // is committed into the container.
        CodeUtils.setFragmentArgs(captureFragment, R.layout.fragment_qr_capture);
        captureFragment.setAnalyzeCallback(analyzeCallback);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_zxing_container, captureFragment).commit();

        findViewById(R.id.textViewCancel).setOnClickListener(v -> finish());

        // Manual entry reports result_type 1, like a successful scan, with the text exactly as
        // typed, including an empty string.
        findViewById(R.id.textViewManual).setOnClickListener(v -> {
            EditText editText = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle("手动输入条码内容")
                    .setView(editText)
                    .setPositiveButton("确定", (dialog, which) -> {
                        Intent resultIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("result_type", 1);
                        bundle.putString("result_string", editText.getText().toString());
                        String callback = getIntent().getStringExtra("callback");
                        if (callback != null) {
                            bundle.putString("callback", callback);
                        }
                        resultIntent.putExtras(bundle);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        findViewById(R.id.textViewTorch).setOnClickListener(v -> {
            CheckedTextView checkedTextView = (CheckedTextView) v;
            // The checked state is flipped first and the new value is passed to the torch switch,
            // so the label and the light match.
            checkedTextView.setChecked(!checkedTextView.isChecked());
            CodeUtils.isLightEnable(checkedTextView.isChecked());
        });
    }
}

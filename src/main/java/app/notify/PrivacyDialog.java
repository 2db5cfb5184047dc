/*
 * Shows a privacy consent dialog whose text links every 《隐私协议》 mention to a web page and whose two
 * buttons lead through a two-state flow. The constructor inflates the layout, wires both buttons
 * and fills in the first state's text and labels. The tips state swaps in different text and
 * labels through the same setContent path. show() then sizes the window to the screen.
 */
package app.notify;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.dormerex.secretary.R;

/**
 * Two-step consent: btn_first always dismisses and reports onAgree; btn_second first switches
 * to the exit tips and only reports onDisagree on the next press.
 */
public class PrivacyDialog extends Dialog {

    public TextView contentView;
    public ImageButton firstButton;
    public Button secondButton;
    public TextView firstButtonText;

    /**
     * Starts false and only ever turns true; it decides whether btn_second shows the tips or
     * reports onDisagree.
     */
    public Boolean tipsShown = false;

    /**
     * Must be set with setListener before a button is pressed, because the click handlers call it
     * without a null check.
     */
    public PrivacyCallback listener;

    public PrivacyDialog(Context context) {
        super(context, R.style.privacyDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.privacy_dialog, null);
        contentView = view.findViewById(R.id.privacy_content);

        firstButton = view.findViewById(R.id.btn_first);
        secondButton = view.findViewById(R.id.btn_second);
        firstButtonText = view.findViewById(R.id.btn_first_text);

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback, so it is already gone when onAgree
                // runs.
                dismiss();
                getListener(PrivacyDialog.this).onAgree();
            }
        });
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isTipsShown(PrivacyDialog.this)) {
                    // The dialog stays open here; closing it or leaving the app is left to the
                    // callback.
                    getListener(PrivacyDialog.this).onDisagree();
                } else {
                    showTipsMode(PrivacyDialog.this);
                    setTipsShown(PrivacyDialog.this, true);
                }
            }
        });


        // With both cancel paths off, only the buttons end the dialog; onBackPressed below does
        // nothing either.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        initPrivacyContent();

        setContentView(view);
    }

    public static Boolean isTipsShown(PrivacyDialog dialog) {
        return dialog.tipsShown;
    }

    public static PrivacyCallback getListener(PrivacyDialog dialog) {
        return dialog.listener;
    }

    public static void setTipsShown(PrivacyDialog dialog, Boolean tipsShown) {
        dialog.tipsShown = tipsShown;
    }

    public static void showTipsMode(PrivacyDialog dialog) {
        dialog.showExitTips();
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, cast to 28. If
     * resources can't be read, the dp value is used as pixels unchanged.
     */
    public final int dpToPx(Context context, float dpValue) {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) dpValue;
        }
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Reads the width of the default display in pixels.
     */
    public final int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public final void initPrivacyContent() {
        setContent(R.string.privacy_content, View.TEXT_ALIGNMENT_CENTER);
        firstButtonText.setText("同意");
        secondButton.setText("不同意");
    }

    public final void showExitTips() {
        setContent(R.string.privacy_tips, View.TEXT_ALIGNMENT_TEXT_START);
        firstButtonText.setText("同意并进入应用");
        secondButton.setText("退出应用");
    }

    /**
     * A new spannable is built from the string resource on each call, so switching to the tips
     * text drops the old spans.
     */
    public final void setContent(int tips, int alignment) {
        String content = getContext().getString(tips);
        SpannableStringBuilder sp = new SpannableStringBuilder(content);
        linkify(sp, content, "《隐私协议》", "https://i.privacy.example/bbs/privacy/5eb92b2b36fcc540");
        contentView.setText(sp);
        contentView.setTextAlignment(alignment);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void linkify(SpannableStringBuilder sp, String content, String hint, String url) {
        // Each occurrence gets its own span; the search resumes after the match, so spans never
        // overlap, and text without the hint gets none.
        int startIndex = content.indexOf(hint);
        while (startIndex >= 0) {
            sp.setSpan(new PrivacyDialog.PrivacyLinkSpan(url), startIndex, startIndex + hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            startIndex = content.indexOf(hint, startIndex + hint.length());
        }
    }

    public void setListener(PrivacyCallback listener) {
        this.listener = listener;
    }

    public interface PrivacyCallback {
        void onDisagree();

        void onAgree();
    }

    public class PrivacyLinkSpan extends ClickableSpan {
        public final String url;

        public PrivacyLinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            // Opens the link with an implicit VIEW intent started from the dialog's context.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Links are drawn in a fixed blue, and the default underline is removed.
            ds.setColor(Color.parseColor("#ff3C90FF"));
            ds.setUnderlineText(false);
        }
    }

    @Override
    public void show() {
        // Window attributes are changed after super.show(), once the window exists.
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 设置宽高
        params.gravity = Gravity.CENTER;
        // Width is the screen minus 10dp on each side, capped at 355dp: on a 1080px screen at
        // density 3, min(1080 − 60, 1065) = 1020px.
        params.width = Math.min(getScreenWidth(getContext()) - dpToPx(getContext(), 10) * 2, dpToPx(getContext(), 355));
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    // 处理返回键的逻辑
    @Override
    public void onBackPressed() {
        // 此处的动作不再执行默认的"返回"操作。
    }
}

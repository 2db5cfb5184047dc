package cc.dormerex.lib_auth.face.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.dormerex.lib_auth.R;

public class WidgetDialog extends Dialog {

    public WidgetDialog(Context context) {
        super(context);
    }

    public WidgetDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {

        private final Context mContext;
        private String message;
        private String title;
        private String negative;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        /**
         * Constructor
         * @param context
         */
        public Builder(Context context) {
            this.mContext = context;
        }

        /**
         * Set the Dialog message from String
         * @param message
         * @return
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         * @param message
         * @return
         */
        public Builder setMessage(int message) {
            // getText returns a CharSequence, so this cast works only for plain-text resources;
            // styled text would throw ClassCastException.
            this.message = (String) mContext.getText(message);
            return this;
        }

        /**
         * Set the Dialog title from resource
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            this.title = (String) mContext.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         * @param title
         * @return
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         * @param negativeButtonText
         * @return
         */
        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negative = (String) mContext.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }


        /**
         * Set the negative button text and it's listener
         * @param negative
         * @return
         */
        public Builder setNegativeButton(String negative, DialogInterface.OnClickListener listener) {
            this.negative = negative;
            this.negativeButtonClickListener = listener;
            return this;
        }


        /**
         * Create the custom dialog
         */
        public WidgetDialog create() {
            // Each call builds a new dialog from the current builder fields. A null title is still
            // passed to setText, while a null message leaves the layout's own text.
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final cc.dormerex.lib_auth.face.view.WidgetDialog dialog = new cc.dormerex.lib_auth.face.view.WidgetDialog(mContext,
                    R.style.WidgetDialog);
            // Inflated without a parent, so the root's layout attributes are dropped; WRAP_CONTENT
            // sizing is supplied on the next call instead.
            View layout = inflater.inflate(R.layout.widget_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // set the dialog title
            ((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
            // set the negative button
            if (negative != null) {
                ((TextView) layout.findViewById(R.id.dialog_button))
                        .setText(negative);
                // With text but no listener, the button is shown but this code attaches no click
                // handler.
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R.id.dialog_button)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        // Reports the click as BUTTON_NEGATIVE on this dialog.
                                        // Nothing here dismisses the dialog, so the listener has
                                        // to.
                                        public void onClick(View v) {
                                            // 绑定监听器
                                            negativeButtonClickListener
                                                    .onClick(
                                                            dialog,
                                                            Dialog.BUTTON_NEGATIVE);
                                        }
                                    });
                }
            } else {
                // if negative button is null, the button is hidden
                layout.findViewById(R.id.dialog_button)
                        .setVisibility(View.GONE);
            }
            // set the dialog message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.dialog_message))
                        .setText(message);
            }
            // setContentView clears the content area first, so the layout ends up as the only
            // content view.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}

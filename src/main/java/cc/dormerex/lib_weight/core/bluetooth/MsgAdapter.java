/*
 * Keeps lines of text in a list and shows each in a stock one-line row. addMessage appends a line
 * and animates the new row, while clearMsgList empties the list and redraws everything. Both must
 * run on the main thread, as RecyclerView adapters require.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * BluetoothBalanceActivity's message list: one line of text a row, in the order they came.
 */
public class MsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<String> messages = new ArrayList<>();

    public MsgAdapter(Context context) {
        this.context = context;
    }

    public void addMessage(String message) {
        messages.add(message);
        // Once added, the new item's index is size - 1, so the third message notifies position 2.
        notifyItemInserted(messages.size() - 1);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void clearMsgList() {
        messages.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An anonymous holder is enough because binding looks up the row's text view each time.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}

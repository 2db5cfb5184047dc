/*
 * Backs a RecyclerView of Bluetooth devices. addDevice appends each new device once and announces
 * only the inserted row, clearDevices empties the list, and every bound row shows the device name
 * over its address. The click listener is read at tap time, so it can be set before or after rows
 * are bound; while it is null, taps do nothing.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices BluetoothBalanceActivity found, one row each (name and address); a tap hands the
 * device to the listener.
 */
public class RvAdapter extends RecyclerView.Adapter<RvAdapter.Holder> {

    public interface OnItemClickListener {
        void onClick(BluetoothDevice dev);
    }

    private final Context context;
    /**
     * Insertion order is row order, and no device appears twice.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private OnItemClickListener listener;

    public RvAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addDevice(BluetoothDevice dev) {
        // Duplicates are judged by BluetoothDevice equality, so a device reported again during a
        // scan leaves the list unchanged.
        if (devices.contains(dev)) return;
        devices.add(dev);
        // The new device is the last element, so its row index is the size minus one; e.g. the
        // third device goes to row 2.
        notifyItemInserted(devices.size() - 1);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new Holder(view);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        BluetoothDevice dev = devices.get(position);
        holder.name.setText(dev.getName());
        holder.address.setText(dev.getAddress());
        // The lambda captures this row's device. A recycled row gets a new listener on its next
        // bind, so a tap always reports the device the row shows.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(dev);
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
            address = itemView.findViewById(android.R.id.text2);
        }
    }
}

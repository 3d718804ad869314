/*
 * Shows one row per ChromecastDevice, holding the device's friendly name, and turns a tap on a row
 * into a position callback. The adapter keeps a reference to the list it is given rather than a
 * copy. Binding and getItemCount both read that list live, so whoever changes it must call the
 * adapter's notify methods.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallevex.chromecast.R;

import java.util.List;

import device.ChromecastDevice;

/**
 * Rows of the device picker: one name per device of the live list it is given.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final List<ChromecastDevice> devices;
    private final OnItemClickListener listener;

    public DeviceAdapter(List<ChromecastDevice> devices, OnItemClickListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        Holder holder = new Holder(view);
        // The click listener is attached once per created view, not on each bind. It reads the
        // holder's position at click time, so a recycled row reports the item it shows now.
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            // NO_POSITION occurs when the row was removed or the data changed before layout ran
            // again; such taps are dropped rather than reporting a stale index.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.name.setText(devices.get(position).getFriendlyName());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_device_name);
        }
    }
}

/*
 * Shows each BleDevice of a list as one row with its name, MAC and connection state, and passes
 * row clicks to an AdapterView.OnItemClickListener. The adapter keeps the caller's list object
 * rather than a copy, so callers that change it must notify the adapter themselves. updateData
 * swaps in a new list and redraws all rows. onBindViewHolder maps status 0, 1 and 2 to an idle
 * label, a progress view, and a connected label in a highlight colour.
 */
package com.selnolia.workflow.ble.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnolia.workflow.R;
import com.selnolia.workflow.ble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    /**
     * The constructor always overwrites this initial value, so rows come from the list object the
     * caller passed in, shared by reference.
     */
    private List<BleDevice> deviceList = new ArrayList<>();
    /**
     * Null until setOnItemClickListener is called; row clicks before that do nothing.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;

    // 构造方法，接收设备列表数据
    public DeviceListAdapter(List<BleDevice> deviceList) {
        this.deviceList = deviceList;
    }

    // 设置点击事件监听器
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    // 更新数据集
    public void updateData(List<BleDevice> newList) {
        // Swaps the reference instead of copying items, so later edits the caller makes to newList
        // show up after the next notify call.
        this.deviceList = newList;
        notifyDataSetChanged(); // 通知适配器数据已更新，需要刷新界面
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 1. 填充Item布局
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        // 2. 创建并返回ViewHolder
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // 1. 获取当前位置的数据
        BleDevice device = deviceList.get(position);

        // 2. 绑定数据到视图上
        holder.tvName.setText(device.getName());
        holder.tvMac.setText(device.getMac());

        // 3. 根据连接状态更新UI
        if (device.getConnectStatus() == 0) { // 未连接
            holder.pbDeviceConnecting.setVisibility(View.GONE);
            holder.tvDeviceStatus.setVisibility(View.VISIBLE);
            holder.tvDeviceStatus.setText("未连接");
            holder.tvDeviceStatus.setTextColor(Color.parseColor("#999999"));
        } else if (device.getConnectStatus() == 1) { // 连接中
            // While connecting, only the progress view is visible; the status text is hidden,
            // although its text and colour are still reset.
            holder.pbDeviceConnecting.setVisibility(View.VISIBLE);
            holder.tvDeviceStatus.setVisibility(View.GONE);
            holder.tvDeviceStatus.setText("未连接");
            holder.tvDeviceStatus.setTextColor(Color.parseColor("#999999"));
        } else if (device.getConnectStatus() == 2) { // 已连接
            holder.pbDeviceConnecting.setVisibility(View.GONE);
            holder.tvDeviceStatus.setVisibility(View.VISIBLE);
            holder.tvDeviceStatus.setText("已连接");
            holder.tvDeviceStatus.setTextColor(Color.parseColor("#40C8E7"));
        }

        // 4. 设置Item点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // 注意：这里获取position时，应该使用holder.getAdapterPosition()来避免在删除/插入时出现错位
                    int pos = holder.getAdapterPosition();
                    // Parent is passed as null and id as 0, so the listener can rely only on
                    // position.
                    mOnItemClickListener.onItemClick(null, v, pos, 0);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    // ViewHolder类，用于缓存视图
    static class ViewHolder extends RecyclerView.ViewHolder {
        View layoutDeviceItem;
        TextView tvName;
        TextView tvMac;
        TextView tvDeviceStatus;
        View pbDeviceConnecting;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutDeviceItem = itemView.findViewById(R.id.layout_device_item);
            tvName = itemView.findViewById(R.id.tv_device_name);
            tvMac = itemView.findViewById(R.id.tv_device_mac);
            tvDeviceStatus = itemView.findViewById(R.id.tv_device_status);
            pbDeviceConnecting = itemView.findViewById(R.id.pb_device_connecting);
        }
    }
}

/*
 * Feeds a RecyclerView with one row per USB device. The owner passes a device list to
 * setEntityList, which copies it into the adapter's own list without duplicates, sorts it by
 * product id and redraws; each bound row keeps its device so a tap can report it to the listener
 * given at construction.
 */
package com.realsil.sdk.support.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.realsil.sdk.support.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UsbDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own copy; callers' lists are never stored, so clearing one of them does not
     * empty the adapter.
     */
    private List<UsbDevice> devices = new ArrayList<>();
    private Context mContext;
    private final LayoutInflater mLayoutInflater;
    private UsbDeviceAdapter.OnAdapterListener listener;

    public UsbDeviceAdapter(Context context, UsbDeviceAdapter.OnAdapterListener listener) {
        this.mContext = context;
        this.listener=listener;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(mLayoutInflater.inflate(R.layout.rtk_itemview_usb_device, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;

        UsbDevice device = (UsbDevice) getItemObject(position);
        viewHolder.device = device;
        // Product and manufacturer names exist only from API 21; older systems get blank text, so
        // a recycled row never shows another device's names.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.nameView.setText(device.getProductName());
            viewHolder.manufacturerView.setText(device.getManufacturerName());
        }else{
            viewHolder.nameView.setText("");
            viewHolder.manufacturerView.setText("");
        }
        // The class code goes through RtkUsbManager.parseClass, so a HID device shows "(HID)".
        viewHolder.deviceClassView.setText(String.format("(%s)", RtkUsbManager.parseClass(device.getDeviceClass())));
        // The system device name fills the address field.
        viewHolder.addressView.setText(device.getDeviceName());

        // The signal icon in this row layout is always hidden for USB rows.
        viewHolder.rssiView.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return (devices != null) ? devices.size() : 0;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public Object getItemObject(int position) {
        return devices.get(position);
    }

    /**
     * Duplicates are found by contains, which uses UsbDevice.equals. A null list leaves the
     * adapter empty, and notifyDataSetChanged runs in either case.
     */
    public void setEntityList(List<UsbDevice> results) {
        clear();
        if (results != null) {
            for (UsbDevice usbDevice : results) {
                if (!devices.contains(usbDevice)) {
                    this.devices.add(usbDevice);
                }
            }
            sort(devices);
        }
        this.notifyDataSetChanged();
    }

    private void sort(List<UsbDevice> devices) {
        if (devices == null || devices.size() < 1) {
            return;
        }
        Collections.sort(devices, new Comparator<UsbDevice>() {
            @Override
            public int compare(UsbDevice o1, UsbDevice o2) {
                // Subtracting o1's id from o2's puts higher product ids first, so 0x20 comes
                // before 0x10.
                return o2.getProductId() - o1.getProductId();
            }
        });
    }

    /**
     * Empties the list in place, or makes a new one if it is null, so later adds never hit a null
     * list.
     */
    public void clear() {
        if (this.devices != null) {
            this.devices.clear();
        } else {
            this.devices = new ArrayList<>();
        }
    }

    public interface OnAdapterListener{
        void onDataSetChanged();
        void onItemClick(UsbDevice device);
    }

    /**
     * device is set in onBindViewHolder, so a click reports whichever device the row currently
     * shows; clicks before binding or with no listener are ignored.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private UsbDevice device;
        private TextView nameView, deviceClassView, manufacturerView, addressView;
        private ImageView rssiView;

        public DeviceViewHolder(final View view) {
            super(view);
            nameView = view.findViewById(R.id.textview_name);
            deviceClassView = view.findViewById(R.id.textview_device_class);
            manufacturerView = view.findViewById(R.id.textview_manufacturer_name);
            addressView = view.findViewById(R.id.textview_address);
            rssiView = view.findViewById(R.id.rssi);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(device!=null && listener!=null){
                        listener.onItemClick(device);
                    }
                }
            });
        }
    }
}

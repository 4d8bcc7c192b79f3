/*
 * Shows Bluetooth scan results in a RecyclerView as one flat list built from two lists: bonded
 * devices and not-bonded (available) devices. When at least one bonded device is held, rows run:
 * bonded header, bonded devices, available header, then available devices. With none bonded, the
 * bonded section is left out entirely. An empty available list becomes a single empty-state row
 * after its header. setEntityList replaces both lists from a full set, while appendEntity adds or
 * refreshes one device; both keep each list sorted by signal strength. getItemCount,
 * getItemViewType and getItemObject must agree on this row layout.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ScannerDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * clear() keeps both lists non-null. Each list holds a device at most once, as judged by
     * contains, and is kept in descending RSSI order.
     */
    private List<ExtendedBluetoothDevice> bondedDevices = new ArrayList<>();
    private List<ExtendedBluetoothDevice> availableDevices = new ArrayList<>();

    private final LayoutInflater mLayoutInflater;

    /**
     * Receives row clicks; when null, clicks do nothing.
     */
    private OnAdapterListener listener;

    /**
     * The ordinals of these constants serve as the RecyclerView view type ints, read the same way
     * in getItemViewType, onCreateViewHolder and onBindViewHolder.
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_CATEGORY,
        ITEM_TYPE_DEVICE,
        ITEM_TYPE_EMPTY
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set on every bind, so the click handler reports the device this recycled row currently
         * shows; null until the first bind.
         */
        private ExtendedBluetoothDevice boundDevice;
        private TextView nameView;
        private TextView typeView;
        private ImageView rssiView;
        private TextView addressView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textview_name);
            typeView = itemView.findViewById(R.id.textview_type);
            rssiView = itemView.findViewById(R.id.rssi);
            addressView = itemView.findViewById(R.id.textview_address);

            // The type label is hidden for every device row, and nothing in the adapter shows it
            // again.
            typeView.setVisibility(View.INVISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A click before the first bind, or with no listener, is ignored.
                    if (boundDevice != null) {
                        if (listener != null) {
                            listener.onItemClick(boundDevice);
                        }
                    }
                }
            });
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnAdapterListener {
        void onDataSetChanged();

        void onItemClick(ExtendedBluetoothDevice device);
    }

    public ScannerDeviceAdapter(Context context, OnAdapterListener listener) {
        this.mContext = context;
        this.listener = listener;
        // The inflater is derived once from the given context and reused for all three row
        // layouts.
        mLayoutInflater = LayoutInflater.from(context);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal()) {
            return new CategoryViewHolder(mLayoutInflater.inflate(R.layout.rtksdk_scanner_category, parent, false));
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal()) {
            return new DeviceViewHolder(mLayoutInflater.inflate(R.layout.rtksdk_scanner_device, parent, false));
        } else if (viewType == ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal()) {
            return new EmptyViewHolder(mLayoutInflater.inflate(R.layout.rtksdk_scanner_empty, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows take their text from getItemObject, which returns a String at every header
        // position.
        if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal()) {
            if (position == 0) {
                ((CategoryViewHolder) holder).titleView.setText((String) getItemObject(position));
            } else {
                ((CategoryViewHolder) holder).titleView.setText((String) getItemObject(position));
            }
        } else if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal()) {
            //bind device
            ((DeviceViewHolder) holder).boundDevice = (ExtendedBluetoothDevice) getItemObject(position);
            // The cast holds because getItemObject returns a device at every device-typed
            // position.
            BluetoothDevice device = ((DeviceViewHolder) holder).boundDevice.device;
            // Update device name and address
            String name = device.getName();
            // A null or empty name shows the unknown-device string instead.
            if(!TextUtils.isEmpty(name)) {
                ((DeviceViewHolder) holder).nameView.setText(name);
            } else {
                ((DeviceViewHolder) holder).nameView.setText(R.string.unknown_device);
            }
            ((DeviceViewHolder) holder).addressView.setText(device.getAddress());
            // Bonded rows never show the signal icon.
            if (((DeviceViewHolder) holder).boundDevice.isBonded) {
                ((DeviceViewHolder) holder).rssiView.setVisibility(View.INVISIBLE);
            } else {
                if(((DeviceViewHolder) holder).boundDevice.rssi != ExtendedBluetoothDevice.NO_RSSI) {
                    // Maps RSSI linearly onto a 0–100 image level, where -127 gives 0 and 20 gives
                    // 100. For example, -60 gives 67 * 100 / 147 = 45.58, which is truncated to
                    // 45.
                    int rssiLevel = (int) ((((DeviceViewHolder) holder).boundDevice.rssi + 127) * 100 / 147f);
                    ((DeviceViewHolder) holder).rssiView.setImageLevel(rssiLevel);
                    ((DeviceViewHolder) holder).rssiView.setVisibility(View.VISIBLE);
                } else {
                    ((DeviceViewHolder) holder).rssiView.setVisibility(View.INVISIBLE);
                }
            }
        } else if (holder.getItemViewType() == ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal()) {
            //nothing to do
        }
    }

    @Override
    public int getItemCount() {
        // Each section counts its header. Bonded is size + 1; available is size + 1, or 2 when
        // empty, the extra row being the empty-state row.
        int bondedCount = bondedDevices != null ? bondedDevices.size() + 1 : 1;
        int availableCount = availableDevices == null || availableDevices.isEmpty() ? 2 : availableDevices.size() + 1;
        // With no bonded devices the bonded header is dropped. For example, 2 bonded and 0
        // available give 3 + 2 = 5 rows, while 0 bonded and 3 available give 4.
        return bondedCount == 1 ? availableCount : bondedCount + availableCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is always a header: the bonded header when any device is bonded, otherwise the
        // available header.
        if (position == 0) {
            return ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal();
        }
        if (!bondedDevices.isEmpty()) {
            // The available header follows the bonded rows; with 2 bonded it sits at row 3.
            if (position == bondedDevices.size() + 1) {
                return ITEM_TYPE.ITEM_TYPE_CATEGORY.ordinal();
            }
        }
        // The last row is the empty-state row only while the available list is empty.
        if (position == getItemCount() - 1 && availableDevices.isEmpty()) {
            return ITEM_TYPE.ITEM_TYPE_EMPTY.ordinal();
        }
        return ITEM_TYPE.ITEM_TYPE_DEVICE.ordinal();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Maps a row index to a header String or an ExtendedBluetoothDevice. With 2 bonded devices,
     * deviceCount is 3, so rows 1 and 2 return bonded 0 and 1, row 3 the available header, and row
     * 4 available device 0. Callers pass only header or device rows, since the empty-state row has
     * no entry in the available list.
     */
    public Object getItemObject(int position) {
        if (bondedDevices.isEmpty()) {
            if (position == 0) {
                return mContext.getString(R.string.rtksdk_scanner_subtitle_available_devices);
            }
            // Without a bonded section, available devices start at row 1.
            return availableDevices.get(position - 1);
        } else {
            int deviceCount = bondedDevices.size() + 1;

            if (position == 0) {
                return mContext.getString(R.string.rtksdk_scanner_subtitle_bonded_devices);
            } else if (position < deviceCount) {
                return bondedDevices.get(position - 1);
            } else if (position == deviceCount) {
                return mContext.getString(R.string.rtksdk_scanner_subtitle_available_devices);
            } else {
                return availableDevices.get(position - deviceCount - 1);
            }
        }
    }

    /**
     * Replaces all content with the given list, routing each device by isBonded and skipping
     * duplicates. A null list leaves both sections empty, so only the available header and the
     * empty-state row remain. Always ends with a full notifyDataSetChanged.
     */
    public void setEntityList(List<ExtendedBluetoothDevice> entityList) {
        clear();
        if (entityList != null) {
            for (ExtendedBluetoothDevice device : entityList) {
                if (device.isBonded) {
                    if (!bondedDevices.contains(device)) {
                        bondedDevices.add(device);
                    }
                } else {
                    if (!availableDevices.contains(device)) {
                        availableDevices.add(device);
                    }
                }
            }
            // Sorting once after all adds puts the strongest signal first in each section.
            sort(bondedDevices);
            sort(availableDevices);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds one scan result or refreshes the held copy. A null entity is ignored, and a new device
     * is appended with a full notify. For a device already present, found through indexOf, name,
     * rssi, device and scanRecord are copied over only when the name or the scanRecord differs, so
     * a change in RSSI alone is not stored. In every case the affected list is re-sorted.
     */
    public void appendEntity(ExtendedBluetoothDevice entity) {
        if (entity == null) {
            return;
        }
        if (entity.isBonded) {
            if (bondedDevices == null) {
                bondedDevices = new ArrayList<>();
            }
            if (!bondedDevices.contains(entity)) {
                bondedDevices.add(entity);
                notifyDataSetChanged();
            } else {
                int pos = bondedDevices.indexOf(entity);
                if (pos >= 0) {
                    ExtendedBluetoothDevice target = bondedDevices.get(pos);
                    // java.util.Objects exists only from API 19 (KITKAT); older releases use
                    // ObjectsCompat from the support library.
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.KITKAT) {

                        if(!Objects.equals(target.name, entity.name)
                                || !Objects.equals(target.scanRecord, entity.scanRecord)
                                ) {
                            // The held instance is updated in place rather than replaced, so the
                            // list keeps the same object.
                            target.name = entity.name;
                            target.rssi = entity.rssi;
                            target.device = entity.device;
                            target.scanRecord = entity.scanRecord;
                        }
                    } else if (!ObjectsCompat.equals(target.name, entity.name)
                            || !ObjectsCompat.equals(target.scanRecord, entity.scanRecord)
                            ) {
                        target.name = entity.name;
                        target.rssi = entity.rssi;
                        target.device = entity.device;
                        target.scanRecord = entity.scanRecord;
                    }
                }
            }
            sort(bondedDevices);
        } else {
            if (availableDevices == null) {
                availableDevices = new ArrayList<>();
            }
            if (!availableDevices.contains(entity)) {
                availableDevices.add(entity);
                notifyDataSetChanged();
            } else {
                int pos = availableDevices.indexOf(entity);
                if (pos >= 0) {
                    ExtendedBluetoothDevice target = availableDevices.get(pos);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // For available devices, scanRecord contents are compared element by
                        // element with Arrays.equals.
                        if(!Objects.equals(target.name, entity.name)
                                || !Arrays.equals(target.scanRecord, entity.scanRecord)
                                ) {
                            target.name = entity.name;
                            target.rssi = entity.rssi;
                            target.device = entity.device;
                            target.scanRecord = entity.scanRecord;
                        }
                    } else if (!ObjectsCompat.equals(target.name, entity.name)
                            || !ObjectsCompat.equals(target.scanRecord, entity.scanRecord)
                            ) {
                        target.name = entity.name;
                        target.rssi = entity.rssi;
                        target.device = entity.device;
                        target.scanRecord = entity.scanRecord;
                    }
                }
            }
            sort(availableDevices);
        }
    }

    /**
     * Sorts by descending RSSI. For -70 and -40, rhs - lhs is 30, so -40 comes first.
     * Collections.sort is stable, so devices with equal RSSI keep their insertion order. Null or
     * empty lists are left alone.
     */
    private void sort(List<ExtendedBluetoothDevice> devices) {
        if (devices == null || devices.size() < 1) {
            return;
        }
        Collections.sort(devices, new Comparator<ExtendedBluetoothDevice>() {
            @Override
            public int compare(ExtendedBluetoothDevice lhs,
                               ExtendedBluetoothDevice rhs) {
                // strongest signal first
                return rhs.getRssi() - lhs.getRssi();
            }
        });
    }

    /**
     * Empties both lists, recreating any that are null, without notifying; setEntityList relies on
     * its own notify afterwards.
     */
    public void clear() {
        if (bondedDevices != null) {
            bondedDevices.clear();
        } else {
            bondedDevices = new ArrayList<>();
        }

        if (availableDevices != null) {
            availableDevices.clear();
        } else {
            availableDevices = new ArrayList<>();
        }
    }

}

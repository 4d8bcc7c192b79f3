// Declares the framework's Parcelable for the aidl tool; no code is generated from this file.
package android.bluetooth;

parcelable BluetoothDevice;

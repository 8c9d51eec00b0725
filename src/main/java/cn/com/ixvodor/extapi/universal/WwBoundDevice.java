package cn.com.ixvodor.extapi.universal;

/**
 * The printer WwBoundDeviceUtils picked: how it is reached, what model it is, and the device
 * itself (a BluetoothDevice for Bluetooth, the SSID string for WiFi, null for W10 and old H50).
 */
public class WwBoundDevice {
    private WwCommon.ConnectType connectType;
    private WwCommon.DeviceType deviceType;
    private Object device;

    public WwCommon.ConnectType getConnectType() {
        return connectType;
    }

    public void setConnectType(WwCommon.ConnectType connectType) {
        this.connectType = connectType;
    }

    public WwCommon.DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(WwCommon.DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public Object getDevice() {
        return device;
    }

    public void setDevice(Object device) {
        this.device = device;
    }
}

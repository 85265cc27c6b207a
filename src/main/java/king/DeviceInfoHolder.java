package king;

/** The QQ open SDK's one DeviceInfoUtils. */
public final class DeviceInfoHolder {
    public static final DeviceInfoUtils INSTANCE = new DeviceInfoUtils();
}

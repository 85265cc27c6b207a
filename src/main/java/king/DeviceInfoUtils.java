package king;

/** The QQ open SDK's device information: the phone model, also stored in "device_info_file". */
public final class DeviceInfoUtils {
    public String buildModel;
}

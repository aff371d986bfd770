/*
 * Declares the native license check that DeviceInfo.getDeviceName calls.
 */
package in.tesseract.hbbasic;

public class NdkUtils {
	public static native void checkLicense(String datapath, 
											String packageName, 
											String key, 
											String deviceName, 
											String goName,
											float[] screenDim);
}

/*
 * Holds fixed string constants for a temporary image file, a license file, a file upload endpoint
 * and the name of the verified documents directory.
 */
package zalvofen.genuineid;

public class Config {

    public static final String TEMP_IMAGE_PATH = "/storage/emulated/0/tmp.jpg";
    public static final String LM_LICENSE_FILE = "/storage/emulated/0/license.dat";
    public static final String FILE_UPLOAD_URL = "https://203.0.113.11:5043/inspectionjob";
    public static final String IMAGE_DIRECTORY_NAME = "Genuine ID Verified Documents";
}

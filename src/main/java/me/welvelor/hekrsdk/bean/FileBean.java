package me.welvelor.hekrsdk.bean;

import org.json.JSONObject;

/**
 * A file uploaded to the cloud and the URL it is served from.
 */
public class FileBean {

    private String fileId;
    private String fileName;
    private String fileCDNUrl;

    public FileBean(JSONObject o) {
        fileId = o.optString("fileId");
        fileName = o.optString("fileName");
        fileCDNUrl = o.optString("fileCDNUrl");
    }

    public String getFileCDNUrl() {
        return fileCDNUrl;
    }
}

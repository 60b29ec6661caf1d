package cn.com.talletia.rn.bridge.rnutils.sl.model.bean;

/**
 * The FileIdx index a request task fetched from the camera, as the base64 text it answered.
 */
public class FileIdxBean {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

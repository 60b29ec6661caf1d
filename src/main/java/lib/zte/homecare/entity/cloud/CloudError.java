package lib.zte.homecare.entity.cloud;

/**
 * Error body of a failed RPC call: {"code":..,"msg":..}.
 */
public class CloudError {
    public int code;
    public String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

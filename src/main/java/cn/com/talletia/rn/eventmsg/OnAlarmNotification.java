/*
 * Event object carrying alarm notification data passed from JS to native. It holds a delay flag,
 * set at construction, and a string map, set afterwards. data stays null until setData is called,
 * so readers of getData must handle a null map.
 */
package cn.com.talletia.rn.eventmsg;

import java.util.HashMap;

/**
 * @Description JS to Native event of alarm notification
 * 来自RN app的报警信息实体
 */
public class OnAlarmNotification {


    /**
     * 消息是否延时发送
     */
    public boolean delayedSend;


    /**
     * RN js层组装后传递到App的数据
     */
    public HashMap<String, String> data;

    public OnAlarmNotification(boolean delayedSend) {
        this.delayedSend = delayedSend;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public boolean isDelayedSend() {
        return delayedSend;
    }


    public void setData(HashMap<String, String> data) {
        this.data = data;
    }

    public void setDelayedSend(boolean delayedSend) {
        this.delayedSend = delayedSend;
    }

    @Override
    public String toString() {
        return "OnAlarmNotification{" +
                "delayedSend=" + delayedSend +
                ", data=" + data +
                '}';
    }
}

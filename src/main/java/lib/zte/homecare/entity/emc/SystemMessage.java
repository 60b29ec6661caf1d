/*
 * Holds one message record: integer action and category codes, text content, timestamps and an
 * optional nested parameter block, all reached through getters and setters. getHeadDate and
 * getHeadTime turn ctime into a day string and an hour label, and getRealContent unwraps a
 * JSON-encoded body. The params-based getters return null until setParams supplies a block.
 */
package lib.zte.homecare.entity.emc;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemMessage implements Serializable {

    private int action;
    private long atime = 0l;
    private int cate;
    private String id = UUID.randomUUID().toString();
    private String title = "";
    private boolean isSelect;
    private String content = "";
    private boolean push = false;
    private List<Pushtoken> pushtokens = new ArrayList<>();
    /**
     * Defaults to construction time, so the head date and time describe when the object was built
     * unless setCtime replaces the value.
     */
    private long ctime = System.currentTimeMillis();
    private long ptime = 0l;
    private SystemMessageParams params;
    /**
     * A boxed Integer stays null until it is set, unlike the int fields, which default to 0.
     * Unboxing a null return throws NullPointerException.
     */
    private Integer operated;
    private String uid;
    private int section;
    private int msgtype;

    /**
     * Formats ctime as yyyy-MM-dd in the default time zone, and returns null only if formatting
     * throws. A new SimpleDateFormat is made on each call because that class is not thread-safe.
     */
    public String getHeadDate() {
        String headDate =null;
            try {
                Date date = new Date(this.ctime);
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                headDate = dateformat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return headDate;
    }

    public String getHeadTime() {
        String headTime = null;
            try {
                Date date = new Date(this.ctime);
                // The hour comes from the default time zone without zero padding, so 9 h gives
                // 9:00 and 14 h gives 14:00. Minutes are dropped.
                headTime = date.getHours()+":00";
            } catch (Exception e) {
                e.printStackTrace();
            }
        return headTime;
    }


    /**
     * A non-static inner class, so each instance is bound to an enclosing SystemMessage
     * (message.new SystemMessageParams()). Serializing it also serializes that message.
     */
    public class SystemMessageParams implements Serializable {
        public long ts;
        public String oid;
        public String odm;
        public int accept;
        public String homeId;
        public String homeName;
        public String operator;
    }

    /**
     * These four getters return null when no params block is set, so callers need not check
     * getParams first.
     */
    public String getHomeId() {
        return params != null ? params.homeId : null;
    }

    public String getHomeName() {
        return params != null ? params.homeName : null;
    }

    public String getOdm() {
        return params != null ? params.odm : null;
    }

    public String getOid() {
        return params != null ? params.oid : null;
    }

    /**
     * Non-empty content is parsed as a JSON object, and the method returns its content field, or
     * the raw string when that field is missing or empty. For example, {"content":"hi"} gives hi
     * and {"x":1} gives the whole text. Null or empty content is returned as is.
     */
    public String getRealContent() {
        String temp = "";
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                temp = jsonObject.optString("content");
                if (TextUtils.isEmpty(temp)) {
                    temp = content;
                }

            } catch (JSONException e) {
                // Text that is not a JSON object, such as plain hi, makes JSONObject throw, and
                // the exception reaches the caller unchecked instead of falling back to the raw
                // text.
                throw new RuntimeException(e);
            }
        } else {
            temp = content;
        }
        return temp;
    }

    public int getAction() {
        return action;
    }

    public long getAtime() {
        return atime;
    }

    public int getCate() {
        return cate;
    }

    public String getContent() {
        return content;
    }

    public long getCtime() {
        return ctime;
    }

    public String getId() {
        return id;
    }

    public Integer getOperated() {
        return operated;
    }

    public SystemMessageParams getParams() {
        return params;
    }

    public long getPtime() {
        return ptime;
    }

    public int getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    public String getUid() {
        return uid;
    }

    public boolean isPush() {
        return push;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setAtime(long atime) {
        this.atime = atime;
    }

    public void setCate(int cate) {
        this.cate = cate;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsSelect(boolean select) {
        isSelect = select;
    }

    public void setOperated(Integer operated) {
        this.operated = operated;
    }

    public void setParams(SystemMessageParams params) {
        this.params = params;
    }

    public void setPtime(long ptime) {
        this.ptime = ptime;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}

/*
 * Holds the state every test result shares: a status code where 0 marks a valid result, a creation
 * time, a finished flag, a description and a detail string. Subclasses supply getKind and may
 * override the text getters. They typically fall back to this class first, because a non-zero code
 * makes getCodeText and getCodeDisplay return the code described by DurationFormatter instead of
 * result text.
 */
package app.task;

import app.speedtest.model.DurationFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract
class BaseResult
    implements Serializable
{
    /**
     * Any non-zero value switches getCodeText and getCodeDisplay to the described code, and
     * getErrorMessage to its fixed invalid-data text.
     */
    private int     code = 0;
    private Date    time;
    private boolean finished = false;
    private String description = "";
    private String detail;

    public BaseResult()
    {
        // Stamps the result with wall-clock milliseconds at construction. setTime can overwrite it
        // later.
        setTime(System.currentTimeMillis());
    }

    public
    String getDescription()
    {
        return description;
    }

    public
    void setCode(int code)
    {
        this.code = code;
    }

    public
    void setTime(long time)
    {
        this.time = new Date(time);
    }

    public
    void setDescription(String description)
    {
        this.description = description;
    }

    public abstract
    int getKind();

    public
    void setHint(String hint){ }

    public
    void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public
    int getWeight(){
        // Every result weighs 1 unless a subclass overrides this.
        return 1;
    }

    public
    void setDetail(String v){
        detail = v;
    }

    public
    String getCodeText(){
        // Stays empty for code 0, so subclasses such as PageResult can test isEmpty() and fall
        // back to their own text.
        String n="";
        if(code!=0){
            n = DurationFormatter.describeCode(code);
        }
        return n;
    }

    public
    String getCodeDisplay()
    {
        String n="";
        if(code!=0){
            n = DurationFormatter.describeCode(code);
        }
        return n;
    }

    public
    String getErrorMessage()
    {
        String n="";
        if(code!=0){
            n = "无效数据";
        }
        return n;
    }

    public
    String getDetail(){
        return detail;
    }

    public
    int getCode(){
        return code;
    }
    public
    boolean isFinished(){
        return finished;
    }

    public
    String getCodeMessage()
    {
        // Unlike getCodeText, this describes the code even when it is 0.
        return DurationFormatter.describeCode(code);
    }

    /** 0 for a valid result; only valid results are uploaded. */
    public int getResultStatus()
    {
        return code;
    }

    /** The kind: server-match results are not collected as test results. */
    public int getExceptionCode()
    {
        return getKind();
    }

    /** 1 for a result of an automatic test run, else 0. */
    public int getAutoSeq()
    {
        return finished ? 1 : 0;
    }

    public
    String formatTime()
    {
        Date date = time;
        // A new formatter is built on each call and uses the device's default locale and time
        // zone, e.g. "2024-01-05 09:03:07" style output.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }

}

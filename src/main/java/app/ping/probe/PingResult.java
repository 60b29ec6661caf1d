/*
 * Collects the output of a ping process line by line and turns it into packet counts, loss and
 * latency figures. PingTask feeds each line to addLine, which parses it and then appends it to two
 * text buffers. Reply lines before the statistics header update running jitter state; once the
 * header is seen, every later line is scanned for the summary fields, and the rtt line sets min,
 * avg, max and mdev and computes the jitter. PingLine is the progress sample that carries a single
 * line.
 */
package app.ping.probe;

import app.speedtest.model.DurationFormatter;
import app.task.BaseResult;
import app.task.QosSample;
import app.task.TaskTypes;
import app.util.StringUtils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingResult extends BaseResult {

    //发送包数量
    private int sent = 0;
    //接收包数量
    private int received = 0;
    //丢包率
    private int loss = 0;
    //最小时延
    private float min = 0f;
    //平均时延
    private float avg = 0f;
    //最大时延
    private float max = 0f;
    //抖动
    private float jitter = 0f;
    //均差
    private float mdev = 0f;
    //包大小
    private int size = 0;
    //目标方向
    private String address = "";
    //解析ip
    private String resolvedIp = "";
    public int ttl;
    /**
     * Lines joined by newlines, used for display and toString; rawLines holds the same lines
     * joined with ||.
     */
    private StringBuilder output = new StringBuilder();

    private StringBuilder rawLines = new StringBuilder();
    /**
     * Set once a line contains the statistics header and never reset, so later reply lines are no
     * longer counted.
     */
    private boolean parsed = false;

    /**
     * Running jitter state: prevTime is the previous reply time, jitterSum the sum of absolute
     * differences between consecutive replies, and replyCount the number of replies that carried a
     * time.
     */
    private float lastTime = 0, prevTime = 0, jitterSum = 0;
    private int replyCount = 0;

    public void setAvg(float avg) {
        this.avg = avg;
    }

    public void addLine(PingLine line) {
        // Parsing runs before the line is stored, so a NumberFormatException from parseLine leaves
        // the line out of both buffers.
        parseLine(line.getText());
        output.append(line).append("\n");
        rawLines.append(line).append("||");
    }

    public void setJitter(float jitter) {
        this.jitter = jitter;
    }

    public void setLoss(int loss) {
        this.loss = loss;
    }

    public void ignoreLong(long a) {

    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String getCodeText() {
        // A nonzero code shows DurationFormatter's text for that code; otherwise the average with
        // two decimals is shown, so 12.345 gives 12.35ms.
        if (getCode() != 0) {
            return DurationFormatter.format(getCode());
        }
        return String.format("%.2f", getAvg()) + "ms";
    }

    public void setMdev(float mdev) {
        this.mdev = mdev;
    }

    public void setReceived(int received) {
        this.received = received;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String getCodeDisplay() {
        String text = super.getCodeDisplay();
        // When the inherited display text is not empty, only the target is prefixed; otherwise the
        // full statistics block is built, naming the resolved IP if one is set and else the
        // address.
        if (!text.isEmpty()) {
            return " 目标方向:" + getAddress() + "\n" + text;
        }
        return " 目标方向: " + (getResolvedIp().isEmpty() ? getAddress() : getResolvedIp()) + "\n"
                + "包大小: " + getSize() + "B\n"
                + "发送包数: " + getSent() + "个\n"
                + "接收包数: " + getReceived() + "个\n"
                + "丢包率: " + getLoss() + "%\n"
                + "平均时延: " + String.format("%.2f", getAvg()) + " ms\n"
                + "最小时延: " + String.format("%.2f", getMin()) + " ms\n"
                + "最大时延: " + String.format("%.2f", getMax()) + " ms\n"
                + "抖动时延: " + String.format("%.2f", getJitter()) + " ms\n"
                + "均差时延: " + String.format("%.2f", getMdev()) + " ms";
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public void setResolvedIp(String resolvedIp) {
        this.resolvedIp = resolvedIp;
    }

    @Override
    public String getErrorMessage() {
        String msg = super.getErrorMessage();
        if (!msg.isEmpty()) {
            return msg;
        }
        // Without an inherited error message, the resolved IP is returned, or the address when no
        // IP is set.
        return getResolvedIp().isEmpty() ? getAddress() : getResolvedIp();
    }

    @Override
    public int getKind() {
        return TaskTypes.TYPE_PING;
    }




    public void setSent(int sent) {
        this.sent = sent;
    }

    public void ignoreText(String s) {
    }

    public final void parseLine(String line) {
        //parse summary
        if (line.indexOf("ping statistics") != -1) {
            parsed = true;
        }
        if (parsed) {
            //match "9 packets transmitted, ..."
            String sentStr = findFirst(line, "\\d+ packets transmitted");
            // For 9 packets transmitted the space split gives three fields and index 0 is 9; when
            // nothing matched, findFirst gave an empty string, splitField returns empty and
            // nothing is set.
            sentStr = splitField(sentStr, " ", 1, 0);
            if (!TextUtils.isEmpty(sentStr)) {
                setSent(Integer.valueOf(sentStr));
            }
            //match "9 received, ..."
            sentStr = findFirst(line, "\\d+ received");
            sentStr = splitField(sentStr, " ", 1, 0);
            if (!TextUtils.isEmpty(sentStr)) {
                setReceived(Integer.valueOf(sentStr));
            }
            //match "25% packet loss, ..."
            sentStr = findFirst(line, "\\d+% packet loss");
            sentStr = splitField(sentStr, " ", 1, 0);
            if (!TextUtils.isEmpty(sentStr)) {
                // The match looks like 25%, so the percent sign is cut off before parsing.
                int i = sentStr.indexOf("%");
                if (i != -1) {
                    sentStr = sentStr.substring(0, i);
                }
                setLoss(Integer.valueOf(sentStr));
            }
            //match "time 6028ms"
            sentStr = findFirst(line, "time \\d+ms");
            sentStr = splitField(sentStr, " ", 2, 1);
            if (!TextUtils.isEmpty(sentStr)) {
                int i = sentStr.indexOf("ms");
                if (i != -1) {
                    ignoreLong(Integer.valueOf(sentStr.substring(0, i)));
                    ignoreText(sentStr.substring(i));
                }
            }
            //match "rtt min/avg/max/mdev = 518.944/1308.495/12209.834/3638.160 ms"
            sentStr = findFirst(line, "rtt (\\w+[/]?)+ [=] (.+[/]?)+ ms");
            // For rtt min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms the split gives five fields: index 1
            // holds the keys and index 3 the values.
            String keys = splitField(sentStr, " ", 5, 1);
            String values = splitField(sentStr, " ", 5, 3);
            String[] keyArray = keys.split("[/]");
            String[] valueArray = values.split("[/]");
            // An empty match splits into one empty key, so at least two keys are required, and the
            // key and value counts must agree before they are paired by position.
            if (keyArray.length > 1 && keyArray.length == valueArray.length) {
                for (int i = 0; i < keyArray.length; i++) {
                    String key = keyArray[i];
                    if (key.equals("min")) {
                        setMin(Float.valueOf(valueArray[i]));
                    } else if (key.equals("avg")) {
                        setAvg(Float.valueOf(valueArray[i]));
                    } else if (key.equals("max")) {
                        setMax(Float.valueOf(valueArray[i]));
                    } else if (key.equals("mdev")) {
                        setMdev(Float.valueOf(valueArray[i]));
                    }
                }

                // Jitter is the mean gap between consecutive reply times: replies of 10, 14 and 11
                // ms give gaps of 4 and 3, so 7 / 2 = 3.5 ms; with fewer than two replies it stays
                // 0.
                if (replyCount > 1)
                    setJitter(jitterSum / (replyCount - 1));
            }

        } else if (line.contains("bytes from")) {
            String time = StringUtils.substringBetween(line, "time=", " ms");
            if (!TextUtils.isEmpty(time)) {
                replyCount++;
                lastTime = Float.valueOf(time);
                // prevTime is 0 before the first reply, so the first reply adds no gap.
                if (prevTime > 0.01) {
                    jitterSum += Math.abs(lastTime - prevTime);
                }
                prevTime = lastTime;
            }
        }
    }

    public int getLoss() {
        return loss;
    }

    public final String findFirst(String line, String regex) {
        // Compiles the pattern on every call and returns the whole first match, or an empty string
        // when there is none.
        Pattern pt = Pattern.compile(regex);
        Matcher mc = pt.matcher(line);
        String result = "";
        if (mc.find()) {
            result = mc.group();
        }
        return result;
    }

    public int getSize() {
        return size;
    }


    public final String splitField(String str, String septor, int count, int index) {
        // The separator is a regular expression for String.split; the field at index is returned
        // only when the split gives at least count fields, and otherwise an empty string, also for
        // empty input.
        if (!TextUtils.isEmpty(str)) {
            String[] array = str.split(septor);
            if (array.length >= count) {
                return array[index];
            }
        }
        return "";
    }


    public int getReceived() {
        return received;
    }

    public float getAvg() {
        return avg;
    }

    public float getJitter() {
        return jitter;
    }

    public float getMax() {
        return max;
    }

    public float getMdev() {
        return mdev;
    }

    public float getMin() {
        return min;
    }

    public String getOutput() {
        return output.toString();
    }

    @Override
    public String toString() {
        return getOutput();
    }

    public String getAddress() {
        return address;
    }

    public String getResolvedIp() {
        return resolvedIp;
    }

    public int getTtl() {
        return ttl;
    }

    public int getSent() {
        return sent;
    }

    public String getRawLines() {
        return rawLines.toString();
    }


    /**
     * One line of ping output, published as a progress sample; toString returns the bare text,
     * which is what addLine appends.
     */
    public static class PingLine extends QosSample {

        private String text = "";

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }

    }
}

/*
 * Builds text from a template by putting one run of random lowercase letters wherever "[random]"
 * appears, and supports cloning of the task.
 */
package app.dnstest;

import app.task.TaskResult;
import app.util.RandomUtil;
import app.util.ThreadUtil2;

public class RandomTextTask extends TaskResult implements Cloneable {

    /***
     * 将模板文本中的[random]替换成随机字串
     *
     * @param templateText
     * @param length
     * @return the text with [random] replaced
     */
    public final String replaceRandomPlaceholder(String templateText, int length) {
        // Each letter is 'a' plus RandomUtil.nextInt(26), and every letter is followed by a 10 ms
        // sleep. The default length of 8 therefore blocks for at least 80 ms, and a negative
        // length throws when the array is created.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) ('a' + RandomUtil.nextInt(26));
            ThreadUtil2.sleep(10);
        }

        String s = new String(chars);
        return templateText.replace("[random]", s);
    }

    public String replaceRandomDefault(String templateText) {
        return replaceRandomPlaceholder(templateText, 8);
    }

    @Override
    public Object clone() {
        // Returns null, after printing the stack trace, if the superclass refuses to clone.
        RandomTextTask o = null;
        try {
            o = (RandomTextTask) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    public void setEnabled(boolean enabled) {
    }

    public void setTemplate(String template) {
    }

    public void setTag(String tag) {
    }

    public void setCount(int count) {
    }

    public void setDelay(int delay) {
    }

    public void setPrefix(String prefix) {
    }

    public void setSuffix(String suffix) {
    }
}

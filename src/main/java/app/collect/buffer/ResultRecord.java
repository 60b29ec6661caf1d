/*
 * Holds one record as string key-value pairs keyed by column name, which BufferStore copies into
 * the insert. The result constructor fills the shared columns: time, type display name, mode and
 * network detail. It then hands the result to at most one fill hook, chosen by the first matching
 * instanceof test. The hooks do nothing here and are meant for subclasses to override.
 */
package app.collect.buffer;

import app.net.dns.DnsResult;
import app.net.tcp.SpeedResult;
import app.net.tcp.SpeedSampler;
import app.net.traceroute.TracerouteResult;
import app.ping.probe.PingResult;
import app.ping.server.ServerResult;
import app.probe.video.VideoProbeResult;
import app.task.BaseResult;
import app.task.TaskTypes;
import app.task.browser.PageResult;
import app.task.call.CallResult;

import java.util.HashMap;
import java.util.Map;

public abstract class ResultRecord {
    public Map<String, String> values = new HashMap<String, String>();

    public ResultRecord() {
    }

    public ResultRecord(BaseResult result) {
        // 时间
        putValue("testTime", result.formatTime());
        // 类型
        putValue("testType", TaskTypes.getDisplayName(result.getKind()));
        // 测试方式 自动/手动
        putValue("testMode", result.isFinished() ? "自动" : "手动");
        // 网络制式
        putValue("netClass", result.getDetail());

        // These hooks run inside the base constructor, so an overriding subclass still sees its
        // own fields uninitialized.
        if (result instanceof SpeedResult) {
            fillSpeedResultDetail((SpeedResult) result);

        } else if (result instanceof PageResult) {
            fillPageDetail((PageResult) result);

        } else if (result instanceof VideoProbeResult) {
            fillVideoDetail((VideoProbeResult) result);

        } else if (result instanceof ServerResult) {
            fillGameDetail((ServerResult) result);

        } else if (result instanceof SpeedSampler) {
            fillSpeedDetail((SpeedSampler) result);

        } else if (result instanceof PingResult) {
            fillPingDetail((PingResult) result);

        } else if (result instanceof DnsResult) {
            fillDnsDetail((DnsResult) result);

        } else if (result instanceof TracerouteResult) {
            fillTracerouteDetail((TracerouteResult) result);

        } else if (result instanceof CallResult) {
            fillCallDetail((CallResult) result);

        }

    }

    public void fillSpeedResultDetail(SpeedResult result) {
    }

    public void fillPageDetail(PageResult result) {
    }

    public void fillVideoDetail(VideoProbeResult result) {
    }

    public void fillGameDetail(ServerResult result) {
    }

    public void fillSpeedDetail(SpeedSampler result) {
    }

    public void fillPingDetail(PingResult result) {
    }

    public void fillDnsDetail(DnsResult result) {
    }

    public void fillTracerouteDetail(TracerouteResult result) {
    }

    public void fillCallDetail(CallResult result) {
    }

    public void putValue(String key, String value) {
        // A later put of the same key replaces the earlier value.
        values.put(key, value);
    }

    public String getValue(String key, String dftValue) {
        String value = values.get(key);
        // Every read removes any "_TOP50" text from the value; a missing key, or one stored as
        // null, gives the default.
        return value != null ? value.replace("_TOP50", "") : dftValue;
    }
}

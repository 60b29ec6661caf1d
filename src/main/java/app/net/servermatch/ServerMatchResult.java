package app.net.servermatch;

import app.speedtest.model.TestServer;
import app.task.BaseResult;
import app.task.TaskTypes;

/**
 * The speed-test server chosen by ServerMatchTask. Until one is set the server is an empty one, so
 * a failed match still has a (blank) server name to report.
 */
public class ServerMatchResult extends BaseResult {
    private TestServer server = new TestServer();

    public TestServer getServer() {
        return server;
    }

    public void setServer(TestServer server) {
        this.server = server;
    }

    @Override
    public int getKind() {
        return TaskTypes.TYPE_SERVER_MATCH;
    }
}

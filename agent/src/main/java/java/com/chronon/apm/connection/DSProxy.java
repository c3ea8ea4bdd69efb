package java.com.chronon.apm.connection;

/**
 * The proxy through which the collector is reached; user and pass may be empty.
 */
class DSProxy {
    /**
     * The fields are immutable after construction. The port is stored as given, with no range
     * check.
     */
    final String host;
    final int port;
    final String user;
    final String pass;

    DSProxy(String host, int port, String user, String pass) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
    }
}

/*
 * Describes one PC found by a search: its address, port, name, version and whether it is already
 * connected. Each setter returns the same object, so all fields can be set in one chained
 * expression.
 */
package de.mivivan.adapter.entries;

public class SearchResult {

    private String ip;
    private int port;
    private boolean connected;
    private String pcName;
    private String pcVersion;

    public String getPcVersion() {
        return pcVersion;
    }

    public SearchResult setPcVersion(String pcVersion) {
        this.pcVersion = pcVersion;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public SearchResult setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public int getPort() {
        return port;
    }

    public SearchResult setPort(int port) {
        this.port = port;
        return this;
    }

    public String getPcName() {
        return pcName;
    }

    public SearchResult setPcName(String pcName) {
        this.pcName = pcName;
        return this;
    }

    public boolean isConnected() {
        return connected;
    }

    public SearchResult setConnected(boolean connected) {
        this.connected = connected;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Port is not compared, so two results differing only in port count as equal and the
        // adapter drops the second as a duplicate; connected state is compared, so the same PC
        // connected and unconnected are separate entries.
        return o instanceof SearchResult && ((SearchResult) o).isConnected() == isConnected() &&
                ((SearchResult) o).getPcName().equals(getPcName()) && ((SearchResult) o).getIp().equals(getIp()) &&
                ((SearchResult) o).getPcVersion().equals(getPcVersion());
    }
}

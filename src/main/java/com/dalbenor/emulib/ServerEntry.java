/*
 * One server in the NetPlay list, holding a display name, an address, an optional port and a date.
 */
package com.dalbenor.emulib;

public final class ServerEntry {
    final NetPlay netPlay;
    public ServerEntry(NetPlay netPlay, String name, String address) {
        this.netPlay = netPlay;
        this.name = name;
        this.address = address;
        this.port = 0;
        // The date defaults to the current time in whole seconds; port 0 leaves the port out of
        // the list row.
        this.date = System.currentTimeMillis() / 1000;
    }

    public ServerEntry(NetPlay netPlay, String name, String address, int port, long date) {
        this.netPlay = netPlay;
        this.name = name;
        this.address = address;
        this.port = port;
        this.date = date;

    }
    public String name;
    public String address;
    public long port;
    public long date;
}

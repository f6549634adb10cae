package com.dalbenor.emulib;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the server list off the UI thread and appends every parsed entry to netPlay.listEntries.
 */
final class ServerListFetcher extends Thread {
    final NetPlay netPlay;
    final Handler handler;
    final Runnable onDone;

    ServerListFetcher(NetPlay netPlay, Handler handler, Runnable onDone) {
        this.netPlay = netPlay;
        this.handler = handler;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        String line;

        // Get the server list and populate the list of entries
        try {
            // The player name is URL-encoded, so a space or '&' in it cannot change the query.
            URL url = new URL("http://www.netplay-server.example/netplay/?name=" + URLEncoder.encode(netPlay.playerName, "UTF-8") + "&id=" + netPlay.remotePackage + "&ip=" + netPlay.localIp);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            // One line may hold several records; each needs name, ip, port and date in that order,
            // with numeric port and date. The gaps and the address are reluctant, so each record keeps
            // its own fields.
            Pattern re = Pattern.compile("<name>\\s*(\\S.*?)\\s*</name>.*?<ip>\\s*(\\S+?)\\s*</ip>.*?<port>\\s*(\\d+)\\s*</port>.*?<date>\\s*(\\d+)\\s*</date>");
            try {
                while ((line = in.readLine()) != null) {
                    Matcher m = re.matcher(line);
                    // Using find() in a loop collects every record on the line, not just the first.
                    while (m.find()) {
                        // A port beyond int range makes parseInt throw, and the catch below then drops
                        // the rest of the list.
                        netPlay.listEntries.add(new ServerEntry(netPlay, m.group(1), m.group(2), Integer.parseInt(m.group(3)), Long.parseLong(m.group(4))));
                    }
                }
            } finally {
                in.close();
            }
        }
        catch (Exception e) {}
        // Runs even when the fetch fails, so the progress dialog is always closed.
        handler.post(onDone);
    }
}

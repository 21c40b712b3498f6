/*
 * Stand-in for the PC program that the app remote-controls: the real one can't be had here. It
 * speaks the app's wire protocol over loopback, serves a presentation read from a folder and prints
 * one line per command with the slide position it leads to.
 *
 * Run it with plain java, no build step:
 *   java stubs/pc/PcStandIn.java [--folder DIR] [--name NAME] [--version V] [--port P] [--connect HOST]
 *                              [--no-announce]
 *
 * --folder names the presentation, e.g. talk.pptx/ (the folder's name is the file name the app
 * shows, its suffix tells odp from the rest). Each subfolder is one page, in name order; in it the
 * .png/.jpg images are its animation steps in name order, notes.txt holds one note a line, and
 * files named "video" and "autoplay" set those flags. Without --folder it has no presentation.
 * --connect connects to the app's "show my address" port (52754 onwards) instead of waiting.
 * --no-announce leaves out the multicast announcements, like a PC on a network that drops them.
 * Slides are sent with the time gaps the app sets (before the first, between the others); a cancel
 * from the app stops the sending.
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PcStandIn {

    static final String GROUP = "239.2.5.6";
    static final int[] ECHO_PORTS = {57033, 57034, 57035, 57036, 57037};
    static final int APP_PORT = 52754;

    static String name = "StandIn-PC";
    static String version = "4.3.0";
    static int port = 53819;
    static File folder;
    static volatile boolean connected;

    static List<Page> pages;
    static int page;
    static int step;
    static String screen = "normal";
    static boolean videoPlaying;
    static long timeGapBegin;
    static long timeGapBetween;

    static class Page {
        List<byte[]> images = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        boolean video;
        boolean autoPlay;
    }

    public static void main(String[] args) throws Exception {
        String connectHost = null;
        boolean announce = true;
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--no-announce": announce = false; i--; break;
                case "--folder": folder = new File(args[i + 1]).getAbsoluteFile(); break;
                case "--name": name = args[i + 1]; break;
                case "--version": version = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--connect": connectHost = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (folder != null) {
            pages = readPages(folder);
        }
        ServerSocket sessionServer = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        if (announce) {
            startDaemon(PcStandIn::announce);
        }
        startDaemon(PcStandIn::answerPings);
        print("listening on " + port + (pages == null ? ", no presentation" : ", " + pages.size() + " pages"));
        if (connectHost != null) {
            session(connectToApp(connectHost));
        }
        while (true) {
            session(sessionServer.accept());
        }
    }

    static List<Page> readPages(File dir) throws IOException {
        List<Page> result = new ArrayList<>();
        for (File pageDir : sorted(dir.listFiles(File::isDirectory))) {
            Page p = new Page();
            for (File image : sorted(pageDir.listFiles((d, n) -> n.matches("(?i).*\\.(png|jpe?g)")))) {
                p.images.add(Files.readAllBytes(image.toPath()));
            }
            File notes = new File(pageDir, "notes.txt");
            if (notes.exists()) {
                p.notes.addAll(Files.readAllLines(notes.toPath(), StandardCharsets.UTF_8));
            }
            p.video = new File(pageDir, "video").exists();
            p.autoPlay = new File(pageDir, "autoplay").exists();
            result.add(p);
        }
        return result;
    }

    static File[] sorted(File[] files) {
        Arrays.sort(files);
        return files;
    }

    static void startDaemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Announces this PC to the app's multicast group, through loopback only. */
    static void announce() {
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setTimeToLive(0);
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            InetAddress group = InetAddress.getByName(GROUP);
            while (true) {
                byte[] data = ("<" + connected + "><" + name + "><127.0.0.1><" + port + "><" + version + ">").getBytes(StandardCharsets.UTF_8);
                for (int echoPort : ECHO_PORTS) {
                    socket.send(new DatagramPacket(data, data.length, group, echoPort));
                }
                Thread.sleep(300);
            }
        } catch (Exception e) {
            print("announcing stopped: " + e);
        }
    }

    /** Answers the app's ping on the first free echo port. */
    static void answerPings() {
        for (int echoPort : ECHO_PORTS) {
            try (ServerSocket server = new ServerSocket(echoPort, 5, InetAddress.getLoopbackAddress())) {
                while (true) {
                    try (Socket s = server.accept()) {
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        out.writeBoolean(connected);
                        out.writeUTF(name);
                        out.writeInt(port);
                        out.writeUTF(version);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // port taken: try the next one
            }
        }
    }

    /** Tries the app's ports for ten seconds, as the app may still be opening its port. */
    static Socket connectToApp(String host) throws IOException, InterruptedException {
        for (int attempt = 0; attempt < 20; attempt++) {
            for (int p = APP_PORT; p < APP_PORT + 10; p++) {
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(host, p), 1000);
                    return s;
                } catch (IOException e) {
                    // not listening there
                }
            }
            Thread.sleep(500);
        }
        throw new IOException("the app listens on none of the ports from " + APP_PORT);
    }

    static void session(Socket socket) {
        connected = true;
        print("session opened");
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int command = in.readInt();
                if (command != 0) {
                    print(handle(command, in, out) + " " + position());
                }
            }
        } catch (IOException e) {
            print("session closed");
        }
        connected = false;
    }

    static String position() {
        return "page=" + page + " step=" + step + " screen=" + screen + " video=" + (videoPlaying ? "playing" : "paused");
    }

    static String handle(int command, DataInputStream in, DataOutputStream out) throws IOException {
        switch (command) {
            case 9471:
                return "screen size " + in.readInt() + "x" + in.readInt();
            case 1127:
                out.writeBoolean(pages != null);
                out.flush();
                return "has presentation " + (pages != null);
            case 1000:
                timeGapBegin = in.readLong();
                timeGapBetween = in.readLong();
                return "time gaps " + timeGapBegin + " " + timeGapBetween;
            case 5927:
                return sendPresentation(in, out) ? "init " + pages.size() + " pages" : "cancel";
            case 2463:
                return "cancel";
            case 6532:
                page = 0;
                step = 0;
                screen = "normal";
                videoPlaying = false;
                return "start";
            case 6749:
                page = 0;
                step = 0;
                videoPlaying = false;
                return "stop";
            case 1489:
                if (step < pages.get(page).images.size() - 1) {
                    step++;
                } else if (page < pages.size() - 1) {
                    page++;
                    step = 0;
                    videoPlaying = false;
                }
                return "next";
            case 2548:
                if (step > 0) {
                    step--;
                } else if (page > 0) {
                    page--;
                    step = pages.get(page).images.size() - 1;
                    videoPlaying = false;
                }
                return "previous";
            case 4732:
                page = in.readInt();
                step = 0;
                videoPlaying = false;
                return "page";
            case 3971:
                screen = "black".equals(screen) ? "normal" : "black";
                return "black";
            case 4128:
                screen = "white".equals(screen) ? "normal" : "white";
                return "white";
            case 1124:
                return "reset position";
            case 1125:
                videoPlaying = true;
                return "play video";
            case 1126:
                videoPlaying = false;
                return "pause video";
            default:
                return "unknown command " + command;
        }
    }

    /** Sends the slides with the app's time gaps between them; false when the app cancels meanwhile. */
    static boolean sendPresentation(DataInputStream in, DataOutputStream out) throws IOException {
        int imagesInAll = 0;
        for (Page p : pages) {
            imagesInAll += p.images.size();
        }
        out.writeUTF(folder.getPath());
        out.writeInt(imagesInAll);
        out.writeInt(pages.size());
        out.flush();
        long gap = timeGapBegin;
        for (Page p : pages) {
            out.writeInt(p.images.size() - 1);
            for (byte[] image : p.images) {
                sleep(gap);
                gap = timeGapBetween;
                if (in.available() >= 4 && in.readInt() == 2463) {
                    return false;
                }
                out.writeInt(image.length);
                out.write(image);
                out.flush();
            }
            out.writeInt(p.notes.size());
            for (String note : p.notes) {
                out.writeUTF(note);
            }
            out.writeBoolean(p.video);
            out.writeBoolean(p.autoPlay);
        }
        out.flush();
        return true;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

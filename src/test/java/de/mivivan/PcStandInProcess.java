/*
 * Starts a separate Java process on a source file and copies every line it prints, standard error
 * included, into a list. A background thread fills that list and the test thread reads it under
 * the list's lock. The constructor blocks until the process says it is listening, and clearLines
 * lets a test wait only for lines printed after that point. presentation writes presentation
 * folders of page images, notes and flag files on disk.
 */
package de.mivivan;

import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Runs stubs/pc/PcStandIn.java on loopback and collects the lines it prints. */
public class PcStandInProcess implements AutoCloseable {

    private final Process process;
    private final List<String> lines = new ArrayList<String>();

    public PcStandInProcess(String... args) throws IOException {
        // Uses the java launcher of the running JVM with a source path relative to the working
        // directory, followed by the caller's arguments.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/pc/PcStandIn.java"));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                // process ended
            }
        });
        // Daemon, so a reader still blocked on output never keeps the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        // Fails the test if the process prints no line starting with "listening on" within 30
        // seconds.
        awaitLine("listening on");
    }

    /** Waits for a printed line that starts with the prefix, and returns it. */
    public String awaitLine(String prefix) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            String line = findLine(prefix);
            if (line != null) {
                return line;
            }
            // Polls every 20 ms through Robo.idle, so the main looper keeps working while the test
            // waits.
            Robo.idle(20);
        }
        fail("the stand-in printed no line starting with '" + prefix + "', only " + lines());
        // Unreachable in practice, because fail throws AssertionError.
        return null;
    }

    /** The last printed line that starts with the prefix, or null. */
    public String findLine(String prefix) {
        synchronized (lines) {
            // Searches from the newest line backwards, so a prefix printed more than once yields
            // its latest line.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).startsWith(prefix)) {
                    return lines.get(i);
                }
            }
        }
        return null;
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    /** Forgets the lines printed so far, so that awaitLine waits for new ones. */
    public void clearLines() {
        synchronized (lines) {
            lines.clear();
        }
    }

    @Override
    public void close() throws InterruptedException {
        // waitFor after destroy makes close return only once the process has ended.
        process.destroy();
        process.waitFor();
    }

    /**
     * Writes a presentation folder: one entry per page with its number of images, then "notes=a|b",
     * "video" or "autoplay" flags after a colon, e.g. "2:notes=first", "1", "1:video".
     */
    public static File presentation(File parent, String fileName, String... pages) throws IOException {
        File folder = new File(parent, fileName);
        for (int p = 0; p < pages.length; p++) {
            // Page folders are named page00, page01 and so on. For example, pages "2:notes=first"
            // and "1:video" give page00 with step0.png, step1.png and a notes.txt holding "first",
            // and page01 with step0.png and an empty file named video.
            File pageDir = new File(folder, String.format("page%02d", p));
            pageDir.mkdirs();
            String[] parts = pages[p].split(":");
            for (int i = 0; i < Integer.parseInt(parts[0]); i++) {
                BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
                // One white pixel at (image index, page index) makes each image differ. This needs
                // fewer than 160 images per page and fewer than 90 pages.
                image.setRGB(i, p, Color.WHITE.getRGB());
                ImageIO.write(image, "png", new File(pageDir, "step" + i + ".png"));
            }
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].startsWith("notes=")) {
                    // Each "|"-separated part becomes one line of notes.txt.
                    Files.write(new File(pageDir, "notes.txt").toPath(),
                            Arrays.asList(parts[i].substring(6).split("\\|")), StandardCharsets.UTF_8);
                } else {
                    new File(pageDir, parts[i]).createNewFile();
                }
            }
        }
        return folder;
    }
}

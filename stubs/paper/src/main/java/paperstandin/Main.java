// Stand-in for the Paper server (not Paper): starts the server on a folder (default: the working directory),
// ticks 20 times a second and runs console lines from stdin; "wait <n>" holds the following lines back n ticks;
// "stop" or the end of the input stops it.
package paperstandin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Main {
    private Main() { }

    public static void main(String[] args) throws InterruptedException {
        StandinServer server = StandinServer.start(Path.of(args.length > 0 ? args[0] : "."));
        StandinServer.log("Console verbs: " + Console.VERBS + "; stop ends the server");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (java.io.IOException ignored) {
                // end of input
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        int resume = 0;
        while (true) {
            while (server.currentTick() >= resume && !lines.isEmpty()) {
                String line = lines.poll().stripLeading();
                if (line.strip().equalsIgnoreCase("stop")) {
                    server.stop();
                    return;
                }
                String[] words = line.split("\\s+");
                if (words.length == 2 && words[0].equalsIgnoreCase("wait") && words[1].matches("\\d+")) {
                    resume = server.currentTick() + Integer.parseInt(words[1]);
                } else {
                    server.console(line);
                }
            }
            server.tick(1);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
    }
}

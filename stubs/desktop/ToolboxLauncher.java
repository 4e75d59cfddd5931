// Stand-in for the single-instance part of the app's native launcher (not here): the first start of a
// user runs the app and listens on a local socket; a later start hands its command-line arguments
// (e.g. a jetbrains:// link or --enterprise-auth-* arguments) to the running app, which handles them
// as a second start (AppNativeApi.handleCommandLineArguments(args, secondStart = true)), and exits.
// Run by toolbox-launcher in Java's source-file mode with target/toolbox.jar on the class path.
import com.jetbrains.toolbox.entry.AppNativeApi;
import com.jetbrains.toolbox.entry.ToolboxEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ToolboxLauncher {
  public static void main(String[] args) throws IOException {
    // A start the app makes of its own copy (install, update) names the process to wait for first.
    int waitFor = List.of(args).indexOf("--wait-for-pid");
    if (waitFor >= 0 && waitFor + 1 < args.length) {
      ProcessHandle.of(Long.parseLong(args[waitFor + 1])).ifPresent(running -> running.onExit().join());
    }
    // One socket per user home, as the native launcher keeps one app per user.
    Path socket = Path.of(System.getProperty("java.io.tmpdir"),
        "toolbox-launcher-" + Integer.toHexString(System.getProperty("user.home").hashCode()) + ".sock");
    UnixDomainSocketAddress address = UnixDomainSocketAddress.of(socket);
    try (SocketChannel running = SocketChannel.open(address)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (String arg : args) {
        out.write(arg.getBytes(StandardCharsets.UTF_8));
        out.write(0);
      }
      running.write(ByteBuffer.wrap(out.toByteArray()));
      System.out.println("Handed " + args.length + " argument(s) to the running app");
      return;
    } catch (IOException notRunning) {
      Files.deleteIfExists(socket); // left by an app that ended without closing it
    }
    ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    server.bind(address);
    socket.toFile().deleteOnExit();

    AppNativeApi api = ToolboxEntry.startToolbox(args);
    if (api == null) System.exit(1);
    if (api.getIntegrated()) {
      server.close();
      return;
    }
    while (true) {
      try (SocketChannel client = server.accept()) {
        byte[] data = Channels.newInputStream(client).readAllBytes();
        List<String> received = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < data.length; i++) {
          if (data[i] == 0) {
            received.add(new String(data, start, i - start, StandardCharsets.UTF_8));
            start = i + 1;
          }
        }
        api.handleCommandLineArguments(received.toArray(new String[0]), true);
      } catch (IOException e) {
        System.err.println("Launcher: failed to read the arguments of a later start: " + e);
      }
    }
  }
}

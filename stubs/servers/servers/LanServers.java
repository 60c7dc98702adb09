package servers;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the stand-ins for the provider's servers on the LAN's gateway host (stubs/lan.sh runs it
 * there), then prints "ready". Argument: the folder with the key store and the servers' data.
 */
public final class LanServers {

    public static void main(String[] args) throws Exception {
        Path lan = Paths.get(args[0]);
        char[] password = "changeit".toCharArray();
        Backend.start(new InetSocketAddress(443), lan.resolve("backend.p12"), password,
                lan.resolve("customers"), lan.resolve("confs.json"));
        MailRelay.start(lan.resolve("mail-accounts"), lan.resolve("mail"));
        FtpStandIn.start(21, lan);
        System.out.println("ready");
    }
}

package servers;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the provider's SMTP relay (relay.example:465, SSL), which can't be had here:
 * GreenMail's SMTPS server. Its accounts ("login password" a line) come from the accounts file,
 * read again whenever it changes; every message it receives is written to the mail folder as
 * N.eml, in order of arrival.
 */
public final class MailRelay {

    public static void start(Path accounts, Path mail) throws Exception {
        GreenMail relay = new GreenMail(new ServerSetup(465, "0.0.0.0", ServerSetup.PROTOCOL_SMTPS));
        relay.start();
        Files.createDirectories(mail);
        Thread keeper = new Thread(() -> {
            long accountsChanged = -1;
            int written = 0;
            Set<String> seen = new HashSet<>();
            try {
                while (true) {
                    long changed = Files.exists(accounts) ? Files.getLastModifiedTime(accounts).toMillis() : 0;
                    if (changed != accountsChanged) {
                        accountsChanged = changed;
                        loadAccounts(relay, accounts);
                    }
                    // GreenMail lists the messages by mailbox, so new ones are told apart by their id
                    for (MimeMessage message : relay.getReceivedMessages()) {
                        if (seen.add(message.getMessageID())) {
                            try (OutputStream out = Files.newOutputStream(mail.resolve(written++ + ".eml"))) {
                                message.writeTo(out);
                            }
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "mail-relay");
        keeper.setDaemon(true);
        keeper.start();
    }

    /**
     * Makes the relay's senders those of the file: listed logins get their password, others a random one.
     */
    private static void loadAccounts(GreenMail relay, Path accounts) throws Exception {
        List<String> lines = Files.exists(accounts) ? Files.readAllLines(accounts) : List.of();
        for (GreenMailUser user : relay.getUserManager().listUser()) {
            user.setPassword(UUID.randomUUID().toString());
        }
        for (String line : lines) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 2) {
                relay.setUser(account[0], account[0], account[1]);
            }
        }
    }
}

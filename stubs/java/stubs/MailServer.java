// Stand-in for the SMTP server of the script's mail command (Mailer), run on its own; see the class comment.
package stubs;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stands in for the SMTP server the script's mail command reaches (Mailer: implicit SSL on port 465 of the mailbox's
 * host): GreenMail on 127.0.0.1:465, any login accepted; each mail received is printed. Run by stubs/bin/start as
 * {@code java stubs.MailServer <trust store>}: once it listens it writes the trust store for the server's JVM
 * (javax.net.ssl.trustStore, password changeit), the JDK's cacerts with GreenMail's own certificate added. The tests
 * start GreenMail themselves (ScriptMailJobTest).
 */
public final class MailServer {

	public static void main(String[] args) throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(MailServer.class.getClassLoader().getResourceAsStream("greenmail.p12"), "changeit".toCharArray());
		KeyStore trusted = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
		trusted.setCertificateEntry("greenmail", keys.getCertificate(keys.aliases().nextElement()));
		Path store = Paths.get(args[0]), part = Paths.get(args[0] + ".part");
		try (OutputStream out = Files.newOutputStream(part)) {
			trusted.store(out, "changeit".toCharArray());
		}
		Files.move(part, store, StandardCopyOption.ATOMIC_MOVE);
		System.out.println("SMTP stand-in: 127.0.0.1:465 (SSL)");
		for (int seen = 0;; smtp.waitForIncomingEmail(60000, seen + 1)) {
			MimeMessage[] mails = smtp.getReceivedMessages();
			for (; seen < mails.length; seen++)
				System.out.println("mail received: from " + mails[seen].getHeader("Return-Path")[0] + " to "
						+ Arrays.toString(mails[seen].getAllRecipients()) + ", subject " + mails[seen].getSubject() + ":\n"
						+ GreenMailUtil.getBody(mails[seen]));
		}
	}
}

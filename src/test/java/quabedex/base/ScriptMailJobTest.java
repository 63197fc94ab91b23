package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.security.KeyStore;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import quabedex.html.server.TestServer;

/**
 * The script's mailbox and sendmail command (Mailer: SMTP with implicit SSL on port 465, the host named by the
 * script). GreenMail is the SMTP server; its self-signed certificate is trusted in this test JVM only, for the test.
 */
class ScriptMailJobTest {

	@Test
	void interviewSendsAMailAtTheEnd() throws Exception {
		// setDefault changes the whole JVM, so the previous context is kept and restored in
		// finally for the tests that run after this one.
		SSLContext before = SSLContext.getDefault();
		// Port 465 with SMTPS, because Mailer connects there with implicit SSL.
		GreenMail smtp = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		try (TestServer server = new TestServer()) {
			smtp.start();
			smtp.setUser("survey@localhost", "survey", "secret");
			// This must be set before the interview sends mail. It trusts only GreenMail's
			// certificate.
			SSLContext.setDefault(trusting("greenmail.p12", "changeit"));
			Files.writeString(server.home.resolve("surveys/demo/text/skript.q"),
					"mailbox mb = (\"localhost\", \"survey@localhost\", \"survey\", \"secret\");\ncompute sent = 0;\n"
							+ "openq opinion;\ntext = \"Opinion?\";\ncmplactionblock = { sendmail(mb, sent, \"respondent@localhost\", "
							+ "\"Case @insert(_caseid)\", \"You said: @insert(opinion)\"); };\nblock main = (opinion);\n");
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			String lfd = TestServer.hidden(page, "lfd");
			// Answering the only question completes the interview and runs cmplactionblock.
			server.answer(page, "opiniono", "fine");

			// The mail is read with no wait, so the send has to finish within the answer request.
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("respondent@localhost", mails[0].getAllRecipients()[0].toString());
			// The subject's @insert(_caseid) yields the case number lfd.
			assertEquals("Case " + lfd, mails[0].getSubject());
			// the mailbox's sender is the envelope's (mail.smtp.from); the message itself carries no From line
			assertEquals("<survey@localhost>", mails[0].getHeader("Return-Path")[0]);
		} finally {
			SSLContext.setDefault(before);
			smtp.stop();
		}
	}

	/** An SSL context that trusts the certificate of the given PKCS12 key store on the class path (GreenMail's own). */
	private static SSLContext trusting(String resource, String password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// Only the certificate of the store's first alias is taken.
		keys.load(ScriptMailJobTest.class.getClassLoader().getResourceAsStream(resource), password.toCharArray());
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("greenmail", keys.getCertificate(keys.aliases().nextElement()));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		// There are no key managers, so the client presents no certificate of its own.
		context.init(null, trust.getTrustManagers(), null);
		return context;
	}
}

/*
 * Sends HTML mail over SMTP with SSL on port 465, using the stored host, sender and login. Both
 * send and testConnection build a new Session through createSession, whose MailAuthenticator reads
 * user and password from this object.
 */
package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * E-Mails versenden
 * 
 */
public final class Mailer
{
	private Logger log;
	private String mailbox;

	/**
	 * Package-visible so MailAuthenticator can read them.
	 */
	String user, password;
	private String smtpHost;
	private String fromAddress;

	public Mailer(SurveyInterview survey, String mailbox, String smtpHost,
			String fromAddress, String user, String password)
	{
		log = survey.getLogger();
		this.mailbox = mailbox;
		this.smtpHost = smtpHost;
		this.fromAddress = fromAddress;
		this.user = user;
		this.password = password;
	}

	public final void testConnection()
	{
		// If any setting is missing, only a warning is logged and no connection is tried.
		if (CapiActionHandler.isNullOrEmpty(smtpHost)
				|| CapiActionHandler.isNullOrEmpty(user)
				|| CapiActionHandler.isNullOrEmpty(fromAddress)
				|| CapiActionHandler.isNullOrEmpty(password))
		{
			log.warning(String.format("Mailbox %s: Missing parameter(s)", mailbox));
			return;
		}
		boolean connected = false;
		try
		{
			Transport t = createSession().getTransport();
			t.connect();
			connected = t.isConnected();
			t.close();
		} catch (Exception e)
		{
			// The failure is printed, and connected stays false, so the warning below is logged.
			e.printStackTrace();
		}
		if (!connected)
			log.warning(String.format(
					"Mailbox %s: Can't connect to specified account", mailbox));
	}

	public final boolean send(String address, String subject, String text)
	{
		Message m = new MimeMessage(createSession());
		try
		{
			// An invalid address throws AddressException, which is a MessagingException, so send
			// returns false instead of throwing.
			m.setRecipient(Message.RecipientType.TO, new InternetAddress(address));
			m.setSubject(subject);
			m.setContent(text, "text/html");
			Transport.send(m);
			return true;
		} catch (MessagingException me)
		{
			return false;
		}
	}

	private Session createSession()
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpHost);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.port", "465");
		// mail.smtp.from sets the SMTP envelope sender; send sets no From header on the message.
		props.put("mail.smtp.from", fromAddress);
		props.put("mail.smtp.ssl.enable", "true");
		props.put("mail.smtp.socketFactory.port", "465");
		props.put("mail.smtp.socketFactory.class",
				"javax.net.ssl.SSLSocketFactory");
		props.put("mail.smtp.socketFactory.fallback", "false");
		Session session = Session.getInstance(props, new MailAuthenticator(
				this));
		return session;
	}

}

/*
 * Gives JavaMail the user name and password of the wrapped Mailer whenever a session has to log
 * in.
 */
package quabedex.base;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Standard-Authenticator für vollautomatisches einloggen mit gesetztem Host
 * 
 * 
 */
final class MailAuthenticator extends Authenticator
{
	private Mailer mailer;

	MailAuthenticator(Mailer username)
	{this.mailer = username;}

	protected final PasswordAuthentication getPasswordAuthentication()
	{ return new PasswordAuthentication(mailer.user, mailer.password); }
}

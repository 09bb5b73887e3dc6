/*
 * Builds one plain text message per call and hands it to JavaMail's Transport. The SMTP host, port
 * and sender address are read from the settings provider on every send, so a system property set
 * before a call takes effect on the next mail.
 */
package jaltenix.core.services.mail;

import jaltenix.core.services.settings.FlexSettingsProvider;
import jaltenix.core.services.settings.FlexSettingsProviderFactory;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain text mail over SMTP to the configured host.
 */
public final class FlexMailSender {
	private static final String CLZ_NAM = FlexMailSender.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	private FlexMailSender() {
	}

	public static void send(String pTo, String pSubject, String pText) throws MessagingException {
		String methodName = "send";
		FlexSettingsProvider settings = FlexSettingsProviderFactory.getInstance();
		Properties properties = new Properties();
		properties.put("mail.smtp.host", settings.getSMTPHost());
		properties.put("mail.smtp.port", settings.getSMTPPort());
		MimeMessage message = new MimeMessage(Session.getInstance(properties));
		message.setFrom(new InternetAddress(settings.getMailSender()));
		// InternetAddress.parse accepts a comma separated list, so pTo may name several
		// recipients; a malformed address throws AddressException, a MessagingException, before
		// anything is sent.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(pTo));
		message.setSubject(pSubject);
		message.setText(pText);
		// Transport.send opens the connection, sends and closes it; a failure propagates to the
		// caller and skips the log line below.
		Transport.send(message);
		LOG.logInfo(methodName, "Mail \"{0}\" sent to {1}", pSubject, pTo);
	}
}

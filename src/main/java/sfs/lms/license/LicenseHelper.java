/*
 * Static helpers that the license manager uses around a LicenseContext. buildReport and
 * buildRecord turn host name, version, id, expiry and the expired flag into either a text report
 * or a Scala list of five strings. sendLicenseEmail fills the template cached by LicenseConfig and
 * hands it to the server's mailer, while throwServerFull and throwBannedIp reject logins with
 * SmartFoxServer error codes. initServices stores the server's local service manager and a
 * one-thread task scheduler in the context, and clearServices calls methods by name through
 * StringEvolver on objects fetched from the server.
 */
package sfs.lms.license;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.Email;
import com.smartfoxserver.v2.entities.SFSEmail;
import com.smartfoxserver.v2.entities.managers.IMailerCallbackHandler;
import com.smartfoxserver.v2.entities.managers.IMailerService;
import com.smartfoxserver.v2.exceptions.SFSErrorCode;
import com.smartfoxserver.v2.exceptions.SFSErrorData;
import com.smartfoxserver.v2.exceptions.SFSLoginException;
import com.smartfoxserver.v2.util.TaskScheduler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.mail.MessagingException;

import org.antlr.stringtemplate.StringTemplate;

import scala.Predef$;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;

import sfs.lms.ServerInfo;
import sfs.lms.LocalServiceManager;
import sfs.lms.literals.Literals;
import sfs.lms.messages.Messages;
import sfs.lms.mutation.StringDecoder;
import sfs.lms.mutation.StringEvolver;

/**
 * Helpers for license reports, license notification e-mails and login rejections.
 */
 public abstract class LicenseHelper {
   /**
    * Lines are ended with a separator read from a system property. The id line is added only for a
    * non-empty id, the expiry line only when expires is positive (epoch milliseconds given to
    * Date), and the expired line only when expired is true. With id "", expires 0 and expired
    * false, all three optional lines are left out.
    */
   public static final String buildReport(final LicenseContext licenseContext, final String version, final String id, final boolean expired, final long expires) {
         final String separator = System.getProperty(StringDecoder.decode(""));
         final scala.collection.mutable.StringBuilder report = new scala.collection.mutable.StringBuilder();
         // The heading is followed by an empty line because two separators are appended.
         report.append(Messages.getMessage("") + separator + separator);
        report.append(StringDecoder.decode("") + separator);
        report.append(Messages.getMessage("") + separator);
        report.append(StringDecoder.decode("") + separator);
        report.append(Messages.getMessage("") + LicenseHelper.getHostName(licenseContext) + separator);
        report.append(StringDecoder.decode("") + version + separator);
        if (!"".equals(id)) {
            report.append(Messages.getMessage("") + id + separator);
        }
        if (expires > 0) {
            report.append(StringDecoder.decode("") + LicenseHelper.formatDate(licenseContext, new Date(expires)) + separator);
        }
        if (expired) {
            report.append(Messages.getMessage("") + separator);
        }
        report.append(StringDecoder.decode("") + separator);
        return report.toString();
    }

    public static void clearServices(final LicenseContext licenseContext, final Object value) {
        // Each of the three calls first gets an object from the SmartFox server through a named
        // call with no arguments, then invokes a named method on it. The first two calls pass one
        // null argument and the third passes none.
        StringEvolver.instance.invokeMethod(
            StringEvolver.instance.invokeMethod(licenseContext.getServerInfo().getSmartFox(), Messages.getMessage(""),
                Predef$.MODULE$.wrapRefArray(new Object[0])),
            StringDecoder.decode(""),
            Predef$.MODULE$.wrapRefArray(new Object[]{null}));
        StringEvolver.instance.invokeMethod(
            StringEvolver.instance.invokeMethod(licenseContext.getServerInfo().getSmartFox(), Messages.getMessage(""),
                Predef$.MODULE$.wrapRefArray(new Object[0])),
            StringDecoder.decode(""),
            Predef$.MODULE$.wrapRefArray(new Object[]{null}));
        StringEvolver.instance.invokeMethod(
            StringEvolver.instance.invokeMethod(licenseContext.getServerInfo().getSmartFox(), Messages.getMessage(""),
                Predef$.MODULE$.wrapRefArray(new Object[0])),
            StringDecoder.decode(""),
            Predef$.MODULE$.wrapRefArray(new Object[0]));
    }

    public static void initServices(final LicenseContext licenseContext) {
        // The cast throws ClassCastException if the server's LS manager is not a
        // LocalServiceManager.
        licenseContext.setLocalServiceManager((LocalServiceManager) SmartFoxServer.getInstance().getLSManager());
        // The scheduler is created with one thread, so its tasks run one after another.
        licenseContext.setTaskScheduler(new TaskScheduler(1));
    }


    private static String getHostName(final LicenseContext licenseContext) {
        return licenseContext.getHost();
    }

    /**
     * Sends only when the server settings hold a non-empty license e-mail address, otherwise it
     * logs a warning. With no mailer service it warns only when the mail host is empty and
     * otherwise returns without sending. Success or failure of the send is reported through the
     * callback handler's log lines.
     */
    public static final void sendLicenseEmail(final LicenseContext licenseContext, final String subject, final String body) {
        final IMailerService mailerService = licenseContext.getServerInfo().getSmartFox().getMailService();
        final String mailAddress = licenseContext.getServerInfo().getSmartFox().getConfigurator().getServerSettings().licenseEmails;
        if (mailAddress != null && !mailAddress.equals("")) {
            if (mailerService == null) {
                final String mailHost = licenseContext.getServerInfo().getSmartFox().getConfigurator().getServerSettings().mailer.mailHost;
                if ("".equals(mailHost)) {
                    ServerInfo.instance.getCurrentLogger().warn(StringDecoder.decode(""));
                }
            } else {
                // Each call gets a fresh template, so attributes set here do not reach other
                // mails.
                final StringTemplate template = LicenseConfig.instance.loadTemplate();
                template.setAttribute(Messages.getMessage(""), body);
                // The license key fills a template attribute and also serves as the sender address
                // of the SFSEmail below.
                template.setAttribute(StringDecoder.decode(""), ServerInfo.instance.getLicenseKey());
                final String originalMessage = template.toString();
                final SFSEmail email = new SFSEmail(ServerInfo.instance.getLicenseKey(), mailAddress, subject, originalMessage, 2);
                final IMailerCallbackHandler mailHandler =  new IMailerCallbackHandler() {
                    public void onError(Email mail, java.lang.Exception e) {
                        ServerInfo.instance.getCurrentLogger().warn(Messages.getMessage("") +
                                mail.getSubject() + 
                                Literals.getLiteral("") + e.getMessage());
                    }

                    public void onSuccess(Email mail) {
                        // Logs the recipient address after replacing a literal substring in it.
                        ServerInfo.instance.getCurrentLogger().info(Messages.getMessage("") + mail.getToAddress().replace(Literals.getLiteral(""), Messages.getMessage("")));
                    }

                };
                try {
                    mailerService.sendMail(email, mailHandler);
                } catch (MessagingException e) {
                    ServerInfo.instance.getCurrentLogger().warn(Messages.getMessage("") + 
                            email.getSubject() + 
                            StringDecoder.decode("") + e.getMessage());
                }
            }
        } else {
            ServerInfo.instance.getCurrentLogger().warn(Messages.getMessage(""));
        }
    }

    public static final void setServerName(final LicenseContext licenseContext, final String name) {
        licenseContext.getServerInfo().setServerName(name);
    }

    /**
     * A null date gives the empty string. A new SimpleDateFormat is built on each call because
     * that class keeps mutable state, so no formatter is shared between calls.
     */
    private static String formatDate(final LicenseContext licenseContext, final Date date) {
        if (date == null) {
            return "";
        }
        final SimpleDateFormat sfs = new SimpleDateFormat(Messages.getMessage(""), new Locale(StringDecoder.decode(""), Messages.getMessage("")));
            return sfs.format(date);
    }

   /**
    * Throws on every call; it never returns normally.
    */
   public static final void throwServerFull(final LicenseContext licenseContext) throws SFSLoginException {
       throw new SFSLoginException(Messages.getMessage(""), new SFSErrorData(SFSErrorCode.LOGIN_SERVER_FULL));
   }

   public static final void throwBannedIp(final LicenseContext licenseContext, final String ip) throws SFSLoginException {
       final SFSErrorData data = new SFSErrorData(SFSErrorCode.LOGIN_BANNED_IP);
       // The banned address goes into the error data as a parameter that travels with the login
       // error.
       data.addParameter(ip);
       throw new SFSLoginException(StringDecoder.decode(""), data);
   }

   /**
    * Entries in fixed order: host, version, id, expiry date or "", expired text or "". Unlike
    * buildReport, an empty id stays as "", so the list always has five entries. Example: expires 0
    * and expired false give "" in the last two places.
    */
   public static final List buildRecord(final LicenseContext licenseContext, final String version, final String id, final boolean expired, final long expires) {
       return List$.MODULE$.apply(Predef$.MODULE$.wrapRefArray(new String[]{
               getHostName(licenseContext),
               version,
               id,
               expires > 0 ? formatDate(licenseContext, new Date(expires)) : "",
               formatOptional(licenseContext, expired)}));
    }

    /**
     * Returns the expired message when expired is true, else the empty string, which keeps the
     * record's last position filled.
     */
    private static String formatOptional(final LicenseContext licenseContext, final boolean expired) {
        return expired ? 
                Messages.getMessage("") : "";
    }
}

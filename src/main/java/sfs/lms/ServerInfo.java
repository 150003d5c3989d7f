/*
 * Holds fixed server identity values, key data and the logger, shared through the static instance
 * field. The singleton is created when the class loads, and its constructor sets instance and
 * fills every final field with constants. Only the logger changes afterwards, through setLogger.
 * logError writes through that logger only when debugging is on or a system property has the
 * expected value.
 */
package sfs.lms;

import org.slf4j.Logger;

import scala.Array$;
import scala.collection.Seq;
import scala.collection.immutable.Nil$;
import scala.reflect.ClassTag$;

import sfs.lms.messages.Messages;
import sfs.lms.literals.Literals;

public final class ServerInfo {
    static {
        new ServerInfo();
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    };
    public String getProductName() {
        return productName;
    };
    public String getLicenseKey() {
        return licenseKey;
    };
    public String getServerName() {
        return serverName;
    };
    public String getRegion() {
        return region;
    };
    public int getBitWidth() {
        return bitWidth;
    };
    public String getEditionName() {
        return editionName;
    };
    private ServerInfo() {
        super();
        instance = this;
        serviceName = "LMService";
        serverName = "";
        region = "";
        licenseKey = "";
        editionName = "Community Edition";
        productName = "Overcast";
        debugEnabled = false;
        secretKey = (byte[]) Array$.MODULE$.apply((Seq) Nil$.MODULE$,ClassTag$.MODULE$.Byte());
        chunkSize = 8;
        bitWidth = 32;
    };
    public int getChunkSize() {
        return chunkSize;
    };
    public byte[] getSecretKey() {
        return secretKey;
    };
    /**
     * With debugging off, the error is dropped unless the system property named by a decoded
     * string equals the decoded value. The comparison is null-safe, so an unset property matches
     * only a null decoded value.
     */
    public void logError(Throwable error) {
        if(!(isDebugEnabled())) {
            String systemDebugProperty = System.getProperty(Literals.decode(""));
            String debugValue = Messages.decode("");
            if(!(systemDebugProperty == null ? debugValue == null:systemDebugProperty.equals(debugValue))) return;
        }
        getCurrentLogger().error(Literals.decode(""),error);
    };
    public Logger getLogger() {
        return logger;
    };
    public Logger getCurrentLogger() {
        // Returns whatever setLogger last stored, so it is null until setLogger has been called.
        return getLogger();
    };
    public void setLogger(Logger newLogger) {
        logger = newLogger;
    };
    public String getServiceName() {
        return serviceName;
    };
    public static ServerInfo instance;
    private Logger logger;

    private final boolean debugEnabled;
    private final String productName;
    private final String licenseKey;
    private final String serverName;
    private final String region;
    private final int bitWidth;
    private final String editionName;
    private final int chunkSize;
    private final String serviceName;
    private final byte[] secretKey;
}

/*
 * Holds the fixed settings of the license manager in one instance that is created eagerly. These
 * are file paths under a config directory, a mail template read from a bundled resource and
 * cached, timing and retry values, and a queue of pending objects that can be replaced. The static
 * initializer runs the private constructor, which stores the new object in instance, so callers
 * reach every setting through LicenseConfig.instance. The time unit field reads
 * ServerInfo.instance during construction, so ServerInfo.instance has to be set before this class
 * is loaded.
 */
package sfs.lms.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.commons.io.IOUtils;

import scala.collection.mutable.Queue;

import sfs.lms.ServerInfo;
import sfs.lms.literals.Literals;
import sfs.lms.mutation.StringDecoder;

/**
 * 
 * Provides configuration for the License Manager. 
 *
 */
public final class LicenseConfig {

    /**
     * Assigned by the constructor during class initialization and not reassigned by the code
     * shown.
     */
    public static LicenseConfig instance;
    static {
        // The constructor stores itself in instance, so the result of new is not kept here.
        new LicenseConfig();
    }

    private LicenseConfig() {
        instance = this;
    }

        
    private final String configDir = "config/";
    public String getConfigDir() {
        return configDir;
    }
    
    private final String licenseArchiveName = "license.zip";
    /**
     * Paths are plain concatenation with configDir, e.g. "config/" + "license.zip" gives
     * "config/license.zip".
     */
    public String getLicenseArchivePath() {
        return getConfigDir() + getLicenseArchiveName();
    }
    private String getLicenseArchiveName() {
        return licenseArchiveName;
    }
    
    private final String license2xFile = "license.2x";
    private String getLicense2xFile() {
        return license2xFile;
    }
    public String getLicense2xPath() {
        return getConfigDir() + getLicense2xFile();
    }
    
    private final String licenseKeyFile = "license.k";
    private String getLicenseKeyFile() {
        return licenseKeyFile;
    }
    public String getLicenseKeyPath() {
        return getConfigDir() + getLicenseKeyFile();
    }
    
    /**
     * The empty string means the text has not been loaded yet; loadTemplate fills this field on
     * its first successful read.
     */
    private String templateText = "";
    private void setTemplateText(String templateText) {
        this.templateText = templateText;
    }
    private String getTemplateText() {
        return this.templateText;
    }
    /**
     * Reads the resource text once and caches it, then builds a new StringTemplate from the cached
     * text on every call. Attributes set on one returned template therefore do not carry over to
     * the next one.
     */
    public StringTemplate loadTemplate() {
        String text = getTemplateText();
        if ("".equals(text)) {
            // Load the template text once from the bundled resource
            InputStream in = this.getClass().getResourceAsStream(Literals.getLiteral(""));
            BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
            StringWriter out = new StringWriter();
            try {
                // Bytes are decoded with the charset name returned by StringDecoder.
                IOUtils.copy(in, out, StringDecoder.decode(""));
            } catch (IOException e) {
                // Passes the IOException on unchecked, so loadTemplate needs no throws clause.
                LicenseConfig.<RuntimeException>rethrow(e);
            }

            // If the resource is empty, the cache stays empty and the next call reads the resource
            // again.
            setTemplateText(out.toString());
       }
       return new StringTemplate(getTemplateText());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Evaluated once, at construction: seconds when debug is enabled, minutes otherwise.
     */
    private final TimeUnit timeUnit = ServerInfo.instance.isDebugEnabled() ? TimeUnit.SECONDS : TimeUnit.MINUTES;
    public TimeUnit getTimeUnit() {
        return this.timeUnit;
    }
    
    private final int intervalSeconds = 60;
    public int getIntervalSeconds() { 
        return this.intervalSeconds;
    }

    private final int retryCount = 10;
    public int getRetryCount() {
        return this.retryCount;
    }
    
    private final int maxAgeDays = 90;
    public int getMaxAgeDays() {
        return this.maxAgeDays;
    }

    private final int threshold = 80;
    public int getThreshold() {
        return this.threshold;
    }
    
    /**
     * Callers that use getPendingQueue share the same queue object until setPendingQueue replaces
     * it.
     */
    private Queue<Object> pendingQueue = new scala.collection.mutable.Queue();
    public void setPendingQueue(Queue<Object> pendingQueue) {
        this.pendingQueue = pendingQueue;
    }
    public Queue<Object> getPendingQueue() {
        return this.pendingQueue;
    }
}

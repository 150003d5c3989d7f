/*
 * Serves the server configuration module of the remote admin, dispatching on the
 * "__[[REQUEST_ID]]__" parameter. The constructor builds an expression binding engine and
 * registers the live ServerSettings sub-objects and one shared ServerAdminHelper with it.
 * getConfig reads a descriptor once, caches it, and renders it through the engine into the
 * settings sent back. updConfig writes a client array into the same live settings, then saves the
 * XML and the VM options. The class also installs an uploaded SSL keystore for the embedded Tomcat
 * and downloads the country geolocation database. Success notices go to all module users; errors
 * go only to the sender.
 */
package com.smartfoxserver.v2.admin.handlers.requests;

import com.smartfoxserver.v2.admin.binding.ExpressionBindingEngine;
import com.smartfoxserver.v2.admin.binding.IExpressionBinder;
import com.smartfoxserver.v2.admin.binding.analyzer.BasicValueAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.EnumToStringAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.v2.admin.binding.analyzer.ListAnalyzer;
import com.smartfoxserver.v2.admin.binding.analyzer.ListToStringAnalyzer;
import com.smartfoxserver.v2.admin.configurator.SettingUpdateException;
import com.smartfoxserver.v2.admin.configurator.SettingsUpdater;
import com.smartfoxserver.v2.admin.helper.ServerAdminHelper;
import com.smartfoxserver.v2.admin.utils.AdminUtils;
import com.smartfoxserver.v2.annotations.Instantiation;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.config.ServerSettings;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.smartfoxserver.v2.util.JSONUtil;
import com.smartfoxserver.v2.util.UploadedFile;
import com.smartfoxserver.v2.util.tomcat.TomcatSettingsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;

/**
 * Handles all the requests originated from the Server Configurator module of the Remote Admin UI.
 *
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ServerConfigModuleReqHandler extends BaseAdminModuleReqHandler implements IFileManagerModuleReqHandler {
    /**
     * Passed to the base class and echoed to the client as "modId" in the init response.
     */
    public static final String MODULE_ID = "ServerConfigurator";
    private static final String COMMANDS_PREFIX = "serverConfig";

    // Client Requests Ids
    private final String REQ_INIT = "init";
    private final String REQ_GET_CONFIG = "getConfig";
    private final String REQ_UPDATE_CONFIG = "updConfig";
    private final String REQ_SAVE_XML = "saveXML";
    private final String REQ_UPDATE_GEO_DB = "updGeoDb";

    // Server Responses
    private final String RESP_INIT = "init";
    private final String RESP_CONFIG = "config";
    private final String RESP_CONFIG_UPDATE_CONFIRM = "configUpdate";
    private final String RESP_CONFIG_CHANGED_ALERT = "configAlert";
    private final String RESP_SSL_UPLOAD_ERROR = "sslUploadError";
    private final String RESP_SSL_UPLOAD_CONFIRM = "sslUpload";
    private final String RESP_UPDATE_GEO_DB = "geoDbUpdate";

    /**
     * Relative to the working directory; getConfig builds the same folder path from a literal.
     */
    private final String DESCRIPTORS_FOLDER = "config/admin/descriptors/";
    /**
     * Relative to the working directory; an existing file is copied to this path plus ".bak"
     * before each upload replaces it.
     */
    private final String TOMCAT_KEYSTORE_PATH = "lib/apache-tomcat/conf/keystore.jks";

    private IExpressionBinder bindingEngine;
    private SettingsUpdater settingsUpdater;
    /**
     * Null until the first getConfig succeeds. After that it holds the descriptor text with
     * comments stripped, shared by all requests and guarded by synchronized(this).
     */
    private String configDescriptor;
    /**
     * Created with this handler as owner. The same instance is put on ServerSettings and bound as
     * "adminHelper", so both views see the same VM options state.
     */
    private ServerAdminHelper serverAdminHelper = new ServerAdminHelper(this);

    public ServerConfigModuleReqHandler() {
        super(COMMANDS_PREFIX, MODULE_ID);
        sfs.getConfigurator().getServerSettings().adminHelper = serverAdminHelper;

        // Init Binding Engine
        bindingEngine = new ExpressionBindingEngine();

        // Init Basic Analyzer
        bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
        // Each analyzer is registered under a name and gets a reference back to the engine.
        bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
        bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

        // Register System Configuration objects
        bindingEngine.addObjectInstance("serverSettings", sfs.getConfigurator().getServerSettings());
        bindingEngine.addObjectInstance("ipFilter", sfs.getConfigurator().getServerSettings().ipFilter);
        bindingEngine.addObjectInstance("flashCrossdomainPolicy", sfs.getConfigurator().getServerSettings().flashCrossdomainPolicy);
        bindingEngine.addObjectInstance("bannedUserManager", sfs.getConfigurator().getServerSettings().bannedUserManager);
        bindingEngine.addObjectInstance("remoteAdmin", sfs.getConfigurator().getServerSettings().remoteAdmin);
        bindingEngine.addObjectInstance("mailer", sfs.getConfigurator().getServerSettings().mailer);
        bindingEngine.addObjectInstance("webServer", sfs.getConfigurator().getServerSettings().webServer);
        bindingEngine.addObjectInstance("analytics", sfs.getConfigurator().getServerSettings().analytics);
        bindingEngine.addObjectInstance("systemThreadPoolSettings", sfs.getConfigurator().getServerSettings().systemThreadPoolSettings);
        bindingEngine.addObjectInstance("extensionThreadPoolSettings", sfs.getConfigurator().getServerSettings().extensionThreadPoolSettings);
        bindingEngine.addObjectInstance("adminHelper", serverAdminHelper);

        settingsUpdater = new SettingsUpdater();
    }

    @Override
    public void handleAdminRequest(User sender, ISFSObject params) {
        // A request id that matches none of the branches gets no response.
        String cmd = params.getUtfString("__[[REQUEST_ID]]__");
        trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);

        //------------------------------------------
        if (cmd.equals(REQ_INIT)) {
            ISFSObject outParams = new SFSObject();

            ServerSettings.WebServerSettings wsSettings = sfs.getConfigurator().getServerSettings().webServer;

            // The lock flag comes from the base class and tells the client whether uploads are
            // currently blocked.
            outParams.putInt("httpPort", wsSettings.getHttpPort());
            outParams.putUtfString("modId", MODULE_ID);
            outParams.putBool("lock", isModuleLocked());

            sendResponse(RESP_INIT, outParams, sender);

        }
        //------------------------------------------
        else if (cmd.equals(REQ_GET_CONFIG)) {
            // Load the configuration Descriptor file if required
            try {
                // The handler is a single instance, so concurrent getConfig calls could race. The
                // lock makes the file read happen at most once. If the read throws, the field
                // stays null and the next request tries again.
                synchronized (this) {
                    if (configDescriptor == null) {
                        configDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File("config/admin/descriptors/" + "config_server.txt")));
                    }
                }

                // Reloads the VM options file before parsing, since the helper is one of the bound
                // objects the descriptor can read.
                serverAdminHelper.loadVMOptionsFile();

                // Parse descriptor using the binding engine
                String configData = "{\"settings\":[" + bindingEngine.parse(configDescriptor) + "]}";
                ISFSObject settings = SFSObject.newFromJsonData(configData);

                sendResponse(RESP_CONFIG, settings, sender);

            } catch (IOException e) {
                trace(ExtensionLogLevel.ERROR, "Unable to load server configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);

            } catch (ExpressionException e) {
                trace(ExtensionLogLevel.ERROR, "Unable to parse server configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }
        //------------------------------------------
        else if (cmd.equals(REQ_UPDATE_CONFIG)) {
            ISFSArray settings = params.getSFSArray("settings");

            try {
                // The order matters: the live settings are changed first, then passwords are
                // hashed, then the file is written. An exception from update skips both the
                // hashing and the save, and any failure ends without a confirmation broadcast.
                settingsUpdater.update(sfs.getConfigurator().getServerSettings(), settings);
                sfs.getConfigurator().getServerSettings().remoteAdmin.hashPasswords();

                // The client's "backup" flag controls backups of both the XML and the VM options
                // file.
                saveXMLConfiguration(params.getBool("backup"), true);

                ISFSObject outParams = new SFSObject();
                outParams.putUtfString("user", sender.getName());

                // Broadcast to every user of this module, naming who made the change.
                sendResponse(RESP_CONFIG_UPDATE_CONFIRM, outParams, getModuleUsers());

            } catch (InvocationTargetException e) {
                trace(ExtensionLogLevel.ERROR, "Unable to update server configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);

            } catch (SettingUpdateException e) {
                trace(ExtensionLogLevel.ERROR, "Unable to update server configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);

            } catch (IOException e) {
                trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file due to an issue during password hashing; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }
        //------------------------------------------
        else if (cmd.equals(REQ_SAVE_XML)) {
            try {
                // Always back up, but leave the VM options file untouched. Failures are logged and
                // reported to the sender.
                saveXMLConfiguration(true, false);
                // Every module user is alerted after a save triggered from here.
                sendResponse(RESP_CONFIG_CHANGED_ALERT, getModuleUsers());

            } catch (SettingUpdateException e) {
                trace(ExtensionLogLevel.ERROR, "Unable to save JVM configuration settings; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);

            } catch (IOException e) {
                trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
                sendUnexpectedError(e.getMessage(), sender);
            }
        }
        //------------------------------------------
        else if (cmd.equals(REQ_UPDATE_GEO_DB)) {
            ISFSObject outParams = new SFSObject();

            try {
                // Only an IOException is turned into a failure response, sent to the sender alone.
                // Any other exception leaves this method.
                Date newRelDate = downloadGeoLocationDB();

                // The pattern gives a two-digit day, an English month abbreviation and a
                // four-digit year, whatever the server locale. getTime() passes epoch
                // milliseconds, which format accepts as a Number.
                SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                outParams.putBool("success", true);
                outParams.putUtfString("user", sender.getName());
                outParams.putUtfString("newRelDate", df.format(newRelDate.getTime()));
                sendResponse(RESP_UPDATE_GEO_DB, outParams, getModuleUsers());

            } catch (IOException e) {
                outParams.putBool("success", false);
                outParams.putUtfString("error", e.getMessage());
                sendResponse(RESP_UPDATE_GEO_DB, outParams, sender);
            }
        }
    }

    /**
     * doBackup applies to both files. The VM options file is written only when saveVMOpt is true,
     * and only after the server settings save has succeeded.
     */
    private void saveXMLConfiguration(Boolean doBackup, Boolean saveVMOpt) throws IOException, SettingUpdateException {
        sfs.getConfigurator().saveServerSettings(doBackup);

        if (saveVMOpt) {
            serverAdminHelper.saveVMOptions(doBackup);
        }
    }

    @Override
    public void onFilesUploaded(User uploader, List<UploadedFile> uploadedFiles, Map<String, String> httpParams) {
        // Both values arrive Base64-encoded in the upload's HTTP parameters. A bad encoding makes
        // decode throw IllegalArgumentException, which the generic catch below reports.
        String encodedPwd = httpParams.get("__password");
        String encodedIv = httpParams.get("__iv");

        // Only the first uploaded file is used, and the list must hold at least one entry, because
        // this runs before the try block.
        UploadedFile uploadedFile = uploadedFiles.get(0);
        File sourceFile = new File(uploadedFile.getTempFilePath());

        try {
            // When the module is locked, only a warning is logged and the uploader gets no
            // response. The finally block still deletes the temporary file.
            if (!isModuleLocked()) {
                // The password is decoded before the keystore is replaced, so a wrong password or bad
                // Base64 leaves the live keystore and the Tomcat settings as they were.
                byte[] encryptedPwd = Base64.getDecoder().decode(encodedPwd);
                byte[] iv = Base64.getDecoder().decode(encodedIv);
                // The decoded password is used only to reconfigure Tomcat below.
                String keystorePwd = AdminUtils.decodePassword(uploader, iv, encryptedPwd);

                File targetFile = new File(TOMCAT_KEYSTORE_PATH);

                // The backup is made only when a keystore already exists, and each upload
                // overwrites the previous ".bak".
                if (targetFile.exists()) {
                    File backupFile = new File(TOMCAT_KEYSTORE_PATH + ".bak");
                    FileUtils.copyFile(targetFile, backupFile);
                }
                FileUtils.copyFile(sourceFile, targetFile);

                TomcatSettingsUtil tomUtil = new TomcatSettingsUtil();
                // Tomcat is pointed at the fixed path with the decoded password. A failure here
                // comes after the new keystore is already copied in.
                tomUtil.setSSLCertificate(TOMCAT_KEYSTORE_PATH, keystorePwd);

                ISFSObject outParams = new SFSObject();
                outParams.putUtfString("user", uploader.getName());

                sendResponse(RESP_SSL_UPLOAD_CONFIRM, outParams, getModuleUsers());

            } else {
                trace(ExtensionLogLevel.WARN, "SSL certificate keystore file upload prevented; remove file config/UploadsLock.txt to enable uploads");
            }
        } catch (BadPaddingException ex) {
            String errorMsg = "Unable to complete SSL certificate file uploading due to wrong admin password";
            sendSslUploadError(errorMsg, uploader);
            getParentExtension().getLogger().warn(ex.getMessage(), ex);
        } catch (Exception ex) {
            String errorMsg = "Unable to complete SSL certificate file uploading due to the following error: '" + ex.getMessage() + "'";
            sendSslUploadError(errorMsg, uploader);
            getParentExtension().getLogger().warn(ex.getMessage(), ex);
        } finally {
            // Runs on every outcome, including the locked case, so the uploaded temporary file
            // never stays behind.
            FileUtils.deleteQuietly(sourceFile);
        }
    }

    /**
     * Logs the message and sends it only to the given recipient, not to the other module users.
     */
    private void sendSslUploadError(String errorMsg, User recipient) {
        trace(ExtensionLogLevel.ERROR, errorMsg);

        ISFSObject outParams = new SFSObject();
        outParams.putUtfString("error", errorMsg);

        sendResponse(RESP_SSL_UPLOAD_ERROR, outParams, recipient);
    }

    /**
     * Downloads a tar.gz archive and extracts the country database file into data/. It returns the
     * archive's last-modified date for that entry, or throws IOException when no such entry is
     * found.
     */
    private Date downloadGeoLocationDB() throws IOException {
        String EDITION = "GeoLite2-Country";
        String SUFFIX = "tar.gz";
        String LICENSE_KEY = "YOUR_LICENSE_KEY";

        // The base URL comes from the "welvedor.geoDbUrl" system property or the default. The
        // whole string goes through String.format, so a % in the property value would be read as a
        // format specifier.
        String urlStr = String.format(System.getProperty("welvedor.geoDbUrl", "https://download.maxmind.com/app/geoip_download") + "?edition_id=%s&suffix=%s&license_key=%s", EDITION, SUFFIX, LICENSE_KEY);

        Path targetPath = Paths.get("data/", "GeoLite2-Country.mmdb");

        URL url = new URL(urlStr);
        ArchiveEntry entry = null;
        Date date = null;

        // The layers are unwrapped as network, then buffering, then gzip, then tar.
        // try-with-resources closes all three even if extraction fails.
        try (InputStream bufferedInput = new BufferedInputStream(url.openStream());
             InputStream gzipInput = new GzipCompressorInputStream(bufferedInput);
             TarArchiveInputStream stream = new TarArchiveInputStream(gzipInput)) {
            while ((entry = stream.getNextEntry()) != null) {
                // Entries whose data the tar stream cannot read are skipped rather than failing
                // the whole download.
                if (!stream.canReadEntryData(entry)) {
                    continue;
                }

                // Only the last path element is compared, so "dir/GeoLite2-Country.mmdb" matches
                // at any depth. If several entries match, each overwrites the file and the last
                // one's date is returned.
                Path entryPath = Paths.get(entry.getName());
                if (entryPath.getFileName().toString().equals("GeoLite2-Country.mmdb")) {
                    // Files.newOutputStream truncates an existing file by default. IOUtils.copy
                    // reads only the current entry's bytes from the tar stream.
                    try (OutputStream output = Files.newOutputStream(targetPath)) {
                        IOUtils.copy(stream, output);
                    }
                    File targetFile = targetPath.toFile();
                    // Gives the file on disk the entry's modification time. The boolean result of
                    // setLastModified is ignored.
                    targetFile.setLastModified(entry.getLastModifiedDate().getTime());
                    date = entry.getLastModifiedDate();
                }
            }
        }

        // date is set only when a matching entry was written, so null means the archive had no
        // database file.
        if (date != null) return date;

        throw new IOException("Database not found");
    }
}

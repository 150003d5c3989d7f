/*
 * Reads the Administration Tool setup XML into a ModulesSetup and turns each configured module
 * into a request handler for the given extension. Built-in modules are matched by id to a fixed
 * set of handler classes. Modules with a class name are created by reflection and kept only if
 * annotated as @MultiHandler. Each module also gets its SVG icon read from the icons folder. A
 * failure on a single module is logged and that module skipped, so the returned list holds only
 * the handlers that could be created.
 */
package com.smartfoxserver.v2.admin.services.modulesetup;

import com.smartfoxserver.v2.admin.AdminExtension;
import com.smartfoxserver.v2.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.BanManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.BlueBoxMonitorModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.ConsoleModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.DashboardModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.ExtensionManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.LicenseManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.LogViewerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.ServerConfigModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.ServletManagerModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.ZoneConfigModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.ZoneMonitorModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.cluster.ClusterConfigModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.cluster.ClusterMonitorModuleReqHandler;
import com.smartfoxserver.v2.admin.handlers.requests.cluster.ExtensionDeployerModuleReqHandler;
import com.smartfoxserver.v2.annotations.MultiHandler;
import com.smartfoxserver.v2.extensions.ExtensionLogLevel;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SFSModulesSetupManager implements IModulesSetupManager
{
    /**
     * Null until loadConfig succeeds, and getModulesConfig reads it, so initAdminHandlers must
     * load the file before iterating.
     */
    protected ModulesSetup configuration;

    @Override
    public List<BaseAdminModuleReqHandler> initAdminHandlers(AdminExtension adminExt)
    {
        // Identify setup file (default value if not specified)
        String adminToolConfigFile = "config/admin/" + (System.getProperty("welvedor.config.admin") != null ? System.getProperty("welvedor.config.admin") : "admintool.xml");
        // With no welvedor.config.admin property the path is config/admin/admintool.xml, and a
        // property value of custom.xml gives config/admin/custom.xml. If that file is missing,
        // this list is returned empty.
        List<BaseAdminModuleReqHandler> handlers = new LinkedList<>();

        // Load configuration
        try
        {
            loadConfig(adminToolConfigFile);
            for (ModulesSetup.ModuleConfig modCfg : getModulesConfig())
            {
                // A module whose className is null or empty counts as built-in and must use one of
                // the ids below; any other id only logs a warning.
                if (!modCfg.isCustom())
                    switch (modCfg.id)
                    {
                        case "BanManager": handlers.add(new BanManagerModuleReqHandler()); break;
                        case "LogViewer": handlers.add(new LogViewerModuleReqHandler()); break;
                        case "Console": handlers.add(new ConsoleModuleReqHandler()); break;
                        case "ServerConfigurator": handlers.add(new ServerConfigModuleReqHandler()); break;
                        case "ZoneConfigurator": handlers.add(new ZoneConfigModuleReqHandler()); break;
                        case "ZoneMonitor": handlers.add(new ZoneMonitorModuleReqHandler()); break;
                        case "ServletManager": handlers.add(new ServletManagerModuleReqHandler()); break;
                        case "ExtensionManager": handlers.add(new ExtensionManagerModuleReqHandler()); break;
                        case "LicenseManager": handlers.add(new LicenseManagerModuleReqHandler()); break;
                        case "BlueBoxMonitor": handlers.add(new BlueBoxMonitorModuleReqHandler()); break;
                        case "ClusterMonitor": handlers.add(new ClusterMonitorModuleReqHandler()); break;
                        case "ClusterConfigurator": handlers.add(new ClusterConfigModuleReqHandler()); break;
                        case "ExtensionDeployer": handlers.add(new ExtensionDeployerModuleReqHandler()); break;
                        case "Analytics": handlers.add(new AnalyticsModuleReqHandler()); break;
                        case "Dashboard": handlers.add(new DashboardModuleReqHandler()); break;

                        default: adminExt.trace(ExtensionLogLevel.WARN, "Request handler for Administration Tool's '" + modCfg.id + "' module is not avalable; module discarded");
                    }
                else
                    try {
                        // Custom modules are built through their no-argument constructor. A
                        // missing class, a failing constructor or a class that is not a
                        // BaseAdminModuleReqHandler all end in the catch below.
                        Class<?> clazz = Class.forName(modCfg.className);
                        BaseAdminModuleReqHandler handler = (BaseAdminModuleReqHandler)clazz.newInstance();
                        // A missing @MultiHandler is reported as a ClassCastException so that it
                        // goes through the same logging path as the other load errors.
                        if (handler.getClass().isAnnotationPresent(MultiHandler.class))
                            handlers.add(handler);
                        else
                            throw new ClassCastException("Administration Tool's '" + modCfg.id + "' custom module must be annotated as @MultiHandler");
                    }
                    catch (Exception e)
                    {
                        // The error message is logged first, then a warning naming the module, and
                        // the loop moves on to the next entry.
                        adminExt.trace(ExtensionLogLevel.ERROR, e.getMessage());
                        adminExt.trace(ExtensionLogLevel.WARN, "Request handler for Administration Tool's '" + modCfg.id + "' custom module can't be loaded due to the previous error; module discarded");
                    }

                // Icon loading runs for every module, including ones whose handler was discarded;
                // a failure only logs a warning and does not assign iconSvg.
                try
                {
                    modCfg.iconSvg = loadIconSvg("config/admin/", modCfg.id);
                }
                catch (IOException e)
                {
                    adminExt.trace(ExtensionLogLevel.WARN, "SVG icon for module '" + modCfg.id + "' is not available");
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // Only a missing setup file is caught here; a parsing error thrown by XStream inside
            // loadConfig is not caught and leaves the method.
            adminExt.trace(ExtensionLogLevel.ERROR, "Unable to load Administration Tool configuration; '" + adminToolConfigFile + "' file not found");
        }

        return handlers;
    }

    @Override
    public List<ModulesSetup.ModuleConfig> getModulesConfig()
    {
        // Returns the list held by the loaded configuration itself, or null if no configuration
        // has been loaded yet.
        if (this.configuration != null) return configuration.modules;
        return null;
    }

    protected void loadConfig(String path) throws FileNotFoundException
    {
        // The stream is opened outside the try, so a missing file throws to the caller with
        // nothing to close. Once the stream is open, it is closed even if parsing fails.
        FileInputStream inStream = new FileInputStream(path);
        
        try
        {
            this.configuration = (ModulesSetup) getAdminToolXStreamDefinitions().fromXML(inStream);
        }
        finally
        {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Builds the path as folder + icons/ + id + .png and returns the raw file bytes, so the folder
     * argument must end with a separator.
     */
    protected byte[] loadIconPng(String adminConfigFolder, String moduleId) throws IOException
    {
        String filename = adminConfigFolder + "icons/" + moduleId + ".png";
        File file = new File(filename);

        return Files.readAllBytes(file.toPath());
    }

    protected String loadIconSvg(String adminConfigFolder, String moduleId) throws IOException
    {
        String filename = adminConfigFolder + "icons/" + moduleId + ".svg";
        File file = new File(filename);
        // Lines are joined with no separator, so line breaks are dropped. For folder config/admin/
        // and id Console, this reads config/admin/icons/Console.svg.
        return String.join("", Files.readAllLines(file.toPath()));
    }

    private XStream getAdminToolXStreamDefinitions()
    {
        // A new XStream is built on every load. allowTypes permits the two setup classes, and the
        // aliases map the admintool root and the module entries to them. The listed fields are
        // read from attributes rather than child elements, as in <module id="Console"
        // spacing="true"/>.
        XStream xstream = new XStream();
        xstream.allowTypes(new Class[] { ModulesSetup.class, ModulesSetup.ModuleConfig.class });
        xstream.alias("admintool", ModulesSetup.class);
        xstream.alias("module", ModulesSetup.ModuleConfig.class);

        xstream.useAttributeFor(ModulesSetup.ModuleConfig.class, "id");
        xstream.useAttributeFor(ModulesSetup.ModuleConfig.class, "name");
        xstream.useAttributeFor(ModulesSetup.ModuleConfig.class, "description");
        xstream.useAttributeFor(ModulesSetup.ModuleConfig.class, "spacing");
        xstream.useAttributeFor(ModulesSetup.ModuleConfig.class, "className");

        return xstream;
    }
}

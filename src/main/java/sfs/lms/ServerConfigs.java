/*
 * Static helpers that read the license code from the server settings, returning an empty string
 * when it is null, and install the server instance into a LocalServiceManager.
 */
package sfs.lms;

import com.smartfoxserver.v2.SmartFoxServer;

import scala.Predef$;
import scala.collection.Seq;

import sfs.lms.mutation.StringEvolver;
import sfs.lms.literals.Literals;

public abstract class ServerConfigs {

    public static final String getLicenseCode(LocalServiceManager serviceManager) {
        String licenseCode = serviceManager.getServer().getConfigurator().getServerSettings().licenseCode;
        return licenseCode == null ? "":licenseCode;
    };
    /**
     * Obtains the server instance reflectively and hands it to the service manager.
     */
    public static void applyServerConfig(LocalServiceManager serviceManager){
        // The server comes from a no-argument reflective call, named by a decoded string, on the
        // SmartFoxServer class. A result of any other type fails the cast with ClassCastException.
        serviceManager.setServer((SmartFoxServer) StringEvolver.instance.invokeMethod(SmartFoxServer.class,Literals.decode(""),
                (Seq) Predef$.MODULE$.wrapRefArray(new Object[0])));
    };

}

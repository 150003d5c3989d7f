/*
 * Singleton that picks and instantiates an ILSManager when the class is first loaded. The
 * constructor reads a flag via checkOvercast and builds a file path. If isFrag reports that the
 * file does not start with the ZIP signature, it feeds the file to a DFResLoader and loads
 * lmService from that loader. Otherwise it loads lmService or overcastLmService by name. A failure
 * is logged and leaves lsm null, and callers then reach the manager through instance() and
 * initializeServerLicense().
 */
package com.smartfoxserver.v2.scala;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.managers.ILSManager;
import com.smartfoxserver.v2.exceptions.ExceptionMessageComposer;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

import scala.Predef$;
import scala.runtime.BoxesRunTime;

public final class LSManagerProvider$ {
    /**
     * Assigned inside the constructor, which the static block runs once on class load.
     */
    public static LSManagerProvider$ MODULE$;
    private final String lib2xFile = "";
    private final String lmService = "";
    private final String overcastLmService = "";
    /**
     * Built from the context class loader of whichever thread triggers loading of this class.
     */
    private final DFResLoader resLoader = new DFResLoader(Thread.currentThread().getContextClassLoader());
    /**
     * Stays null if construction fails, in which case instance() returns null.
     */
    private ILSManager lsm = null;

    static {
        new LSManagerProvider$();
    }

    private LSManagerProvider$() {
        MODULE$ = this;
        try {
            boolean isOC = checkOvercast();
            ILSManager ils;
            String fpath = new StringBuilder().append(Defragger.e("")).append(lib2xFile()).toString();
            // isFrag chooses the path. A file whose first four bytes differ from the ZIP signature
            // goes through resLoader.
            if (isFrag(fpath)) {
                resLoader().init(new FileInputStream(fpath));
                // resLoader is initialized with the file stream before loadClass is asked for the
                // lmService class.
                ils = (ILSManager) resLoader().loadClass(lmService()).newInstance();
            } else {
                // For a ZIP-signed or unreadable file, the class is loaded by name from the normal
                // classpath. The overcast name is used when checkOvercast returned true.
                ils = (ILSManager) Class.forName(isOC ? overcastLmService() : lmService()).newInstance();
            }
            setLsm(ils);
        } catch (Exception ex) {
            // Exceptions are logged rather than rethrown, so the singleton still gets created, but
            // with lsm left null.
            ExceptionMessageComposer emc = new ExceptionMessageComposer(ex);
            emc.setDescription(Defragger.e(""));
            emc.addInfo(Defragger.e(""));
            LoggerFactory.getLogger(SmartFoxServer.class).error(emc.toString());
        }

    }

    private void setLsm(ILSManager lsm) {
        this.lsm = lsm;
    }

    private boolean isFrag(String fpath) {
        try {
            try {
                // The byte array returned by DJ.cs is wrapped, and its first four bytes are read
                // as a big-endian int. An array shorter than four bytes makes getInt throw.
                int num = ByteBuffer.wrap((byte[]) DJ$.MODULE$.cs(Class.forName(Defragger.e("")), Defragger.e(""), Predef$.MODULE$.wrapRefArray(new Object[]{new File(fpath)}))).getInt();
                // 0x504B0304: ZIP local file header signature
                return num != 1347093252;
            } catch (IOException ex) {
                return false;
            }
        } catch (Throwable undeclared) {
            // Any other throwable propagates unchanged through rethrow, even though this method
            // declares no checked exceptions.
            throw rethrow(undeclared);
        }
    }

    private String lib2xFile() {
        return this.lib2xFile;
    }

    private boolean checkOvercast() {
        return BoxesRunTime.unboxToBoolean(DJ$.MODULE$.cm(Defragger.e(""), Defragger.e(""), Predef$.MODULE$.wrapRefArray(new Object[]{DJ$.MODULE$.cs(System.class, Defragger.e(""), Predef$.MODULE$.wrapRefArray(new Object[]{Defragger.e("")}))})));
    }

    public void initializeServerLicense() throws SFSException {
        // Calls execute twice on the chosen manager. If lsm is null, instance() returns null and
        // the first call fails with NullPointerException.
        this.instance().execute(Defragger.e(""), null);
        this.instance().execute(Defragger.e(""), null);
    }

    private String overcastLmService() {
        return this.overcastLmService;
    }

    public ILSManager instance() {
        return this.lsm();
    }

    private ILSManager lsm() {
        return this.lsm;
    }

    private String lmService() {
        return this.lmService;
    }

    private DFResLoader resLoader() {
        return this.resLoader;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

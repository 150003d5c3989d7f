/*
 * Enforces a connected-user limit read from 8-byte chunks of a key array, and checks it in two
 * places. checkSession throws a server-full error once the live user count has reached the limit.
 * enforceUserLimit picks users when the count exceeds the limit and applies LMService$10$1 to each
 * of them. Reporting, e-mail, banned-IP and server-name operations are passed to LicenseHelper
 * together with this context, while the service manager and scheduler are plain state set from
 * outside.
 */
package sfs.lms;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.util.TaskScheduler;

import java.nio.ByteBuffer;

import scala.Array$;
import scala.Predef$;
import scala.collection.JavaConverters$;
import scala.collection.Seq;
import scala.collection.immutable.List;
import scala.reflect.ClassTag$;
import scala.runtime.BoxesRunTime;
import scala.util.Random;

import sfs.lms.license.LicenseContext;
import sfs.lms.license.LicenseHelper;
import sfs.lms.mutation.StringEvolver;
import sfs.lms.mutation.UserSorter;
import sfs.lms.messages.Messages;
import sfs.lms.literals.Literals;

/**
 * License context that trims connected users down to a limit derived from the key data.
 */

public class LMService$10 implements LicenseContext {
    public LMService$10(LMService service) {
        super();
        this.service = service;
        // Runs before the fields below are assigned, so during this call name, random, chunkSize
        // and secretKey still hold null or zero.
        LicenseHelper.initServices(this);
        // The display name is the edition name, with a decoded suffix appended only when the
        // server runs as a grid.
        name = new scala.collection.mutable.StringBuilder().append((Object) ServerInfo.instance.getEditionName())
                .append(service.getServer().isGrid() ? (Object) Literals.decode("") : "").toString();
        random = new Random();
        chunkSize = 8;
        bitShift = 22;
        // The key array must hold at least one full 8-byte chunk. With fewer bytes the chunk count
        // is zero, and Random.nextInt(0) throws IllegalArgumentException in every limit check.
        secretKey = (byte[]) Array$.MODULE$.apply((Seq) Predef$.MODULE$.wrapByteArray(new byte[]{}), ClassTag$.MODULE$.Byte());
    };
    @Override
    public String getDisplayName(){
        return name;
};
    private Random getRandom() {
        return random;
    };
    private String getServiceKey() {
        // The key passed to the report builders depends on grid mode, so collectRecord and
        // logReport produce different output for grid and non-grid servers.
        return getService().getServer().isGrid() ? Literals.decode(""):Messages.decode("");
    };
    private int getChunkSize() {
        return chunkSize;
    };
    private int getBitShift() {
        return bitShift;
    };
    private byte[] getSecretKey() {
        return secretKey;
    };
    @Override
    public boolean accepts(int q){
        return true;
};


    /**
     * Returns true when the key-derived limit is less than or equal to queryUserNum, meaning the
     * count has reached the limit. checkSession treats true as full.
     */
    private boolean isWithinLimit(int queryUserNum) {
        // Picks one of length/8 chunks. Chunk i also adds i to the shift, so each chunk has to
        // encode its limit scaled for its own position.
        int randPos = getRandom().nextInt(getSecretKey().length / getChunkSize());
        byte[] chunk = (byte[]) Predef$.MODULE$.byteArrayOps((byte[]) getSecretKey()).slice(getChunkSize() *
                randPos,getChunkSize() * randPos + getChunkSize());
        ByteBuffer buf = ByteBuffer.wrap(chunk);
        // The 8 bytes are read big-endian, which is ByteBuffer's default, and shifted right by 22
        // plus the chunk index. For example, a value of 2^33 in chunk 1 gives 2^33 >> 23 = 1024.
        long bitP = buf.getLong() >> (getBitShift() + randPos);
        // The shift binds tighter than XOR, so grid mode computes (bitP >> 2) ^ 13. For example,
        // 1024 becomes 256 ^ 13 = 269.
        bitP = getService().getServer().isGrid() ? bitP >> 2 ^ 13:bitP;
        return bitP <= queryUserNum;
    };

    @Override
    public final void throwServerFull(){
    LicenseHelper.throwServerFull(this);
}

    @Override
    public String describe(Object isGrid){
    return null;
}

    private LocalServiceManager serviceManager;

    @Override
    public final void setServiceManager(LocalServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    @Override
    public final LocalServiceManager getServiceManager() {
            return serviceManager;
            }


    private TaskScheduler scheduler;
    @Override
    public final void setScheduler(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public final List<String> buildRecord(String skipMessage,String code,boolean quiet,long reportFreeUpgradeThreshold){
        return LicenseHelper.buildRecord(this,skipMessage,code,quiet,reportFreeUpgradeThreshold);
        };
    @Override
    public final String buildReport(String skipMessage,String code,boolean quiet,long reportFreeUpgradeThreshold){
        return LicenseHelper.buildReport(this,skipMessage,code,quiet,reportFreeUpgradeThreshold);
        };

    @Override
    public final void throwBannedIp(String serverIp){
            LicenseHelper.throwBannedIp(this,serverIp);
        };

    @Override
    public List<String> collectRecord(List<Object> code){
        // Ignores the argument and builds the record from the grid-dependent service key, with an
        // empty code, quiet false and a zero threshold.
        return buildRecord(getServiceKey(),"",false,0L);
        };

    @Override
    public void logReport(String log){
        // Also ignores its argument. It logs LicenseHelper's report for the same fixed inputs that
        // collectRecord uses.
        ServerInfo.instance.getCurrentLogger().info(buildReport(getServiceKey(),"",false,0L));
        };

    @Override
    public final void sendLicenseEmail(String code,String name){
        LicenseHelper.sendLicenseEmail(this,code,name);
        };

    @Override
    public final void setServerName(String serverIp){
        LicenseHelper.setServerName(this,serverIp);
        };
    @Override
    public void enforceUserLimit(String location){
        // Derives the limit the same way isWithinLimit does but draws its own random chunk, so the
        // two checks may compare against different chunks.
        int randPos = getRandom().nextInt(getSecretKey().length / getChunkSize());
        byte[] chunk = (byte[]) Predef$.MODULE$.byteArrayOps((byte[]) getSecretKey()).slice(getChunkSize() * randPos,getChunkSize() * randPos + getChunkSize());
        ByteBuffer buf = ByteBuffer.wrap(chunk);
        long bitP = buf.getLong() >> (getBitShift() + randPos);
        bitP = getService().getServer().isGrid() ? bitP >> 2 ^ 13:bitP;
        // The connected-user count comes from two chained no-argument reflective calls starting at
        // the server, and the result is unboxed to int.
        int connectedUserNum = BoxesRunTime.unboxToInt(StringEvolver.instance.invokeMethod(StringEvolver.instance.invokeMethod(getService().getServer(),
        Messages.decode(""),(Seq) Predef$.MODULE$.wrapRefArray(new Object[0])),Literals.decode(""),(
        Seq) Predef$.MODULE$.wrapRefArray(new Object[0])));
        if(connectedUserNum > bitP) {
            java.util.List<User> usersList = (java.util.List<User>) StringEvolver.instance.invokeMethod(getService().getServer().getUserManager(),Messages.decode(""),
                    (Seq) Predef$.MODULE$.wrapRefArray(new Object[0]));
            // The limit is narrowed to int here, so a limit above Integer.MAX_VALUE wraps.
            // UserSorter.topUsers decides which users are chosen.
            List<User> selectedUsers = UserSorter.INSTANCE.topUsers(JavaConverters$.MODULE$.asScalaBufferConverter(
                    usersList).asScala(), (int) bitP);
            // Nothing is logged or applied when topUsers returns an empty list.
            if(selectedUsers.size() > 0) {
                ServerInfo.instance.getCurrentLogger().warn(new scala.collection.mutable.StringBuilder().
                        append((Object) Literals.decode("")).
                        append(BoxesRunTime.boxToInteger(selectedUsers.size())).
                        append((Object) Messages.decode("")).toString());
                // Runs LMService$10$1.apply once for each selected user, in list order.
                selectedUsers.foreach(new LMService$10$1(this));
}
}
            };
    @Override
    public void checkSession(ISession isGrid){
        Object connectedUserNum = StringEvolver.instance.invokeMethod(StringEvolver.instance.invokeMethod(getService().getServer(),Literals.decode(""),
        (Seq) Predef$.MODULE$.wrapRefArray(new Object[0])),Messages.decode(""),(
        Seq) Predef$.MODULE$.wrapRefArray(new Object[0]));
        // Throws through LicenseHelper when the count has reached the limit. Otherwise the session
        // passes unchanged.
        if(isWithinLimit(BoxesRunTime.unboxToInt(connectedUserNum))) {
            throwServerFull();
}
        };
    @Override
    public void dispose(Object serverIp){
        // Ignores the argument and passes null as the second argument to
        // LicenseHelper.clearServices.
        LicenseHelper.clearServices(this,null);
        };

    private final String name;
    /**
     * Owning service. Its server supplies grid mode, the user manager and the API used during
     * enforcement.
     */
    public final LMService service;
    public LMService getService(){return service;}
    private final Random random;

    private final int chunkSize;
    private final int bitShift;

    private final byte[] secretKey;
};

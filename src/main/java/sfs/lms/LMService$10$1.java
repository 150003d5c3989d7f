/*
 * Scala function object that LMService$10.enforceUserLimit applies to each user it selects. For
 * each user it makes a reflective call on the server's SFS API, with the user, null, an empty
 * string and zero as arguments. It reaches the server through the owning context's service.
 */
package sfs.lms;

import com.smartfoxserver.v2.entities.User;

import scala.Predef$;
import scala.Serializable;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;

import sfs.lms.mutation.StringDecoder;
import sfs.lms.mutation.StringEvolver;

public final class LMService$10$1 extends AbstractFunction1<User, Object> implements Serializable {
    /**
     * Calls an API method for the given user through reflection.
     */
    @Override
    public final Object apply(User consumedUser) {
        return StringEvolver.instance.invokeMethod(owner.getService().getServer().getAPIManager().getSFSApi(),StringDecoder
                .decode(""),
                (Seq) Predef$.MODULE$.wrapRefArray(new Object[]{
                        consumedUser, null, "", Integer.valueOf(0)
                }));
    };
    public LMService$10$1(LMService$10 outer) {
        super();
        owner = outer;
    };
    /**
     * Owning context. It is needed to reach the server's API manager each time apply runs.
     */
    private final LMService$10 owner;
    public static final long VERSION_ID = 0L;
}

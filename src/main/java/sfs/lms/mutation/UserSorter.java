/*
 * Sorts a buffer of SmartFoxServer users by id, highest first, and returns a leading slice of that
 * order as an immutable Scala list. The comparator is a local Scala function class that boxes its
 * Boolean result, because sortWith takes a function returning Object at this level.
 */
package sfs.lms.mutation;

import com.smartfoxserver.v2.entities.User;

import scala.Function2;
import scala.Serializable;
import scala.collection.TraversableOnce;
import scala.collection.immutable.List;
import scala.collection.immutable.Nil$;
import scala.collection.mutable.Buffer;
import scala.runtime.AbstractFunction2;
import scala.runtime.BoxesRunTime;

public final class UserSorter {

    /**
     * Keeps the first total - count users of the sorted order. For example, 10 users with count 3
     * yields the 7 highest ids. When count is equal to or larger than the buffer size, the empty
     * list Nil is returned.
     */
    public List<User> topUsers(Buffer<User> userBuffer, int count) {
        final class UserIdComparator extends AbstractFunction2<User, User, Object> implements Serializable {
            public final boolean isGreater(User user1, User user2) {
                // A strict greater-than puts larger ids first. Users with equal ids keep their
                // incoming order, because sortWith is a stable sort.
                return user1.getId() > user2.getId();
            }

            @Override
            public final Object apply(Object user1, Object user2) {
                return BoxesRunTime.boxToBoolean(isGreater((User) user1, (User) user2));
            }
        }
        Function2<User, User, Object> comparator = new UserIdComparator();
        Buffer<User> sorted = (Buffer<User>) userBuffer.sortWith(comparator);
        int total = sorted.size();
        return total > count ? ((TraversableOnce<User>) sorted.take(total - count)).toList() : (List<User>) (Object) Nil$.MODULE$;
    }

    public static UserSorter INSTANCE = new UserSorter();

    private UserSorter() {
        INSTANCE = this;
    }
}

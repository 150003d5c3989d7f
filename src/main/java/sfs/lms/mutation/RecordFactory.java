/*
 * Function object that builds Records.Record values from an id, a Double value and an int count,
 * and splits a record back into those three fields. Through the Scala three-argument function
 * interface, the count travels as a boxed Object. apply unboxes it to int before handing it to
 * create.
 */
package sfs.lms.mutation;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple3;
import scala.runtime.AbstractFunction3;
import scala.runtime.BoxesRunTime;

public class RecordFactory extends AbstractFunction3<String, Double, Object, Records.Record>
        implements Serializable {

    public static RecordFactory INSTANCE = new RecordFactory();

    /**
     * The constructor is public, so each new RecordFactory overwrites the shared INSTANCE with
     * itself.
     */
    public RecordFactory() {
        INSTANCE = this;
    }

    public Records.Record create(String id, Double value, int count) {
        return new Records.Record(id, value, count);
    }

    @Override
    public Records.Record apply(String id, Double value, Object count) {
        return create(id, value, BoxesRunTime.unboxToInt(count));
    }

    /**
     * Null gives None. Otherwise the count is boxed back to an Integer, so the tuple has the same
     * shape as apply's arguments.
     */
    public Option<Tuple3<String, Double, Object>> unapply(Records.Record record) {
        if (record == null) {
            return (Option) (Object) None$.MODULE$;
        } else {
            return (Option) (Object) new Some(
                    new Tuple3(record.id(), record.value(), BoxesRunTime.boxToInteger(record.count())));
        }
    }

    private Object getInstance() {
        return INSTANCE;
    }

    @Override
    public final String toString() {
        return LiteralDecoder.decode("");
    }
}

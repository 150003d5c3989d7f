/*
 * Function object that builds a NamedBytes from a name and a byte array through apply, and splits
 * one back into that pair through unapply. Because it extends AbstractFunction2, it can be passed
 * wherever Scala expects a two-argument function.
 */
package sfs.lms.mutation;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction2;

public final class NamedBytesFactory extends AbstractFunction2<String, byte[], NamedBytes>
        implements Serializable {

    @Override
    public final String toString() {
        return LiteralDecoder.decode("");
    }

    @Override
    public NamedBytes apply(String source, byte[] target) {
        return new NamedBytes(source, target);
    }

    /**
     * A null instance gives None. Any other instance gives Some of its name and bytes, in the same
     * order apply takes them.
     */
    public Option<Tuple2<String, byte[]>> unapply(NamedBytes instance) {
        if (instance == null) {
            return (Option) (Object) None$.MODULE$;
        } else {
            return (Option) (Object) new Some(new Tuple2(instance.name(), instance.bytes()));
        }
    }

    private Object getInstance() {
        return INSTANCE;
    }

    public static NamedBytesFactory INSTANCE = new NamedBytesFactory();

    /**
     * The constructor is private, so the field initializer is its only caller, and INSTANCE ends
     * up holding this same object.
     */
    private NamedBytesFactory() {
        INSTANCE = this;
    }
}

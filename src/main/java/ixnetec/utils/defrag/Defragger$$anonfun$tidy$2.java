/*
 * Looks each frag id up in the given Defragger's fragsById map and appends that frag's bytes to a
 * shared ByteBuffer, returning the buffer. Successive calls write frags back to back, in call
 * order.
 */
package ixnetec.utils.defrag;

import java.nio.ByteBuffer;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

public final class Defragger$$anonfun$tidy$2 extends AbstractFunction1 implements Serializable
{

    private final Defragger defrag$1;
    private final ByteBuffer buffer$1;
    public static final long serialVersionUID = 0L;

    @Override
    public final Object apply(Object v1)
    {
        int i = BoxesRunTime.unboxToInt(v1);
        Defragger$$anonfun$tidy$2 self = this;
        return this.apply_2(i);
    }

    // Copies the bytes of the given frag into the buffer
    public final ByteBuffer apply_2(int fragId)
    {
        Frag f = (Frag) this.defrag$1.fragsById().apply(BoxesRunTime.boxToInteger(fragId));
        // put copies the whole array at the current position and advances it, and throws
        // BufferOverflowException if fewer bytes remain. For example, frags of 4 and 6 bytes need
        // 10 bytes remaining.
        return this.buffer$1.put(f.bytes());
    }

    public Defragger$$anonfun$tidy$2(Defragger defrag$1, ByteBuffer buffer$1)
    {
        super();
        // Only defrag$1 is checked here; buffer$1 is stored as given.
        if (defrag$1 == null)
        {
            throw null;
        }
        else
        {
            this.defrag$1 = defrag$1;
            this.buffer$1 = buffer$1;
        }
    }
}

/*
 * Applied to frag ids, it looks each id up in the owning Defragger's fragsById map and removes the
 * entry when that frag's isN() is true. The boxed apply unboxes its argument and delegates to
 * apply_2.
 */
package ixnetec.utils.defrag;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

public final class Defragger$$anonfun$deNoise$1 extends AbstractFunction1 implements Serializable
{

    private final Defragger $outer;
    public static final long serialVersionUID = 0L;

    // Removes the frag with the given id when it is marked as noise
    public final Object apply_2(int v1)
    {
        int i = v1;
        Defragger$$anonfun$deNoise$1 self = this;
        // Lookup uses the map's apply, so an id that is not present throws instead of being
        // skipped. For example, if frag 7 has isN() true, entry 7 is removed and the map is
        // returned; otherwise the result is BoxedUnit.UNIT and the map is unchanged.
        return ((Frag) this.$outer.fragsById().apply(BoxesRunTime.boxToInteger(i))).isN() ? this.$outer.fragsById()
                .$minus$eq(BoxesRunTime.boxToInteger(i)) : BoxedUnit.UNIT;
    }

    @Override
    public final Object apply(Object v1)
    {
        Object arg = v1;
        Object self = this;
        return ((Defragger$$anonfun$deNoise$1) self).apply_2(BoxesRunTime.unboxToInt(arg));
    }

    public Defragger$$anonfun$deNoise$1(Defragger $outer)
    {
        super();
        if ($outer == null)
        {
            throw null;
        }
        else
        {
            this.$outer = $outer;
        }
    }
}

/*
 * Per-id step of Defragger.tidy that sums fragment sizes. Each call looks up the fragment for an
 * id in the outer fragsById map and adds the length of its bytes to a counter shared with the
 * caller.
 */
package com.smartfoxserver.v2.scala;

import scala.Serializable;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;

public final class Defragger$$anonfun$tidy$1 extends AbstractFunction1$mcVI$sp implements Serializable {
    private final Defragger outer;
    public static final long serialVersionUID = 0;
    /**
     * IntRef is a mutable box shared with the caller, so the running total persists across calls.
     * For example, fragments of 3 and 5 bytes leave elem at 8.
     */
    private final IntRef totalLength;

    public void apply$mcVI$sp(int id) {
        Frag fr = (Frag) this.outer.fragsById().apply(BoxesRunTime.boxToInteger(id));
        this.totalLength.elem += fr.bytes().length;
    }

    public final void apply(int v1) {
        apply$mcVI$sp(v1);
    }

    @Override
    public final Object apply(Object v1) {
        // The boxed entry point unboxes the id and returns Unit, because the step itself produces
        // nothing.
        apply(BoxesRunTime.unboxToInt(v1));
        return BoxedUnit.UNIT;
    }

    public Defragger$$anonfun$tidy$1(Defragger outer, IntRef totalLength) {
        if (outer == null) {
            throw new NullPointerException();
        }
        this.outer = outer;
        this.totalLength = totalLength;
    }
}

/*
 * Per-id step of Defragger.deNoise. For a given id it looks up the fragment in the outer fragsById
 * map and removes that id when the fragment's isN reports true.
 */
package com.smartfoxserver.v2.scala;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

public final class Defragger$$anonfun$deNoise$1 extends AbstractFunction1 implements Serializable {
    private final Defragger outer;
    public static final long serialVersionUID = 0;

    @Override
    public final Object apply(Object v1) {
        // Unboxes the generic argument to the int id that apply_2 expects.
        return apply_2(BoxesRunTime.unboxToInt(v1));
    }

    public final Object apply_2(int id) {
        // fragsById().apply looks the id up. An id that is absent makes this call throw, as Scala
        // map apply does.
        if (((Frag) this.outer.fragsById().apply(BoxesRunTime.boxToInteger(id))).isN()) {
            return this.outer.fragsById().$minus$eq(BoxesRunTime.boxToInteger(id));
        }
        // Ids that stay in the map yield Unit, which is why the result type is Object.
        return BoxedUnit.UNIT;
    }

    public Defragger$$anonfun$deNoise$1(Defragger outer) {
        if (outer == null) {
            throw new NullPointerException();
        }
        this.outer = outer;
    }
}

/*
 * Identity function that map applies after the add step in the fifth interp chain, so the summed
 * value comes out unchanged.
 */
package com.smartfoxserver.v2.scala;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class DefLI$$anonfun$interp$5$$anonfun$apply$8$$anonfun$apply$9 extends AbstractFunction1<DefLI.Value, DefLI.Value> implements Serializable {
    public static final long serialVersionUID = 0;

    @Override
    public final DefLI.Value apply(DefLI.Value value) {
        return value;
    }

    /**
     * The enclosing closure is passed in but never stored, because the identity step needs no
     * captured state.
     */
    public DefLI$$anonfun$interp$5$$anonfun$apply$8$$anonfun$apply$9(DefLI$$anonfun$interp$5$$anonfun$apply$8 outer) {
    }
}

/*
 * Second step of a two-operand interp evaluation. It already holds the left operand value,
 * receives the right one, asks the enclosing DefLI to add the two and maps the result through an
 * identity function.
 */
package com.smartfoxserver.v2.scala;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class DefLI$$anonfun$interp$5$$anonfun$apply$8 extends AbstractFunction1<DefLI.Value, DefLI.M<DefLI.Value>> implements Serializable {
    /**
     * Left operand value, captured when the enclosing closure received it.
     */
    private final DefLI.Value left;
    public static final long serialVersionUID = 0;
    private final DefLI$$anonfun$interp$5 outer;

    @Override
    public final DefLI.M<DefLI.Value> apply(DefLI.Value right) {
        // The outer accessor reaches the DefLI instance, whose add returns an M, and the identity
        // map leaves that M's value as is.
        return this.outer.com$smartfoxserver$v2$scala$DefLI$$anonfun$$$outer().add(this.left, right).map(new DefLI$$anonfun$interp$5$$anonfun$apply$8$$anonfun$apply$9(this));
    }

    public DefLI$$anonfun$interp$5$$anonfun$apply$8(DefLI$$anonfun$interp$5 outer, DefLI.Value left) {
        if (outer == null) {
            throw new NullPointerException();
        }
        this.outer = outer;
        this.left = left;
    }
}

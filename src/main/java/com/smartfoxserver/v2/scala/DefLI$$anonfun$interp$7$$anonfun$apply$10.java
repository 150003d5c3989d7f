/*
 * Second step of evaluating an application. It holds the evaluated function value, receives the
 * evaluated argument and asks DefLI to apply one to the other.
 */
package com.smartfoxserver.v2.scala;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class DefLI$$anonfun$interp$7$$anonfun$apply$10 extends AbstractFunction1<DefLI.Value, DefLI.M<DefLI.Value>> implements Serializable {
    private final DefLI$$anonfun$interp$7 outer;
    public static final long serialVersionUID = 0;
    /**
     * Function value evaluated first, captured from the enclosing closure.
     */
    private final DefLI.Value function;

    public DefLI$$anonfun$interp$7$$anonfun$apply$10(DefLI$$anonfun$interp$7 outer, DefLI.Value function) {
        if (outer == null) {
            throw new NullPointerException();
        }
        this.outer = outer;
        this.function = function;
    }

    @Override
    public final DefLI.M<DefLI.Value> apply(DefLI.Value argument) {
        // DefLI.apply returns an M, and mapping with the identity closure keeps its value as is.
        return this.outer.com$smartfoxserver$v2$scala$DefLI$$anonfun$$$outer().apply(this.function, argument).map(new DefLI$$anonfun$interp$7$$anonfun$apply$10$$anonfun$apply$11(this));
    }
}

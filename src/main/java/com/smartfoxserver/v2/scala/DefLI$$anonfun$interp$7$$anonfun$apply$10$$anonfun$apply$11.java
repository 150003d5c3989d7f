/*
 * Identity function mapped over the result of applying a function value in the seventh interp
 * chain, so the application result passes through unchanged.
 */
package com.smartfoxserver.v2.scala;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class DefLI$$anonfun$interp$7$$anonfun$apply$10$$anonfun$apply$11 extends AbstractFunction1<DefLI.Value, DefLI.Value> implements Serializable {
    public static final long serialVersionUID = 0;

    @Override
    public final DefLI.Value apply(DefLI.Value value) {
        return value;
    }

    /**
     * The outer closure is accepted but not kept, since nothing is captured.
     */
    public DefLI$$anonfun$interp$7$$anonfun$apply$10$$anonfun$apply$11(DefLI$$anonfun$interp$7$$anonfun$apply$10 outer) {
    }
}

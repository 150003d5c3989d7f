/*
 * First step of evaluating an application in interp. Given the function value, it interprets the
 * argument term in the captured environment and flatMaps into the closure that performs the
 * application.
 */
package com.smartfoxserver.v2.scala;

import scala.Serializable;
import scala.collection.immutable.List;
import scala.runtime.AbstractFunction1;

public final class DefLI$$anonfun$interp$7 extends AbstractFunction1<DefLI.Value, DefLI.M<DefLI.Value>> implements Serializable {
    private final DefLI.Term term;
    public static final long serialVersionUID = 0;
    private final DefLI outer;
    private final List env;

    public DefLI com$smartfoxserver$v2$scala$DefLI$$anonfun$$$outer() {
        return this.outer;
    }

    @Override
    public final DefLI.M<DefLI.Value> apply(DefLI.Value value) {
        // Interpreting the term only after the function value is known fixes the order as function
        // first, argument second. flatMap threads M through both steps.
        return this.outer.interp(this.term, this.env).flatMap(new DefLI$$anonfun$interp$7$$anonfun$apply$10(this, value));
    }

    public DefLI$$anonfun$interp$7(DefLI outer, List env, DefLI.Term term) {
        if (outer == null) {
            throw new NullPointerException();
        }
        this.outer = outer;
        this.env = env;
        this.term = term;
    }
}

/*
 * Function value for a lambda in interp. When it is called with an argument, it binds the captured
 * parameter name to that argument and interprets the captured body in the extended environment.
 */
package com.smartfoxserver.v2.scala;

import scala.Predef;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.immutable.List;
import scala.runtime.AbstractFunction1;

public final class DefLI$$anonfun$interp$6 extends AbstractFunction1<DefLI.Value, DefLI.M<DefLI.Value>> implements Serializable {
    private final List env;
    public static final long serialVersionUID = 0;
    private final DefLI.Term body;
    private final DefLI outer;
    private final String name;

    public DefLI$$anonfun$interp$6(DefLI outer, List env, String name, DefLI.Term body) {
        if (outer == null) {
            throw new NullPointerException();
        }
        this.outer = outer;
        this.env = env;
        this.name = name;
        this.body = body;
    }

    @Override
    public final DefLI.M<DefLI.Value> apply(DefLI.Value value) {
        DefLI defli = this.outer;
        DefLI.Term term = this.body;
        // The binding is a (name, value) pair, which is the element type the environment list
        // holds.
        Tuple2 binding = Predef.Pair$.MODULE$.apply(this.name, value);
        // Prepending with :: builds a new list with the binding at its head. The captured env is
        // an immutable list, so it stays unchanged for later calls of this same function value.
        return defli.interp(term, this.env.$colon$colon(binding));
    }
}

/*
 * Function that M.map passes to flatMap. It applies the given function to the inner value and
 * wraps the result back into M with unitM, so map amounts to flatMap followed by unitM.
 */
package com.smartfoxserver.v2.scala;

import scala.Function1;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class DefLI$M$$anonfun$map$2 extends AbstractFunction1 implements Serializable {
    private final DefLI.M outer;
    private final Function1 function;
    public static final long serialVersionUID = 0;

    public DefLI$M$$anonfun$map$2(DefLI.M outer, Function1 function) {
        if (outer == null) {
            throw new NullPointerException();
        }
        this.outer = outer;
        this.function = function;
    }

    @Override
    public final DefLI.M apply(Object value) {
        // The outer accessor of M reaches the enclosing DefLI, which owns unitM.
        return this.outer.com$smartfoxserver$v2$scala$DefLI$M$$$outer().unitM(this.function.apply(value));
    }
}

/*
 * Per-id step of Defragger.tidy that copies each fragment's bytes into a shared ByteBuffer in the
 * order the ids are visited.
 */
package com.smartfoxserver.v2.scala;

import java.nio.ByteBuffer;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

public final class Defragger$$anonfun$tidy$2 extends AbstractFunction1 implements Serializable {
    private final ByteBuffer buffer;
    public static final long serialVersionUID = 0;
    private final Defragger outer;

    public final ByteBuffer apply_2(int id) {
        // put advances the buffer position, so successive fragments land back to back. The buffer
        // must have room for every byte, or put throws BufferOverflowException.
        return this.buffer.put(((Frag) this.outer.fragsById().apply(BoxesRunTime.boxToInteger(id))).bytes());
    }

    @Override
    public final Object apply(Object v1) {
        return apply_2(BoxesRunTime.unboxToInt(v1));
    }

    public Defragger$$anonfun$tidy$2(Defragger outer, ByteBuffer buffer) {
        if (outer == null) {
            throw new NullPointerException();
        }
        this.outer = outer;
        this.buffer = buffer;
    }
}

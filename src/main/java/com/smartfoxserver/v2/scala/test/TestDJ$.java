/*
 * Builds, once when the class is initialized, an immutable Scala map from seven class objects to a
 * string. The static initializer runs the private constructor. The constructor publishes itself
 * through instance and then fills classMap, which callMap hands back.
 */
package com.smartfoxserver.v2.scala.test;

import scala.Predef;
import scala.Predef$;
import scala.Tuple2;
import scala.collection.Seq;
import scala.collection.immutable.Map;
import scala.collection.immutable.Map$;

public final class TestDJ$
{

    /**
     * Set only in the constructor and never reassigned, with seven distinct Class keys.
     */
    private final Map<Class<?>, String> classMap;
    public static TestDJ$ instance;

    /**
     * The new object is not kept here; it is reachable only because the constructor stores itself
     * in instance.
     */
    static
    {
        new TestDJ$();
    }

    public void main(String[] args)
    {
        String[] argsCopy = args;
        TestDJ$ self = this;
    }

    private Map<Class<?>, String> callMap()
    {
        return classMap;
    }

    private TestDJ$()
    {
        // This is assigned before classMap is built, so until the constructor returns instance
        // points at an object whose map is still unset.
        instance = this;

        Map$ mapFactory = Predef$.MODULE$.Map();
        Predef$ predef = Predef$.MODULE$;

        // The size is (1 << 3) - (1 << 0) = 8 - 1 = 7. The indices below work out to 3 >> 2 = 0, 3
        // & 5 = 1, 1 ^ 3 = 2, then 3, 4, 5 and 6, so each slot is filled exactly once and none
        // stays null.
        Tuple2[] tuples = new Tuple2[(1 << 3) - (1 << 0)];
        tuples[3 >> 2] = Predef.ArrowAssoc$.MODULE$
                .$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(boolean.class), "");
        tuples[3 & 5] = Predef.ArrowAssoc$.MODULE$
             .$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(byte.class), "");
        tuples[1 ^ 3] = Predef.ArrowAssoc$.MODULE$
                .$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(short.class), "");
              tuples[-(-3)] = Predef.ArrowAssoc$.MODULE$
                      .$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(Integer.class), "");
              tuples[-(-4)] = Predef.ArrowAssoc$.MODULE$
                      .$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(long.class), "");
              tuples[-(-5)] = Predef.ArrowAssoc$.MODULE$
                      .$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(float.class), "");
              tuples[6] = Predef.ArrowAssoc$.MODULE$
              .$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(double.class), "");

        // wrapRefArray presents the array as a Seq, and Map.apply builds the map from its pairs.
        classMap = (Map) mapFactory.apply((Seq) predef.wrapRefArray(tuples));
    }
}

/*
 * Wraps one instance of a class found by a decoded name. The constructor resolves the class,
 * creates the instance through its int constructor and caches two public methods. Later calls then
 * only convert Scala iterables of Double into arrays and invoke the cached methods. Every failure,
 * checked or not, is rethrown unchanged without being declared.
 */
package sfs.lms.mutation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import scala.Predef$;
import scala.reflect.ClassTag$;

import sfs.lms.text.TextDecoder;

public class ReflectiveMethodInvoker<T> {
    private Class<?> getTargetClass() {
        return targetClass;
    }

    /**
     * The steps depend on one another in this order: the class, then its int constructor, then the
     * instance, then the two methods. int2Integer boxes the argument for newInstance. getMethod
     * also finds public methods the class inherits.
     */
    public ReflectiveMethodInvoker(int initial) {
        try {
            targetClass = Class.forName(TextDecoder.decode(""));
            constructor = getTargetClass().getConstructor(int.class);
            accessor = getTargetConstructor().newInstance(Predef$.MODULE$.int2Integer(initial));
            Method objectMethodRef = getTargetClass().getMethod(LiteralDecoder.decode(""), Double[].class, Object.class);
            objectMethod = objectMethodRef;
            Method arrayMethodRef = getTargetClass().getMethod(TextDecoder.decode(""), Double[].class, Double[].class);
            arrayMethod = arrayMethodRef;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public Object invokeWithIterables(scala.collection.Iterable<Double> firstSource,
            scala.collection.Iterable<Double> secondSource) {
        try {
            // Each iterable is copied into a fresh Double[] through a ClassTag, matching the
            // cached Double[], Double[] signature. An exception thrown by the target arrives
            // wrapped in InvocationTargetException and is rethrown in that wrapper.
            return getArrayMethod().invoke(getTarget(),
                    firstSource.toArray(ClassTag$.MODULE$.apply(Double.class)),
                    secondSource.toArray(ClassTag$.MODULE$.apply(Double.class)));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * extra is handed over as a plain Object, so any T satisfies the cached Double[], Object
     * signature; the target method decides what it accepts.
     */
    public Object invokeWithValue(scala.collection.Iterable<Double> source, T extra) {
        try {
            return getObjectMethod().invoke(getTarget(),
                    source.toArray(ClassTag$.MODULE$.apply(Double.class)),
                    extra);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private Object getTarget() {
        return accessor;
    }

    private Constructor<?> getTargetConstructor() {
        return constructor;
    }

    private Method getArrayMethod() {
        return arrayMethod;
    }

    private Method getObjectMethod() {
        return objectMethod;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws E {
        // Under erasure the cast is unchecked, so the original throwable leaves with its real
        // type. The RuntimeException return type exists only so that callers can write throw in
        // front of the call.
        throw (E) thrown;
    }

    private final Class<?> targetClass;
    private final Constructor<?> constructor;
    private final Object accessor;
    private final Method objectMethod;
    private final Method arrayMethod;
}

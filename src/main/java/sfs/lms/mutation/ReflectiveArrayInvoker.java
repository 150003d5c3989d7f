/*
 * Loads a class by a decoded name and creates one instance of it through a single-argument
 * constructor. It then calls two of that class's declared methods, also found by decoded names:
 * one takes two Double arrays, the other takes a Double array and an Object. The class is resolved
 * once, in a field initializer, while each method is looked up again on every call.
 */
package sfs.lms.mutation;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import sfs.lms.strings.StringDecoder;

public class ReflectiveArrayInvoker {
    public Object getInstance() {
        return instance;
    }

    private Constructor<?> getConstructorRef() {
        return constructorRef;
    }

    private Class<?> getTargetType() {
        return targetType;
    }

    /**
     * targetType is set by its field initializer before this body runs, so getTargetType is
     * already usable here. Any failure to find the class or constructor, or to create the
     * instance, propagates as one of the declared checked exceptions.
     */
    public ReflectiveArrayInvoker(int value) throws ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException {
        constructorRef = getTargetType().getConstructor(Class.forName(StringDecoder.decode("")));
        Object instanceRef = getConstructorRef().newInstance(StringDecoder.decode(""));
        instance = instanceRef;
    }

    public Object invokeWithArrays(Double[] left, Double[] right) throws IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {
        // getDeclaredMethod finds only methods declared on the target class itself, not inherited
        // ones. An exception thrown inside the target method arrives wrapped in
        // InvocationTargetException.
        return getTargetType().getDeclaredMethod(StringDecoder.decode(""), Double[].class, Double[].class)
                .invoke(getInstance(), left, right);
    }

    public Object invokeWithArgument(Double[] target, Object arg) throws IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {
        return getTargetType().getDeclaredMethod(StringDecoder.decode(""), Double[].class, Object.class)
                .invoke(getInstance(), target, arg);
    }

    private final Class<?> targetType = Class.forName(StringDecoder.decode(""));
    private final Constructor<?> constructorRef;
    private final Object instance;
}

/*
 * Evolves a random string toward a configured target, one generation at a time. Each generation
 * makes a population of copies of the current string, changes each letter with a small
 * probability, and keeps the copy that matches the target in the most positions. A single instance
 * is built when the class loads and is published in `instance`. The helper classes inside the
 * methods reach the shared random source, alphabet and methods through that field. The class also
 * has reflective helpers that call a method by name and argument count, plus a key lookup over
 * pairs and a min/max helper.
 */
package sfs.lms.mutation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import scala.Array$;
import scala.Function1;
import scala.MatchError;
import scala.None$;
import scala.Option;
import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.Traversable;
import scala.collection.TraversableLike;
import scala.collection.TraversableOnce;
import scala.collection.immutable.IndexedSeq;
import scala.collection.immutable.IndexedSeq$;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.collection.immutable.Map;
import scala.collection.immutable.StringOps;
import scala.math.Numeric;
import scala.math.Ordering;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.NonLocalReturnControl;
import scala.runtime.ObjectRef;
import scala.runtime.RichChar;
import scala.runtime.RichInt$;
import scala.util.Random;
import scala.util.control.Breaks$;

import sfs.lms.messages.Messages;
import sfs.lms.strings.Strings;

public final class StringEvolver {

    /**
     * Returns the value paired with the first key equal to `key`, or None. The search lives in an
     * anonymous object's initializer so the loop can update `result` in place. The iterator is
     * consumed up to and including the first match; with no match it is drained fully.
     */
    public <A,B> Option<B> lookup (final Iterator<Tuple2<A,B>> items, final A key) {
        return new Object() {
            Option<B> result = (Option) None$.MODULE$;

            {
                // The `result.isEmpty()` test stops the scan at the first hit, so later duplicate
                // keys are never seen.
                while (items.hasNext() && result.isEmpty()) {
                    final Tuple2<A,B> x = items.next();
                    final Option<Tuple2<A,B>> pair = Predef.Pair$.MODULE$.unapply(x);
                    if (pair.isEmpty()) throw new MatchError(x);
                    result = check (pair.get());
                }
            }

            Option<B> check(Tuple2<A,B> x){
                final Tuple2<A,B> tmp = new Tuple2<>(x._1(),x._2());
                final A k = tmp._1();
                final B v = tmp._2();
                // `BoxesRunTime.equals` uses Scala `==` rules, so boxed numbers of different types
                // compare by value. On a miss the current `result` (still None here) is returned.
                return BoxesRunTime.equals(key, k) ? new Some<B>(v) : result;
            }
        }.result;
    }

    /**
     * Builds a new string by deciding letter by letter whether to replace each one with a random
     * letter from the alphabet; `source` itself is left unchanged.
     */
    public final String mutate(String source, final Evolution.Config config1) {
        final class MutateChar extends AbstractFunction1<Object,Object> implements Serializable {
            char mutateChar(char c) {
                // A replacement is drawn with probability `mutationRate`. With a rate of 0.01 and
                // a 20-letter string, about 0.2 letters change per call on average. The random
                // letter can equal the old one, so a draw does not always change the string.
                return instance.getRandom().nextDouble() < Predef$.MODULE$.Double2double(config.mutationRate()) ? instance.randomChar() : c;
            }
            final Evolution.Config config;
            MutateChar(Evolution.Config config) { this.config = config; }
            @Override public final Object apply(Object c) {
                return BoxesRunTime.boxToCharacter(mutateChar(BoxesRunTime.unboxToChar(c)));
            }
        }
        // `StringOps.map` with `StringCanBuildFrom` collects the mapped characters back into a
        // String rather than a generic sequence.
        return (String) new StringOps(Predef$.MODULE$.augmentString(source)).map(new MutateChar(config1), Predef$.MODULE$.StringCanBuildFrom());
    }

    public final Map<Class<?>,Class<?>> getPrimitiveWrappers() {
        return primitiveWrappers;
    }

    /**
     * Maps each of seven boxed wrapper classes to its primitive class, for example `Integer.class`
     * to `int.class`.
     */
    private final Map<Class<?>,Class<?>> primitiveWrappers;

    {
        // Java runs instance initializers before the constructor body, so `instance` already
        // points here when the constructor calls `instance.randomChar()` to build `target`.
        instance = this;
        primitiveWrappers = (Map) Predef$.MODULE$.Map().apply((Seq) Predef$.MODULE$.wrapRefArray((Object[])
            new Tuple2[] {
                Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(Boolean.class), boolean.class),
                Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(Byte.class), byte.class),
                Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(Short.class), short.class),
                Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(Integer.class), int.class),
                Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(Long.class), long.class),
                Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(Float.class), float.class),
                Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(Double.class), double.class)
            }
        ));
    }
    
    /**
     * Set once, when the static block below constructs the object; the private constructor is
     * called from nowhere else in this class. Every nested function class uses this field, so it
     * must not be reassigned.
     */
    public static StringEvolver instance;

    static {
        // The result is not kept here, because the instance initializer has already stored it in
        // `instance`.
        new StringEvolver();
    }

    private final String target;
    private final scala.util.Random random;
    private final scala.collection.immutable.IndexedSeq<Object> alphabet;

    private StringEvolver() {

        // The range 'A' to 'Z' is joined with an empty list, so the alphabet holds exactly the 26
        // upper-case letters.
        alphabet = (IndexedSeq)
            new RichChar(Predef$.MODULE$.charWrapper('A')).to(BoxesRunTime.boxToCharacter('Z')).
            $plus$plus(
                List$.MODULE$.apply((Seq)Predef$.MODULE$.wrapCharArray(new char[]{})),
                IndexedSeq$.MODULE$.canBuildFrom());

        random = new Random();

        // The default config is built from a decoded target string, a boxed 0.01 that `mutate`
        // later unboxes as the mutation rate, and 100.
        config = new Evolution.Config(Strings.decode(""), Predef$.MODULE$.double2Double(0.01), 100);

        // Ignores the index it receives and only draws a letter. It works because `alphabet` and
        // `random` are assigned above; moving `target` before them would make `randomChar` read
        // null fields.
        final class RandomCharMapper
            extends AbstractFunction1<Object,Object>
            implements Serializable {
            char randomCharAt(int e) {
                return instance.randomChar();
            }
            @Override public final Object apply(Object e) {
                return BoxesRunTime.boxToCharacter(randomCharAt(BoxesRunTime.unboxToInt(e)));
            }
        }
        
        // a random starting string as long as the configured target
        target = ((TraversableOnce)
            RichInt$.MODULE$.to$extension0(
                Predef$.MODULE$.intWrapper(1),
                new StringOps(Predef$.MODULE$.augmentString(config.target())).size()).
                map(new RandomCharMapper(), IndexedSeq$.MODULE$.canBuildFrom())).
                mkString();

    }

    /**
     * Although declared after the constructor, this field is assigned in it, before `target` reads
     * `config.target()`.
     */
    private final Evolution.Config config;

    public final Evolution.Config getConfig() {
        return config;
    }

    public final scala.collection.immutable.IndexedSeq<Object> getAlphabet() {
        return alphabet;
    }

    /**
     * Picks a letter uniformly: `nextInt(26)` gives an index from 0 to 25 into the alphabet.
     */
    public final char randomChar() {
        final int index = getRandom().nextInt(getAlphabet().size());
        return BoxesRunTime.unboxToChar(getAlphabet().apply(index));
    }

    public final scala.util.Random getRandom() {
        return random;
    }

    public final String getTarget() {
        return target;
    }

    /**
     * Wraps `items` so that min and max compare elements by a derived key `f` under `ord`. An
     * empty collection makes either call throw, as Scala's `min`/`max` do.
     */
    public <T> Evolution.Extrema<T> bestOf(final Traversable<T> items) {
        return new Evolution.Extrema<T>() {
            public <B> T min(Function1<T,B> f, Ordering<B> ord) {
                return items.min(ord.on(f));
            }

            public <B> T max(Function1<T,B> f, Ordering<B> ord) {
                return items.max(ord.on(f));
            }
        };
    }

    /**
     * Prints the value found for `key`, or a decoded message when the key is absent; the final
     * branch is only reached if `lookup` returns an Option that is neither Some nor None.
     */
    public <A> void printLookup(List<Tuple2<A,String>> items, A key) {
        final Option<String> found = lookup(items.toIterator(), key);
        if(found instanceof Some) {
            Some<String> x = (Some<String>) found;
            final String i = x.x();
            Predef$.MODULE$.println(i);
        } else if (None$.MODULE$.equals(found)) {
            final String i = Messages.decode("");
            Predef$.MODULE$.println(i);
        } else {
            throw new MatchError(found);
        }
    }

    // Tries every public method with the given name and arity; the first one that
    // accepts the arguments returns its result through the marker.
    public final Object invokeStatic(Class<?> type, String name, Seq<Object> args) {
        // A fresh object, so only a `NonLocalReturnControl` thrown by this call carries this key;
        // another key is rethrown at the catch below.
        final Object marker = new Object();
        try {
            // `getMethods` lists public methods only, including inherited ones.
            Method[] methods = type.getMethods();

            final class IdentityMethod
                extends AbstractFunction1<Method,Method>
                implements Serializable {
                @Override public final Method apply(Method method) {
                    return method;
                }
            }

            final class NamedMethodFilter
                extends AbstractFunction1<Method,Object>
                implements Serializable {
                final String name;
                final Seq<Object> args;
                NamedMethodFilter(String name, Seq<Object> args) { this.name = name; this.args = args;  }
                @Override public final Object apply(Object method) {
                    return BoxesRunTime.boxToBoolean(matches((Method) method ));
                }
                final boolean matches(Method method) {
                    // Candidates are matched by name and argument count only; parameter types are
                    // left to `Method.invoke` to check.
                    return method.getName().equals(name) && method.getParameterTypes().length == args.length();
                }
            }
            // `withFilter` plus an identity `map` turns the matching methods back into a
            // `Method[]`.
            Method[] qualifiedMethods = (Method[]) Predef$.MODULE$.refArrayOps((Object[]) methods).withFilter(new NamedMethodFilter(name,args)).map(new IdentityMethod(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(Method.class)));

            class MethodInvoker
                extends AbstractFunction1<Method,BoxedUnit>
                implements Serializable {
                final Class type;
                final Seq<Object> args;
                final Object marker;;
                MethodInvoker(Class type, Seq<Object> args, Object marker) {
                    this.type = type;
                    this.args = args;
                    this.marker = marker;
                }
                @Override public final Object apply(Object method) {
                    invoke((Method) method);
                    return BoxedUnit.UNIT;
                }
                final void invoke(Method m) {
                    try {
                        try {
                            // The receiver argument is ignored for a static method. A successful
                            // call throws its result inside a `NonLocalReturnControl` to leave the
                            // `foreach` at once, so later candidates are not tried.
                            throw new NonLocalReturnControl(marker, (Object) m.invoke(type, (Object[]) args.toArray(ClassTag$.MODULE$.AnyRef())));
                        } catch(InvocationTargetException e) {
                            // Exceptions from inside the invoked method are unwrapped, so the
                            // caller sees the original throwable.
                            if(e.getCause() == null) throw e;
                            else throw e.getCause();
                        } catch(IllegalArgumentException e) {
                            // arguments do not fit this overload, try the next one
                        }
                    } catch(Throwable t) {
                        // `NonLocalReturnControl` also passes through here and is rethrown
                        // unchanged to reach the outer catch.
                        throw rethrow(t);
                    }
                }
            };
            Predef$.MODULE$.refArrayOps((Object[]) qualifiedMethods).foreach(new MethodInvoker(type,args,marker));
            // Reached only when no candidate accepted the arguments, including when none had the
            // right name and count.
            return null;
        } catch (NonLocalReturnControl e){
            // The marker identity check keeps this call from catching a non-local return that
            // belongs to another call.
            if(e.key() == marker) return e.value();
            else throw e;
        }
    }

    /**
     * Calls the first public method on the receiver's runtime class whose name and argument count
     * match, and returns null when there is none. Unlike `invokeStatic` it does not fall through
     * to other overloads, so an argument-type mismatch propagates.
     */
    public final Object invokeMethod(Object receiver, String name, Seq<Object> args) {
        try {
            try {
                Class type = receiver.getClass();
                // `ObjectRef` is a mutable box that lets the nested finder hand the found method
                // back out.
                ObjectRef<Method> ref = ObjectRef.create(null);
                
                final class FindMethodBreakable
                    extends AbstractFunction0$mcV$sp
                    implements Serializable {
                    private final Class type;
                    public final String name;
                    public final Seq<Object> args;
                    public final ObjectRef ref;
                    FindMethodBreakable(String name, Seq<Object> args, Class type, ObjectRef ref) {
                        this.name = name;
                        this.args = args;
                        this.type = type;
                        this.ref = ref;
                    }
                    @Override public final Object apply() {
                        apply$mcV$sp();
                        return BoxedUnit.UNIT;
                    }
                    public void apply$mcV$sp() {
                        class MethodFinder
                            extends AbstractFunction1<Method,BoxedUnit>
                            implements Serializable {
                            @Override public final Object apply(Object method) {
                                check((Method) method);
                                return BoxedUnit.UNIT;
                            }
                            final void check(Method m) {
                                try {
                                    // Only name and arity are compared; the first such method in
                                    // `getMethods` order wins.
                                    if(m.getName().equals(name) && m.getParameterTypes().length == args.length()) {
                                        ref.elem = m;
                                        // `break_` throws a control exception that ends the
                                        // `foreach`; the catch below rethrows it so `breakable`
                                        // can absorb it.
                                        throw Breaks$.MODULE$.break_();
                                    }
                                } catch(Throwable t) {
                                    throw rethrow(t);
                                }
                            }
                        }
                        Predef$.MODULE$.refArrayOps((Object[]) type.getMethods()).foreach(new MethodFinder());
                    }
                }
                // Runs the search; when a match triggers the break, control resumes here with
                // `ref.elem` set.
                Breaks$.MODULE$.breakable(new FindMethodBreakable(name,args,type,ref));

                Method m = ref.elem;
                // A null receiver fails earlier at `getClass`. Argument conversion and access
                // checks are left to `Method.invoke`.
                return m == null ? null :  m.invoke(receiver, (Object[]) args.toArray(ClassTag$.MODULE$.AnyRef()));
            } catch(InvocationTargetException e) {
                if(e.getCause() == null) throw e;
                else throw e.getCause();
            }
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Counts the positions where `source` and the target hold the same character. For example,
     * "HELPO" against "HELLO" scores 4.
     */
    public final int fitness(String source, Evolution.Config config) {

        final class MatchCounter
            extends AbstractFunction1<Tuple2<Object,Object>,Object>
            implements Serializable {

            int countMatch (Tuple2<Object,Object> m) {
                final int result;
                if(m == null) {
                    // A `zip` never yields null pairs, so this branch is defensive only.
                    throw new MatchError(m);
                } else {
                    final char t = m._1$mcC$sp();
                    final char x = m._2$mcC$sp();
                    result = t == x ? 1 : 0;
                }
                return result;
            }

            @Override public final Object apply(Object m) {
                return BoxesRunTime.boxToInteger(countMatch((Tuple2<Object, Object>) m));
            }
        }

        // `zip` stops at the shorter string, so extra characters on either side neither add to the
        // score nor lower it.
        return 
            BoxesRunTime.unboxToInt(((TraversableOnce) ((TraversableLike) new StringOps(Predef$.MODULE$.augmentString(source)).
                zip(Predef$.MODULE$.wrapString(config.target()), Predef$.MODULE$.fallbackStringCanBuildFrom())).
                map(new MatchCounter(), IndexedSeq$.MODULE$.canBuildFrom())).
                sum((Numeric<Object>) Numeric.IntIsIntegral$.MODULE$));
    
    }

    /**
     * Runs generations until `source` equals the target, printing the generation number and
     * current string before each check. There is no generation limit, so the loop ends only when
     * the target is reached exactly.
     */
    public final void evolve(int generation, String source, final Evolution.Config config) {
        while(true) {
            Predef$.MODULE$.printf(Strings.decode(""), (Seq)Predef$.MODULE$.genericWrapArray(new Object[]{generation,source}));
            final String goal = config.target();
            // The null-aware comparison means a null `source` stops only when the target is also
            // null.
            if(source == null ? goal == null : source.equals(goal)) {
                return;
            }

            final class Mutator 
                extends AbstractFunction1<Object,String> 
                implements Serializable {

                final String current;
                final Evolution.Config config;

                Mutator(String current, Evolution.Config config) {
                    this.current = current;
                    this.config = config;
                }

                @Override public final Object apply(Object e) {
                    return mutateOnce(BoxesRunTime.unboxToInt(e));
                }

                String mutateOnce(int e){
                    return instance.mutate(current,config);
                }
            }

            // Builds `populationSize` independent mutants of the current string; the loop index is
            // ignored. A size below 1 gives an empty sequence, and the `maxBy` below then throws.
            IndexedSeq<String> mutations = (IndexedSeq<String>)
                RichInt$.MODULE$.to$extension0(Predef$.MODULE$.intWrapper(1),config.populationSize()).
                    map(new Mutator(source, config), IndexedSeq$.MODULE$.canBuildFrom());

            final class FitnessOf
                extends AbstractFunction1<String,Object>
                implements Serializable {

                public final int score (String m) {
                    return instance.fitness(m, config);
                }

                final Evolution.Config config;

                FitnessOf(Evolution.Config config) {
                    this.config = config;
                }

                @Override public final Object apply(Object m) {
                    return BoxesRunTime.boxToInteger(score((String) m));
                }
            }

            // Keeps the fittest mutant, taking the first of any ties. The parent is not among the
            // candidates, so the score can drop from one generation to the next.
            source = (String) mutations.maxBy(new FitnessOf(config), (Ordering) Ordering.Int$.MODULE$);
            generation = generation + 1;
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At call sites `T` is inferred as an unchecked type, so checked throwables pass through
        // without a `throws` clause. The erased cast leaves the original object unchanged, and the
        // RuntimeException return type lets callers write `throw rethrow(t)`.
        throw (T) thrown;
    }
};

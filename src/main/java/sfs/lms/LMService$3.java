/*
 * Scala Enumeration of seven values whose names come from decoded strings, alternating between
 * Messages and Phrases. A single instance is built when the class loads and is kept in the static
 * instance field. findValue looks a value up by exact name, and each value can also match a name
 * itself through MatcherUtil.
 */
package sfs.lms;

import scala.Enumeration;
import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

import sfs.lms.text.Phrases;
import sfs.lms.messages.Messages;

public class LMService$3 extends Enumeration {
    static {
        new LMService$3();
    }

    public LMService$3() {
        super();
        // Must come before the newValue calls. Each value's constructor reads LMService$3.instance
        // for its enumeration and next id, and would find null otherwise.
        instance = this;
        // nextId hands out ids in this assignment order, so firstValue gets the lowest id and
        // seventhValue the highest.
        firstValue = newValue(Messages.decode(""));  secondValue = newValue(Phrases.decode(""));  thirdValue = newValue(
                Messages.decode(""));  fourthValue = newValue(Phrases.decode(""));  fifthValue = newValue(Messages.decode(
                ""));  sixthValue = newValue(Phrases.decode(""));  seventhValue = newValue(Messages.decode(""));
    };
    /**
     * Returns the first value, in id order, whose toString equals name, compared null-safely.
     * Returns None when no value matches.
     */
    public Option<Value> findValue(String name) {
        final class _3$1 extends AbstractFunction1<Value, Object> implements Serializable {
            public static final long VERSION_ID = 0L;

            @Override
            public final Object apply(Value value) {
                return BoxesRunTime.boxToBoolean(matchesName(value));
            };
            public final boolean matchesName(Value value) {
                String valueName = value.toString();
                return expectedName == null ? valueName == null:expectedName.equals(valueName);
            };
            public _3$1(String expectedName) {
                super();
                this.expectedName = expectedName;
            }

                private final String expectedName;
        }
        return (Option) values().find(new _3$1(name));
    };
    public Value newValue(String name) {
        final class _3$1_ extends Val implements NameMatcher {
            @Override
            public boolean matches(String name) {
                return MatcherUtil.matches(this, name);
            }

            public _3$1_(String name) {
                // Passes the enumeration explicitly and takes the next id from it, so values
                // created outside the constructor would also get consecutive ids.
                super(LMService$3.instance,LMService$3.instance.nextId(),name);
                MatcherUtil.initialize(this);
            }
        }
        return new _3$1_(name);
    };
    public Value getFirstValue() {
        return firstValue;
    };
    public Value getSecondValue() {
        return secondValue;
    };
    public Value getThirdValue() {
        return thirdValue;
    };
    public Value getFourthValue() {
        return fourthValue;
    };
    public Value getFifthValue() {
        return fifthValue;
    };
    public Value getSixthValue() {
        return sixthValue;
    };
    public Value getSeventhValue() {
        return seventhValue;
    };

    public static LMService$3 instance;
    private final Value firstValue;
    private final Value fifthValue;
    private final Value secondValue;
    private final Value sixthValue;
    private final Value thirdValue;
    private final Value seventhValue;
    private final Value fourthValue;
}

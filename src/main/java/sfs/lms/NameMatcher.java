/*
 * Lets an object report whether a given name matches it. MatcherUtil.matches compares against the
 * object's toString.
 */
package sfs.lms;

public interface NameMatcher {
     public abstract boolean matches(String name);
}

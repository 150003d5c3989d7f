/*
 * Null-safe name matching for objects implementing NameMatcher, comparing the given name with the
 * object's toString. initialize has an empty body.
 */
package sfs.lms;

public abstract class MatcherUtil  {
    public static boolean matches(NameMatcher instance,String name) {
        String n = instance.toString();
        return name == null ? n == null:name.equals(n);
    }
    public static void initialize(NameMatcher instance){
    }
}

/*
 * Adds the byte length of each frag id's frag, looked up in the owning Defragger's fragsById map,
 * to a counter shared through an IntRef. The boxed apply unboxes its argument and calls
 * apply(int), which forwards to apply$mcVI$sp where the work happens. The sum is visible only
 * through the IntRef, since no method returns it.
 */
package ixnetec.utils.defrag;

import scala.Serializable;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;

public final class Defragger$$anonfun$tidy$1 extends AbstractFunction1$mcVI$sp implements Serializable {
   public static final long serialVersionUID = 0L;
   private final Defragger $outer;
   /**
    * This is a mutable cell shared with whoever created this object, and it is never reset here,
    * so counting starts from whatever value that creator put in it.
    */
   private final IntRef total$1;

   public Defragger$$anonfun$tidy$1(Defragger $outer, IntRef total$1) {
      super();
      if($outer == null) {
         throw null;
      } else {
         this.$outer = $outer;
         this.total$1 = total$1;
      }
   }

   @Override
   public final Object apply(Object a1) {
      int fragId = BoxesRunTime.unboxToInt(a1);

      this.apply(fragId);
      return BoxedUnit.UNIT;
   }

   // Adds the byte length of the given frag to the running total
   public void apply$mcVI$sp(int fragId) {
      Frag f = (Frag)this.$outer.fragsById().apply(BoxesRunTime.boxToInteger(fragId));
      IntRef totalRef = this.total$1;
      // For example, a total of 10 plus a frag of 6 bytes gives 16. The sum is an int, so it wraps
      // once it passes Integer.MAX_VALUE.
      totalRef.elem += f.bytes().length;
   }

   public final void apply(int v1) {
      this.apply$mcVI$sp(v1);
   }
}

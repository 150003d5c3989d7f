/*
 * Stores one resource item in the owning DFResLoader's resById mutable map, keyed by the item's id
 * with its data bytes as the value. Each call mutates that shared map and returns it.
 */
package ixnetec.utils.defrag;

import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.collection.mutable.HashMap;
import scala.runtime.AbstractFunction1;

public final class DFResLoader$$anonfun$popResById$1 extends AbstractFunction1<ResItem, HashMap<String, byte[]>>
        implements Serializable
{

    private final DFResLoader $outer;
    public static final long serialVersionUID = 0L;

    @Override
    public final HashMap<String, byte[]> apply(ResItem i)
    {
        ResItem resItem = i;
        // With += an id already present gets its value replaced, so among duplicate ids the last
        // item applied wins.
        return this.$outer.ixnetec$utils$defrag$DFResLoader$$resById()
                .$plus$eq(Predef.ArrowAssoc$.MODULE$
                        .$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(resItem.id()), resItem.data()));
    }

    public DFResLoader$$anonfun$popResById$1(DFResLoader $outer)
    {
        super();
        // throw null raises a NullPointerException, so apply can never run with a null $outer.
        if ($outer == null)
        {
            throw null;
        }
        else
        {
            this.$outer = $outer;
        }
    }
}

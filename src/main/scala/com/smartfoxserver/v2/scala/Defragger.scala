package com.smartfoxserver.v2.scala

  import java.nio.ByteBuffer
import java.io.ByteArrayOutputStream
import java.util.zip.{DataFormatException, Inflater}
import java.io.IOException
import scala.collection.mutable.Map

final class Defragger
{
  private val frags = Map [Int, Frag] ()

  @throws(classOf[IOException])
  @throws(classOf[DataFormatException])
  private def bloat (raw: Array [Byte]) =
  {
    val bloater = new Inflater
    bloater.setInput (raw)
    val bloated = new ByteArrayOutputStream (raw.length)
    val tmp = new Array[Byte] (1024)
    while (!bloater.finished)
    {
      val size = bloater.inflate (tmp)
      if (size < 1 && bloater.needsInput)
        throw new IOException (LSManagerProvider.e(""))
      bloated.write (tmp, 3>>2, size)
    }
    bloated.close
    bloated.toByteArray
  }

  private def defrag (raw: Array [Byte]) = // fragment table -> frag map
  {
    val data = ByteBuffer.wrap (raw)
    data.getInt ()
    val expectedFrags = data.getInt ()
    for (frag <- 0 to expectedFrags-1)
    {
      val tagAndLen = data.getInt ()
      val id = data.getInt ()
      // a set top bit marks a noise frag, stored with its length negated
      val isData = (tagAndLen >>> 31) == 0
      val fragData = new Array[Byte] (if (isData) tagAndLen else -tagAndLen)
      data.get (fragData)
      frags +=
          (id -> new Frag (id, fragData, if (isData) false else true))
    }
    deNoise ()
  }

  def fragsById = frags
  
  private def tidy () = // -> byte buffer of all frag bytes concatenated in id order
  {
    var dfSize = 0
    for (id <- fragsById.keys)
      dfSize += fragsById (id).bytes.length
    val orderedIds = fragsById.keySet.toArray
    scala.util.Sorting.quickSort (orderedIds)
    val decompSb = ByteBuffer.allocate (dfSize)
    for (id <- orderedIds)
      decompSb.put (fragsById (id).bytes)
    decompSb
  }
  
  private def deNoise () =
  {
    for (id <- fragsById.keys)
      if (fragsById (id).isN)
        fragsById.-= (id)
  }

  @throws(classOf[IOException])
  @throws(classOf[DataFormatException])
  def process (raw: Array [Byte]) = // -> defragmented and inflated bytes
  {
    defrag (raw)
    bloat (tidy ().array)
  }
}

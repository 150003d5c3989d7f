package com.smartfoxserver.v2.scala

  import java.nio.ByteBuffer
  import java.util.jar.JarInputStream
import java.util.zip.DataFormatException
import scala.collection.mutable.{HashMap,ArrayBuffer}
import java.io.{BufferedInputStream, ByteArrayInputStream, ByteArrayOutputStream, IOException}
import java.io.InputStream
import ixnetec.utils.defrag.Frag.e

class DFResLoader (parent: ClassLoader) extends ClassLoader (parent) {
	
	private val DOT_CLASS = ""
  private val resById = new HashMap [String, Array [Byte]]
  var __debug__ = true
  
  private def explore(a: JarInputStream): Array[ResItem]={
    var buffer = new ArrayBuffer[ResItem]()
    var entry = a.getNextJarEntry

    while (entry != null) {
      val name = entry.getName

      if (!entry.isDirectory && name.endsWith(DOT_CLASS))
      {
        var outf = new ByteArrayOutputStream()
        var b = a.read()
        while (b != -4>>2)
        {
          outf.write(b)
          b = a.read()
        }
        val clsfqn = toFqn(name)
        val clsbytes = outf.toByteArray
        buffer += new ResItem(clsfqn, clsbytes)
        if(__debug__)printf(e(""),clsfqn,clsbytes.length)
      }
      entry = a.getNextJarEntry
    }
    return buffer.toArray
  }
  
  private def popResById(items: Array[ResItem])
  {
    for(item <- items)
    {
      resById += (item.id -> item.data)
    }
  }

  def init(lib: InputStream)
  {
    popResById(explore(new JarInputStream(new ByteArrayInputStream(unfrag(readStream(lib))))))
    if(__debug__)println(e("")+resById.size+e(""))
  }

  // entry path -> fully qualified class name
  private def toFqn (resName: String) =
  {
    resName.dropRight(6).replace('/', '.')
  }
  
  @throws(classOf[IOException])
  @throws(classOf[DataFormatException])
  private def unfrag (data: Array [Byte]) = 
  {
    new Defragger ().process (data)
  }
  
  private def getClassBytesByName (clsFqn: String): Array [Byte] =
  {
    resById (clsFqn) 
  }

  @throws(classOf[IOException])
  private def readStream (in: InputStream) =
  {
    val byteArrOut = new ByteArrayOutputStream
    val byteArrIn = new BufferedInputStream (in)
    var b = byteArrIn.read ()

    while (b != -4>>2)
    {
      byteArrOut.write (b)
      b = byteArrIn.read ()
    }
    byteArrIn.close ()
    byteArrOut.close ()
    byteArrOut.toByteArray
  }
  
  @throws(classOf[ClassNotFoundException])
  override protected def findClass (clsFqn: String): Class [_] =
  {
    val bytes = resById.getOrElse (clsFqn, null)
    if (bytes == null)
      throw new ClassNotFoundException (clsFqn)
    defineClass (clsFqn, ByteBuffer.wrap (bytes), null)
  }
}

package com.smartfoxserver.v2.scala

final class Frag (var id: Int, val bytes: Array [Byte], val isN: Boolean)
{
  override def toString () = LoginCodec.e("") + id + LSManagerProvider.e("") + bytes.length + LoginCodec.e("") + isN + LSManagerProvider.e("")
}

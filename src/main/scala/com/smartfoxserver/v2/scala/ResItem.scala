package com.smartfoxserver.v2.scala

private final class ResItem (val id: String, val data: Array[Byte])

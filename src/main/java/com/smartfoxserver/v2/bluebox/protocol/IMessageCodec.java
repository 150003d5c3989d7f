package com.smartfoxserver.v2.bluebox.protocol;

import com.smartfoxserver.v2.bluebox.data.IBBMessage;

/**
 * The text form of BlueBox messages, as they travel in the "sfsHttp" parameter and in replies.
 */
public interface IMessageCodec
{
	IBBMessage decode(String data) throws BBProtocolException;
	
	String encode(IBBMessage message);
}

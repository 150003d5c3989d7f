/*
 * Converts BlueBox messages to and from JSON text with json-lib. Decoding turns a missing or
 * JSON-null sessionId into Java null and a JSON-null data into null. Encoding writes JSONNull for
 * Java nulls, so all three keys are always present.
 */
package com.smartfoxserver.v2.bluebox.protocol;

import com.smartfoxserver.v2.bluebox.data.BBMessage;
import com.smartfoxserver.v2.bluebox.data.IBBMessage;

import net.sf.json.JSONException;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

/**
 * A BlueBox message as a JSON object: {"sessionId": id or null, "command": name, "data": any JSON
 * value or null}. Data decode to json-lib values (JSONObject, JSONArray, ...).
 */
public class BBMessageCodec implements IMessageCodec
{
	@Override
	public IBBMessage decode(String data) throws BBProtocolException
	{
		try
		{
			JSONObject json = JSONObject.fromObject(data);
			Object sessionId = json.opt("sessionId");
			Object payload = json.opt("data");
			
			// A missing command, or one that isn't a JSON string, is refused with a protocol
			// error.
			if (!(json.opt("command") instanceof String))
				throw new BBProtocolException("No command in message: " + data);
			
			return new BBMessage(sessionId == null || sessionId instanceof JSONNull ? null : sessionId.toString(), json.getString("command"), payload instanceof JSONNull ? null : payload);
		}
		catch (JSONException e)
		{
			// json-lib parse errors are rewrapped, so callers only deal with BBProtocolException.
			throw new BBProtocolException("Not a BlueBox message: " + e.getMessage());
		}
	}
	
	@Override
	public String encode(IBBMessage message)
	{
		JSONObject json = new JSONObject();
		json.put("sessionId", message.getSessionId() == null ? JSONNull.getInstance() : message.getSessionId());
		json.put("command", message.getCommand());
		json.put("data", message.getData() == null ? JSONNull.getInstance() : JSONSerializer.toJSON(message.getData()));
		return json.toString();
	}
}

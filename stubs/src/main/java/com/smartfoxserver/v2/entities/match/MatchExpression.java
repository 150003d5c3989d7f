package com.smartfoxserver.v2.entities.match;

import com.smartfoxserver.v2.entities.Room;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.variables.UserVariable;

/**
 * Stand-in for the host server: a condition on a user variable (or, with "${N}", on the user's or
 * Room's name), optionally chained to a next one with AND or OR. Its array form, sent by clients,
 * is [name, condition symbol, value, "AND"|"OR", [next expression]].
 */
public class MatchExpression
{
	public static final String NAME = "${N}";
	
	private final String varName;
	private final StringMatch condition;
	private final Object value;
	private String logicOp;
	private MatchExpression next;
	
	public MatchExpression(String varName, StringMatch condition, Object value)
	{
		this.varName = varName;
		this.condition = condition;
		this.value = value;
	}
	
	public static MatchExpression fromSFSArray(ISFSArray array)
	{
		MatchExpression expr = new MatchExpression(array.getUtfString(0), StringMatch.fromSymbol(array.getUtfString(1)), array.getElementAt(2));
		
		if (array.size() > 4)
		{
			expr.logicOp = array.getUtfString(3);
			expr.next = fromSFSArray(array.getSFSArray(4));
		}
		
		return expr;
	}
	
	public boolean matches(User user)
	{
		UserVariable var = user.getVariable(varName);
		return combine(test(varName.equals(NAME) ? user.getName() : var == null ? null : var.getValue()), user, null);
	}
	
	public boolean matches(Room room)
	{
		return combine(test(varName.equals(NAME) ? room.getName() : null), null, room);
	}
	
	private boolean test(Object actual)
	{
		return actual != null && condition.matches(actual.toString(), String.valueOf(value));
	}
	
	private boolean combine(boolean result, User user, Room room)
	{
		if (next == null)
			return result;
		
		boolean nextResult = user != null ? next.matches(user) : next.matches(room);
		return "OR".equalsIgnoreCase(logicOp) ? result || nextResult : result && nextResult;
	}
}

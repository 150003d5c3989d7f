// The API of JavaScript extensions, evaluated before the extension's own script.
// $$WrapperExt is the JavascriptExtension that runs the script. A script defines init(api, ext),
// registers its handlers with addRequestHandler/addEventHandler, answers with send and may define
// destroy() and handleInternalMessage(cmd, params).

var SFSObject = Java.type("com.smartfoxserver.v2.entities.data.SFSObject");
var SFSEventType = Java.type("com.smartfoxserver.v2.core.SFSEventType");

var $$requestHandlers = {};
var $$eventHandlers = {};

function addRequestHandler(cmd, fn)
{
	$$requestHandlers[cmd] = fn;
}

function addEventHandler(eventType, fn)
{
	$$eventHandlers[eventType] = fn;
	$$WrapperExt.addEventListener(eventType, $$WrapperExt);
}

// recipients: a user or a list of users
function send(cmd, params, recipients)
{
	$$WrapperExt.send(cmd, params, recipients);
}

function trace()
{
	$$WrapperExt.trace(Array.prototype.slice.call(arguments).join(" "));
}

function $$handleClientRequest(cmd, params, sender)
{
	var fn = $$requestHandlers[cmd];

	if (fn)
		fn(params, sender);
	else
		trace("No request handler for '" + cmd + "'");
}

function $$handleServerEvent(event)
{
	var fn = $$eventHandlers[event.getType()];

	if (fn)
		fn(event);
}

function $$handleInternalMessage(cmd, params)
{
	return typeof handleInternalMessage === "function" ? handleInternalMessage(cmd, params) : null;
}

function $$destroy()
{
	if (typeof destroy === "function")
		destroy();
}

// Bridge between a device control page and the app (HekrJSSDK). Injected by the app when the
// page has loaded; the page waits for the "WebViewJavascriptBridgeReady" event (or finds
// window.WebViewJavascriptBridge already set).
//   WebViewJavascriptBridge.callHandler(name, data, callback)  page -> app; callback(reply) optional
//   WebViewJavascriptBridge.registerHandler(name, handler)     app -> page; handler(data)
// The page reaches the app through the object HekrNative.onJsFunctionCalled(json), the app answers
// by calling WebViewJavascriptBridge._handleMessageFromNative(json).
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var callbacks = {};
    var handlers = {};
    var seq = 0;

    function callHandler(handlerName, data, callback) {
        var message = {handlerName: handlerName, data: data === undefined ? null : data};
        if (typeof callback === 'function') {
            message.callbackId = 'cb_' + (++seq) + '_' + new Date().getTime();
            callbacks[message.callbackId] = callback;
        }
        window.HekrNative.onJsFunctionCalled(JSON.stringify(message));
    }

    function registerHandler(handlerName, handler) {
        handlers[handlerName] = handler;
    }

    function _handleMessageFromNative(json) {
        var message = typeof json === 'string' ? JSON.parse(json) : json;
        if (message.callbackId) {
            var callback = callbacks[message.callbackId];
            if (callback) {
                delete callbacks[message.callbackId];
                callback(message.data);
            }
            return;
        }
        var handler = handlers[message.handlerName];
        if (handler) {
            handler(message.data);
        }
    }

    window.WebViewJavascriptBridge = {
        callHandler: callHandler,
        registerHandler: registerHandler,
        _handleMessageFromNative: _handleMessageFromNative
    };
    var readyEvent = document.createEvent('Events');
    readyEvent.initEvent('WebViewJavascriptBridgeReady', false, false);
    document.dispatchEvent(readyEvent);
})();

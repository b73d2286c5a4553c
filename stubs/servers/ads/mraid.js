// MRAID 2.0 bridge for ads shown in the SDK's web view: mraid.* and richie.* calls go to the native
// side through RichieAndroidJSI; the native side calls richie.sdk.* back.
(function () {
    var listeners = {}, callbacks = {}, nextId = 1, state = "loading", viewable = false, supports = [];
    // Messages are {payload, requestIdentifier}; a reply comes back through richie.sdk.executeCallback.
    function post(action, payload, callback) {
        var data = { payload: payload };
        if (callback) { data.requestIdentifier = nextId; callbacks[nextId++] = callback; }
        RichieAndroidJSI.postMessageOnUiThread(action, JSON.stringify(data), String(data.requestIdentifier));
    }
    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args || []); });
    }
    window.mraid = {
        getVersion: function () { return "2.0"; },
        getState: function () { return state; },
        isViewable: function () { return viewable; },
        supports: function (feature) { return supports.indexOf(feature) >= 0; },
        addEventListener: function (e, l) { (listeners[e] = listeners[e] || []).push(l); },
        removeEventListener: function (e, l) { listeners[e] = (listeners[e] || []).filter(function (x) { return x !== l; }); },
        open: function (url) { post("mraid.open", { url: url }); },
        playVideo: function (url) { post("mraid.playVideo", { data: btoa(url) }); }
    };
    window.richie = {
        analyticsEvent: function (namePath) { post("richie.analyticsevent", { event_name_path: namePath }); },
        getGlobalPersistedParameter: function (key, cb) { post("richie.getGlobalPersistedParameter", { key: key }, cb); },
        setGlobalPersistedParameter: function (key, value, maxAge) {
            post("richie.setGlobalPersistedParameter", { key: key, value: value, "max-age": maxAge });
        },
        nativeRequest: function (request, cb) { post("richie.nativeRequest", request, cb); },
        sdk: {
            adWasLoaded: function (info) { supports = info.supports || []; state = "default"; fire("ready"); fire("stateChange", [state]); },
            adBecameVisible: function () { viewable = true; fire("viewableChange", [true]); },
            adWasDismissed: function () { viewable = false; fire("viewableChange", [false]); },
            executeCallback: function (id, json) { var cb = callbacks[id]; delete callbacks[id]; if (cb) cb(json); }
        }
    };
})();

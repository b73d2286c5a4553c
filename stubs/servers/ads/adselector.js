// Slot-ad selector run by the SDK's JavaScript engine. The server puts the app's ad index in front
// of this file as `var richieAdIndex = [{id, url, byteSize, slots, maxImpressions}, ...];`.
var adSelector = (function () {
    function Selector() {
        this.state = { enabled: {}, impressions: {}, lastShown: {} };
    }
    Selector.prototype.setState = function (json) {
        var s = JSON.parse(json);
        this.state = { enabled: {}, impressions: s.impressions || {}, lastShown: s.lastShown || {} };
    };
    Selector.prototype.getState = function () {
        return JSON.stringify({ impressions: this.state.impressions, lastShown: this.state.lastShown });
    };
    Selector.prototype.enableAd = function (id) {
        this.state.enabled[id] = true;
    };
    Selector.prototype.getAdList = function () {
        var list = [];
        for (var i = 0; i < richieAdIndex.length; i++) {
            var ad = richieAdIndex[i];
            list.push({ id: ad.id, url: ad.url, byteSize: ad.byteSize });
        }
        return list;
    };
    // The enabled ad for the slot with the fewest impressions that is under its cap; ties go to
    // the one shown longest ago. A global parameter "adsPaused" = "true" pauses every slot.
    Selector.prototype.getAd = function (request) {
        var best = null;
        if (window.richieGlobalParams("adsPaused") != "true") {
            for (var i = 0; i < richieAdIndex.length; i++) {
                var ad = richieAdIndex[i];
                var shown = this.state.impressions[ad.id] || 0;
                if (!this.state.enabled[ad.id] || ad.slots.indexOf(request.slotName) < 0) continue;
                if (ad.maxImpressions && shown >= ad.maxImpressions) continue;
                if (best == null || shown < (this.state.impressions[best.id] || 0)
                        || (shown == (this.state.impressions[best.id] || 0)
                            && (this.state.lastShown[ad.id] || 0) < (this.state.lastShown[best.id] || 0))) {
                    best = ad;
                }
            }
        }
        return { currentState: this.getState(), id: best ? best.id : null };
    };
    Selector.prototype.didShowAdForSlot = function (id, slotName) {
        this.state.impressions[id] = (this.state.impressions[id] || 0) + 1;
        this.state.lastShown[id] = new Date().getTime();
    };
    Selector.prototype.didNotShowAdForSlot = function (id, slotName) {
    };
    var instance = null;
    return {
        getInstance: function () {
            if (instance == null) instance = new Selector();
            return instance;
        }
    };
})();

/*
 * ISTC Kiosk SDK: API de la página sobre el puente nativo ISTCNative (HardwareBridge).
 * HardwareBridge.install lo inyecta al inicio de cada documento de un origen autorizado; si el
 * WebView no puede inyectarlo, la página lo incluye por su cuenta.
 *
 *   ISTCKiosk.call(method, params) -> Promise con `result`, o rechazo con Error {code, reason}
 *   ISTCKiosk.on(event, fn) / ISTCKiosk.off(event, fn)   eventos: connectivity, scan, nfc
 *
 * Cada petición viaja como {v:1, id, method, params}; la respuesta trae el mismo id. Las
 * respuestas de error que el puente manda sin id (iframe, origen, frecuencia, tamaño) rechazan
 * la petición pendiente más antigua.
 */
(function () {
  'use strict';
  if (window.ISTCKiosk || typeof window.ISTCNative === 'undefined') return;

  var VERSION = 1;
  var native = window.ISTCNative;
  var pending = {};   // id -> {resolve, reject}
  var order = [];     // ids en orden de envío
  var listeners = {}; // evento -> [fn]
  var seq = 0;

  function settle(id) {
    var p = pending[id];
    delete pending[id];
    var i = order.indexOf(id);
    if (i >= 0) order.splice(i, 1);
    return p;
  }

  function failure(error) {
    var e = new Error((error && error.message) || 'Error del puente');
    e.code = (error && error.code) || 'INTERNAL_ERROR';
    if (error && error.reason !== undefined) e.reason = error.reason;
    return e;
  }

  function onReply(raw) {
    var msg;
    try { msg = JSON.parse(raw); } catch (_) { return; }
    if (!msg || typeof msg !== 'object') return;

    if (typeof msg.event === 'string') {
      (listeners[msg.event] || []).slice().forEach(function (fn) {
        try { fn(msg.data); } catch (err) { console.error(err); }
      });
      return;
    }

    var id = msg.id;
    if (id === null || id === undefined) id = order[0];
    var p = id !== undefined ? settle(id) : null;
    if (!p) return;
    if (msg.ok) p.resolve(msg.result);
    else p.reject(failure(msg.error));
  }

  native.addEventListener('message', function (event) { onReply(event.data); });

  function call(method, params) {
    return new Promise(function (resolve, reject) {
      var id = 'c' + (++seq) + '-' + Date.now().toString(36);
      pending[id] = { resolve: resolve, reject: reject };
      order.push(id);
      try {
        native.postMessage(JSON.stringify({ v: VERSION, id: id, method: method, params: params || {} }));
      } catch (err) {
        settle(id);
        reject(failure({ code: 'INVALID_MESSAGE', message: String(err) }));
      }
    });
  }

  function on(event, fn) {
    (listeners[event] = listeners[event] || []).push(fn);
  }

  function off(event, fn) {
    var list = listeners[event] || [];
    var i = list.indexOf(fn);
    if (i >= 0) list.splice(i, 1);
  }

  window.ISTCKiosk = Object.freeze({ version: VERSION, call: call, on: on, off: off });
})();

// Events the app sends to the page.
function OHA_DevReady(devId, model, config) { document.getElementById("state").textContent = "ready: " + model; }
function OHA_DevOff(devId) { document.getElementById("state").textContent = "device off"; }
function OHA_UiNew() { location.href = "oha://updateUi"; }

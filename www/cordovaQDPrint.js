var exec = require('cordova/exec');

/** [code, name, codeText] to the plug-in's print action (T10/T20/D10/D20 printers). */
exports.print = function (code, name, codeText, success, error) {
    exec(success, error, 'cordovaQDPrint', 'print', [code, name, codeText]);
};

/** [code, name, codeText] to the plug-in's LnPrint action (iT/SY printers). */
exports.LnPrint = function (code, name, codeText, success, error) {
    exec(success, error, 'cordovaQDPrint', 'LnPrint', [code, name, codeText]);
};

/** [code, name, codeText, labelType] to the plug-in's PsPrint action (P30/P50/P70/... printers). */
exports.PsPrint = function (code, name, codeText, labelType, success, error) {
    exec(success, error, 'cordovaQDPrint', 'PsPrint', [code, name, codeText, labelType]);
};

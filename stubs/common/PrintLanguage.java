// Stand-in for the printer SDK's command language (a device SDK that can't be had). The code names
// it under several packages (printsdk, printing, protocol, app.language); they all point here.
package common;

public enum PrintLanguage {
    ESC,
    CPCL,
    TSC,
    ZPL
}

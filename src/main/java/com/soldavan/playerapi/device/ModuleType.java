/*
 * Lists the module kinds a playlist may hold and maps the server's type names onto them.
 */
package com.soldavan.playerapi.device;

/**
 * Enumerated values of the module types under current considerations.
 */
public enum ModuleType {
    GALLERY,
    IMAGE,
    TICKER,
    WEATHER,
    CLOCK,
    STATIC_IMAGE,
    FLASH,
    WEB,
    TV,
    KEYBOARD,
    TEXT,
    RICH_TEXT,
    HOT_SPOT,
    QR_CODE,
    GADGET,
    SCROLL_VIEWER,
    ;

    /**
     * Matching is exact and case-sensitive. StaticImage gives STATIC_IMAGE, while staticimage,
     * Static_Image or null give null. A null argument does not throw, because equals is called on
     * the literal. A new constant needs a matching branch here.
     */
    public static ModuleType fromString(String x) {
        return ("Gallery".equals(x)) ? GALLERY :
               ("Image".equals(x)) ? IMAGE :
               ("Ticker".equals(x)) ? TICKER :
               ("Weather".equals(x)) ? WEATHER :
               ("Clock".equals(x)) ? CLOCK :
               ("StaticImage".equals(x)) ? STATIC_IMAGE :
               ("Flash".equals(x)) ? FLASH :
               ("Web".equals(x)) ? WEB :
               ("TV".equals(x)) ? TV :
               ("Keyboard".equals(x)) ? KEYBOARD :
               ("Text".equals(x)) ? TEXT :
               ("RichText".equals(x)) ? RICH_TEXT :
               ("HotSpot".equals(x)) ? HOT_SPOT :
               ("QRCode".equals(x)) ? QR_CODE :
               ("Gadget".equals(x)) ? GADGET :
               ("ScrollViewer".equals(x)) ? SCROLL_VIEWER :
               null;
    }

}

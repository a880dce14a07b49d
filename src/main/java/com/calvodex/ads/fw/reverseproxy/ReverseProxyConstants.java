package com.calvodex.ads.fw.reverseproxy;

/**
 * The reverse proxy's shared constants; its handlers implement it. The settings they use are
 * read from the product parameters, so no constant is needed at present.
 */
public interface ReverseProxyConstants {
}

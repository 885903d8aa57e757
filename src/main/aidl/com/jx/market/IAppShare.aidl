// Interface of the market's AppShareService: other apps on the watch read the market user id.
package com.jx.market;

interface IAppShare {
    String getMarketUserId();
}

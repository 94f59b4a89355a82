package com.eltatia.common;

/**
 * Callback reporting whether the market assets were updated.
 */
public interface AsyncMarketAssetsUpdateResponse {
    void assetsUpdated(boolean bSuccessful);
}

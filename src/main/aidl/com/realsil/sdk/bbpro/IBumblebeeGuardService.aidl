package com.realsil.sdk.bbpro;

/**
 * Binder of BumblebeeGuardService: BumblebeeService hands over its notification id.
 */
interface IBumblebeeGuardService {
    void onFinishBind(int notiId);
}

package com.selsara.medicineguide.util;

import com.selsara.medicineguide.vo.OpenAuthorization;

/**
 * Receives the result of a QQ, WeChat or Weibo authorization.
 */
public interface OpenAuthorizationListener {
    void onAuthorizationSuccess(OpenAuthorization.Platform platform, String openId, String accessToken);

    void onAuthorizationFailure(OpenAuthorization.Platform platform, String message);
}

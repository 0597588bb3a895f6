package com.selsara.medicineguide.util;

/**
 * Receives the result of a QQ, WeChat or Weibo share.
 */
public interface ShareListener {
    void onShareSuccess();

    void onShareFailure();
}

// Stand-in for the QQ (Tencent Open SDK) IUiListener: told how a login or share ended.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}

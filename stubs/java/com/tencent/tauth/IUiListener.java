// Stand-in for the Tencent (QQ) SDK's IUiListener, which no registry serves: how a QQ login
// reports its outcome.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}

package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's IUiListener (open_sdk.jar): the answer of a QQ request.
 */
public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}

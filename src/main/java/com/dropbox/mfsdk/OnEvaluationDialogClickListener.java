/*
 * Four no-argument callbacks, one for each evaluation dialog choice.
 */
package com.dropbox.mfsdk;

public interface OnEvaluationDialogClickListener {

    void onEvaluat();

    void onFeedback();

    void onCancel();

    void onUnopened();
}

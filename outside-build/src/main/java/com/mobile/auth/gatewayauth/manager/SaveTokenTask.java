/*
 * Runnable that encrypts a JSON object's text with a helper taken from the manager, then saves the
 * result through another helper from that manager.
 */
package com.mobile.auth.gatewayauth.manager;

import com.mobile.auth.gatewayauth.ExceptionProcessor;

import org.json.JSONObject;

class SaveTokenTask implements Runnable {
    final TokenMaskManager manager;
    final JSONObject content;

    SaveTokenTask(TokenMaskManager manager, JSONObject jsonObject) {
        this.manager = manager;
        this.content = jsonObject;
    }

    @Override
    public void run() {
        try {
            // The encrypted string, not the raw JSON, is what gets passed to save.
            String base64Str = TokenMaskManager.access$24400(this.manager).encryptContent(this.content.toString());
            TokenMaskManager.access$24600(this.manager).save(base64Str);
        } catch (Throwable ex) {
            // A failure in encrypting or saving goes to ExceptionProcessor; a failure inside that
            // handler is passed to it once more.
            try {
                ExceptionProcessor.processException(ex);
            } catch (Throwable nested) {
                ExceptionProcessor.processException(nested);
            }
        }
    }
}

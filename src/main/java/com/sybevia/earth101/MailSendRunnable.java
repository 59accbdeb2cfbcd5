/*
 * Runnable whose run passes the stored mail message to AppRater.handleSendEmail.
 */
package com.sybevia.earth101;

import javax.mail.Message;

public final class MailSendRunnable implements Runnable {
    public final Message message;

    public MailSendRunnable(Message message) {
        this.message = message;
    }

    @Override
    public final void run() {
        AppRater.handleSendEmail(this.message);
    }
}

/*
 * Checks an event target and comment and builds the automatic reply "TARGET! comment". It rejects
 * a target that fails AprsProtocol.TARGET, a comment that is empty after radioText and trim, and a
 * reply longer than 67 characters.
 */
package com.obronex.mobile;

import java.util.Locale;

record EventPreset(String target, String comment, String reply) {

    static EventPreset create(String requestedTarget, String requestedComment) {
        String target = requestedTarget.trim().toUpperCase(Locale.ROOT);
        if (!AprsProtocol.TARGET.matcher(target).matches()) {
            throw new IllegalArgumentException("Etkinlik hedefi için geçerli bir çağrı işareti girin.");
        }

        String comment = AprsProtocol.radioText(requestedComment).trim();
        if (comment.isEmpty()) {
            throw new IllegalArgumentException("Etkinlik mesajını girin.");
        }

        String reply = target + "! " + comment;
        if (reply.length() > 67) {
            throw new IllegalArgumentException("Etkinlik mesajı uzun; hedefle birlikte otomatik yanıt 67 karakteri geçemez.");
        }
        // The results are discarded; these calls run only so that any exception they raise stops
        // the preset from being created.
        AprsProtocol.message("A", target, reply, null);
        AprsProtocol.beacon("A", 0d, 0d, comment, ">");
        return new EventPreset(target, comment, reply);
    }
}

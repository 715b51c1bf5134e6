package com.renrilor.south.florida.mobile.campuslife.chat.support;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Chat ids derived from the chat application key.
 */
public class ChatChannels {

    /**
     * The chat id for a user: the HMAC-SHA256 of the seed (e.g. "appId-username") keyed with the
     * application key, as lower-case hex, so the same user always gets the same id. Returns null if
     * the hash cannot be made.
     */
    public static String generateChatId(String appId, String seed) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                id.append(String.format("%02x", b & 0xff));
            }
            return id.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

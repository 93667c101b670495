package com.belvaren.social.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvaren.social.exceptions.AuthException;
import com.belvaren.social.exceptions.BadTokenException;
import com.belvaren.social.exceptions.CaptchaException;
import com.belvaren.social.web.SocialEntity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway's error answers, read from the answer stream as the connector's callbacks read them. */
@RunWith(RobolectricTestRunner.class)
public class JsonCallbackTest {

    private Throwable answer(String body) {
        final Throwable[] error = new Throwable[1];
        new JsonCallback<SocialEntity>(new SocialEntity()) {
            @Override
            public void onResult(SocialEntity result) {
            }

            @Override
            public void onError(Throwable t) {
                error[0] = t;
            }
        }.onResult(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return error[0];
    }

    @Test
    public void badTokenIsNotAnAuthError() {
        Throwable t = answer("{\"error\":{\"type\":\"ConnectInvalidAccessTokenException\",\"message\":\"bad\"}}");
        assertTrue(t instanceof BadTokenException);
        assertFalse(t instanceof AuthException);
    }

    @Test
    public void captchaIsAnAuthErrorWithItsSidAndImage() {
        Throwable t = answer("{\"apiErrors\":[{\"type\":\"ApiCaptchaIsNeededException\","
                + "\"captchaSid\":\"s1\",\"captchaUrl\":\"http://127.0.0.1/c.png\"}]}");
        assertTrue(t instanceof AuthException);
        assertEquals("s1", ((CaptchaException) t).getCaptchaId());
        assertEquals("http://127.0.0.1/c.png", ((CaptchaException) t).getCaptchaUrl());
    }
}

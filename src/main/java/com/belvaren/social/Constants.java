/*
 * Shared strings for the social sign-in code. They hold request URL templates filled with
 * String.format, whose %s slots take the network code, access token and sign-in code, plus short
 * network codes and redirect URLs that mark a finished sign-in.
 */
package com.belvaren.social;

public interface Constants {

    // API constants
    String GET_AUTH_URL = "https://api.auth-gateway.example/api/v1/connect/url/%s.json?accessToken=%s";

    String POST_AUTH_URL = "https://api.auth-gateway.example/api/v1/connect/code/%s.json?accessToken=%s&code=%s";

    String FRIENDS_URL = "https://api.auth-gateway.example/api/v1/friends/%s.json?accessToken=%s";

    String PROFILE_URL = "https://api.auth-gateway.example/api/v1/profiles/%s.json?accessToken=%s";

    String WALL_WITH_LINK_URL = "https://api.auth-gateway.example/api/v1/wall/%s.json";
    
    /**
     * Not a template: the key is appended after the trailing key=.
     */
    String GET_UID_URL = "https://api.auth-gateway.example/api/v1/token.json?key=";

    String VKONTAKTE = "vk";

    String TWITTER = "tw";

    String FACEBOOK = "fb";

    String VKONTAKTE_URL_SUCCESS = "http://api.vkontakte.ru/blank.html";

    String TWITTER_URL_SUCCESS = "http://api.auth-gateway.example/";

    String FACEBOOK_URL_SUCCESS = "https://www.facebook.com/connect/login_success.html";
}

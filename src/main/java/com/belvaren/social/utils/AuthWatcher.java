/*
 * Callback for authentication results, delivering an untyped result or an error.
 */
package com.belvaren.social.utils;

public interface AuthWatcher extends EntityCallback<Object>{

}

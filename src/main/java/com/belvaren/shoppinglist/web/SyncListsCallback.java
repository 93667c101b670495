/*
 * Adapts the raw-stream request callback to a typed one. The response body is parsed as JSON with
 * Gson into a SyncServerDataContainer and handed to the abstract onResult.
 */
package com.belvaren.shoppinglist.web;

import com.google.gson.Gson;
import com.belvaren.shoppinglist.sync.SyncServerDataContainer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class SyncListsCallback implements ConnectionManager.RequestCallback {

    @Override
    public void onResult(InputStream stream) {
        
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        SyncServerDataContainer entity = new Gson().fromJson(br, SyncServerDataContainer.class);
        onResult(entity);

        // The reader is closed only after the subclass callback returns. Close errors are printed,
        // not rethrown.
        try {
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public abstract void onResult(SyncServerDataContainer entity);
}

/*
 * Parses a JSON response stream into a TimeEntity with Gson and passes it to the subclass's
 * abstract onResult. It then closes the reader, printing rather than rethrowing any close failure.
 */
package com.belvaren.shoppinglist.web;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class TimeCallback implements ConnectionManager.RequestCallback {

    @Override
    public void onResult(InputStream stream) {
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        TimeEntity entity = new Gson().fromJson(br, TimeEntity.class);
        onResult(entity);
        try {
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public abstract void onResult(TimeEntity entity);
}

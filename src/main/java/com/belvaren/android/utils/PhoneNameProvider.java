package com.belvaren.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class PhoneNameProvider {
	protected String getName(Context context, Uri uri, String field, String phone) {
		String contactName = "";		
		Cursor c = null;
		try{			
			c = context.getContentResolver().query(
					Uri.withAppendedPath(uri,
							Uri.encode(phone)), new String[] { field },
					null, null, null);
			if (c.moveToFirst()) {
				contactName = c.getString(0);
			}			
		}catch (Exception ex){		
			ex.printStackTrace();
		}finally{
			if (c != null){
				c.close();
			}			
		} 		
		return contactName;
	}
	
	public abstract String getName(Context context, String phone);
}

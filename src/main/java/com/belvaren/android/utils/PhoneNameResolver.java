package com.belvaren.android.utils;

import android.os.Build;

public class PhoneNameResolver {
	private static PhoneNameResolver resolver = new PhoneNameResolver();
	private PhoneNameProvider provider;
			
	public static PhoneNameResolver get(){
		return resolver;
	}
	
	public PhoneNameProvider getPhoneNameProvider(){	
		if (provider == null){
			if (new Integer(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.ECLAIR){
				provider = new OldPhoneNameProvider();
			}else{
				provider = new NewPhoneNameProvider();
			}	
		}
		
		return provider;
	}
}

/*
 * Application subclass whose onCreate only calls the superclass and adds no global setup.
 */
package com.evnoza.ivideoapps;

import android.app.Application;

/***
 *该类为全局Application类，负责做全局的初始化作用，开发者可以在该类做一些操作，
 *但是记住做的越少越好
 */
public class MyApplication extends Application {
	
@Override
	public void onCreate(){
		super.onCreate();
	}

}

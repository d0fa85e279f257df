/*
 * A process-wide registry of Android Handlers keyed by name, so one component can fetch another's
 * Handler and post to it. Every access locks the shared map; putting an existing name replaces its
 * Handler, and an unknown name returns null.
 */
package com.obmelix.util;

import android.os.Handler;

import java.util.HashMap;

public final class HandlerManager {

	private static HashMap<String,Handler> handlerMap = new HashMap<String,Handler>();
	
	public static void putHandler(String handlerName,Handler handler){
		synchronized(handlerMap){
			handlerMap.put(handlerName, handler);
		}
	}
	
	public static Handler getHandler(String handlerName){
		synchronized(handlerMap){
			return handlerMap.get(handlerName);
		}
	}
	
	public static void removeHandler(String handlerName){
		synchronized(handlerMap){
			handlerMap.remove(handlerName);
		}
	}
}

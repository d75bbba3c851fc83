/*
 * Carries an event's source object plus a string-keyed bag of attributes. The map is created only
 * on first use. get and getSource cast to whatever type the caller expects, and the mutators
 * return the event so calls can be chained.
 */
package com.bm.framework.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 系统业务事件
 */
public class BusinessEvent implements Serializable {
	private static final long serialVersionUID = 6501032341883236147L;

	private Object source;
	
	private Map<String, Object> map;
	
	public BusinessEvent(Object source){
		this.source = source;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getSource(){
		return (T) source;
	}
	@SuppressWarnings("unchecked")
	public <T> T get(String key){
		// The cast is unchecked, so a value of another type fails with ClassCastException where
		// the caller assigns it, not here.
		return (T) getMap().get(key);
	}
	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue){
		Object obj = getMap().get(key);
		// A key mapped to null is treated like a missing key and also yields defaultValue.
		if(null == obj){
			return defaultValue;
		}
		return (T) obj;
	}
	public BusinessEvent putAll(Map<String, Object> m){
		getMap().putAll(m);
		return this;
	}
	public BusinessEvent put(String key, Object value){
		getMap().put(key, value);
		return this;
	}
	public int size() {
		return getMap().size();
	}
	public boolean isEmpty() {
		return getMap().isEmpty();
	}
	public BusinessEvent clear() {
		getMap().clear();
		return this;
	}
	public boolean containsKey(String key) {
		return getMap().containsKey(key);
	}
	public Object remove(String key) {
		return getMap().remove(key);
	}
	public Set<String> keySet() {
		return getMap().keySet();
	}
	
	private Map<String, Object> getMap() {
		if(null == map){
			map = new HashMap<String, Object>();
		}
		return map;
	}
}

/*
 * Builds string resource ids by joining a fixed prefix, a group id and optionally an item id with
 * the '$' delimiter; bulletin ids use BULLETIN_RESOURCE_PREFIX and topic ids use
 * TOPIC_RESOURCE_PREFIX.
 */
package com.mellavex.esenface.log;

import com.mellavex.esenface.util.util.Util;

public class ResourceHelper {

	public static final String BULLETIN_RESOURCE_PREFIX = "ES$88$";
	public static final String TOPIC_RESOURCE_PREFIX = "ES$41$";
	
	public static final char DEFAULT_DELIMETER = '$';
	
	public static String getBulletinResourceId(String bg_id, String bulletin_id){
		String resourceId = null;
		// Returns null instead of a partial id when Util.isNullOrEmpty reports either argument;
		// for "g1" and "b2" the result is "ES$88$g1$b2".
		if(Util.isNullOrEmpty(bg_id)|| Util.isNullOrEmpty(bulletin_id)){
		}else{
			resourceId = BULLETIN_RESOURCE_PREFIX + bg_id + DEFAULT_DELIMETER + bulletin_id;
		}
		return resourceId;
	}
	
	public static String getBulletinGroupResourceId(String bg_id){
		String resourceId = null;
		if(Util.isNullOrEmpty(bg_id)){
		}else{
			resourceId = BULLETIN_RESOURCE_PREFIX + bg_id;
		}
		return resourceId;
	}
	
	public static String getTopicResourceId(String bbsGroup, String topic_id){
		String resourceId = null;
		if(Util.isNullOrEmpty(bbsGroup)|| Util.isNullOrEmpty(topic_id)){
		}else{
			resourceId = TOPIC_RESOURCE_PREFIX + bbsGroup + DEFAULT_DELIMETER + topic_id;
		}
		return resourceId;
	}
	
	public static String getBBSGroupResourceId(String bg_id){
		String resourceId = null;
		if(Util.isNullOrEmpty(bg_id)){
		}else{
			resourceId = TOPIC_RESOURCE_PREFIX + bg_id;
		}
		return resourceId;
	}
}

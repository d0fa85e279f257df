/*
 * Describes a request to send: the action path, POST or GET mode, an optional upload file with its
 * parameter name, and string parameters. Every convenience constructor leads to the five-argument
 * one, which appends SUFFIX to the action. toString serializes the annotated fields to JSON, and
 * id carries no annotation.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

import java.util.HashMap;

public final class Form {
	public static final byte REQUEST_MODE_POST = 0;
	public static final byte REQUEST_MODE_GET = 1;
	private static final String SUFFIX = ".smpauth";
	
	private int id;
	@FieldAnnotation(name = "action")
	private String action = null;
	@FieldAnnotation(name = "mode")
	private byte mode = REQUEST_MODE_POST;// 默认post
	@FieldAnnotation(name = "file_path")
	private String filePath = null;// 是包含文件名和扩展名的完整路径
	@FieldAnnotation(name = "file_param_name")
	private String fileParamName = null;// 默认image
	@FieldAnnotation(name = "params")
	private HashMap<String, String> params;

	/**
	 * 为了兼容fieldAnnotation的实体转json对象、json对象转实体，必须加无参构造器
	 */
	@Deprecated
	public Form() {
		super();
	}
	
	public Form(String action, byte mode, String filePath, String fileParamName, HashMap<String, String> params) {
		super();
		// Example: new Form("login") stores "login" followed by SUFFIX, with POST mode, no file,
		// file parameter "image" and an empty params map.
		this.action = action + SUFFIX;
		this.filePath = filePath;
		this.fileParamName = fileParamName;
		this.params = params;
		
		// Any mode other than the two constants is ignored, which leaves the POST default.
		if (mode == REQUEST_MODE_POST || mode == REQUEST_MODE_GET) {
			this.mode = mode;
		}
	}
	
	/**
	 * Mode默认POST
	 * @param action
	 */
	public Form(String action) {
		this(action, new HashMap<String, String>());
	}
	
	/**
	 * 
	 * @param action	参数的路径
	 * @param mode		请求方式
	 * @param params	参数hashmap
	 */
	public Form(String action, byte mode, HashMap<String, String> params) {
		this(action, mode, null, "image", params);
	}

	/**
	 * Mode默认POST
	 * @param action	参数的路径
	 * @param params	参数hashmap
	 */
	public Form(String action, HashMap<String, String> params) {
		this(action, REQUEST_MODE_POST, null, "image", params);
	}
	
	@Override
	public String toString() {
		return EntityUtil.entityToJSON(this).toString();
	}
	
	public String getFileParamName() {
		return fileParamName;
	}
	
	public void setFileParamName(String fileParamName) {
		this.fileParamName = fileParamName;
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getActionNotIncludeSuffix() {
		// Cuts at the first occurrence of SUFFIX, so it expects an action built by a constructor.
		// setAction and the no-argument constructor store the value as given.
		return action == null ? null : action.substring(0, action.indexOf(SUFFIX));
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public byte getMode() {
		return mode;
	}
	
	public void setMode(byte mode) {
		this.mode = mode;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public HashMap<String, String> getParams() {
		return params;
	}
	
	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

}

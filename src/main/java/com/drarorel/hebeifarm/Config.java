/*
 * Holds the server endpoints and the result codes for the app. API_ROOT is read once from the
 * system property api.root and falls back to the WAN root. Every endpoint is built by appending a
 * path to it while the class initializes. Entries containing %s are templates for String.format,
 * and those ending in a slash expect an id or a file name appended.
 */
package com.drarorel.hebeifarm;

public class Config {
	/**
	 * Three alternative server roots; only the WAN root is referenced in this class, as the
	 * default for API_ROOT.
	 */
	public class AppServer {
		public static final String API_ROOT_DEV = "http://192.168.22.39/hbnj/api/";    
        public static final String API_ROOT_LAN = "http://192.168.100.142:8014/hbnj/api/";		
		public static final String API_ROOT_WAN = "http://203.0.113.10:8014/hbnj/api/";
	}
	
	public class ResultCode {
		public static final int LOGINOK = 100;
		public static final int REGOK = 110;
		public static final int LOC_SELECTED = 200;
		public static final int NAV_SELECTED = 300;
		public static final int SFH_SELECTED = 500;
		public static final int INFO_SAVED = 600;
		public static final int BBS_POSTED = 700;
		public static final int BBS_REPLIED = 710;
	}
	
	/**
	 * The static fields below are initialized in textual order from this value, so reassigning
	 * API_ROOT later leaves every derived URL unchanged; set the property before the class loads.
	 */
	public static String API_ROOT = System.getProperty("api.root", AppServer.API_ROOT_WAN);	
	public static String API_VER = API_ROOT + "public/version"; //版本信息
	
	/**
	 * Example: String.format(API_LOCATION, 2, kw) yields home/location?pageIndex=2&kw= followed by
	 * kw under the root. String.format inserts arguments exactly as given, so callers must supply
	 * any URL encoding.
	 */
	public static String API_LOCATION = API_ROOT + "home/location?pageIndex=%s&kw=%s"; 
	public static String API_USERS = API_ROOT + "expert/GetExperts";
	public static String API_USER = API_ROOT + "expert/GetExpertById?userid=%s";
		
	public static String API_REG = API_ROOT + "home/reg";
	public static String API_LOGIN = API_ROOT + "home/login?UserName=%s&Password=%s";
	public static String API_VOIPUSER = API_ROOT + "home/getUserByVoip?voip_id=%s";
	
	public static String API_CONSULT = API_ROOT + "expert/consults?uid=%s&pageIndex=%s";
	public static String API_CONSULT_DETAIL = API_ROOT + "expert/consult/"; //+id
	public static String API_CONSULT_ASKX = API_ROOT + "expert/askx"; //追问
	public static String API_CONSULT_REPLY = API_ROOT + "expert/reply"; //回复
	public static String API_CONSULT_REPLYX = API_ROOT + "expert/replyx"; //追复
	public static String API_CONSULT_DOWN = API_ROOT + "expert/GetVideo?guid=%s&flag=%s";	
	
	public static String API_BBS = API_ROOT + "bbs/list?pageIndex=%s";
	public static String API_BBS_DETAIL = API_ROOT + "bbs/get/"; //+id
	public static String API_BBS_PIC = API_ROOT + "Public/ReadBBSPicture/";
	public static String API_BBS_SAVE = API_ROOT + "bbs/post";
	public static String API_BBS_SAVEX = API_ROOT + "bbs/postx";
	public static String API_BBS_REPLY = API_ROOT + "bbs/reply"; //回复
	public static String API_BBS_REPLYX = API_ROOT + "bbs/replyx"; //追复

	
	public static String API_INFO_LIST = API_ROOT + "nongye/GetInfoByType";
	public static String API_INFO_DETAIL = API_ROOT + "nongye/GetInfoById/"; //+id
	public static String API_INFO_PIC = API_ROOT + "Public/ReadInfoPicture/";
	public static String API_INFO_SAVE = API_ROOT + "nongye/addinfo";
    public static String API_INFO_SAVEX = API_ROOT + "nongye/addinfox";

    public static String API_FEEDBACK_SAVE = API_ROOT + "Public/feedback";
}

/*
 * Shared protocol constants, connection states and callback types for a client that exchanges
 * framed binary packets with a PC peer and syncs game and app lists.
 */
package sync;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class CConfig {
	
    public static final char[] headFlag			     = { '<', 'X', 'I', 'N'};
    public static final char[] endFlag			     = { 'T', 'I', 'A', '>'};

    public static final int     FLAG_LEN		     = 4;
    /**
     * 12 bytes: 4-byte head flag, 4-byte head length, 2-byte version and 2-byte function id, the
     * order CRespPackHead reads them in.
     */
    public static final int     RespHeadSize		 = FLAG_LEN*1+FLAG_LEN+2*2;    
    public static final short   version                  = 1;


      
    /**
     * Evaluated once when the class loads: external storage root plus a trailing separator.
     */
    public static final String DOWNLOAD_APK_PATH = Environment
			.getExternalStorageDirectory() + File.separator;
    
    /**
     * Game-list replies give each of these text fields one extra byte, 129 in all.
     */
    public static final short PC_GAME_TITLE_LEN    = 128;
    public static final short PC_FILE_NAME_LEN     = 128;
    
    public static final short ANDR_URL_LEN        	 = 256; //本地文件URL,需包含ROOT目录
	
	//网络包
	public static final short ctReqPcGameList       = 100;
    public static final short ctRespPcGameList      = 101;
    public static final short ctUpdatePcGameList    = 102;
    public static final short ctReqPcDownFile       = 103;
    public static final short ctRespPcFileData      = 104;
    public static final short ctUpAndrGameList      = 105;    
    public static final short ctReqPcFileLen        = 109;
    public static final short ctReqPcPngFile        = 110;
    public static final short ctRespError     	= 107;
    public static final short ctTickTime            = 108;	
	
	/**
	 * Reported through FileDownEvent.onFileStatus along with a percentage.
	 */
	public enum FileDownStatus {
		fdsFileSize,
		fdsFileStep,
		fdsFileDownSucc,
		fdsFileDownError
	}


	
	/**
	 * 客户端SOCKET链接状态 
	 * */
	public static enum ConnStatus
	{
		noConn(0),//未链接
		connErr(1),//断开链接
		connOk(2),//已链接
		connPending(3), //链接中
		reconnected(4);//重链接 
		
		private final int value;
		
		private ConnStatus(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		/**
		 * Maps stored numbers back to states; any value outside 0 to 4 falls back to noConn.
		 */
		public static ConnStatus valueOf(int value) {
			ConnStatus status;
			switch (value) {
			case 0:
				status = noConn;
				break;
			case 1:
				status = connErr;
				break;
			case 2:
				status = connOk;
				break;
			case 3:
				status = connPending;
				break;
			case 4:
				status = reconnected;
				break;
			default:
				status = noConn;
				break;
			}
			return status;
		}
		
	}
	
	
	public interface ClientIoEvent {
	   public void onRcvPcGameInfo (ArrayList<STRU_PC_GameInfo> pcGameInfos);
	   public void onConnect (ConnStatus sStatus);
		
	}
	
	public interface FileDownEvent {
	  public void onFileStatus (int nPara,FileDownStatus fmStatus,int nPercent);	
	}

	/**
	 * Filled by CSyncAppDataMng, where both URL fields are a web root joined to an absolute device
	 * path.
	 */
	public static class AppInfo {
		public String      sLabel;      //应用名称
		public String      sPackageName;//应用主包名
		public String      sPngUrl;   //PNG导出的url
		public String      sApkUrl;    //源APK路径
	}

	
}

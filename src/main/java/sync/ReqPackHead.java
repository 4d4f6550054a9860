/*
 * Builds the request packets sent to the server. Each starts with the head flag, the packet's
 * total length, the protocol version and a command code, and ends with the end flag. The command
 * and file-download packets have fixed sizes, while the app-list upload packet grows with the
 * number of apps.
 */
package sync;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
* 封装请求命令字报头
 */
class ReqPackHead {
	private static int nReqCmdPackSize=16;
	/**
	 * Fixed size of the file request, also written into its own length field.
	 */
	private static int nReqDownPackSize=153;
	
	private static void PutString(byte[] pBuf,int i,String sValue) throws UnsupportedEncodingException {
		byte[] bBuf=sValue.getBytes("GB2312");
		ByteBuffer bBuffer=ByteBuffer.wrap(bBuf);
		int nLen=bBuffer.limit();
		CByte.PutByteArray(pBuf, i,bBuf,nLen);
	}
	
	private static void PutUtf8String(byte[] pBuf,int i,String sValue,int nFieldLen) throws UnsupportedEncodingException {
		byte[] bBuf=sValue.getBytes("UTF-8");
		ByteBuffer bBuffer=ByteBuffer.wrap(bBuf);
		// Example: with a 128-byte field and a label of 43 three-byte characters (129 bytes), nLen
		// starts at 127, steps back past one continuation byte to 126, and 42 whole characters are
		// written.
		int nLen=Math.min(bBuffer.limit(), nFieldLen-1);   //超长截断,留出结尾的0
		while (nLen<bBuf.length && nLen>0 && (bBuf[nLen]&0xC0)==0x80) nLen--;   //不截断在多字节字符中间
		CByte.PutByteArray(pBuf, i,bBuf,nLen);
	}
	
    /**
	 * 请求命令字封包
	 * @return {@link  byte[]}	返回类型
	 */
	public static byte[] GetReqCmdPack(short nFuncId) {      
		byte[] pBuf=new byte[nReqCmdPackSize];
		int i=0;
		i=CByte.PutChar(pBuf, i, CConfig.headFlag,CConfig.FLAG_LEN);
		i=CByte.PutInt(pBuf, i, nReqCmdPackSize);
		i=CByte.PutShort(pBuf, i, CConfig.version);
		i=CByte.PutShort(pBuf, i, nFuncId);
		CByte.PutChar(pBuf, i, CConfig.endFlag, CConfig.FLAG_LEN);		
		return pBuf;
	}
	
	/**
	 * 请求下载文件命令字封包
	 * @return {@link  byte[]}	返回类型
	 */
	public static byte[] GetReqDownFile(short reqId, byte[] fileName, int fileNameLen, int filePos, int fileLen) {
		byte[] pBuf=new byte[nReqDownPackSize];
		int i=0;			
		i=CByte.PutChar(pBuf, i, CConfig.headFlag,CConfig.FLAG_LEN);
		i=CByte.PutInt(pBuf, i, nReqDownPackSize);
		i=CByte.PutShort(pBuf, i, CConfig.version);
		i=CByte.PutShort(pBuf, i, reqId);			
		CByte.PutByteArray(pBuf, i, fileName, fileNameLen);		
		// The file name field is 129 bytes wide, so the offset is advanced past it by hand
		// whatever the name length.
		i+=129;
		i=CByte.PutInt(pBuf, i, filePos);	 	
		i=CByte.PutInt(pBuf, i, fileLen);
		CByte.PutChar(pBuf, i, CConfig.endFlag, CConfig.FLAG_LEN);
		return pBuf;
	}
	
	public static ByteData GetReqUpFileInfo(ArrayList<CConfig.AppInfo> appInfoList,int pos,int end) throws UnsupportedEncodingException {
		//head_len+fileNum+fileNum*《(128+256+256+256)》+endflag
		//head_len=head_flag+head_len+version+func_id
		int nCount=end-pos;
		// Each app takes 128+256+256+256 = 896 bytes, written here as 768 plus 128; for 2 apps the
		// size is 1812 bytes.
		int nSize=nCount*768+4+4+2+2+4+4+nCount*128;
		
		try{
			byte[] pBuf=new byte[nSize];
			CConfig.AppInfo appInfo;
			ByteData byteData=new ByteData();		
			byteData.size=nSize;			
			byteData.data=pBuf;
			int i=0;			
			i=CByte.PutChar(pBuf, i, CConfig.headFlag,CConfig.FLAG_LEN);
			i=CByte.PutInt(pBuf, i, nSize);
			i=CByte.PutShort(pBuf, i, CConfig.version);        //版本
			i=CByte.PutShort(pBuf, i, CConfig.ctUpAndrGameList);   //命令字
			i=CByte.PutInt(pBuf, i, nCount);            //应用个数
					
			// The range runs from pos inclusive to end exclusive.
			for(int j=pos;j<end;j++) {				
				appInfo=appInfoList.get(j);
				PutUtf8String(pBuf, i, appInfo.sLabel, 128);
				i+=128;
				PutUtf8String(pBuf, i, appInfo.sPackageName, 256);
				i+=256;
				PutUtf8String(pBuf, i, appInfo.sPngUrl, 256);
				i+=256;
				PutUtf8String(pBuf, i, appInfo.sApkUrl, 256);
				i+=256;									
			}
			CByte.PutChar(pBuf, i, CConfig.endFlag, CConfig.FLAG_LEN);
			return byteData;
		}catch(Exception e) {
			e.printStackTrace();
			return null;	
		}
	}
}

/*
 * Parses response packets from a byte buffer: a fixed 12-byte head, then, for game-list replies, a
 * count followed by fixed-size records.
 */
package sync;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class CRespPackHead
{
  
  public static STRU_RespHead GetRespPackHead(byte[] pBuf,int i)
   {
  
   STRU_RespHead PackHead = new STRU_RespHead();
    int j =i;

     // A missing head flag yields null, so callers must check before reading fields.
     if (!CByte.IsByteArray(pBuf, j, CConfig.headFlag, CConfig.FLAG_LEN))  //头标志不匹配
     {
     	PackHead = null;
     }
     else
     {
        j+=CConfig.FLAG_LEN;
     	
    	// Fields sit at offsets 4, 8 and 10 from the flag, matching RespHeadSize.
    	PackHead._nHeadLen = CByte.GetInt(pBuf,j);
    	j+=4;
    	
    	PackHead._nVersion = CByte.GetShort(pBuf,j);
    	j+=2;
    	
    	PackHead._nFuncId  = CByte.GetShort(pBuf,j);
    	
     }

    return PackHead;
   }
   
   public static ArrayList<STRU_PC_GameInfo> GetRespPcGameList(byte[] pBuf,int i) throws UnsupportedEncodingException
   {
	 ArrayList<STRU_PC_GameInfo> pcGameList	=new ArrayList<STRU_PC_GameInfo>();
	 
	 int j = i+CConfig.RespHeadSize;
	 
	 if (j < 0 || j + 4 > pBuf.length)
	 {
		 return pcGameList;
	 }
	 
	 int nCount= CByte.GetInt(pBuf, j);
	 j+=4;
	 
	 int nFileNameLen = CConfig.PC_FILE_NAME_LEN+1;
     int nTitleLen =CConfig.PC_GAME_TITLE_LEN+1;
     // Each record is 129 + 3 × 129 + 1 = 517 bytes: title, three name fields and a delete flag.
     int nItemLen = nTitleLen + nFileNameLen * 3 + 1;

	 	 
    // Stops early once a whole record no longer fits, so a count larger than the data gives fewer
    // items.
    for(int k=0;k<nCount && j + nItemLen <= pBuf.length;k++)
     {
      STRU_PC_GameInfo  gameInfo  =new STRU_PC_GameInfo() ;
	
	  gameInfo.sLabel = CByte.GetUtf8String(pBuf, j, nTitleLen);
	  j+=nTitleLen;
	 
	  gameInfo.sPackageName = CByte.GetUtf8String(pBuf, j, nFileNameLen);
	  j+=nFileNameLen;
	  
	  gameInfo.sPngName = CByte.GetUtf8String(pBuf, j, nFileNameLen);
	  j+=nFileNameLen;
	 
	  gameInfo.sApkName = CByte.GetUtf8String(pBuf, j, nFileNameLen);
	  j+=nFileNameLen;
	  
	  gameInfo.bDel     =  CByte.GetBoolean(pBuf, j);
	  j+=1;
	  
   	  pcGameList.add(gameInfo);
     }	  
	 
	return pcGameList;
   }
}

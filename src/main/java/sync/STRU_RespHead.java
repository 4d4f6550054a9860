/*
 * Holds the four header fields of a server response packet.
 */
package sync;

/**
* 服务器返回数据定义
 */
public class STRU_RespHead {
	public String _headFlag;    //服务器发送报文标志
	public int _nHeadLen;
	public short _nVersion;
	public short _nFuncId; 
}

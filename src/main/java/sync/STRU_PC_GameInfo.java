package sync;

public class STRU_PC_GameInfo {
	public String sLabel;  //显示label
	public String sPackageName;  //包名
	public String sPngName;  //图片名
	public String sApkName;  //文件名称
	public Boolean bDel; //删除标记
}
